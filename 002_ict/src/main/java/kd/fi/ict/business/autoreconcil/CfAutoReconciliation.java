/*
 * Points the inherited automatic reconciliation at the cash-flow record entity ict_relcfrecord.
 */
package kd.fi.ict.business.autoreconcil;

/**
 * 现金流量对账记录自动对账
 */
public class CfAutoReconciliation extends AbstractAutoReconciliation {
    @Override
    protected String getRecordEntity() {
        return "ict_relcfrecord";
    }
}
