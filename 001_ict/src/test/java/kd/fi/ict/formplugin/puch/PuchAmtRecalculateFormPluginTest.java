/*
 * Tests of the form that rebuilds the pulled-amount and checked-amount logs from the record
 * tables, for the account records and for the cash-flow records. The seed holds three records per
 * entity in periods 101 and 102, plus three log rows: a stale one for record 10, one for record 77
 * that has no record, and one in org 2. Each test clicks a recalculate button and compares each
 * org's log rows, by record, with what the records hold. The lock test holds an org's lock from
 * outside to show that the other orgs are still recalculated and that the refusal is reported.
 */
package kd.fi.ict.formplugin.puch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Runner;
import kd.fi.ict.RunnerTest;

/** The pull and check amount logs recalculated from the records, one period or a range, under a lock per org. */
class PuchAmtRecalculateFormPluginTest extends RunnerTest {
    /**
     * Messages the form shows after a run, checked by substring.
     */
    private static final String OK = "重算成功。";
    private static final String LOCKED = "获取锁失败，请稍后再试。";
    /**
     * Runner.out as it was when the test was built. It is put back after each test, so a test that
     * swaps the output stream does not leave it swapped.
     */
    private final PrintStream console = Runner.out;

    @BeforeEach
    void seed() {
        // Log row 90 holds 999 for record 10, so a recalculation is visible when it replaces that
        // value.
        start("{\"bos_org\":[{\"id\":1,\"number\":\"A\"},{\"id\":2,\"number\":\"B\"}],"
                + "\"bd_accountbookstype\":[{\"id\":1,\"number\":\"01\"}],\"bd_periodtype\":[{\"id\":1,\"number\":\"M\"}],"
                + "\"bd_period\":[{\"id\":101,\"periodtype\":1},{\"id\":102,\"periodtype\":1},{\"id\":103,\"periodtype\":1}],"
                + records("ict_relacctrecord") + "," + records("ict_relcfrecord") + ","
                + "\"ict_acctpuchamt_log\":[{\"id\":90,\"record\":10,\"org\":1,\"booktype\":1,\"period\":101,\"amt\":\"999\",\"amtbal\":\"999\"},"
                + "{\"id\":91,\"record\":77,\"org\":1,\"booktype\":1,\"period\":102,\"amt\":\"5\",\"amtbal\":\"5\"},"
                + "{\"id\":92,\"record\":78,\"org\":2,\"booktype\":1,\"period\":101,\"amt\":\"7\",\"amtbal\":\"7\"}]}");
        // The form starts on org 1 and on period 101 as both the start and the end of the range.
        run("login 1 1", "open ict_puchamt_recalculate", "set org [1]", "set booktype 1", "set periodtype 1",
                "set startperiod 101", "set period 101", "set curperiod 101");
    }

    private static String records(String entity) {
        // Account records get ids 10 to 12 and cash-flow records get ids 20 to 22. Each entity has
        // two records in period 101 and one in 102.
        long base = entity.equals("ict_relacctrecord") ? 10 : 20;
        return "\"" + entity + "\":[" + record(base, 101, "100", "40") + "," + record(base + 1, 101, "50", "50") + ","
                + record(base + 2, 102, "30", "0") + "]";
    }

    private static String record(long id, long period, String amt, String amtbal) {
        // Every record belongs to org 1 with opposite org 2, so org 2 has no records of its own.
        return "{\"id\":" + id + ",\"org\":1,\"oporg\":2,\"booktype\":1,\"period\":" + period + ","
                + "\"amt\":\"" + amt + "\",\"amtbal\":\"" + amtbal + "\"}";
    }

    @AfterEach
    void restore() {
        Runner.out = console;
    }

    /** The log rows of an org: "record:period:amt:amtbal", by record. */
    private static List<String> logs(String logEntity, long org) {
        // Amounts go through stripTrailingZeros, so a stored 100.00 prints as 100. Rows come back
        // ordered by record id.
        List<String> out = new ArrayList<>();
        for (DynamicObject log : QueryServiceHelper.query(logEntity, "record,period,amt,amtbal",
                new QFilter[]{new QFilter("org", "=", org)}, "record")) {
            out.add(log.getLong("record") + ":" + log.getLong("period") + ":" + log.getBigDecimal("amt").stripTrailingZeros().toPlainString()
                    + ":" + log.getBigDecimal("amtbal").stripTrailingZeros().toPlainString());
        }
        return out;
    }

    @Test
    void recalculatesOnePeriodThenTheRange() {
        // A single-period run on 101 rewrites record 10 from the table and adds record 11. It
        // leaves record 77 in period 102 and org 2's row 78 untouched.
        assertTrue(run("click recal").contains(OK));
        assertEquals(List.of("10:101:100:40", "11:101:50:50", "77:102:5:5"), logs("ict_acctpuchamt_log", 1));
        assertEquals(List.of("78:101:7:7"), logs("ict_acctpuchamt_log", 2));
        // The range run also reaches period 102. There, record 77, which has no record, is dropped
        // and record 12 is added.
        assertTrue(run("click recalall").contains(OK));
        assertEquals(List.of("10:101:100:40", "11:101:50:50", "12:102:30:0"), logs("ict_acctpuchamt_log", 1));

        // The cash-flow buttons write to their own log from the cash-flow records only.
        assertTrue(run("click recalcf").contains(OK));
        assertEquals(List.of("20:101:100:40", "21:101:50:50"), logs("ict_cfpuchamt_log", 1));
        assertTrue(run("click recalallcf").contains(OK));
        assertEquals(List.of("20:101:100:40", "21:101:50:50", "22:102:30:0"), logs("ict_cfpuchamt_log", 1));
    }

    @Test
    void lockHeldOrEmptyRange() {
        // Another user recalculates org 1: org 2 is still done, and the message tells of the failure.
        DLock held = DLock.create("1_AccountRec").fastMode();
        assertTrue(held.tryLock());
        // Org 2 is still processed: its stale row 78 is removed because org 2 has no records.
        assertTrue(run("set org [1,2]", "click recalall").contains(LOCKED));
        // Org 1 is skipped, so its stale 999 and record 77 remain.
        assertEquals(List.of("10:101:999:999", "77:102:5:5"), logs("ict_acctpuchamt_log", 1));
        assertEquals(List.of(), logs("ict_acctpuchamt_log", 2));
        // The single-period run takes the same lock and is refused as well.
        assertTrue(run("click recal").contains(LOCKED));
        held.unlock();
        // The cash-flow lock is another key.
        assertTrue(run("click recalcf").contains(OK));

        // Records end in 102: from 103 on there is nothing to recalculate, which counts as success.
        assertTrue(run("set org [1]", "set period 103", "click recalall").contains(OK));
        // Even with the lock free, the run over the empty range leaves org 1's log as it was.
        assertEquals(List.of("10:101:999:999", "77:102:5:5"), logs("ict_acctpuchamt_log", 1));
    }
}
