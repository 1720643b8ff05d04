/*
 * Drives the formula editor and its account and cash-flow pickers through the runner on the h1-h3
 * example data. ACCT and CF open the editor with a prefilled formula. The tests check that formula
 * arguments land in the fields and that edits and picker choices are written back into the
 * returned formula. They also check that invalid input is refused with a tip. Several runs within
 * one test continue on the form the previous run left open.
 */
package kd.fi.ict.formplugin.formula;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Seed;
import kd.fi.ict.RunnerTest;

/** The formula editor and its two pickers, run as the runner opens them, on the example data. */
class FormulaEditorTest extends RunnerTest {
    /**
     * The eight arguments map to org, oporg, accountbookstype, account with dimension, currency,
     * verifyytpe, fetchtype and reclassparam. The escaped quotes keep the formula a single JSON
     * string.
     */
    private static final String ACCT = "open ict_formulaedit {\"accttype\":\"ictacct\",\"formula\":"
            + "\"=ictacct(\\\"A01\\\",\\\"B01\\\",\\\"01\\\",\\\"1001|KS|B01\\\",\\\"CNY\\\",\\\"PULL\\\",\\\"Y\\\",0)\"}";
    /**
     * Five arguments: org, opposite org, cash-flow item with dimension, check type and fetch type.
     */
    private static final String CF = "open ict_formulaedit {\"accttype\":\"ictcf\",\"formula\":"
            + "\"=ictcf(\\\"A01\\\",\\\"B01\\\",\\\"CF01|KS|B01\\\",\\\"NOCHECK\\\",\\\"FS\\\")\"}";

    @BeforeEach
    void setUp() throws Exception {
        start(example("h1-h3.json"));
        run("login 1 1");
    }

    @Test
    void editorOpensPrefilledAndReturnsTheFormula() {
        String text = run(ACCT, "print", "f7 oporg", "set verifyytpe CHECK", "set fetchtype QFS", "click btn_confirm");
        assertHas(text, "oporg=2 org=1 cashflow= verifyytpe=PULL reclassparam=0 fetchtype=Y currency=1 accountbookstype=1 account=1001|KS|B01");
        // The opposite-org picker excludes the own org, id 1.
        assertHas(text, "filter: [id != 1]");
        assertHas(text, "returns \"=ictacct(\\\"A01\\\",\\\"B01\\\",\\\"01\\\",\\\"1001|KS|B01\\\",\\\"CNY\\\",\\\"CHECK\\\",\\\"QFS\\\",0)\"");
    }

    @Test
    void fetchTypeMustFitTheCheckTypeAndUpperCaseAccountFormulaNeedsNoCashFlow() {
        // With the upper-case name and check type PULL, fetch type QFS is refused. The following
        // LY is accepted without any cash-flow value.
        assertHas(run(ACCT.replace("\"ictacct\",", "\"ICTACCT\","), "set fetchtype QFS", "click btn_confirm"),
                "tip: 取数类型不能为空。");
        // Runs on the editor left open by the refused confirm.
        assertHas(run("set fetchtype LY", "click btn_confirm"), "returns \"=ICTACCT(");
    }

    @Test
    void accountPickerReturnsRangeWithPickedMembers() {
        String text = run(ACCT, "click account", "print", "set ismultiaccount 1", "set account 101", "set endaccount 102",
                "select assgrpentity 0", "set assgrpentity 0 isfilter true", "click asstmember", "select billlistap 1 2",
                "return", "click confirm", "print");
        assertHas(text, "multiaccount=[101] org=1 ismultiaccount=2 dispropertynumber= endaccount=null accounttable=1");
        assertHas(text, "assgrpentity[0] isfilter=true asstmember=B01 asstnum=KS");
        // The range comes back as [1001,1002], followed by dimension KS and the members A01,B01
        // picked from the list, with level 1.
        assertHas(text, "returns {\"level\":\"1\",\"returnData\":\"[1001,1002]|KS|A01,B01\"");
        // The editor's account field then holds the same returned text.
        assertHas(text, "account=[1001,1002]|KS|A01,B01");
    }

    /** Ticking a dimension row's filter box keeps the picker open. */
    @Test
    void accountPickerStaysOpenOnTheFilterBox() {
        String text = run(ACCT, "click account", "select assgrpentity 0", "set assgrpentity 0 isfilter true", "click isfilter", "print");
        assertHas(text, "form ict_accountassgrpf7");
        // No returns line means the picker did not close.
        assertFalse(text.contains("returns"), text);
    }

    @Test
    void cashFlowPickerReturnsItemWithPickedMembers() {
        String text = run(CF, "click cashflow", "print", "select assgrpentity 1", "set assgrpentity 1 isfilter true",
                "click asstmember", "select billlistap 12", "return", "click confirm", "click btn_confirm");
        assertHas(text, "cashflowitem=201 org=1");
        // Members picked on the second dimension row append a further |XM|P02 pair after the
        // prefilled KS|B01.
        assertHas(text, "returns {\"returnData\":\"CF01|KS|B01|XM|P02\"}");
        assertHas(text, "returns \"=ictcf(\\\"A01\\\",\\\"B01\\\",\\\"CF01|KS|B01|XM|P02\\\",\\\"NOCHECK\\\",\\\"FS\\\")\"");
    }

    /** A dimension without a value source gets no row. */
    @Test
    void cashFlowPickerLeavesNoRowWithoutDimension() {
        // Item 202 lists type 72, seeded with valuetype 1, before type 70, so the only row printed
        // belongs to type 70.
        Seed.load("{\"bd_asstacttype\":[{\"id\":72,\"number\":\"QT\",\"valuetype\":\"1\"}],\"gl_cashflowitem\":[{\"id\":202,"
                + "\"number\":\"CF02\",\"masterid\":202,\"enddate\":\"2999-12-31\",\"assistentry\":[{\"asstypeid\":72},{\"asstypeid\":70}]}]}");
        String text = run(CF, "click cashflow", "set cashflowitem 202", "print");
        assertHas(text, "assgrpentity[0] isfilter=false asstmember= asstacttype=70");
        assertFalse(text.contains("assgrpentity[1]"), text);
    }

    @Test
    void refusals() {
        assertHas(run(ACCT, "set oporg null", "click btn_confirm"), "tip: 对方组织不能为空。");
        // Start 101 and end 103 are at different levels, so the range is refused.
        assertHas(run("click account", "set ismultiaccount 1", "set account 101", "set endaccount 103", "click confirm"),
                "tip: 连续科目取数时,起始和结束科目的级次应保持一致。");
        // 500 copies of "P01," give 2000 characters of members alone, so the whole expression
        // passes the 2000 limit.
        assertHas(run(CF, "click cashflow", "set assgrpentity 0 asstmember " + "P01,".repeat(500), "click confirm"),
                "tip: 表达式长度超过2000,请选择适量的核算维度值");
    }
}
