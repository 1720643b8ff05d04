/*
 * Drives the account record operations end to end. Each test seeds example data for one user, runs
 * named operations on ict_relacctrecord through the host's operation pipeline with no options,
 * then reloads records from the Store. It checks status, period and flag fields against the amount
 * log and the pull-data log. The three helpers share the entity key and the log's field list.
 * Records 10, 11 and 12 come from the seed, and 12 is already matched.
 */
package kd.fi.ict.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.lock.LockKey;

/** The record operations through their plug-ins, run by the host's operation pipeline. */
class RelRecordOperationsTest {
    private static final String ACCT = "ict_relacctrecord";

    @BeforeEach
    void seed() throws IOException {
        // Runs before every test, so each test starts from the records and logs as seeded here.
        ExampleData.load("data.json", "Alice");
    }

    private static OperationResult op(String key, Object... ids) {
        return OperationServiceHelper.executeOperate(key, ACCT, ids, null);
    }

    private static DynamicObject record(long id) {
        return Store.loadOne(ACCT, id);
    }

    private static DynamicObjectCollection logs() {
        // Ordered by id, so get(0) is the first log row the test caused, and get(1) the next.
        return QueryServiceHelper.query("ict_acctpuchamt_log", "record,period,amt,operationtype", null, "id");
    }

    @Test
    void relieveThenRevoke() {
        // A relieve moves billstatus from A to D, and a revoke brings it back to A.
        assertTrue(op("relieve", 10L).isSuccess());
        assertEquals("D", record(10).getString("billstatus"));
        assertTrue(op("revoke", 10L).isSuccess());
        assertEquals("A", record(10).getString("billstatus"));
    }

    @Test
    void confirmNextPeriodThenCancel() {
        // The request alone does not move the record. Only the confirmation moves it from period
        // 101 to 102, sets isnextperiod and returns the status to A.
        assertTrue(op("nextperiod", 11L).isSuccess());
        assertTrue(op("cfrnextperiod", 11L).isSuccess());
        DynamicObject moved = record(11);
        assertEquals(102L, moved.getLong("period_id"));
        assertTrue(moved.getBoolean("isnextperiod"));
        assertEquals("A", moved.getString("billstatus"));

        // Cancelling puts the period back to 101 and clears the flag.
        assertTrue(op("cannextperiod", 11L).isSuccess());
        DynamicObject back = record(11);
        assertEquals(101L, back.getLong("period_id"));
        assertFalse(back.getBoolean("isnextperiod"));
        DynamicObjectCollection logs = logs();
        // The confirm logged type 3 with the new period 102 first. The cancel then logged type 4
        // with the restored period 101.
        assertEquals("3", logs.get(0).getString("operationtype"));
        assertEquals(102L, logs.get(0).getLong("period"));
        assertEquals("4", logs.get(1).getString("operationtype"));
        assertEquals(101L, logs.get(1).getLong("period"));
    }

    @Test
    void saveLogsTheAmounts() {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject(ACCT);
        r.set("billno", "R20");
        r.set("org", 1L);
        r.set("period", 101L);
        r.set("amt", new BigDecimal("40"));
        r.set("status", "0");
        OperationResult result = OperationServiceHelper.executeOperate("save", ACCT, new DynamicObject[]{r}, null);
        assertTrue(result.isSuccess());
        DynamicObject log = logs().get(0);
        // The log row points at the key the save produced, and its amount equals the saved 40.
        assertEquals(result.getSuccessPkIds().get(0), log.get("record"));
        assertEquals(0, new BigDecimal("40").compareTo(log.getBigDecimal("amt")));
        assertEquals("1", log.getString("operationtype"));
    }

    @Test
    void deleteOnlyUnmatchedClearsPullLogAndDeducts() {
        // Deleting is done per record. Record 10 is deleted and 12 is refused, so the result as a
        // whole is a failure.
        OperationResult result = op("delete", 10L, 12L);
        assertFalse(result.isSuccess());
        // substring(4) drops the "R12：" prefix, which is the bill number plus a full-width colon
        // (4 characters), leaving the bare reason.
        assertEquals("已勾稽的数据不允许删除。", result.getAllErrorInfo().get(0).getMessage().substring(4));
        assertNull(record(10));
        assertEquals("R12", record(12).getString("billno"));
        assertTrue(QueryServiceHelper.query("ict_pulldatalog", "id", null).isEmpty());
        // The deducted amount is logged as a negative figure, -100 here.
        assertEquals(0, new BigDecimal("-100").compareTo(logs().get(0).getBigDecimal("amt")));
    }

    @Test
    void refusals() {
        // wrong status: a matched record is not relieved, an unrelieved one not revoked, an unsubmitted one not carried
        assertFalse(op("relieve", 12L).isSuccess());
        assertFalse(op("revoke", 10L).isSuccess());
        assertFalse(op("cfrnextperiod", 10L).isSuccess());
        assertFalse(op("cannextperiod", 10L).isSuccess());
        // The refused operations left the matched record's status unchanged.
        assertEquals("A", record(12).getString("billstatus"));

        // busy lock: another operation holds the record group; the user is told who holds it
        String key = new OperatorLockKey(LockKey.AccountRec, 1L, 2L, 1L, 1L).getLockKey();
        // The key built from the ids must equal the one derived from record 10. Otherwise the lock
        // below would not cover the record the operation tries to lock.
        assertEquals(key, new OperatorLockKey(record(10)).getLockKey());
        IShareLock other = IShareLock.create();
        assertTrue(other.requireLock(key, true, 0));
        // The holder's message sits in the cache under the same key. The refused operation shows
        // it after the bill number.
        CacheHelper.getDistributeCache(CacheModule.ACCTRECORD).put(key, "Bob正在执行解除结账校验操作，请稍后再试。");
        OperationResult busy = op("relieve", 10L);
        assertFalse(busy.isSuccess());
        assertEquals("R10：Bob正在执行解除结账校验操作，请稍后再试。", busy.getAllErrorInfo().get(0).getMessage());
        assertEquals("A", record(10).getString("billstatus"));
        other.release();
        assertTrue(op("relieve", 10L).isSuccess());
        // Once it succeeds, the operation has released its lock, so the lock can be taken again.
        // It has also removed its cache message.
        assertTrue(IShareLock.create().requireLock(key, true, 0));
        assertNull(CacheHelper.getDistributeCache(CacheModule.ACCTRECORD).get(key));

        // no next period: the last period cannot be carried forward, and the record stays
        DynamicObject last = record(11);
        // Moves the record into period 103, from which no next period exists.
        last.set("period", 103L);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{last});
        // The request is accepted even here. Only the confirmation fails, leaving status B and
        // period 103.
        assertTrue(op("nextperiod", 11L).isSuccess());
        assertFalse(op("cfrnextperiod", 11L).isSuccess());
        assertEquals(103L, record(11).getLong("period_id"));
        assertEquals("B", record(11).getString("billstatus"));
    }
}
