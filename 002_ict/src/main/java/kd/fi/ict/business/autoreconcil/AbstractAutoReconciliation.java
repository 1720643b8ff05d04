/*
 * Implements IAutoReconciliation for one kind of record table, which subclasses name through
 * getRecordEntity. autoProcess loads both sides' open records with the same filter, once with the
 * orgs swapped. It then matches pairs whose signed balances cancel, and reconciles whatever is
 * left as one group if its total is zero. Each reconciliation is handed to CheckRecordService with
 * the full open balance of every record involved.
 */
package kd.fi.ict.business.autoreconcil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.business.checkrecord.CheckRecordService;
import kd.fi.ict.enums.CheckStatus;

/**
 * 自动对账：本方(组织→对方组织)与对方(对方组织→组织)同方案、币别、期间的未勾稽及部分勾稽记录互相匹配。
 * 先一对一匹配余额相抵的记录，剩余记录合计相抵时一并勾稽；每次勾稽写一张勾稽记录。
 */
public abstract class AbstractAutoReconciliation implements IAutoReconciliation {
    private static final Log logger = LogFactory.getLog(AbstractAutoReconciliation.class);

    /** 对账记录实体 */
    protected abstract String getRecordEntity();

    @Override
    public void autoProcess(AutoCondition condition) {
        // The opposite side is loaded with the org lists swapped, so its records point back at our
        // orgs.
        List<DynamicObject> own = loadOpenRecords(condition.getOrgIds(), condition.getOppOrgIds(), condition);
        List<DynamicObject> opp = loadOpenRecords(condition.getOppOrgIds(), condition.getOrgIds(), condition);
        int checked = 0;
        // The loop runs over a copy, so removing matched records from own does not disturb it. The
        // inner loop stops right after removing from opp, before its iterator moves again. Records
        // are taken in id order, and each takes the first opposite record that cancels it. For
        // example, own debit 100 gives +100, and it pairs with the first opposite credit of 100,
        // which gives -100.
        for (DynamicObject ownRecord : new ArrayList<>(own)) {
            for (DynamicObject oppRecord : opp) {
                if (signedBalance(ownRecord).add(signedBalance(oppRecord)).signum() == 0) {
                    check(condition, Arrays.asList(ownRecord, oppRecord));
                    own.remove(ownRecord);
                    opp.remove(oppRecord);
                    checked++;
                    break;
                }
            }
        }
        // The leftovers must exist on both sides and net to zero. For example, own +100 and +50
        // against opposite -150 make one check of three records. Leftovers that do not net to zero
        // stay open.
        if (!own.isEmpty() && !opp.isEmpty() && sum(own).add(sum(opp)).signum() == 0) {
            List<DynamicObject> all = new ArrayList<>(own);
            all.addAll(opp);
            check(condition, all);
            checked++;
        }
        logger.info("自动对账完成，勾稽{}次", checked);
    }

    private List<DynamicObject> loadOpenRecords(List<Long> orgIds, List<Long> oppOrgIds, AutoCondition condition) {
        // Only records of this scheme, currency and period with status NONE or PART_CHECK are
        // candidates, ordered by id.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("oporg", "in", oppOrgIds));
        filter.and(new QFilter("reconscheme", "=", condition.getSchemeId()));
        filter.and(new QFilter("currency", "=", condition.getCurrencyId()));
        filter.and(new QFilter("period", "=", condition.getPeriodId()));
        filter.and(new QFilter("status", "in", Arrays.asList(CheckStatus.NONE.getValue(), CheckStatus.PART_CHECK.getValue())));
        DynamicObject[] records = BusinessDataServiceHelper.load(getRecordEntity(),
                "id," + CheckRecordService.getRecordFields(getRecordEntity()), filter.toArray(), "id");
        List<DynamicObject> list = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            // Records whose balance is already zero are left out even when their status is still
            // open.
            if (record.getBigDecimal("amtbal").signum() != 0) {
                list.add(record);
            }
        }
        return list;
    }

    /** 借方为正、贷方为负的余额 */
    private static BigDecimal signedBalance(DynamicObject record) {
        BigDecimal bal = record.getBigDecimal("amtbal");
        // Only dc "-1" counts as credit, and any other value is taken as debit.
        return "-1".equals(record.getString("dc")) ? bal.negate() : bal;
    }

    private static BigDecimal sum(List<DynamicObject> records) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject record : records) {
            sum = sum.add(signedBalance(record));
        }
        return sum;
    }

    private void check(AutoCondition condition, List<DynamicObject> records) {
        Map<Object, BigDecimal> amounts = new HashMap<>(records.size());
        for (DynamicObject record : records) {
            // Each record is checked for its whole remaining balance, keyed by its primary key.
            amounts.put(record.getPkValue(), record.getBigDecimal("amtbal"));
        }
        CheckRecordService.check(CheckRecordService.CHECKTYPE_AUTO, condition.getSchemeId(), condition.getPeriodId(),
                records.toArray(new DynamicObject[0]), amounts);
    }
}
