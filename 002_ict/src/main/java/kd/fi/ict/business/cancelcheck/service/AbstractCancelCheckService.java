/*
 * Reverses checks one check record at a time. For each, it loads the referenced reconciliation
 * records and adds every entry's checked amount back to that record's balance. The records are
 * saved together only when every entry passes. Subclasses name the record entity and the extra
 * balance fields to load, and restore that extra balance per entry. A check record that fails with
 * a message is reported, and the loop carries on with the rest.
 */
package kd.fi.ict.business.cancelcheck.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.enums.CheckStatus;

/**
 * 反勾稽：勾稽记录的每条对账记录加回勾稽金额，按余额恢复为未勾稽或部分勾稽。
 * 勾稽记录本身由取消勾稽操作删除。
 */
public abstract class AbstractCancelCheckService {

    /** 对账记录实体 */
    protected abstract String getRecordEntity();

    /** 恢复本位币或折算余额 */
    protected abstract void restoreOther(DynamicObject record, DynamicObject entry);

    /** restoreOther 读写的记录字段 */
    protected abstract String getOtherFields();

    /**
     * @param voucherIds 非空时只取消涉及这些凭证的勾稽记录
     * @return 失败的勾稽记录主键及原因
     */
    public Map<Object, String> cancelCheck(String entityName, DynamicObject[] checkRecords, List<Long> voucherIds) {
        // Insertion order keeps failures in the order the check records were given; an empty map
        // means every one succeeded.
        Map<Object, String> errors = new LinkedHashMap<>();
        for (DynamicObject checkRecord : checkRecords) {
            String error = cancel(checkRecord, voucherIds);
            if (error != null) {
                errors.put(checkRecord.getPkValue(), error);
            }
        }
        return errors;
    }

    private String cancel(DynamicObject checkRecord, List<Long> voucherIds) {
        List<Long> recordIds = new ArrayList<>();
        // voucherIds must be non-null. An empty list means no voucher filter, so the check starts
        // as matching; otherwise one entry on any selected voucher is enough.
        boolean hasVoucher = voucherIds.isEmpty();
        for (DynamicObject entry : checkRecord.getDynamicObjectCollection("entryentity")) {
            recordIds.add(entry.getLong("relrecordid"));
            hasVoucher |= voucherIds.contains(entry.getLong("voucherid"));
        }
        if (!hasVoucher) {
            return ResManager.loadKDString("勾稽记录不涉及所选凭证。", "AbstractCancelCheckService_0", "fi-ict-business");
        }
        // All referenced records are loaded in one query with the subclass fields, then indexed by
        // primary key for the entry loop.
        DynamicObject[] records = BusinessDataServiceHelper.load(getRecordEntity(),
                "id,billno,amt,amtbal,status,lastupdatetime," + getOtherFields(),
                new QFilter("id", "in", recordIds).toArray());
        Map<Object, DynamicObject> recordMap = new HashMap<>(records.length);
        for (DynamicObject record : records) {
            recordMap.put(record.getPkValue(), record);
        }
        for (DynamicObject entry : checkRecord.getDynamicObjectCollection("entryentity")) {
            // Entries pointing at the same record get the same loaded object, so their amounts
            // accumulate and the limit check sees the running sum.
            DynamicObject record = recordMap.get(entry.getLong("relrecordid"));
            if (record == null) {
                // Returning here skips the save, so balances already changed in memory for earlier
                // entries are never written.
                return ResManager.loadKDString("勾稽的对账记录已删除。", "AbstractCancelCheckService_1", "fi-ict-business");
            }
            BigDecimal amtBal = record.getBigDecimal("amtbal").add(entry.getBigDecimal("amtverify"));
            // Comparing absolute values lets negative amounts work. With amt 100, amtbal 40 and
            // verify 60 the result is 100, which is allowed; with amtbal 70 it is 130, more than
            // amt, so the cancel fails.
            if (amtBal.abs().compareTo(record.getBigDecimal("amt").abs()) > 0) {
                return String.format(ResManager.loadKDString("对账记录%s的余额已变化，不能取消勾稽。", "AbstractCancelCheckService_2",
                        "fi-ict-business"), record.getString("billno"));
            }
            record.set("amtbal", amtBal);
            // Only a full return to amt goes back to unchecked: amtbal 0 plus 60 with amt 60 is
            // unchecked, while 0 plus 30 with amt 100 stays part-checked.
            record.set("status", amtBal.compareTo(record.getBigDecimal("amt")) == 0
                    ? CheckStatus.NONE.getValue() : CheckStatus.PART_CHECK.getValue());
            record.set("lastupdatetime", new Date());
            restoreOther(record, entry);
        }
        // A single update writes every record of this check record, and only after all entries
        // passed.
        SaveServiceHelper.update(records);
        return null;
    }
}
