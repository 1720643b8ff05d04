package kd.fi.ict.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间
 */
public class PeriodUtil {
    private PeriodUtil() {
    }

    /** The period after this one in its period type, or null when there is none. */
    public static DynamicObject getNextPeriod(long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        if (period == null) {
            return null;
        }
        DynamicObjectCollection next = QueryServiceHelper.query("bd_period",
                "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate",
                new QFilter[]{new QFilter("id", QCP.large_than, periodId),
                        new QFilter("periodtype.id", QCP.equals, period.get("periodtype_id"))}, "id", 1);
        return next.isEmpty() ? null : next.get(0);
    }

    /** The period before this one in its period type, or null when there is none. */
    public static DynamicObject getPreviousPeriod(long periodId) {
        return ICTUtils.getPreviousPeriod(periodId);
    }
}
