/*
 * Tests that open the account and cash-flow record lists directly through the form host, without
 * the runner. Before each test the host is reset, the example records are loaded and user 1 logs
 * in. Each test builds a list through list(), then calls list actions such as search,
 * invokeOperation, select and link. It checks the messages, the top form and the stored records.
 * The helper last reads the newest message of a view.
 */
package kd.fi.ict.formplugin.pulldata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;
import kd.bos.stub.Seed;
import kd.bos.stub.Store;

/** The record lists, run as the stand-in opens them, on the example data. */
class RecordListTest {

    @BeforeEach
    void load() throws Exception {
        // Resetting before loading keeps each test from seeing data or forms left by another.
        Host.reset();
        Seed.load(new String(Files.readAllBytes(Paths.get("../stubs/example/records.json")), "UTF-8"));
        RequestContext.login(1L, "Alice", 1L);
    }

    /**
     * Custom parameters are parsed from JSON only when given; with null, the list opens without
     * any.
     */
    private static ListView list(String entity, String customParams) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        if (customParams != null) {
            p.setCustomParams(com.alibaba.fastjson.JSON.parseObject(customParams));
        }
        // Forms.show opens the list form, so the result can be cast to ListView.
        return (ListView) Forms.show(p, null);
    }

    private static String last(FormView v) {
        // An empty message list would give index -1, so call this only after an action that
        // reports something.
        return v.messages.get(v.messages.size() - 1);
    }

    @Test
    void drillDownFilterAndPermittedOrgPicker() {
        // The drill-down filter travels as a serialized QFilter, put inside the custom parameters
        // as a JSON string.
        ListView v = list("ict_relacctrecord", "{\"filter\":" + com.alibaba.fastjson.JSON.toJSONString(
                new QFilter("org", "=", 1L).toSerializedString()) + ",\"org\":1}");
        // Only org 1's record passes the filter, and the org column takes "1" from the org
        // parameter as its default.
        assertEquals(1, v.rows.size());
        assertEquals("1", v.getColumns().get(0).getDefaultValue());
        // The org picker's filters let through orgs 1 and 2, the ones this user may use.
        assertEquals(List.of(1L, 2L), Store.ids("bos_org", v.filterF7("org.name").toArray(new QFilter[0]), "id", -1));
    }

    @Test
    void pullThroughTheProgressForm() {
        ListView v = list("ict_relacctrecord", null);
        v.setFilterValue("org.name", List.of(1L));
        v.setFilterValue("bookeddate", List.of("2024-01-01..2024-01-31"));
        // Pulling uses the org and booked-date range of the last search, so search must come
        // before the operation.
        v.search();
        v.invokeOperation("pullacct");
        assertEquals("success: 抽取发生数据已执行。", last(v));
        assertTrue(QueryServiceHelper.exists("ict_relacctrecord", new QFilter[]{new QFilter("voucherentry", "=", 1001L)}));
        // After the pull the list is reloaded, with the pulled record added.
        assertEquals(2, v.rows.size());
        // a pulled record comes from the ledger: its bill number opens the voucher
        v.link(QueryServiceHelper.queryOne("ict_relacctrecord", "id", new QFilter[]{new QFilter("voucherentry", "=", 1001L)}).getLong("id"), "billno");
        assertEquals("gl_voucher", Forms.top().getFormId());
    }

    @Test
    void carryForwardWithRemark() {
        ListView v = list("ict_relacctrecord", null);
        v.select(List.of(61L));
        // The operation opens the remark dialog, which becomes the top form.
        v.invokeOperation("nextperiod");
        FormView alert = Forms.top();
        // Confirming with an empty remark keeps the dialog open with an error.
        alert.getControl("barconfirm").click();
        assertEquals("error: 备注不能为空。", last(alert));
        alert.getModel().setValue("remark", "checked");
        alert.getControl("barconfirm").click();
        // Once the remark is filled, confirming closes the dialog, so the list is on top again.
        assertEquals(v, Forms.top());
        assertEquals("B", Store.loadOne("ict_relacctrecord", 61L).getString("billstatus"));
    }

    @Test
    void convertWithTheDialog() {
        ListView v = list("ict_relcfrecord", null);
        v.select(List.of(63L));
        v.invokeOperation("convert");
        FormView dialog = Forms.top();
        // Choosing a currency and an exchange-rate table lets the conversion run on the selected
        // record.
        dialog.getModel().setValue("concurrency", 12L);
        dialog.getModel().setValue("exratetable", 41L);
        dialog.getControl("btnok").click();
        assertEquals("success: 折算成功。", last(v));
        assertTrue(Store.loadOne("ict_relcfrecord", 63L).getBoolean("isconvert"));
    }

    @Test
    void billNumberOpensTheVoucherOnlyOnLedgerRows() {
        ListView v = list("ict_relacctrecord", null);
        v.link(61L, "billno");
        assertEquals("gl_voucher", Forms.top().getFormId());
        Forms.top().close();
        // Record 62 does not come from the ledger, so its bill number has no link.
        v.link(62L, "billno");
        assertEquals("no link on billno of 62", last(v));
    }

    @Test
    void refusals() {
        ListView cf = list("ict_relcfrecord", null);
        // Converting with nothing selected only shows a tip.
        cf.invokeOperation("convert");
        assertTrue(cf.messages.contains("tip: 请勾选需要折算的现金流量数据。"));
        // no pull permission on org 2: the search keeps no org, so nothing is pulled
        ListView acct = list("ict_relacctrecord", null);
        acct.setFilterValue("org.name", List.of(2L));
        acct.search();
        // The search kept no org because org 2 is not permitted for pulling, so the pull does
        // nothing.
        acct.invokeOperation("pullacct");
        assertTrue(!QueryServiceHelper.exists("ict_relacctrecord", new QFilter[]{new QFilter("voucherentry", "=", 1001L)}));
        // init needs a begin date, and is refused once records were pulled before it
        acct.invokeOperation("initacct");
        assertEquals("tip: 抽取初始化数据开始记账日期不能为空。", last(acct));
        acct.setFilterValue("org.name", List.of(1L));
        acct.setFilterValue("bookeddate", List.of("2024-02-05..2024-02-29"));
        acct.search();
        // A February start lies after ledger records already pulled, so the init is refused.
        acct.invokeOperation("initacct");
        assertEquals("tip: 已抽取过总账业务数据，初始化记账日期不能大于总账业务日期。", last(acct));
    }
}
