/*
 * Supplies localized progress and result message templates for organization data pulls, automatic
 * reconciliation and no-difference matching jobs. Each method loads one string by its key from the
 * fi-ict-common resource group through ResManager.loadKDString with no arguments. The %n$s
 * placeholders therefore stay in the returned text, and the caller must fill them, for example
 * with String.format.
 */
package kd.fi.ict.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据页面后台提示语。
 *
 */
public class ICTResManagerUtils {
    /**
     * This template has no placeholders, so it can be shown as returned.
     */
    public static final String getPgsDataPullStart() {
        return ResManager.loadKDString("查询组织数据，正在分组织...", "ICTResManagerUtils_0", "fi-ict-common",new Object[0]);
    }

    /**
     * The placeholders are the organization, the number done and the total, in that order. The
     * trailing CRLF puts the next progress message on its own line.
     */
    public static final String getPgsDataPullStarted() {
        return ResManager.loadKDString("查询组织[%1$s]数据，已完成 %2$s/%3$s \r\n", "ICTResManagerUtils_1", "fi-ict-common",new Object[0]);
    }

    public static final String getPgsDataPullFinished() {
        return ResManager.loadKDString("组织[%1$s]数据完成，已完成 %2$s/%3$s", "ICTResManagerUtils_2", "fi-ict-common",new Object[0]);
    }

    public static final String getPgsDataPullCompleted() {
        return ResManager.loadKDString("组织数据已完成 %1$s/%2$s", "ICTResManagerUtils_3", "fi-ict-common",new Object[0]);
    }

    public static final String getPgsDataPulldataing() {
        return ResManager.loadKDString("正在同步数据，已完成 %1$s/%2$s", "ICTResManagerUtils_4", "fi-ict-common", new Object[0]);
    }

    public static final String getPgsAutoReconStart() {
        return ResManager.loadKDString("开始查询对账数据...", "ICTResManagerUtils_5", "fi-ict-common",new Object[0]);
    }

    public static final String getPgsAutoReconStarted() {
        return ResManager.loadKDString("当前对账数据，已完成 %1$s/%2$s", "ICTResManagerUtils_6", "fi-ict-common",new Object[0]);
    }

    /**
     * Takes the reconciliation scheme, the own organization and the counterpart organization. The
     * embedded line breaks put each one on its own line.
     */
    public static final String getPgsAutoReconFinished() {
        return ResManager.loadKDString("开始对账：对账方案【%1$s】\r\n 本方组织：【%2$s】\r\n 对方组织:【%3$s】 \r\n", "ICTResManagerUtils_7", "fi-ict-common", new Object[0]);
    }

    /**
     * Has four placeholders: batches done and total on the own side, then batches done and total
     * on the counterpart side.
     */
    public static final String getPgsAutoReconProgress() {
        return ResManager.loadKDString("本方组织分批：完成%1$s/%2$s；对方组织分批：完成 %3$s/%4$s", "ICTResManagerUtils_8", "fi-ict-common",new Object[0]);
    }

    public static final String getPgsNoDiffAuditStart() {
        return ResManager.loadKDString("开始查询无差异勾稽数据...", "ICTResManagerUtils_9", "fi-ict-common",new Object[0]);
    }

    public static final String getPgsNoDiffAuditStarted() {
        return ResManager.loadKDString("当前无差异勾稽数据，已完成 %1$s/%2$s", "ICTResManagerUtils_10", "fi-ict-common",new Object[0]);
    }

    /**
     * This template and the next three all share the scheme, own organization and counterpart
     * organization as their first three arguments.
     */
    public static final String getPgsNoDiffAuditNotData() {
        return ResManager.loadKDString("对账方案【%1$s】 本方组织：【%2$s】 对方组织:【%3$s】 勾稽失败，无勾稽数据。", "ICTResManagerUtils_11", "fi-ict-common",new Object[0]);
    }

    public static final String getPgsNoDiffAuditAmtNE() {
        return ResManager.loadKDString("对账方案【%1$s】 本方组织：【%2$s】 对方组织:【%3$s】 勾稽失败，金额不相等。", "ICTResManagerUtils_12", "fi-ict-common",new Object[0]);
    }

    public static final String getPgsNoDiffAuditFinished() {
        return ResManager.loadKDString("对账方案【%1$s】 本方组织：【%2$s】 对方组织:【%3$s】 勾稽成功。", "ICTResManagerUtils_13", "fi-ict-common",new Object[0]);
    }

    /**
     * The fourth placeholder carries the failure detail shown inside the brackets.
     */
    public static final String getPgsNoDiffAuditError() {
        return ResManager.loadKDString("对账方案【%1$s】 本方组织：【%2$s】 对方组织:【%3$s】 勾稽失败【%4$s】。", "ICTResManagerUtils_14", "fi-ict-common",new Object[0]);
    }
}
