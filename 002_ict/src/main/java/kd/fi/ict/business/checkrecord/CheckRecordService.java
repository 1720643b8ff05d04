/*
 * Applies one check across a batch of reconciliation records. Each record's balance is cut by its
 * amount, its status is set, and its converted or local balance is cut in proportion. One check
 * record collects an entry per record with the amounts and the resulting balances. Records are
 * updated first and the check record is saved after. The record entity decides cash-flow or
 * account handling for the whole batch.
 */
package kd.fi.ict.business.checkrecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.enums.CheckStatus;

/**
 * 勾稽记录：按每条对账记录的勾稽金额扣减余额、更新勾稽状态，并写一张勾稽记录
 * （往来 ict_check_record，现金流量 ict_cfcheck_record）。自动对账、手工对账和无差异勾稽共用。
 */
public class CheckRecordService {
    public static final String ACCT_CHECK_RECORD = "ict_check_record";
    public static final String CF_CHECK_RECORD = "ict_cfcheck_record";
    public static final String CF_RECORD = "ict_relcfrecord";
    /** 勾稽方式：自动、手工、无差异 */
    public static final String CHECKTYPE_AUTO = "1";
    public static final String CHECKTYPE_MANUAL = "2";
    public static final String CHECKTYPE_NODIFF = "3";

    private CheckRecordService() {
    }

    /** The check record entity of the records of this entity. */
    public static String getCheckRecordEntity(String recordEntity) {
        // Only the cash-flow record entity maps to the cash-flow check record; any other name,
        // unknown ones included, gets the account check record.
        return CF_RECORD.equals(recordEntity) ? CF_CHECK_RECORD : ACCT_CHECK_RECORD;
    }

    /** The fields of the records of this entity that check reads and writes. */
    public static String getRecordFields(String recordEntity) {
        // Records passed to check must have these fields loaded, because check reads and writes
        // them.
        return "org,oporg,currency,dc,voucherid,amt,amtbal,status,lastupdatetime,"
                + (CF_RECORD.equals(recordEntity) ? "concurrency,convertamt,convertamtbal" : "currencyloc,amtloc,amtballoc");
    }

    /**
     * 勾稽：records 为同一实体的对账记录，amounts 为每条记录(主键)本次勾稽的原币金额。返回保存的勾稽记录。
     */
    public static DynamicObject check(String checkType, Long schemeId, long periodId, DynamicObject[] records,
                                      Map<Object, BigDecimal> amounts) {
        // records must be non-empty and of one entity. Header org, opposite org and currency come
        // from the first record, so a batch that mixes them is stamped with the first record's
        // values.
        String recordEntity = records[0].getDataEntityType().getName();
        boolean cf = CF_RECORD.equals(recordEntity);
        DynamicObject checkRecord = BusinessDataServiceHelper.newDynamicObject(getCheckRecordEntity(recordEntity));
        checkRecord.set("org", records[0].get("org"));
        checkRecord.set("oporg", records[0].get("oporg"));
        checkRecord.set("currency", records[0].get("currency"));
        checkRecord.set("reconscheme", schemeId);
        checkRecord.set("verifyscheme", schemeId);
        checkRecord.set("checktype", checkType);
        checkRecord.set("period", periodId);
        checkRecord.set("createtime", new Date());
        DynamicObjectCollection entries = checkRecord.getDynamicObjectCollection("entryentity");
        for (DynamicObject record : records) {
            // Every record's primary key needs an amount; a missing one gives null and subtract
            // throws.
            BigDecimal amtVerify = amounts.get(record.getPkValue());
            BigDecimal amtBal = record.getBigDecimal("amtbal").subtract(amtVerify);
            // A record is fully checked only when exactly zero is left. amtbal 100 checked by 40
            // leaves 60, which is part-checked; checked by 100 leaves 0, which is fully checked. A
            // negative remainder also counts as part-checked.
            boolean all = amtBal.signum() == 0;
            record.set("amtbal", amtBal);
            record.set("status", all ? CheckStatus.ALL_CHECK.getValue() : CheckStatus.PART_CHECK.getValue());
            record.set("lastupdatetime", new Date());
            DynamicObject entry = entries.addNew();
            entry.set("relrecordid", record.getPkValue());
            entry.set("amtverify", amtVerify);
            entry.set("amtbal", amtBal);
            entry.set("org", record.get("org"));
            entry.set("opporg", record.get("oporg"));
            entry.set("currency", record.get("currency"));
            entry.set("dc", record.get("dc"));
            entry.set("voucherid", record.get("voucherid"));
            if (cf) {
                BigDecimal convertBal = record.getBigDecimal("convertamtbal");
                // A full check takes the whole remaining converted balance, so rounding leftovers
                // from earlier partial checks are cleared; a partial check is prorated by part.
                BigDecimal convertVerify = all ? convertBal : part(amtVerify, record.getBigDecimal("convertamt"), record.getBigDecimal("amt"));
                record.set("convertamtbal", convertBal.subtract(convertVerify));
                entry.set("concurrency", record.get("concurrency"));
                entry.set("convertamt", record.get("convertamt"));
                entry.set("convertamtverify", convertVerify);
                // Read after the set above, so the entry stores the reduced balance.
                entry.set("convertamtbal", record.get("convertamtbal"));
            } else {
                BigDecimal balLoc = record.getBigDecimal("amtballoc");
                // Same rule in local currency: a full check takes all of amtballoc, a partial one
                // its prorated share.
                BigDecimal verifyLoc = all ? balLoc : part(amtVerify, record.getBigDecimal("amtloc"), record.getBigDecimal("amt"));
                record.set("amtballoc", balLoc.subtract(verifyLoc));
                entry.set("loccur", record.get("currencyloc"));
                entry.set("amtverifyloc", verifyLoc);
                entry.set("amtballoc", record.get("amtballoc"));
            }
        }
        SaveServiceHelper.update(records);
        SaveServiceHelper.save(new DynamicObject[]{checkRecord});
        return checkRecord;
    }

    /** 按原币比例折算的部分金额 */
    private static BigDecimal part(BigDecimal amount, BigDecimal total, BigDecimal amt) {
        // A zero original amount yields 0 instead of dividing by zero.
        if (amt.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Computes amount × total / amt at scale 2, rounding half up. Checking 40 of amt 100 with
        // total 650 gives 260.00; checking 1 of 3 with total 1 gives 0.33.
        return amount.multiply(total).divide(amt, 2, RoundingMode.HALF_UP);
    }
}
