/*
 * Validates and completes one imported account record row before the platform saves it.
 * beforeImportData wraps the raw row map in an IctAccountImportInfo and runs helper steps in a
 * fixed order, each reading from and writing back to both the info object and the same map.
 * checkInsideException turns the imported account number into an account id and master id.
 * reconciliationSchema then uses that master id to check the row against the verify scheme's
 * account table, accounts and dimensions. Any failed check throws KDBizException, which rejects
 * the row.
 */
package kd.fi.ict.formplugin.imports;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ict.business.bean.VerifySchemeEntry;
import kd.fi.ict.util.AccountServiceHelper;

public class IctImportAcctHandler extends AbstractBillPlugIn {
    private static final Log LOG = LogFactory.getLog(IctImportAcctHandler.class);
    public static final String FI_ICT_FORMPLUGIN = "fi-ict-formplugin";

    /**
     * The query flattens the scheme's entries into rows: each row repeats the scheme's account
     * table number and carries one entry's account id, internal dimension id and name, and a
     * common-dimension base data id.
     */
    protected final static String selectFields = "accounttable.number acctableNumber,entryentity.account.id acctid," +
            "entryentity.interiorassgrp.id interId,entryentity.interiorassgrp.name interName," +
            "entryentity.commonassgrp.fbasedataid commonbasedata";

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        IctAccountImportInfo accInfo = new IctAccountImportInfo(sourceData);

        LOG.info("IctImportAcctHandler before is sourceData:{}", sourceData);
        IctImportUtil.setVoucherType(sourceData, accInfo);
        IctImportUtil.setPeriodByBookeddate(sourceData, accInfo);
        // Must run before reconciliationSchema, which reads the master id that this step stores in
        // accInfo.
        checkInsideException(accInfo, sourceData);
        reconciliationSchema(accInfo, sourceData);
        IctImportUtil.setCurrencyAccAmt(sourceData, accInfo);
        IctImportUtil.setOporgByAssgrp(sourceData, accInfo);
        sourceData.put("sourcesys", "import");
        IctImportUtil.setVchIdAndVchEntryId(sourceData, "t_ict_relacctrecord");

        LOG.info("IctImportAcctHandler after is sourceData:{}", sourceData);

    }

    /**
     * 对账方案校验：科目表、明细科目与核算维度须与对账方案匹配
     *
     * @param sourceData 引入对象
     */
    private void reconciliationSchema(IctAccountImportInfo accInfo, Map<String, Object> sourceData) {
        DynamicObjectCollection schemaDs = QueryServiceHelper
                .query("ict_verifyscheme", selectFields, new QFilter("number", "=", accInfo.getSchemeNumber()).toArray());

        // Duplicate common-dimension ids from several rows collapse in the set before they go to
        // setCommonAssgrp.
        Set<Long> commonassgrpSet = new HashSet<>(schemaDs.size());
        for (DynamicObject dyn : schemaDs) {
            commonassgrpSet.add(dyn.getLong("commonbasedata"));
        }
        IctImportUtil.setCommonAssgrp(commonassgrpSet, accInfo, sourceData);

        // The account table is a scheme header field repeated on every row, so the first row's
        // value speaks for the whole scheme.
        String acctableNumber = (String) (schemaDs.get(0)).get("acctableNumber");

        // If the account table differs, the row is rejected whatever its account. Otherwise the
        // first scheme row whose account subtree contains the imported masterId and whose
        // dimension is imported decides the outcome.
        if (accInfo.getAccountTableNumber().equals(acctableNumber)) {
            Map<String, Map<String, String>> assgrpMap = accInfo.getAssgrpInfoMap();
            boolean accountMatched = false;
            for (DynamicObject row : schemaDs) {
                VerifySchemeEntry verifySchemeEntry = new VerifySchemeEntry();
                verifySchemeEntry.setAccountId(row.getLong("acctid"));
                String interName = row.getString("interName");
                Set<Long> childrenIds = AccountServiceHelper.getChildrenIdsByAcctId(
                        accInfo.getOrgId(), verifySchemeEntry.getAccountId(), true, false);
                LOG.info("reconciliationSchema childrenIds :" + childrenIds.toString());
                if (childrenIds.contains(accInfo.getMasterId())) {
                    // Example: rows A (dimension Customer) and B (dimension Supplier) both cover
                    // the imported account, and the row's dimensions hold only Supplier. A finds
                    // no key and sets accountMatched. B matches, records B's interId and the
                    // Supplier number, and returns without error.
                    for (Map.Entry<String, Map<String, String>> entry : assgrpMap.entrySet()) {
                        if (entry.getKey().equals(interName)) {
                            accInfo.setInteriorassgrp(row.getLong("interId"));
                            accInfo.setAssgrpNumber(entry.getValue().get("number"));
                            return;
                        }
                    }
                    // A matching account with no matching dimension goes on to the later scheme rows;
                    // it fails only when none of them matches.
                    accountMatched = true;
                }
            }
            // Reached only when no row both covered the account and named an imported dimension;
            // accountMatched decides which of the two messages the user sees.
            if (accountMatched) {
                throw new KDBizException(
                        ResManager.loadKDString("引入的所有核算维度与对账方案的核算维度不匹配。", "IctImportHandler_0", FI_ICT_FORMPLUGIN,
                                new Object[0]));
            }
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("引入的科目编码【%1$s】,科目ID【%2$s】和科目masterId【%3$s】不是对账方案科目的明细科目，组织ID【%4$s】。", "IctImportHandler_1",
                                    FI_ICT_FORMPLUGIN, new Object[0]),
                            accInfo.getAccountNumber(), accInfo.getAccountId(), accInfo.getMasterId(),
                            accInfo.getOrgId()));
        } else {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("引入的科目表【%s】与对账方案的科目表不匹配。", "IctImportHandler_2",
                                    FI_ICT_FORMPLUGIN, new Object[0]),
                            accInfo.getAccountTableNumber()));
        }
    }

    /**
     * Finds the account-view id with the given number in the given account table, limited by the
     * platform's base-data filter for the org, whose startdate to enddate range contains the
     * passed date. A date after the account's enddate finds nothing. Returns null instead of
     * throwing when no version matches, so the caller reports the error.
     */
    private Long queryAccIdByNumber(Long orgId, Long accountTable, String number, Date enddate) {
        Long accId = null;
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("accounttable", "=", accountTable));
        QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        filters.add(qids);
        filters.add(new QFilter("number", "=", number));
        filters.add(new QFilter("enddate", ">=", enddate));
        filters.add(new QFilter("startdate", "<=", enddate));

        // The id loaded here is that of the account version valid on the date, which can differ
        // from the master id looked up later.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", "id",
                filters.toArray(new QFilter[0]));
        if (dyn != null) {
            accId = dyn.getLong("id");
        }
        return accId;
    }

    /**
     * 数据必填校验,对账方案校验,外部异常数据校验
     *
     * @param sourceData 引入对象
     */
    private void checkInsideException(IctAccountImportInfo accInfo, Map<String, Object> sourceData) {

        IctImportUtil.checkReconScheme(accInfo);

        // ThreadCache keeps the account table per org and book type for the current thread. The
        // account-book query and the business-unit check then run once for many rows of the same
        // org and book, not once per row.
        Long accounttableId = ThreadCache.get("IctImportAcctHandler-" + accInfo.getOrgId() + accInfo.getBookTypeId(), () -> {
            DynamicObject accountBookDyn = QueryServiceHelper.queryOne("gl_accountbook", "accounttable,curperiod,isbizunit",
                    new QFilter[] {new QFilter("org", "=", accInfo.getOrgId()),
                            new QFilter("bookstype", "=", accInfo.getBookTypeId())});
            // An org and book type without an account book were already refused by
            // IctImportUtil.setPeriodByBookeddate, which runs first.
            if (!accountBookDyn.getBoolean("isbizunit")) {
                //核算组织编码为：【%s】的核算组织不是实体组织。
                throw new KDBizException(
                        ResManager.loadKDString("核算组织编码为：【%s】的核算组织不是实体组织。", "IctImportHandler_4", FI_ICT_FORMPLUGIN,
                                new Object[] {accInfo.getOrgNumber()}));
            }
            return accountBookDyn.getLong("accounttable");
        });

        // The account is resolved against the book's account table on the row's end date, so the
        // same number can give different ids in different periods.
        Long accId = queryAccIdByNumber(accInfo.getOrgId(), accounttableId, accInfo.getAccountNumber(),
                accInfo.getEnddate());
        if (null == accId) {
            //科目编码为：【%s】填写不正确。
            throw new KDBizException(
                    ResManager.loadKDString("科目编码为：【%s】填写不正确。", "IctImportHandler_5", FI_ICT_FORMPLUGIN,
                            new Object[] {accInfo.getAccountNumber()}));
        }
        accInfo.setAccountId(accId);
        // The master id is cached per account id for the thread, so repeated rows with the same
        // account load it only once.
        Long masterId = ThreadCache.get("IctImportAcctHandler-" + accInfo.getAccountId(), () -> {
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", "masterid",
                    new QFilter[] {new QFilter("id", "=", accInfo.getAccountId())});
            return dyn.getLong("masterid");
        });


        accInfo.setMasterId(masterId);
        // The cast requires the account column to arrive as a map. The resolved id is written into
        // it so the saved row points to the account version found above.
        Map<String, Object> accountInfoMap = (Map<String, Object>) sourceData.get("account");
        accountInfoMap.put("id", accId);
        sourceData.put("account", accountInfoMap);
    }

}
