/*
 * Validates and completes one imported cash-flow record row before it is saved, in the same way as
 * the account handler but keyed on a cash flow item instead of an account. checkInsideException
 * must run before reconciliationSchema, because it stores the item's master id in cfInfo and the
 * scheme check compares that id against each scheme row's item subtree. Once the scheme and
 * base-currency checks pass, the row is stamped as an unconverted import whose converted amount
 * and balance equal the imported amount in the same currency. Any failed check throws
 * KDBizException.
 */
package kd.fi.ict.formplugin.imports;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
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
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.bean.VerifySchemeEntry;
import kd.fi.ict.util.AccountServiceHelper;
import kd.fi.ict.util.QFBuilder;

public class IctImportCfHandler extends AbstractBillPlugIn {
    private static final Log LOG = LogFactory.getLog(IctImportCfHandler.class);
    public static final String FI_ICT_FORMPLUGIN = "fi-ict-formplugin";
    /**
     * Scheme rows carry the cash flow item's master id, not its id, to match the master id that
     * checkInsideException stores in cfInfo.
     */
    protected final static String selectFields = "entryentity.cashflowitem.masterid ctmasterid," +
            "entryentity.interiorassgrp.id interId,entryentity.interiorassgrp.name interName," +
            "entryentity.commonassgrp.fbasedataid commonbasedata";

    @Override
    public void beforeImportData(BeforeImportDataEventArgs ext) {
        Map<String, Object> sourceData = ext.getSourceData();
        LOG.info("IctImportCfHandler before is sourceData:{}", sourceData);

        IctAccountImportInfo cfInfo = new IctAccountImportInfo(sourceData);

        IctImportUtil.setVoucherType(sourceData, cfInfo);

        // Unlike the account handler, the item check runs before setPeriodByBookeddate, since it
        // needs only the org and the item number.
        checkInsideException(cfInfo, sourceData);
        IctImportUtil.setPeriodByBookeddate(sourceData, cfInfo);
        IctImportUtil.setCurrencyCfAmt(sourceData, cfInfo);

        reconciliationSchema(cfInfo, sourceData);
        baseCurrency(cfInfo);
        IctImportUtil.setOporgByAssgrp(sourceData, cfInfo);

        sourceData.put("sourcesys", "import");
        // isconvert "0" marks the amount as unconverted. convertamt and convertamtbal copy amt,
        // and concurrency copies the source currency, so an amount of 500 gives 500 for both.
        sourceData.put("isconvert", "0");
        sourceData.put("convertamtbal", cfInfo.getAmt());
        sourceData.put("convertamt", cfInfo.getAmt());
        sourceData.put("concurrency", sourceData.get("currency"));
        IctImportUtil.setVchIdAndVchEntryId(sourceData, "t_ict_relcfrecord");

        LOG.info("IctImportCfHandler after is sourceData:{}", sourceData);
    }

    /**
     * 校验本位币
     *
     * @param cfInfo 引入信息
     */
    private void baseCurrency(IctAccountImportInfo cfInfo) {
        // The base currency comes from the book that the accounting system holds for the org and
        // book type. It is compared by currency number, not id, with the imported currency.
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(cfInfo.getOrgId(), cfInfo.getBookTypeId());
        String baseCurrencyId = String.valueOf(book.getBaseCurrencyId());
        QFBuilder currencyIdBuilder = new QFBuilder("id", "=", Long.valueOf(baseCurrencyId));
        DynamicObject curDynObj = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "number", currencyIdBuilder.toArray());
        String curNumber = curDynObj.getString("number");
        // Example: a book whose base currency number is CNY rejects a row whose currency number is
        // USD, whatever its amounts.
        if (!curNumber.equals(cfInfo.getCurrencyNumber())) {
            throw new KDBizException(ResManager.loadKDString("该组织的本位币与填入的不匹配，请查看该组织的本位币再重新填入。", "IctAccountImportInfo_8", FI_ICT_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * 对账方案校验：现金流量项目与核算维度须与对账方案匹配
     *
     * @param sourceData 引入对象
     */
    private void reconciliationSchema(IctAccountImportInfo cfInfo, Map<String, Object> sourceData) {
        //获取对账方案的相关数据
        DynamicObjectCollection schemaDs = QueryServiceHelper.query("ict_verifyscheme", selectFields,
                new QFilter("number", "=", cfInfo.getSchemeNumber()).toArray());

        Map<String, Map<String, String>> assgrpMap = cfInfo.getAssgrpInfoMap();
        Set<Long> commonassgrpSet = new HashSet<>(schemaDs.size());
        for (DynamicObject dyn : schemaDs) {
            commonassgrpSet.add(dyn.getLong("commonbasedata"));
        }
        IctImportUtil.setCommonAssgrp(commonassgrpSet, cfInfo, sourceData);

        //计算出异常原因
        boolean cfMatched = false;
        // There is no account-table check here. Scheme rows are tried in order, and the first
        // whose item subtree holds the imported master id and whose dimension name is among the
        // imported ones wins. A row whose item matches but whose dimension does not only sets
        // cfMatched.
        for (DynamicObject row : schemaDs) {
            VerifySchemeEntry verifySchemeEntry = new VerifySchemeEntry();
            verifySchemeEntry.setCashflowitemId(row.getLong("ctmasterid"));
            Set<Long> childrenIdsByCfId = AccountServiceHelper
                    .getChildrenIdsByCfId(cfInfo.getOrgId(), verifySchemeEntry.getCashflowitemId(), true, false);
            String interName = row.getString("interName");
            if (childrenIdsByCfId.contains(cfInfo.getCashflowitemId())) {
                for (Map.Entry<String, Map<String, String>> entry : assgrpMap.entrySet()) {
                    if (entry.getKey().equals(interName)) {
                        cfInfo.setInteriorassgrp(row.getLong("interId"));
                        cfInfo.setAssgrpNumber(entry.getValue().get("number"));
                        return;
                    }
                }
                // A matching item with no matching dimension name goes on to the later scheme rows;
                // it fails only when none of them matches.
                cfMatched = true;
            }

        }
        // Reached only when no row matched both item and dimension; cfMatched separates a
        // dimension mismatch from an item that no scheme row covers.
        if (cfMatched) {
            throw new KDBizException(
                    ResManager.loadKDString("引入的所有核算维度与对账方案的核算维度不匹配。", "IctImportHandler_0", FI_ICT_FORMPLUGIN,
                            new Object[0]));
        }
        throw new KDBizException(String.format(
                ResManager.loadKDString("引入的现金流量项目【%s】与对账方案的现金流量项目不匹配。", "IctImportCfHandler_0", FI_ICT_FORMPLUGIN,
                        new Object[0]), cfInfo.getCashflowitemNumber()));

    }

    /**
     * 数据必填校验,对账方案校验,外部异常数据校验
     *
     * @param cfInfo     引入信息
     * @param sourceData 元数据map 用于修改只需要uniqueKey的字段
     */
    private void checkInsideException(IctAccountImportInfo cfInfo, Map<String, Object> sourceData) {
        IctImportUtil.checkReconScheme(cfInfo);

        // The base-data filter limits the items to those the org may use. Their master ids then
        // restrict the number lookup below, so an item number that exists only for other orgs is
        // reported as missing.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", cfInfo.getOrgId());
        DynamicObjectCollection cashflowitems = QueryServiceHelper.query("gl_cashflowitem", "masterid,isassist",
                new QFilter[] {baseDataFilter});
        List<Long> cfMasterIds = new ArrayList<>(cashflowitems.size());
        cashflowitems.forEach(value -> cfMasterIds.add(value.getLong("masterid")));

        QFilter cfIdsFilter = new QFilter("masterid", "in", cfMasterIds);
        cfIdsFilter.and(new QFilter("number", "=", cfInfo.getCashflowitemNumber()));
        // Only masterid is loaded; null means no item visible to the org has that number.
        DynamicObject dynCf = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem", "masterid", cfIdsFilter.toArray());
        if (Objects.isNull(dynCf)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("当前现金流量编码【%s】不存在，请重新替换编码。", "IctImportCfHandler_1", FI_ICT_FORMPLUGIN, new Object[0]),
                    cfInfo.getCashflowitemNumber()));
        }

        // The item's master id, not its row id, is written as the import's cash flow item id and
        // kept in cfInfo for reconciliationSchema.
        Map<String, Object> cashflowitemMap = (Map<String, Object>) sourceData.get("cashflowitem");
        cashflowitemMap.put("id", dynCf.getLong("masterid"));
        sourceData.put("cashflowitem", cashflowitemMap);
        cfInfo.setCashflowitemId(dynCf.getLong("masterid"));
    }

}
