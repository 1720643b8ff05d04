package kd.fi.ict.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.enums.VerifyType;

/**
 * 对账方案查询
 */
public class VerifySchemaUtils {
    private static final String SCHEME = "ict_verifyscheme";

    private VerifySchemaUtils() {
    }

    /** The schemes of an org: cash-flow schemes for CF, the schemes by account for ACCT. */
    public static DynamicObject[] getVerifySchemaByOrg(long orgId, VerifyType verifyType) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("transactiontype",
                verifyType == VerifyType.CF ? "=" : "!=", TransactionType.CASH_FLOW.getTransactionType()));
        return BusinessDataServiceHelper.load(SCHEME, "id", filter.toArray());
    }

    /** A scheme's accounts (ACCT) or cash-flow items (CF) by master id, grouped by the rows' account table. */
    public static Map<Long, List<Long>> getAllAcctOrCfBySchemaId(long schemaId, VerifyType verifyType) {
        String item = verifyType == VerifyType.CF ? "cashflowitem" : "account";
        Map<Long, List<Long>> items = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(SCHEME, "entryentity.e_accounttable acctable, entryentity."
                + item + ".masterid itemid", new QFilter("id", "=", schemaId).toArray())) {
            items.computeIfAbsent(row.getLong("acctable"), k -> new ArrayList<>()).add(row.getLong("itemid"));
        }
        return items;
    }
}
