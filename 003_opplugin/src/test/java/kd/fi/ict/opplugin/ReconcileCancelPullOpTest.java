/*
 * Drives automatic reconciliation, check cancellation and voucher-entry pulling through the host
 * operation pipeline on the reconcile example fixture, then reads the stored rows straight from
 * the stub store. operate turns one name=value string into an operation variable, record loads one
 * account record, and checkRecords loads every check record. Several tests run one operation and
 * then another on its result, so their later assertions depend on what the earlier call stored.
 */
package kd.fi.ict.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.fi.ict.lock.CrossCheckLockKey;
import kd.fi.ict.lock.LockKey;

/** Automatic reconciliation, cancel check and pulling voucher entries, through the operation pipeline. */
class ReconcileCancelPullOpTest {
    private static final String RECORD = "ict_relacctrecord";
    /**
     * One scheme entry, a comma-joined string inside a JSON array, passed to the operation
     * unchanged.
     */
    private static final String AUTO_SCHEME = "[\"1,2,100,1,1,202401\"]";

    @BeforeEach
    void seed() throws IOException {
        ExampleData.load("reconcile.json", "Anna");
    }

    private static OperationResult operate(String entity, String key, String option, Object... ids) {
        OperateOption o = OperateOption.create();
        if (option != null) {
            // The split is at the first equals sign, so the value may contain more of them.
            o.setVariableValue(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
        }
        return OperationServiceHelper.executeOperate(key, entity, ids, o);
    }

    private static DynamicObject record(long id) {
        return Store.loadOne(RECORD, id);
    }

    private static DynamicObject[] checkRecords() {
        return Store.load("ict_check_record", null, "id", -1);
    }

    @Test
    void autoReconciliationMatchesBothSides() {
        // All four records of both orgs end with status 2 and a zero balance.
        assertTrue(operate(RECORD, "autoreconciliation", "autoScheme=" + AUTO_SCHEME, 10L).isSuccess());
        for (long id : new long[]{10, 11, 20, 21}) {
            assertEquals("2", record(id).getString("status"));
            assertEquals(0, record(id).getBigDecimal("amtbal").signum());
        }
        // The run writes three check records for these four records.
        assertEquals(3, checkRecords().length);
        // Record 11's amtballoc also drops to zero.
        assertEquals(0, record(11).getBigDecimal("amtballoc").signum());
    }

    @Test
    void autoReconciliationSkipsHeldLockAndUnbalancedRecords() {
        // While this cross-check key is held, the run writes only one check record;
        // try-with-resources releases the lock before the next run.
        try (DLock lock = DLock.create(new CrossCheckLockKey(LockKey.AccountRec, 2, 1, 100, 1).getKey())) {
            assertTrue(lock.tryLock());
            operate(RECORD, "autoreconciliation", "autoScheme=" + AUTO_SCHEME, 10L);
        }
        assertEquals(1, checkRecords().length);
        DynamicObject[] opp = Store.load(RECORD, new QFilter("org", "=", 2L).toArray(), "id", -1);
        // Org 2's two records are set to balances of 50 and 30, after which a fresh run writes no
        // new check record and record 10 stays at status 0.
        opp[0].set("amtbal", 50);
        opp[1].set("amtbal", 30);
        SaveServiceHelper.update(opp);
        operate(RECORD, "autoreconciliation", "autoScheme=" + AUTO_SCHEME, 10L);
        assertEquals(1, checkRecords().length);
        assertEquals("0", record(10).getString("status"));
    }

    @Test
    void cancelCheckRestoresRecords() {
        operate(RECORD, "autoreconciliation", "autoScheme=" + AUTO_SCHEME, 10L);
        // Cancelling the third check record puts record 11 back to status 1 with 40 in both
        // balances, puts record 21 back to status 0, and removes that check record.
        DynamicObject check = checkRecords()[2];
        assertTrue(operate("ict_check_record", "cancelcheck", null, check.getPkValue()).isSuccess());
        assertEquals("1", record(11).getString("status"));
        assertEquals(40, record(11).getBigDecimal("amtbal").intValue());
        assertEquals(40, record(11).getBigDecimal("amtballoc").intValue());
        assertEquals("0", record(21).getString("status"));
        assertEquals(2, checkRecords().length);
    }

    @Test
    void cancelCheckRefusesOtherVouchersAndDeletedRecords() {
        operate(RECORD, "autoreconciliation", "autoScheme=" + AUTO_SCHEME, 10L);
        DynamicObject[] checks = checkRecords();
        // With voucherids set to 400, the batch of two check records fails with a single error,
        // and records 10 and 11 keep their status.
        OperationResult result = operate("ict_check_record", "cancelcheck", "voucherids=[400]", checks[1].getPkValue(),
                checks[2].getPkValue());
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("0", record(10).getString("status"));
        assertEquals("2", record(11).getString("status"));
        // Once record 21 is deleted, cancelling its check record fails, and both the check records
        // and record 11 are left as they were.
        Store.delete(RECORD, java.util.List.of(21L));
        assertFalse(operate("ict_check_record", "cancelcheck", null, checks[2].getPkValue()).isSuccess());
        assertEquals(2, checkRecords().length);
        assertEquals("2", record(11).getString("status"));
    }

    @Test
    void pullFromIntelligentSchemaPullsSchemeEntriesOnce() {
        // The same pull runs twice yet leaves only two pulled entries and two pull log rows.
        operate(RECORD, "pullacct", "gl_intellexecschema=9", 10L, 20L);
        operate(RECORD, "pullacct", "gl_intellexecschema=9", 10L, 20L);
        DynamicObject[] pulled = Store.load(RECORD, new QFilter("voucherid", ">=", 500L).toArray(), "id", -1);
        assertEquals(2, pulled.length);
        // The pulled entries carry org 2 and then org 1 as the opposite org, with status 0 and
        // reconciliation scheme 100.
        assertEquals(2L, pulled[0].getLong("oporg_id"));
        assertEquals(1L, pulled[1].getLong("oporg_id"));
        assertEquals(100L, pulled[0].getLong("reconscheme_id"));
        assertEquals("0", pulled[0].getString("status"));
        assertEquals(2, Store.load("ict_pulldatalog", null, "id", -1).length);
        assertTrue(Store.load("ict_acctpuchamt_log", null, "id", -1).length > 0);
    }

    @Test
    void pullWithoutPermittedOrgOrEarlierRun() {
        // As user 2, the pull stores no entry.
        RequestContext.login(2L, "Bob", 1L);
        operate(RECORD, "pullacct", "gl_intellexecschema=9", 10L);
        assertEquals(0, Store.load(RECORD, new QFilter("voucherid", ">=", 500L).toArray(), "id", -1).length);
        RequestContext.login(1L, "Anna", 1L);
        DynamicObject voucher = Store.loadOne("gl_voucher", 500L);
        // Voucher 500 is booked again at the current time, after which scheme 8 pulls exactly one
        // entry, from voucher 500.
        voucher.set("bookeddate", new Date());
        SaveServiceHelper.update(voucher);
        operate(RECORD, "pullacct", "gl_intellexecschema=8", 10L, 20L);
        DynamicObject[] pulled = Store.load(RECORD, new QFilter("voucherid", ">=", 500L).toArray(), "id", -1);
        assertEquals(1, pulled.length);
        assertEquals(500L, pulled[0].getLong("voucherid"));
    }
}
