/*
 * Single entry point that runs automatic reconciliation for the records one condition selects.
 */
package kd.fi.ict.business.autoreconcil;

import kd.fi.ict.business.bean.AutoCondition;

/**
 * 自动对账
 */
public interface IAutoReconciliation {
    void autoProcess(AutoCondition condition);
}
