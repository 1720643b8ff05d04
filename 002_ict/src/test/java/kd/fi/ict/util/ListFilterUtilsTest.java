package kd.fi.ict.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.stub.Forms;
import kd.fi.ict.accsys.AccSysUtil;

class ListFilterUtilsTest {
    private IFormView view;

    @BeforeEach
    void open() {
        TestData.load();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("ict_auto_reconc_report");
        view = Forms.show(param, null);
    }

    /** A3: the period type of the chosen orgs' main book (not of their other books) becomes the form's default. */
    @Test
    void periodTypeOfTheMainBook() {
        view.getModel().setValue("org", Arrays.asList(3L));
        ListFilterUtils.setPeriodTypeDefaultValue(view, "org");
        assertEquals(201L, ((DynamicObject) view.getModel().getValue("periodtype")).getLong("id"));
        view.getModel().setValue("org", Collections.singletonList(4L));
        ListFilterUtils.setPeriodTypeDefaultValue(view, "org");
        assertNull(view.getModel().getValue("periodtype"));
    }

    /** List filter defaults: the main book type is the only book option (its name read), account table takes its first. */
    @Test
    void bookAndAccountTableFilterDefaults() {
        CommonFilterColumn bookType = new CommonFilterColumn("booktype.id");
        CommonFilterColumn table = new CommonFilterColumn("accounttable.id");
        table.setComboItems(AccSysUtil.getBookTypeComboByOrg(3L));
        List<FilterColumn> columns = new ArrayList<>(Arrays.asList(bookType, table));
        ListFilterUtils.initListBookFilter(view, columns);
        ListFilterUtils.initListAcctTableFilter(view, columns);
        assertEquals("100", bookType.getDefaultValue());
        assertEquals("Main book", bookType.getComboItems().get(0).getCaption().toString());
        assertEquals("100", table.getDefaultValue());
    }
}
