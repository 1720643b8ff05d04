/*
 * Cancels reconciliation check results for the check-record bill and its cash-flow counterpart.
 * The work is handed to a service chosen by the bill's entity name. It inherits the per-record
 * lock validator and lock release from AbstractRelRecordServicePlugin. Records that the service
 * rejects get a fatal error each and are dropped from the operation, so later steps only see the
 * records that succeeded.
 */
package kd.fi.ict.opplugin.cancelcheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.ict.business.cancelcheck.service.AbstractCancelCheckService;
import kd.fi.ict.business.cancelcheck.service.CancelCheckServieFactory;
import kd.fi.ict.enums.VerifyType;
import kd.fi.ict.opplugin.AbstractRelRecordServicePlugin;

public class CancelCheckOpService extends AbstractRelRecordServicePlugin {
    /**
     * ict_check_record maps to ACCT; every other entity name, including unknown ones, maps to CF.
     */
    private VerifyType getVerifyType() {
        String billEntityTypeName = billEntityType.getName();
        if ("ict_check_record".equals(billEntityTypeName)) {
            return VerifyType.ACCT;
        }
        return VerifyType.CF;
    }

    /**
     * The entry fields loaded depend on the verify type: ACCT adds local-currency amounts, while
     * CF adds the converted-currency amounts.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity.relrecordid");
        fieldKeys.add("entryentity.amtverify");
        fieldKeys.add("entryentity.amtbal");
        if (VerifyType.ACCT == getVerifyType()) {
            fieldKeys.add("entryentity.amtverifyloc");
            fieldKeys.add("entryentity.amtballoc");
            fieldKeys.add("entryentity.loccur");
        }
        if (VerifyType.CF == getVerifyType()) {
            fieldKeys.add("entryentity.concurrency");
            fieldKeys.add("entryentity.convertamt");
            fieldKeys.add("entryentity.convertamtbal");
            fieldKeys.add("entryentity.convertamtverify");
        }
        fieldKeys.add("entryentity.org");
        fieldKeys.add("entryentity.opporg");
        fieldKeys.add("entryentity.currency");
        fieldKeys.add("entryentity.relrecordid");
        fieldKeys.add("entryentity.dc");
        fieldKeys.add("entryentity.voucherid");
        fieldKeys.add("verifyscheme");
        fieldKeys.add("checktype");
        fieldKeys.add("period");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the parent's lock validator, so records locked by another operation fail
        // validation before the transaction begins.
        super.onAddValidators(e);
    }

    /**
     * 开始事务
     *
     * @param e 开始事务操作事件参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        // 读取操作参数中的凭证id集合
        String voucherParams = getOption().getVariableValue("voucherids", "");
        // With a blank or absent "voucherids" option the list stays empty and is still passed to
        // the service.
        List<Long> voucherids = new ArrayList<>(10);
        if (StringUtils.isNotBlank(voucherParams)) {
            // JSON numbers may come back as Integer, so each id is made a Long.
            for (Object voucherid : (Collection<?>) SerializationUtils.fromJsonString(voucherParams, List.class)) {
                voucherids.add(Long.valueOf(voucherid.toString()));
            }
        }
        String billEntityName = billEntityType.getName();
        // The service is chosen by the same entity name that selects the verify type.
        AbstractCancelCheckService cancelCheckService = CancelCheckServieFactory.getService(billEntityName);
        if (null != cancelCheckService) {
            // 返回：失败的主键ID（数据包中的ID）+ 失败原因
            Map<Object, String> pkToError = cancelCheckService.cancelCheck(billEntityName, e.getDataEntities(), voucherids);
            if (!pkToError.isEmpty()) {
                // 处理错误列表结果
                OperationResult cancelResult = getOperationResult();
                for (Map.Entry<Object, String> errorInfo : pkToError.entrySet()) {
                    // Each failed record gets its own fatal error, keyed by its primary key, so
                    // the result shows a separate line for each record.
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("ICT_CANCEL_CHECK", ErrorLevel.FatalError, errorInfo.getKey());
                    operateErrorInfo.setMessage(errorInfo.getValue());
                    operateErrorInfo.setTitle(ResManager.loadKDString("取消勾稽", "CancelCheckOpService_1", "fi-ict-opplugin"));
                    cancelResult.addErrorInfo(operateErrorInfo);
                }
                // The whole result is marked failed even when some records succeeded.
                cancelResult.setSuccess(false);
                // 根据提示消息的主键ID过滤出错误的dataEntity
                Set<Object> failPkValueSet = pkToError.keySet();
                // 执行成功的dataEntity列表
                DynamicObject[] successDataEntities = Arrays.stream(e.getDataEntities()).filter(x -> !failPkValueSet.contains(x.getPkValue())).toArray(DynamicObject[]::new);
                // 只保留执行成功的数据包
                e.setDataEntities(successDataEntities);
            }
        } else {
            // A missing service stops the whole operation for every record, not just one.
            throw new KDBizException(ResManager.loadKDString("没有找到对应的反勾稽操作服务，请联系管理员检查。", "CancelCheckOpService_2", "fi-ict-opplugin"));
        }
    }
}
