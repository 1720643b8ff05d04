/*
 * Carries the selection for one automatic reconciliation run. The fields are final, but the two
 * org lists are kept as the references passed in, so later changes the caller makes to them show
 * through.
 */
package kd.fi.ict.business.bean;

import java.util.List;

/**
 * 自动对账条件：本方组织、对方组织、期间、对账方案、币别
 */
public class AutoCondition {
    private final List<Long> orgIds;
    private final List<Long> oppOrgIds;
    /**
     * Period is a primitive and is always set; scheme and currency are boxed and may be null.
     */
    private final long periodId;
    private final Long schemeId;
    private final Long currencyId;

    public AutoCondition(List<Long> orgIds, List<Long> oppOrgIds, long periodId, Long schemeId, Long currencyId) {
        this.orgIds = orgIds;
        this.oppOrgIds = oppOrgIds;
        this.periodId = periodId;
        this.schemeId = schemeId;
        this.currencyId = currencyId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public List<Long> getOppOrgIds() {
        return oppOrgIds;
    }

    public long getPeriodId() {
        return periodId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }
}
