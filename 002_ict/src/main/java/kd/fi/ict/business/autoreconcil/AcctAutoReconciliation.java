/*
 * Points the inherited automatic reconciliation at the intercompany account record entity
 * ict_relacctrecord.
 */
package kd.fi.ict.business.autoreconcil;

/**
 * 往来科目对账记录自动对账
 */
public class AcctAutoReconciliation extends AbstractAutoReconciliation {
    @Override
    protected String getRecordEntity() {
        return "ict_relacctrecord";
    }
}
