// Stand-in for the host platform: deletes stored entities that match a filter (no operation plug-ins).
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, Store.ids(entity, filters, null, -1));
    }

    public static void delete(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pks) {
        Store.delete(type.getName(), java.util.Arrays.asList(pks));
    }
}
