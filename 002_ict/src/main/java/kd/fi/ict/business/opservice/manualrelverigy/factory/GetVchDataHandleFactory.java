/*
 * Picks the row-building handle for a manual reconciliation display type, creating a new handle on
 * each call.
 */
package kd.fi.ict.business.opservice.manualrelverigy.factory;

/**
 * 按显示类型取手工对账的凭证数据处理：type_cf 现金流量记录，其余往来科目记录
 */
public class GetVchDataHandleFactory {
    public static final String TYPE_ACC = "type_acc";
    public static final String TYPE_CF = "type_cf";

    private GetVchDataHandleFactory() {
    }

    public static AbstractGetVchDataHandle getHandle(String showType) {
        if (TYPE_CF.equals(showType)) {
            return new CfGetVchDataHandle();
        }
        // TYPE_ACC, null and any unknown type all fall back to account records.
        return new AcctGetVchDataHandle();
    }
}
