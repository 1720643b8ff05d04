package kd.fi.ict.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 科目服务：科目表内的上下级科目。长编码按级以 "_" 连接，如 1001_01_02。
 */
public class AccountServiceHelper {
    private static final String ACCOUNT = "bd_accountview";
    private static final String CASHFLOWITEM = "gl_cashflowitem";

    private AccountServiceHelper() {
    }

    /** The ids of the account's ancestors in its account table, with its own id when includeSelf. */
    public static Set<Long> getParentIdsByAcctId(long orgId, long acctId, boolean includeSelf) {
        Set<Long> ids = new HashSet<>();
        DynamicObject acct = QueryServiceHelper.queryOne(ACCOUNT, "longnumber,accounttable", new QFilter("id", "=", acctId).toArray());
        if (acct == null) {
            return ids;
        }
        String longNumber = acct.getString("longnumber");
        for (DynamicObject row : getTableAccounts(orgId, acct.getLong("accounttable"))) {
            String number = row.getString("longnumber");
            if (longNumber.startsWith(number + "_") || includeSelf && longNumber.equals(number)) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** The ids of the account's descendants, with its own id when includeSelf; only leaf accounts when onlyLeaf. */
    public static Set<Long> getChildrenIdsByAcctId(long orgId, long acctId, boolean includeSelf, boolean onlyLeaf) {
        DynamicObject acct = QueryServiceHelper.queryOne(ACCOUNT, "longnumber,accounttable", new QFilter("id", "=", acctId).toArray());
        if (acct == null) {
            return new HashSet<>();
        }
        return getChildrenIds(getTableAccounts(orgId, acct.getLong("accounttable")), "id", acct.getString("longnumber"),
                includeSelf, onlyLeaf);
    }

    /** The master ids of the cash-flow item's descendants the org may use (by long number), with its own when includeSelf. */
    public static Set<Long> getChildrenIdsByCfId(long orgId, long cfMasterId, boolean includeSelf, boolean onlyLeaf) {
        DynamicObject item = QueryServiceHelper.queryOne(CASHFLOWITEM, "longnumber", new QFilter("masterid", "=", cfMasterId).toArray());
        if (item == null) {
            return new HashSet<>();
        }
        DynamicObjectCollection items = QueryServiceHelper.query(CASHFLOWITEM, "masterid,longnumber",
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter(CASHFLOWITEM, orgId)});
        return getChildrenIds(items, "masterid", item.getString("longnumber"), includeSelf, onlyLeaf);
    }

    /** The idField values of the rows below longNumber (by long number), with its own when includeSelf; only leaf rows when onlyLeaf. */
    private static Set<Long> getChildrenIds(DynamicObjectCollection rows, String idField, String longNumber, boolean includeSelf,
            boolean onlyLeaf) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            String number = row.getString("longnumber");
            if (!number.startsWith(longNumber + "_") && !(includeSelf && number.equals(longNumber))) {
                continue;
            }
            if (onlyLeaf && rows.stream().anyMatch(r -> r.getString("longnumber").startsWith(number + "_"))) {
                continue;
            }
            ids.add(row.getLong(idField));
        }
        return ids;
    }

    /** The value sources of an intercompany dimension: customer, supplier, business partner and organization. */
    public static List<String> getValueSource() {
        return new ArrayList<>(Arrays.asList("bd_customer", "bd_supplier", "bd_bizpartner", "bos_org"));
    }

    /** The accounts of the account table that the org may use; only leaf accounts when onlyLeaf. */
    public static QFBuilder getInterAccountFilter(Long orgId, long accountTableId, boolean onlyLeaf) {
        QFBuilder filter = new QFBuilder("accounttable", "=", accountTableId);
        filter.add(BaseDataServiceHelper.getBaseDataFilter(ACCOUNT, orgId));
        if (onlyLeaf) {
            filter.add("id", "not in", getParentIds(ACCOUNT, filter));
        }
        return filter;
    }

    /** The cash flow items that the org may use; only leaf items when onlyLeaf. */
    public static QFBuilder getInterCashItemFilter(Long orgId, boolean onlyLeaf) {
        QFBuilder filter = new QFBuilder().add(BaseDataServiceHelper.getBaseDataFilter(CASHFLOWITEM, orgId));
        if (onlyLeaf) {
            filter.add("id", "not in", getParentIds(CASHFLOWITEM, filter));
        }
        return filter;
    }

    /** The accounts of getInterAccountFilter that match the filter, in force on the date when one is given. */
    public static DataSet getAccountDataSet(Long orgId, long accountTableId, Date date, boolean onlyLeaf,
            QFilter filter, String[] fields) {
        QFBuilder builder = getInterAccountFilter(orgId, accountTableId, onlyLeaf).add(filter);
        if (date != null) {
            builder.add("enddate", ">", date);
        }
        return QueryServiceHelper.queryDataSet(AccountServiceHelper.class.getName(), ACCOUNT, String.join(",", fields),
                builder.toArray(), null);
    }

    /** The ids of the rows that another row's long number lies under. */
    private static Set<Long> getParentIds(String entity, QFBuilder filter) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,longnumber", filter.toArray());
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            String number = row.getString("longnumber") + "_";
            if (rows.stream().anyMatch(r -> r.getString("longnumber").startsWith(number))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    private static DynamicObjectCollection getTableAccounts(long orgId, long accountTableId) {
        QFilter filter = new QFilter("accounttable", "=", accountTableId)
                .and(BaseDataServiceHelper.getBaseDataFilter(ACCOUNT, orgId));
        return QueryServiceHelper.query(ACCOUNT, "id,longnumber", filter.toArray());
    }
}
