/*
 * Opens an account book list on TestData and checks the default values and options that
 * ListFilterUtils puts on the book type and account table filter columns.
 */
package kd.fi.ict.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Forms;
import kd.fi.ict.accsys.AccSysUtil;

class ListFilterUtilsTest {
    private IFormView view;

    @BeforeEach
    void open() {
        TestData.load();
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("gl_accountbook");
        // Each test gets a freshly shown list view over the reseeded data.
        view = Forms.show(param, null);
    }

    /** List filter defaults: the main book type is the only book option (its name read), account table takes its first. */
    @Test
    void bookAndAccountTableFilterDefaults() {
        CommonFilterColumn bookType = new CommonFilterColumn("booktype.id");
        CommonFilterColumn table = new CommonFilterColumn("accounttable.id");
        // The account table column is handed org 3's book type options, 100 then 101, so its first
        // option is known.
        table.setComboItems(AccSysUtil.getBookTypeComboByOrg(3L));
        List<FilterColumn> columns = new ArrayList<>(Arrays.asList(bookType, table));
        // The book column starts with no options; the call fills them in and sets its default.
        ListFilterUtils.initListBookFilter(view, columns);
        ListFilterUtils.initListAcctTableFilter(view, columns);
        // The default is the main book type's id as a string, and it is the first and only option.
        assertEquals("100", bookType.getDefaultValue());
        assertEquals("Main book", bookType.getComboItems().get(0).getCaption().toString());
        assertEquals("100", bookType.getComboItems().get(0).getValue());
        // The account table default is the value of its first option, 100.
        assertEquals("100", table.getDefaultValue());
    }
}
