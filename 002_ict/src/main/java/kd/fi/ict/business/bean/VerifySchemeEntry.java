/*
 * Mutable bean for one reconciliation scheme entry, holding an account id and a cash-flow item id.
 * Both are primitives, so an id that was never set reads as 0.
 */
package kd.fi.ict.business.bean;

/**
 * 对账方案分录：科目或现金流量项目
 */
public class VerifySchemeEntry {
    private long accountId;
    private long cashflowitemId;

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getCashflowitemId() {
        return cashflowitemId;
    }

    public void setCashflowitemId(long cashflowitemId) {
        this.cashflowitemId = cashflowitemId;
    }
}
