/*
 * Recalculates amounts kept in two log entities, one for accounts and one for cash flow items, for
 * the selected orgs, book type and periods. Four buttons choose the entity and whether to run only
 * the selected period or every period from it up to the latest one holding relation records. Each
 * org and period goes through calculate, which takes a per-org distributed lock and then runs a
 * pull calculator and a check calculator, each in its own new transaction. The lock outcomes are
 * combined and reported once per click.
 */
package kd.fi.ict.formplugin.puch;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.lock.LockKey;
import kd.fi.ict.pullcheck.ICalculatorPuchAmt;
import kd.fi.ict.pullcheck.acct.AcctCalculatorCheckAmt;
import kd.fi.ict.pullcheck.acct.AcctCalculatorPullAmt;
import kd.fi.ict.pullcheck.cf.CfCalculatorCheckAmt;
import kd.fi.ict.pullcheck.cf.CfCalculatorPullAmt;

public class PuchAmtRecalculateFormPlugin extends AbstractFormPlugin {

    /**
     * Lock key format: org id, then lock kind, joined by an underscore. Book type is not part of
     * it, so all book types of one org share a lock.
     */
    protected static final String orgAndBookTypeKey = "%s_%s";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("recal", "recalall", "recalcf", "recalallcf");
        BasedataEdit startperiod = (BasedataEdit) this.getControl("period");
        // Limits the period F7 to periods of the chosen period type whose id is at or above the
        // start period id; both values are unboxed, so they must be set when the list opens.
        startperiod.addBeforeF7SelectListener(evt -> {
            ListShowParameter show = (ListShowParameter) evt.getFormShowParameter();
            long periodType = ((Long) this.getModel().getValue("periodtype_id"));
            long startPeriod = ((Long) this.getModel().getValue("startperiod_id"));
            QFilter ftypeId = new QFilter("periodtype", "=", periodType);
            QFilter fromStartPeriod = new QFilter("id", ">=", startPeriod);
            show.getListFilterParameter().getQFilters().add(fromStartPeriod.and(ftypeId));
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Validation runs for every clicked key before dispatch; the entity name passed on picks
        // both the calculator family and the lock kind in calculate.
        if (!checkInput())
            return;
        if (key.equals("recal"))
            relCalPuchAmt("ict_acctpuchamt_log");
        else if (key.equals("recalall"))
            reCalAllPuchAmt("ict_acctpuchamt_log");
        else if (key.equals("recalcf"))
            relCalPuchAmt("ict_cfpuchamt_log");
        else if (key.equals("recalallcf"))
            reCalAllPuchAmt("ict_cfpuchamt_log");
    }

    /**
     * Checks all four inputs instead of stopping at the first gap, so each missing one shows its
     * own tip; a zero id counts as not chosen.
     */
    private boolean checkInput() {
        long bookTypeId = ((Long) this.getModel().getValue("booktype_id")).longValue();
        long periodId = ((Long) this.getModel().getValue("period_id")).longValue();
        long periodType = ((Long) this.getModel().getValue("periodtype_id")).longValue();
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        boolean isPass = true;
        if (orgs == null || orgs.size() <= 0) {
            isPass = false;
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7ec4\u7ec7\u3002", "PuchAmtRecalculateFormPlugin_1", "fi-ict-formplugin", new Object[0]));
        }
        if (bookTypeId == 0) {
            isPass = false;
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8d26\u7c3f\u7c7b\u578b\u3002", "PuchAmtRecalculateFormPlugin_2", "fi-ict-formplugin", new Object[0]));
        }
        if (periodType == 0) {
            isPass = false;
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u671f\u95f4\u7c7b\u578b\u3002", "PuchAmtRecalculateFormPlugin_3", "fi-ict-formplugin", new Object[0]));
        }
        if (periodId == 0) {
            isPass = false;
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u671f\u95f4\u3002", "PuchAmtRecalculateFormPlugin_4", "fi-ict-formplugin", new Object[0]));
        }
        return isPass;
    }

    private void reCalAllPuchAmt(String entityName) {
        boolean exec = true;
        long bookTypeId = ((Long) this.getModel().getValue("booktype_id")).longValue();
        long periodId = ((Long) this.getModel().getValue("period_id")).longValue();
        long periodType = ((Long) this.getModel().getValue("periodtype_id")).longValue();
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        if (orgs != null && orgs.size() > 0) {
            for (DynamicObject org : orgs) {
                long orgId = org.getLong("fbasedataid.id");
                // The upper bound is the latest period holding relation records for this org and
                // book type, or the current period when none exist.
                long endperiodid = getMaxVchPeriodId(orgId, bookTypeId, ((Long) this.getModel().getValue("curperiod_id")).longValue(), entityName);
                QFilter ftypeId = new QFilter("periodtype", "=", periodType);
                QFilter fromPeriod = new QFilter("id", ">=", periodId);
                QFilter toPeriod = new QFilter("id", "<=", endperiodid);
                // Periods of the chosen type with ids from the selected period up to that bound,
                // ordered by id; with selected 100 and bound 103, only ids 100 to 103 of that type
                // come back.
                DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id",
                        new QFilter[]{fromPeriod, toPeriod, ftypeId}, "id");
                // An empty period range counts as success; a lock failure for any org or period
                // ends in the lock-failure tip.
                if (!col.isEmpty()) {
                    for (DynamicObject obj : col) {
                        // The compound &= still calls calculate each time, so later periods run
                        // even after an earlier lock failure.
                        exec &= calculate(orgId, bookTypeId, obj.getLong("id"), null, entityName);
                    }

                }
            }
        }
        showProcessMsg(exec);
    }

    /**
     * Recalculates only the selected period, once for each selected org.
     */
    private void relCalPuchAmt(String entityName) {
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        long bookTypeId = ((Long) this.getModel().getValue("booktype_id")).longValue();
        long periodId = ((Long) this.getModel().getValue("period_id")).longValue();
        boolean exec = true;
        if (orgs != null && orgs.size() > 0) {
            for (DynamicObject org : orgs) {
                long orgId = org.getLong("fbasedataid.id");
                // A lock failure for any org ends in the lock-failure tip.
                exec &= calculate(orgId, bookTypeId, periodId, null, entityName);
            }
        }
        showProcessMsg(exec);
    }

    /**
     * A single false from any org or period turns the whole click into the failure tip.
     */
    private void showProcessMsg(boolean success) {
        if (success)
            this.getView().showSuccessNotification(ResManager.loadKDString("\u91cd\u7b97\u6210\u529f\u3002", "PuchAmtRecalculateFormPlugin_0", "fi-ict-formplugin", new Object[0]));
        else
            this.getView().showTipNotification(ResManager.loadKDString("\u83b7\u53d6\u9501\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002", "PuchAmtRecalculateFormPlugin_5", "fi-ict-formplugin", new Object[0]));
    }

    /**
     * Returns false without doing any work when the lock is held elsewhere, and true after both
     * steps finish. The pull step commits in its own transaction before the check step starts. An
     * exception in either step rolls that step back and propagates, which skips the check step and
     * the message. Closing the try block releases the lock. Both callers pass a null operation
     * type.
     */
    private boolean calculate(long orgId, long bookTypeId, long periodId, OperationType operationType, String tableName) {
        LockKey lockKey = "ict_acctpuchamt_log".equals(tableName) ? LockKey.AccountRec : LockKey.CfItemRec;
        String key = String.format(orgAndBookTypeKey, orgId, lockKey);
        try (DLock dLock = DLock.create(key).fastMode()) {
            if (dLock.tryLock()) {
                ICalculatorPuchAmt calculator = "ict_acctpuchamt_log".equals(tableName) ? new AcctCalculatorPullAmt(operationType) : new CfCalculatorPullAmt(operationType);
                try (TXHandle pullTx = TX.requiresNew()) {
                    try {
                        calculator.reCalculate(orgId, bookTypeId, periodId);
                    } catch (Exception ex) {
                        pullTx.markRollback();
                        throw ex;
                    }
                }

                ICalculatorPuchAmt checkCalculator = "ict_acctpuchamt_log".equals(tableName) ? new AcctCalculatorCheckAmt(operationType) : new CfCalculatorCheckAmt(operationType);
                try (TXHandle checkTx = TX.requiresNew()) {
                    try {
                        checkCalculator.reCalculate(orgId, bookTypeId, periodId);
                    } catch (Exception ex) {
                        checkTx.markRollback();
                        throw ex;
                    }
                }
                return true;
            } else
                return false;
        }
    }

    /**
     * Reads the latest period id from the account or cash flow relation record table, chosen by
     * the entity name, for the org and book type in the gl database; curPid is returned when no
     * row yields a value.
     */
    public static Long getMaxVchPeriodId(long orgId, long btId, long curPid, String entityName) {
        String tableName = "ict_acctpuchamt_log".equals(entityName) ? "t_ict_relacctrecord" : "t_ict_relcfrecord";
        return DB.query(
                DBRoute.of("gl"),
                "select max(fperiodid) endperiod from " + tableName + " where forgid=? and fbooktypeid=?",
                new Object[]{orgId, btId},
                resultSet -> {
                    if (resultSet.next()) {
                        long endPeriod = resultSet.getLong("endperiod");
                        // max() yields NULL when there are no records; fall back to the current period then
                        if (!resultSet.wasNull()) {
                            return endPeriod;
                        }
                    }
                    return curPid;
                });
    }

}
