// Stand-in for the host platform: a validator of an operation; its messages reject entities at its error level.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String operationName;
    private String entityKey;
    private OperateOption option;
    private boolean addBillNoForContent = true;
    private final ValidateResult validateResult = new ValidateResult();
    private final java.util.Set<ExtendedDataEntity> rejected = new java.util.HashSet<>();

    public abstract void validate();

    /** Set by the host before validate(). */
    public void initialize(String entityKey, String operateKey, String operationName, OperateOption option,
            ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ErrorLevel getErrorLevl() {
        return ErrorLevel.Error;
    }

    public void setAddBillNoForContent(boolean addBillNoForContent) {
        this.addBillNoForContent = addBillNoForContent;
    }

    /** The entities this validator rejected. */
    public java.util.Set<ExtendedDataEntity> getRejected() {
        return rejected;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    protected void addMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, getErrorLevl());
    }

    protected void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo("Validator", level, entity.getBillPkId());
        Object billNo = entity.getDataEntity().containsProperty("billno") ? entity.getDataEntity().get("billno") : null;
        info.setMessage(addBillNoForContent && billNo != null && !billNo.toString().isEmpty() ? billNo + "：" + message : message);
        validateResult.getAllErrorInfo().add(info);
        if (level.rejects()) {
            rejected.add(entity);
        }
    }

    protected void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    protected void addWarningMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Warning);
    }
}
