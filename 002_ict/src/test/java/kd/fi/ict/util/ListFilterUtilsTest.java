package kd.fi.ict.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.stub.Forms;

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
}
