// Stand-in for the host platform: permissions as data, the rows of the entity perm_orgperm
// (user, org, app, entity, permitem); a row without org grants every org, a user with no rows has no permission.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        boolean all = false;
        for (DynamicObject row : QueryServiceHelper.query("perm_orgperm", "org", filters(userId, appId, entity, permItem))) {
            long org = row.getLong("org");
            all |= org == 0;
            if (org != 0 && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    /** The same, for orgs of a view type; the stand-in keeps one org view. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entity, String permItem) {
        return getAllPermOrgs(userId, appId, entity, permItem);
    }

    /** 1 when the user holds the permission item on the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        HasPermOrgResult r = getAllPermOrgs(userId, appId, entity, permItem);
        return r.hasAllOrgPerm() || r.getHasPermOrgs().contains(orgId) ? 1 : 0;
    }

    /** The data-permission rule of an entity for a user; the stand-in holds no data rules, so none applies (null). */
    public static QFilter getDataPermission(long userId, String appId, String entity, List<Long> orgs) {
        return null;
    }

    private static QFilter[] filters(long userId, String appId, String entity, String permItem) {
        return new QFilter[] {new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)};
    }
}
