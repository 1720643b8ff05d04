/*
 * Tests of the manual reconciliation form, driven through the runner's text commands on the
 * example data. Before each test the data is loaded, user 1 logs in and the form opens on the
 * parameters in OPEN. Each test chains commands with run and checks the printed form, the stored
 * records or the messages. The tests cover paging, editing amounts and totals, the reconcile
 * operation with its remark dialog, the record operations, voucher links and refusals. Commands in
 * one run call act in order on the same open form, so a later command sees what earlier ones
 * selected, edited or reconciled.
 */
package kd.fi.ict.formplugin.manualrelverigy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Seed;
import kd.bos.stub.Store;
import kd.fi.ict.RunnerTest;

/** The manual reconciliation form as the runner opens it with autoParam, on the example data. */
class ManualReconciliationTest extends RunnerTest {
    /**
     * The autoParam value is itself a JSON string inside the outer JSON, which is why its quotes
     * are escaped twice. Another test builds its cash-flow variant with plain replace calls, so
     * "100" and "type_acc" must each occur only where the scheme and show type are.
     */
    private static final String OPEN = "open ict_manual_reconciliation {\"autoParam\":\"{\\\"ownorgId\\\":1,\\\"oppoorgId\\\":2,"
            + "\\\"booktypeId\\\":1,\\\"periodId\\\":202401,\\\"schemeId\\\":100,\\\"currencyId\\\":1,\\\"showType\\\":\\\"type_acc\\\"}\"}";

    /**
     * Runs before every test, so each test starts from the freshly loaded example data with the
     * form just opened, whatever earlier tests changed.
     */
    @BeforeEach
    void setUp() throws Exception {
        start(example("d1-d6.json"));
        // The login must come first, because the form is opened in that user's session.
        run("login 1 1", OPEN);
    }

    @Test
    void opensWithOwnAndOppositeRecordsInPagedGrids() {
        // The header fields echo the autoParam. The own grid shows three rows on its first page,
        // and the opposite grid shows one row, record 21.
        assertHas(run("print"), "period=202401", "org=1", "oppoorg=2", "verifyscheme=100", "showtype=type_acc",
                "b_relacctrecordid=10", "b_entryentity[3]", "b_billno=V-A-3", "b_nlocalcur=700", "d_entryentity[1] d_relacctrecordid=21");
        // With a page size of 2, page 2 holds the third and fourth own records, 12 and 13.
        assertHas(run("page b_entryentity 2 2", "print"), "b_entryentity[2]", "b_relacctrecordid=12", "b_relacctrecordid=13");
    }

    @Test
    void editedAmountIsCheckedConvertedAndTotalled() {
        // Two own rows are picked and the first is set to 30. The own debit total of the picks
        // becomes 90.
        assertHas(run("select b_entryentity 0 1", "set b_entryentity 0 b_taoriamount 30", "print"),
                "b_totaldebitlocal=90", "b_tlocalcur=210");
        // An amount of 130 is refused: the row keeps 30 and the total stays at 90.
        assertHas(run("set b_entryentity 0 b_taoriamount 130", "print"), "b_totaldebitlocal=90", "b_taoriamount=30");
    }

    /** A cash-flow row without an original amount takes the filled value as its local amount. */
    @Test
    void cashFlowRowWithoutOriginalAmount() {
        // Adds cash-flow scheme 101 and record 30. The record has an original amount of 0 but
        // balances of 50 (original) and 30 (local).
        Seed.load("{\"ict_verifyscheme\":[{\"id\":101,\"number\":\"S2\",\"org\":1,\"transactiontype\":\"4\"}],\"ict_relcfrecord\":["
                + "{\"id\":30,\"org\":1,\"oporg\":2,\"reconscheme\":101,\"currency\":1,\"currencyloc\":1,\"booktype\":1,\"period\":202401,"
                + "\"dc\":\"1\",\"amt\":0,\"amtbal\":50,\"amtloc\":30,\"amtballoc\":30,\"status\":\"0\",\"billstatus\":\"A\"}]}");
        // Closes the form and reopens it on scheme 101 with the cash-flow show type, so the grid
        // holds record 30.
        String text = run("close", OPEN.replace("100", "101").replace("type_acc", "type_cf"), "select b_entryentity 0",
                "set b_entryentity 0 b_taoriamount 20", "print");
        // The filled 20 becomes the local amount as it stands: the local total is 20.
        assertHas(text, "b_totaldebitlocal=20", "b_tlocalcur=20");
        assertFalse(text.contains("error"), text);
    }

    @Test
    void selectionAndTotalsHoldAcrossPages() {
        // Page size 2: row 0 is picked on page 1, row 2 on page 2, and then page 1 is shown again.
        String text = run("page b_entryentity 1 2", "select b_entryentity 0", "page b_entryentity 2", "select b_entryentity 2",
                "page b_entryentity 1", "print");
        // The total of 140 still counts the pick made on page 2. The printed selection covers only
        // the rows of the current page.
        assertHas(text, "b_totaldebitlocal=140", "selected b_entryentity [0]");
    }

    @Test
    void reconcilesTheChosenAmountsAndReloads() {
        // Own row 0 against opposite row 0 reconciles fully. After the reload, record 10 is gone
        // from the grid, so record 11 is the first row, and the totals start again from 0.
        assertHas(run("select b_entryentity 0", "select d_entryentity 0", "op manualreconciliation", "print"),
                "success: 勾稽完成。", "b_relacctrecordid=11", "b_totaldebitlocal=0");
        // Lowering the opposite amount to 40 leaves part of the balance open, and the form then
        // asks for a remark in the alert form before going on.
        assertHas(run("select b_entryentity 0", "select d_entryentity 0", "set d_entryentity 0 d_taoriamount 40",
                "op manualreconciliation"), "shows ict_alertform");
        // The remark given to the alert is stored on the check record, as checked just below.
        run("return {\"remark\":\"rest later\"}");
        // The second reconciliation took 40 from record 21, which keeps 60 and status 1. Records
        // 10, 20 and 11 end at a balance of 0 with status 2.
        assertHas(run("print ict_relacctrecord amtbal status", "print ict_check_record checktype remark"),
                "id=10 amtbal=0 status=2", "id=20 amtbal=0 status=2", "id=11 amtbal=0 status=2", "id=21 amtbal=60 status=1",
                "checktype=2 remark=rest later");
    }

    /** Reconciling leaves fewer rows than the current later page starts at: the grid reloads that page empty. */
    @Test
    void reloadsALaterPageThatIsGone() {
        // The picks span both pages before reconciling. Going back to page 1 afterwards must not
        // fail even though fewer rows remain.
        String text = run("page b_entryentity 1 2", "select b_entryentity 0", "page b_entryentity 2", "select b_entryentity 2 3",
                "select d_entryentity 0 1", "op manualreconciliation", "return {\"remark\":\"all\"}", "page b_entryentity 1", "print");
        assertHas(text, "勾稽完成。", "b_relacctrecordid=11");
        assertFalse(text.contains("error"), text);
    }

    @Test
    void recordOperationsRunOnOwnPicks() {
        // Relieve works on the picked own record 13 and sets its bill status to D.
        assertHas(run("select b_entryentity 3", "op relieve", "print ict_relacctrecord billstatus"), "解除结账校验成功", "id=13 billstatus=D");
        // After revoke, carrying record 13 to the next period first asks for a remark.
        assertHas(run("select b_entryentity 3", "op revoke", "select b_entryentity 3", "op nextperiod"), "shows ict_alertform");
        // After the remark, cfrnextperiod moves record 13 to 202402 and marks it carried forward.
        // Cancelling on row 2 leaves record 12 in 202312, not carried forward.
        assertHas(run("return {\"remark\":\"next\"}", "select b_entryentity 3", "op cfrnextperiod", "select b_entryentity 2",
                "op cancelnextperiod", "print ict_relacctrecord period isnextperiod"),
                "审核转入下期成功。", "撤销转入下期成功。", "id=13 period=202402 isnextperiod=true", "id=12 period=202312 isnextperiod=false");
    }

    @Test
    void refreshAndClearSelectionClearAndTheVoucherOpens() {
        // Refresh drops the picks, and with them the totals.
        assertHas(run("select b_entryentity 0", "click refresh", "print"), "b_totaldebitlocal=0", "selected b_entryentity []");
        // Row 0's bill number opens voucher 400 in a new main tab. Row 1's voucher is not in the
        // data, so its link reports that instead.
        assertHas(run("link b_entryentity 0 b_billno"), "shows gl_voucher MainNewTabPage pk=400");
        assertHas(run("close", "link b_entryentity 1 b_billno"), "凭证数据在系统中不存在");
        // Button baritemap6 clears the picks and totals of both grids at once.
        assertHas(run("select b_entryentity 0", "select d_entryentity 0", "click baritemap6", "print"),
                "b_totaldebitlocal=0", "d_totalcreditlocal=0", "selected b_entryentity []", "selected d_entryentity []");
        // Own row 1 is record 11 with 60 open, and record 20 gives 60 of its 100. Record 10, which
        // was not picked, keeps its 100.
        assertHas(run("select b_entryentity 1", "select d_entryentity 0", "set d_entryentity 0 d_taoriamount 60", "print",
                "op manualreconciliation", "print ict_relacctrecord amtbal"), "b_totaldebitlocal=60", "d_totalcreditlocal=60",
                "勾稽完成。", "id=10 amtbal=100", "id=11 amtbal=0", "id=20 amtbal=40");
    }

    /** Each packing of the rows, on opening and after page changes, hides the link on the imported row alone. */
    @Test
    void billNumberLinksOnlyOnLedgerRows() {
        // The list elements are evaluated left to right, so the second output comes after paging
        // forward, back and forward again.
        for (String text : List.of(run("print"), run("page b_entryentity 2 2", "page b_entryentity 1", "page b_entryentity 2", "print"))) {
            // (?s) lets .* cross lines. The line of the IMP-1 row itself must end in a nolink list
            // naming b_billno.
            assertTrue(text.matches("(?s).*b_billno=IMP-1 [^\n]*nolink=\\[b_billno]\n.*"), text);
            // "_billno" matches both grids, so no voucher row on either side may carry a nolink
            // mark.
            assertFalse(text.matches("(?s).*_billno=V-[^\n]*nolink.*"), text);
        }
    }

    @Test
    void refusals() {
        // With nothing picked, both operations are refused with their own messages.
        assertHas(run("op manualreconciliation", "op relieve"), "请勾选本方凭证。", "请选择要操作数据。");
        // Carrying to the next period is refused when only an opposite row is picked.
        assertHas(run("select d_entryentity 0", "op nextperiod"), "只能选择本方关联交易凭证。");
        // Both sides take 50 of their balance, so neither side is fully used up, and the
        // reconciliation is refused.
        assertHas(run("click refresh", "select b_entryentity 0", "select d_entryentity 0", "set b_entryentity 0 b_taoriamount 50",
                "set d_entryentity 0 d_taoriamount 50", "op manualreconciliation"), "勾稽必须满足一方完全勾稽。");
        // Row 1 has not been carried forward, so there is nothing to cancel.
        assertHas(run("click refresh", "select b_entryentity 1", "op cancelnextperiod"), "不能撤销转入下期，请重新勾选。");
        run("click refresh", "select b_entryentity 1");
        // The record is deleted after it was picked, so relieve finds the selection stale.
        Store.delete("ict_relacctrecord", List.of(11L));
        assertHas(run("op relieve"), "当前数据已经被删除，请点击刷新再重新勾选。");
    }
}
