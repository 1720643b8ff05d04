// Stand-in for the host platform: the base data an org may use.
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityMeta;

public class BaseDataServiceHelper {
    /** Rows whose use org, else create org, is the org; base data with neither is shared by every org. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        Map<String, String> fields = EntityMeta.get(entity).fields;
        String field = fields.containsKey("useorg") ? "useorg" : fields.containsKey("createorg") ? "createorg" : null;
        return field == null ? QFilter.isNotNull("id") : new QFilter(field, "=", orgId);
    }
}
