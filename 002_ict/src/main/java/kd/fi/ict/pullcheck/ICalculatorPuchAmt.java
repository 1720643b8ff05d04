/*
 * One recalculation step for a single org, book type and period.
 */
package kd.fi.ict.pullcheck;

/**
 * 对账记录金额重算：按组织、账簿类型、期间从对账记录重算金额日志
 */
public interface ICalculatorPuchAmt {
    void reCalculate(long orgId, long bookTypeId, long periodId);
}
