package kd.fi.ict.business.opservice.manualrelverigy.autoclick;

/**
 * 手工对账查询参数：从自动对账报表打开手工对账界面时以 JSON 传递。
 */
public class ManualRelQueryParam {
    /** 账簿类型 */
    private long booktypeId;
    /** 期间 */
    private long periodId;
    /** 本方组织 */
    private long ownorgId;
    /** 对方组织 */
    private long oppoorgId;
    /** 对账方案 */
    private long schemeId;
    /** 币别 */
    private long currencyId;
    /** 展示类型：type_acc 科目，type_cf 现金流量 */
    private String showType;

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
}
