/*
 * Plain holder for one chosen record line; every field is a boxed type with no default, so each
 * getter returns null until its setter is called.
 */
package kd.fi.ict.entity;

import java.math.BigDecimal;

/**
 * 手工对账勾选的一条对账记录：记录id、分录行号、本次勾稽金额及其本币金额
 */
public class RecordManualVo {
    private Long recordId;
    /**
     * Boxed, so an unset index reads as null, and unboxing it to int would throw
     * NullPointerException.
     */
    private Integer index;
    private BigDecimal taoriamount;
    private BigDecimal tlocalcur;

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public BigDecimal getTaoriamount() {
        return taoriamount;
    }

    public void setTaoriamount(BigDecimal taoriamount) {
        this.taoriamount = taoriamount;
    }

    public BigDecimal getTlocalcur() {
        return tlocalcur;
    }

    public void setTlocalcur(BigDecimal tlocalcur) {
        this.tlocalcur = tlocalcur;
    }
}
