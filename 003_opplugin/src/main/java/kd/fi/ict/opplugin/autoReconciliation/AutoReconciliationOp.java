/*
 * Runs automatic reconciliation for the period of the first data entity, once for each scheme
 * string passed in the "autoScheme" option as a JSON list. Each scheme string gives organization,
 * counterparty organization, scheme, currency and transaction type. Each scheme runs under its own
 * distributed lock, and the reconciler is picked by the transaction type. A scheme whose lock is
 * busy is only logged and skipped.
 */
package kd.fi.ict.opplugin.autoReconciliation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ict.business.autoreconcil.AutoReconciliationFactory;
import kd.fi.ict.business.autoreconcil.IAutoReconciliation;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.lock.CrossCheckLockKey;
import kd.fi.ict.lock.LockKey;

/** 
 * 自动对账op 
 */
public class AutoReconciliationOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(AutoReconciliationOp.class);

    private DynamicObject dataEntity;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first data entity is used; it supplies period_id for every scheme.
        dataEntity = e.getDataEntities()[0];
        String autoScheme = operateOption.getVariableValue("autoScheme");
        List<String> paramList = (List<String>) SerializationUtils.fromJsonString(autoScheme, List.class);
        // The result starts as a success and is turned into a failure by any scheme that throws
        // KDException; the message keeps only the last failure's text.
        operationResult.setSuccess(true);
        for (String reconScheme : paramList) {
            try {
                // Only KDException is caught, so other errors from one scheme, such as a bad
                // number, stop the rest of the loop.
                autoReconProcess(reconScheme);
            } catch (KDException ex) {
                operationResult.setSuccess(false);
                operationResult.setMessage(ex.getMessage());
                logger.error(ex);
            }
        }
        logger.info("所有方案执行完毕!");
    }

    /**
     * 根据方案进行自动对账
     * 
     * @param reconScheme 自动对账方案, 依次为组织、对方组织、方案、币种、交易类型, 以,分割
     */
    private void autoReconProcess(String reconScheme) {
        logger.info("开始执行对账任务:方案:{}", reconScheme);
        List<Long> orgList = new ArrayList<>();
        List<Long> oppOrgList = new ArrayList<>();
        // The string must have at least five comma-separated fields. With fewer, reading index 4
        // throws ArrayIndexOutOfBoundsException, which the caller does not catch.
        String[] reconStr = reconScheme.split(",");
        String orgId = reconStr[0];
        String oppOrgId = reconStr[1];
        String schemeId = reconStr[2];
        String currencyId = reconStr[3];
        String transactionType = reconStr[4];
        orgList.add(Long.valueOf(orgId));
        oppOrgList.add(Long.valueOf(oppOrgId));
        long period_id = dataEntity.getLong("period_id");

        // The lock key combines the transaction type's prefix with the four ids, so runs that
        // differ in any of them do not block each other.
        CrossCheckLockKey checkLockKey = new CrossCheckLockKey(LockKey.getLockKeyByTransactionType(transactionType), 
            Long.parseLong(orgId), Long.parseLong(oppOrgId), Long.parseLong(schemeId), Long.parseLong(currencyId));
        // try-with-resources closes the lock after the run, even when autoProcess throws.
        try (DLock dLock = DLock.create(checkLockKey.getKey()).fastMode()) {
            if (dLock.tryLock()) {
                AutoCondition autoCondition = new AutoCondition(orgList, oppOrgList, period_id, Long.valueOf(schemeId), Long.valueOf(currencyId));
                IAutoReconciliation reconciliation = AutoReconciliationFactory.getReconciliation(transactionType);
                long now = System.currentTimeMillis();
                reconciliation.autoProcess(autoCondition);
                logger.info("==AutoReconciliationOp==对账总耗时:{}", (System.currentTimeMillis() - now));
            } else {
                logger.info("【对账方案】:{}有其他方案正在对账，请稍后再试！", reconScheme);
            }
        }
    }
}
