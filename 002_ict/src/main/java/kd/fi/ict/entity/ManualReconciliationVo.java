/*
 * Plain mutable holder with no checks: callers set the totals, and nothing derives them from the
 * list.
 */
package kd.fi.ict.entity;

import java.math.BigDecimal;
import java.util.List;

/**
 * 手工对账一方的勾选：勾选的记录及其借方(流入)、贷方(流出)合计
 */
public class ManualReconciliationVo {
    /**
     * Starts as null, unlike the totals, until a list is set.
     */
    private List<RecordManualVo> recordManualList;
    /**
     * Both totals start at zero, so a side with nothing chosen reads as 0 rather than null.
     */
    private BigDecimal debitTotal = BigDecimal.ZERO;
    private BigDecimal creditTotal = BigDecimal.ZERO;

    public List<RecordManualVo> getRecordManualList() {
        return recordManualList;
    }

    public void setRecordManualList(List<RecordManualVo> recordManualList) {
        this.recordManualList = recordManualList;
    }

    public BigDecimal getDebitTotal() {
        return debitTotal;
    }

    public void setDebitTotal(BigDecimal debitTotal) {
        this.debitTotal = debitTotal;
    }

    public BigDecimal getCreditTotal() {
        return creditTotal;
    }

    public void setCreditTotal(BigDecimal creditTotal) {
        this.creditTotal = creditTotal;
    }
}
