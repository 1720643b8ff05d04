// Stand-in for the host platform: application parameters as data, the rows of the entity bos_appparam (app, org, name, value).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    /** The value of a parameter of the app for the org, or null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam param, String name) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparam", "value", new QFilter[] {
                new QFilter("app", "=", param.getAppId()), new QFilter("org", "=", param.getOrgId()),
                new QFilter("name", "=", name)});
        return row == null ? null : row.get("value");
    }
}
