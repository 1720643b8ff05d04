/*
 * Mutable bean of the manual reconciliation query. Every field is a primitive or a String, so the
 * shallow clone it offers yields an independent copy.
 */
package kd.fi.ict.business.opservice.manualrelverigy.autoclick;

/**
 * 手工对账查询参数：本方组织、对方组织、账簿类型、期间、对账方案、币别与显示类型(type_acc 往来，type_cf 现金流量)，
 * 以 JSON 作为表单参数 autoParam 传递
 */
public class ManualRelQueryParam implements Cloneable {
    /**
     * The ids are primitives and default to 0, and the record query then filters on 0 as a literal
     * value rather than skipping the condition.
     */
    private long ownorgId;
    private long oppoorgId;
    private long booktypeId;
    private long periodId;
    private long schemeId;
    private long currencyId;
    /**
     * The only reference field; null until set.
     */
    private String showType;

    public long getOwnorgId() {
        return ownorgId;
    }

    public void setOwnorgId(long ownorgId) {
        this.ownorgId = ownorgId;
    }

    public long getOppoorgId() {
        return oppoorgId;
    }

    public void setOppoorgId(long oppoorgId) {
        this.oppoorgId = oppoorgId;
    }

    public long getBooktypeId() {
        return booktypeId;
    }

    public void setBooktypeId(long booktypeId) {
        this.booktypeId = booktypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
