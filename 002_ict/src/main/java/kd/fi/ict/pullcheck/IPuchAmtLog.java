package kd.fi.ict.pullcheck;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.enums.OperationType;

/**
 * 对账记录金额日志
 */
public interface IPuchAmtLog {
    /** Logs the records' amounts as added by the operation. */
    void setAddLog(DynamicObject[] records, OperationType operationType);

    /** Logs the records' amounts as deducted by the operation. */
    void setDeductLog(DynamicObject[] records, OperationType operationType);
}
