/*
 * Tests of the report forms: the account and cash-flow reconciliation reports and the automatic
 * reconciliation report. The data comes from reports.json and user 1 logs in with org 2. Every
 * command goes through the overridden run, which lets a command name a row file by the ROWS
 * prefix. The tests check filter defaults and picker filters, report rows and totals, drill-downs,
 * batch reconciliation and releasing a lock. They also check opening the manual reconciliation
 * form from a row and the refusals of the query checks.
 */
package kd.fi.ict.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Forms;
import kd.bos.stub.Seed;
import kd.bos.stub.Store;
import kd.fi.ict.RunnerTest;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.lock.LockKey;

/** The report forms opened by the stand-in with their plug-ins, driven by the runner's actions. */
class ReportsTest extends RunnerTest {
    @BeforeEach
    void seed() throws IOException {
        start(example("reports.json"));
        run("login 1 2");
    }

    @Override
    protected String run(String... lines) {
        // Each command's ROWS is replaced with the example rows path, so "query ROWS-acc.json"
        // reads ../stubs/example/rows-acc.json. Every ROWS in a line is replaced.
        String[] withRows = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            withRows[i] = lines[i].replace("ROWS", "../stubs/example/rows");
        }
        return super.run(withRows);
    }

    private static Object value(String field) {
        // Reads straight from the data entity of the top form, so it sees values no control shows.
        return Forms.top().getModel().getDataEntity().get(field);
    }

    @Test
    void filterPanelDefaultsPickersAndReactions() {
        run("open ict_acc_reconc_report");
        // The own org defaults to org 2, the login org, and the period type and currency take
        // their defaults from the data.
        assertEquals(2L, Forms.top().getModel().getDataEntity().getDynamicObjectCollection("ownorgfield").get(0).get("fbasedataid_id"));
        assertEquals(200L, Forms.top().getModel().getDataEntity().getLong("periodtype"));
        assertEquals("1", value("currencyfield"));
        // The period-type picker offers only type 200, and the period picker only that type's two
        // periods.
        assertTrue(run("f7 periodtype").contains("ids: [200]"));
        assertTrue(run("f7 periodfield").contains("ids: [202401, 202402]"));
        // Changing the period type clears the period already chosen, since it belongs to the old
        // type.
        run("set periodfield 202401", "set periodtype 201");
        assertNull(value("periodfield"));
    }

    @Test
    void accountReportRowsTotalsAndDrillDown() {
        String out = run("open ict_acc_reconc_report", "f7 reconschemefield", "set periodfield 202401", "set reconschemefield [100]",
                "set amounttype amount", "query ROWS-acc.json", "link reportlistap 0 pdebitfor");
        // The account report's scheme picker excludes transaction type 4, which the cash-flow
        // report alone shows.
        assertTrue(out.contains("filter: [enable = 1, transactiontype != 4]"), out);
        assertTrue(out.contains("row 0:") && out.contains("period=2024年1期") && out.contains("reconschemename=往来对账"), out);
        // The total row is labeled 合计 and carries no links.
        assertTrue(out.contains("reconschemename=合计 pdebitfor=100 currency=人民币 (no links)"), out);
        // The drill-down opens a list filtered on the row's period with org 2.
        assertTrue(out.contains("shows bos_list") && out.contains("ori_period") && out.contains("\"org\":2"), out);
    }

    @Test
    void cashFlowReportAssistColumnAndDrillDown(@TempDir Path dir) throws IOException {
        String out = run("open ict_cf_reconc_report", "f7 reconschemefield", "set periodfield 202401", "set reconschemefield [101]",
                "query ROWS-cf.json");
        // The assist-group column stays hidden until showassist is set.
        assertTrue(out.contains("filter: [enable = 1, transactiontype = 4]") && out.contains("hidden assgrp"), out);
        assertTrue(out.contains("tips=合计") && out.contains("(no links)") && out.contains("tips=现金流量对账"), out);
        out = run("set showassist true", "query ROWS-cf.json", "link reportlistap 0 oppyearin");
        assertTrue(!out.contains("hidden") && out.contains("assgrp=客户:C"), out);
        // With assist shown, the drill-down passes the row's own org 3 and its filters.
        assertTrue(out.contains("shows bos_list") && out.contains("\"ownOrg\":3") && out.contains("qFilters"), out);
        // The link of a later row drills down to that row.
        Path rows = Files.writeString(dir.resolve("rows.json"), Files.readString(Path.of("../stubs/example/rows-cf.json"))
                .replace("]\n", ",{\"rowtype\":\"0\",\"reconscheme\":101,\"currency\":1,\"ownorg\":3,\"opporg\":4,\"oppyearin\":\"5\"}]"));
        // The appended row is reached as row 2, and its drill-down carries its own org 4.
        out = run("close", "query " + rows, "link reportlistap 2 oppyearin");
        assertTrue(out.contains("\"ownOrg\":4"), out);
    }

    @Test
    void autoReconciliationReportBatchesAndLockRelease() {
        String out = run("open ict_auto_reconc_report", "set period 202401", "set reconscheme [100]", "query ROWS-auto.json");
        // After the query the report sets shortcuts and selects all rows, so the operation runs on
        // them without picking.
        assertTrue(out.contains("client action setShortCuts") && out.contains("rows 2, all selected"), out);
        out = run("op autoreconciliation");
        // The operation runs in a progress form and stores status 2 on records 10 and 11.
        assertTrue(out.contains("shows ict_autorecon_progress") && out.contains("result: success 操作成功。"), out);
        assertEquals("2", Store.loadOne("ict_relacctrecord", 10L).getString("status"));
        assertEquals("2", Store.loadOne("ict_relacctrecord", 11L).getString("status"));
        out = run("op nodiffaudit");
        // nodiffaudit reports each failing org pair with a reason, and record 12 keeps status 0.
        assertTrue(out.contains("Org C】 勾稽失败，无勾稽数据") && out.contains("Org D】 勾稽失败，金额不相等"), out);
        assertEquals("0", Store.loadOne("ict_relacctrecord", 12L).getString("status"));

        // The key is built the same way as the report's, for the pair of orgs 2 and 4 and scheme
        // 100.
        String key = new OperatorLockKey(LockKey.getLockKeyByTransactionType("1"), 2L, 4L, 1L, 100L).getLockKey();
        // The test takes the share lock itself. Once the release button frees it, it can be taken
        // again below.
        assertTrue(IShareLock.create().requireLock(key, true, 0));
        // This key event makes the release button visible.
        run("key {\"eventArgs\":\"[16,77]\"}");
        assertEquals(Boolean.TRUE, ((FormView) Forms.top()).visible.get("releaselock"));
        assertTrue(run("select reportlistap 1", "click releaselock").contains("success: 操作成功。"));
        assertTrue(IShareLock.create().requireLock(key, true, 0));
    }

    @Test
    void manualReconciliationFromRow() {
        run("open ict_auto_reconc_report", "set period 202401", "set reconscheme [100]", "query ROWS-auto.json");
        String out = run("select reportlistap 1", "click handrecon");
        // The selected row 1 passes opposite org 4 in the manual form's autoParam.
        assertTrue(out.contains("shows ict_manual_reconciliation") && out.contains("\\\"oppoorgId\\\":4"), out);
        out = run("close", "link reportlistap 0 reconresult");
        // The reconresult link passes the row's orgs, the report period and the scheme.
        assertTrue(out.contains("\\\"oppoorgId\\\":3,\\\"ownorgId\\\":2,\\\"periodId\\\":202401,\\\"schemeId\\\":100"), out);
        run("close", "login 2 2");
        // User 2 lacks the manual reconciliation permission, so the link is refused.
        assertTrue(run("link reportlistap 0 reconresult").contains("您没有“内部交易对账”的“手工对账”操作的功能权限。"));
    }

    /** A balanced row, or one without a scheme, opens no manual form. */
    @Test
    void rowsThatNeedNoManualReconciliation(@TempDir Path dir) throws IOException {
        // Row 0 is marked as already balanced, and row 1 has no scheme.
        Path rows = Files.writeString(dir.resolve("rows.json"), "[{\"ownorg\":2,\"opporg\":3,\"scheme\":100,\"currency\":1,"
                + "\"reconresult\":\"1\"},{\"ownorg\":2,\"opporg\":4,\"currency\":1,\"reconresult\":\"0\"}]");
        run("open ict_auto_reconc_report", "set period 202401", "set reconscheme [100]", "query " + rows);
        assertTrue(run("link reportlistap 0 reconresult").contains("tip: 该数据已经对平，无须手工对账。"));
        String out = run("select reportlistap 1", "click handrecon");
        // A row without a scheme shows only a tip and opens no form.
        assertTrue(out.contains("tip: 该数据对账方案为空。") && !out.contains("shows"), out);
    }

    @Test
    void queryChecksAndRefusals() {
        assertTrue(run("open ict_acc_reconc_report", "query").contains("tip: 请选择期间。"));
        run("close", "open ict_auto_reconc_report");
        assertTrue(run("query").contains("tip: 请选择对账期间。"));
        // Schemes of two different types cannot be queried together.
        assertTrue(run("set period 202401", "set reconscheme [100,101]", "query").contains("两种不同类型"));
        // Opposite org 4 uses another period type than the chosen org, so the query is refused.
        assertTrue(run("set reconscheme [100]", "set oporg [4]", "query").contains("期间类型不一致"));
        assertTrue(run("set org null", "query").contains("tip: 请选择核算组织。"));
        // "select reportlistap" without a row clears the selection, so the operation finds nothing
        // to run.
        String out = run("set org [2]", "set oporg null", "query ROWS-auto.json", "select reportlistap", "op autoreconciliation");
        assertTrue(out.contains("请选择至少一行数据进行自动对账。") && !out.contains("ict_autorecon_progress"), out);
        assertTrue(run("click handrecon").contains("请选择对账数据。"));
        run("close", "login 2 2");
        // User 2 has no permitted org for this report, and the org picker offers nothing starting
        // with org 1.
        assertTrue(run("open ict_auto_reconc_report").contains("没有有权限的组织"));
        assertFalse(run("f7 org").contains("ids: [1"));
        // The login org is not one the user may view: the first permitted org is the default.
        Seed.load("{\"perm_orgperm\":[{\"id\":610,\"user\":2,\"org\":3,\"app\":\"ict\",\"entity\":\"ict_auto_reconc_report\","
                + "\"permitem\":\"1Q7MJ9ICTVEW\"}]}");
        assertTrue(run("close", "open ict_auto_reconc_report", "print").contains(" org=[3] "));
    }
}
