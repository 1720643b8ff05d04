/*
 * Validates one imported intercompany record and fills in the fields that derive from it. It
 * checks the org, reconciliation scheme and account table against master data, finds the booking
 * period from the booked date, and works out local-currency amounts and the exchange rate. It also
 * generates ids and resolves the counterpart org from an internal auxiliary-dimension value. Every
 * method reads an IctAccountImportInfo holding the parsed row and writes into a sourceData map in
 * place, which then serves as the row payload. Lookups are memoised in ThreadCache, so later rows
 * on the same thread skip repeated queries. The methods read accInfo.getOrgId() but never set it,
 * so it must be filled before the period, currency, voucher-type and oporg steps run.
 */
package kd.fi.ict.formplugin.imports;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ict.constant.GLField;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.util.ICTUtils;
import kd.fi.ict.util.QFBuilder;

/**
 * Stateless static helpers; all state lives in accInfo, sourceData and the per-thread ThreadCache.
 */
public class IctImportUtil {
    /**
     * Resource project name passed to ResManager so the localized error messages resolve.
     */
    private static final String FI_ICT_FORMPLUGIN = "fi-ict-formplugin";
    /**
     * ThreadCache key prefix, followed by the scheme number, for the map holding the scheme's number, org and
     * account table.
     */
    private static final String ICTIMPORTUTIL = "IctImportUtil-Scheme";
    /**
     * ThreadCache key prefix, followed by the org id and book type number, read at the start of
     * setCurrencyAccAmt to find the account book's exchange-rate table and base currency.
     */
    private static final String ICTIMPORTUTIL_ACCOUNTBOOK = "ictimportutil-accountbook";

    /**
     * Checks run in this order and stop at the first KDBizException: blank org number, org name
     * lookup and match, blank scheme number, scheme name lookup, account table match. Blank names
     * in the row are filled from master data rather than rejected.
     */
    protected static void checkReconScheme(IctAccountImportInfo accInfo) {
        // A blank org number is rejected before any query runs, so the lookups below never search
        // with an empty number.
        if (StringUtils.isBlank(accInfo.getOrgNumber())) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("找不到编码为：【%s】的组织，或者该组织没有凭证的查看权限。", "IctImportUtil_0", FI_ICT_FORMPLUGIN, new Object[0]),
                    accInfo.getOrgNumber()));
        }
        // Loaded once per org number per thread; later rows with the same number reuse the cached
        // name.
        String orgName = ThreadCache.get("IctImportUtil-org-" + accInfo.getOrgNumber(), () -> {
            QFBuilder orgNumberFilter = new QFBuilder("number", "=", accInfo.getOrgNumber());
            DynamicObject orgDynObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name",
                    orgNumberFilter.toArray());
            if (null == orgDynObj) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("找不到编码为：【%s】的组织，或者该组织没有凭证的查看权限。", "IctImportUtil_0", FI_ICT_FORMPLUGIN, new Object[0]),
                        accInfo.getOrgNumber()));
            }
            return orgDynObj.getString("name");
        });
        // An empty name in the row means "take it from master data". It is filled before the
        // comparison below, so in that case the comparison always passes.
        if (accInfo.getOrgName().equals("")) {
            accInfo.setOrgName(orgName);
        }
        // Example: the row gives number 1001 with name A while bos_org holds name B for 1001, so
        // the row is rejected naming both A and 1001.
        if (!orgName.equals(accInfo.getOrgName())) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("核算组织名称【%1$s】与核算组织编码【%2$s】不匹配。", "IctImportUtil_1", "fi-ict-formplugin",
                            new Object[0]),
                    accInfo.getOrgName(), accInfo.getOrgNumber()));
        }
        if (StringUtils.isBlank(accInfo.getSchemeNumber())) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("找不到对账编码为：【%s】的对账编码。", "IctImportUtil_2", FI_ICT_FORMPLUGIN, new Object[0]),
                    accInfo.getSchemeNumber()));
        }
        // If no scheme matches, the exception is thrown inside the loader and propagates out of
        // ThreadCache.get, so no name is returned for that number.
        String schemeName = ThreadCache.get("IctImportUtil-schemeName-" + accInfo.getSchemeNumber(), () -> {
            QFBuilder schemeNameFilter = new QFBuilder("number", "=", accInfo.getSchemeNumber());
            DynamicObject schemeForName = BusinessDataServiceHelper.loadSingleFromCache("ict_verifyscheme", "name",
                    schemeNameFilter.toArray());
            if (null == schemeForName) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("引入的对账方案编码【%1$s】，在内部对账方案不存在，请检查下对账方案编码的正确性。", "IctImportUtil_13",
                                "fi-ict-formplugin", new Object[0]),
                        accInfo.getSchemeNumber()));
            } else {
                return schemeForName.getString("name");
            }
        });

        // Loaded once per scheme number per thread. It keeps the account table as a DynamicObject
        // so its number can be compared below.
        Map<String, Object> schemeMap = (Map<String, Object>) ThreadCache.get(ICTIMPORTUTIL + accInfo.getSchemeNumber());
        if (Objects.isNull(schemeMap)) {
            schemeMap = new HashMap<>(20);
            QFBuilder schemeNumberFilter = new QFBuilder("number", "=", accInfo.getSchemeNumber());
            DynamicObject schemeDynObj = BusinessDataServiceHelper.loadSingleFromCache("ict_verifyscheme",
                    "number,org,accounttable", schemeNumberFilter.toArray());
            schemeMap.put("number", schemeDynObj.getString("number"));
            schemeMap.put("org", schemeDynObj.get("org"));
            schemeMap.put("accounttable", schemeDynObj.get("accounttable"));
            ThreadCache.put(ICTIMPORTUTIL + accInfo.getSchemeNumber(), schemeMap);
        }
        // The account-table check only runs when the scheme has an account table; a scheme without
        // one accepts any imported account table number.
        if (null != schemeMap.get("accounttable")
                && !((DynamicObject) schemeMap.get("accounttable")).get("number").equals(accInfo.getAccountTableNumber())) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("引入的科目表编码【%1$s】，在内部对账方案中不存在，请检查下科目表编码的正确性。", "IctImportUtil_15",
                            "fi-ict-formplugin", new Object[0]),
                    accInfo.getAccountTableNumber()));
        }

        // Unlike the org name, a non-blank scheme name in the row is never compared with master
        // data; only an empty one is replaced.
        if (accInfo.getSchemeName().equals("")) {
            accInfo.setSchemeName(schemeName);
        }
    }

    /**
     * For each common auxiliary-dimension type id, looks up its zh_CN display name. When the row's
     * assgrpInfoMap has a key equal to that name, it appends "<flexfield>=<id>". Example: ids
     * {101, 202} with flex fields f1 and f2, both names present, gives "f1=101;f2=202" in
     * commonassgrp.
     */
    protected static void setCommonAssgrp(Set<Long> commonassgrpSet, IctAccountImportInfo accInfo, Map<String, Object> sourceData) {
        Tuple<String, String> flexFieldAndValue = null;
        String assName = null;
        String commonass = null;
        List<String> commonassList = new ArrayList<>(2);
        Map<String, Map<String, String>> assgrpMap = accInfo.getAssgrpInfoMap();
        for (Long commonAssgrp : commonassgrpSet) {
            assName = selectSchemaLog(commonAssgrp);
            // Map keys are unique, so each id can add at most one entry.
            for (Map.Entry<String, Map<String, String>> entry : assgrpMap.entrySet()) {
                if (assName.equals(entry.getKey())) {
                    flexFieldAndValue = getFlexFieldAndValue(commonAssgrp);
                    commonass = flexFieldAndValue.item2 + "=" + commonAssgrp;
                    commonassList.add(commonass);
                }
            }
        }
        // With one id the single built string is stored as is, or null if its name matched no key.
        // With several ids the list is joined by ";", which gives an empty string if none matched.
        if (commonassgrpSet.size() > 1) {
            commonass = String.join(";", commonassList.stream().map(String::valueOf).collect(Collectors.toList()));
        }
        sourceData.put("commonassgrp", commonass);
    }

    /**
     * Reads the localized flex-property name for the zh_CN locale straight from the sys database
     * route. Returns an empty string when no row exists.
     */
    private static String selectSchemaLog(Long commonAssgrp) {
        String assName = "";
        assName = DB.query(DBRoute.of("sys"), "select fname as c from  t_bas_flex_property_l where fentryid =?  and flocaleid = 'zh_CN';", new Object[]{commonAssgrp}, e -> {
            if (e.next()) {
                return e.getString("c");
            }
            return "";
        });
        return assName;
    }

    /**
     * Resolves the book type id from its number. It then reads the account book for org and book
     * type to get the period type and start period, cached per org and book type. Finally it finds
     * the bd_period of that type whose date range contains the booked date. The result goes to
     * sourceData period and ori_period, and the period end date to accInfo.
     */
    protected static void setPeriodByBookeddate(Map<String, Object> sourceData, IctAccountImportInfo accInfo) {
        DynamicObject bookTypeDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id",
                new QFilter[] {new QFilter("number", "=", accInfo.getBookTypeNumber())});
        if (bookTypeDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("账簿编码为：【%s】的账簿类型不存在。",
                            "IctImportHandler_3", FI_ICT_FORMPLUGIN,
                            new Object[] {accInfo.getBookTypeNumber()}));
        }
        // Stored on accInfo because the cache key and account-book query below need it.
        accInfo.setBookTypeId(bookTypeDyn.getLong("id"));

        Map<String, Long> periodTypeMap = ThreadCache.get("IctImportutil-" + accInfo.getOrgId() + accInfo.getBookTypeId(), () -> {
            QFilter orgFilter = new QFilter("org", "=", accInfo.getOrgId());
            QFilter bookTypeFilter = new QFilter("bookstype", "=", accInfo.getBookTypeId());
            DynamicObject periodTypeDyn = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook",
                    "periodtype_id, startperiod_id", new QFilter[] {orgFilter, bookTypeFilter});
            if (null == periodTypeDyn) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织【%1$s】没有账簿类型【%2$s】的账簿。", "IctImportHandler_8",
                        FI_ICT_FORMPLUGIN, new Object[0]), accInfo.getOrgNumber(), accInfo.getBookTypeNumber()));
            }
            long periodtypeId = periodTypeDyn.getLong("periodtype_id");
            long startperiodId = periodTypeDyn.getLong("startperiod_id");
            Map<String, Long> periodsMap = new HashMap<>(2);
            periodsMap.put("periodtype", periodtypeId);
            periodsMap.put("startperiod", startperiodId);
            return periodsMap;
        });

        // Both date bounds are inclusive, so a booked date equal to a period's end date still
        // matches that period.
        QFilter periodtypeFilter = new QFilter("periodtype", "=", periodTypeMap.get("periodtype"));
        QFilter begindateFilter = new QFilter("begindate", "<=", accInfo.getBookeddate());
        QFilter enddateFilter = new QFilter("enddate", ">=", accInfo.getBookeddate());
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                "id, enddate", new QFilter[] {periodtypeFilter, begindateFilter, enddateFilter});
        // The error shows the raw bookeddate value from sourceData, not the parsed date on
        // accInfo.
        if (periodDyn == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("记账日期【%s】没有匹配到对应的期间。", "IctImportHandler_7",
                            "fi-ict-formplugin", new Object[0]),
                    sourceData.get("bookeddate")));
        }
        long periodid = periodDyn.getLong("id");
        // 记账日期所在的期间不能小于当前组织的启用期间
        if (periodid < periodTypeMap.get("startperiod")) {
            throw new KDBizException(
                    ResManager.loadKDString("记账日期所在的期间不能小于当前组织的启用期间，请重新填写记账日期。",
                            "IctImportHandler_6", "fi-ict-formplugin", new Object[0]));
        }
        accInfo.setEnddate(periodDyn.getDate("enddate"));
        // The same map instance is stored under both keys, so a later change made through one key
        // also shows through the other.
        Map<String, Object> periodMap = new HashMap<>(3);
        periodMap.put("id", periodid);
        sourceData.put("period", periodMap);
        sourceData.put("ori_period", periodMap);
    }

    /**
     * Rejects a zero original amount and sets amtbal from accInfo. It then fills currencyloc,
     * localrate, amtloc and amtballoc depending on which of localrate and amtloc the row supplied:
     * neither, only amtloc, only localrate, or both. Every path that returns ends with status "0".
     */
    protected static void setCurrencyAccAmt(Map<String, Object> sourceData, IctAccountImportInfo accInfo) {
        // The check compares the parsed amount, so "0.00" is rejected as well as "0".
        if (accInfo.getAmt().signum() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("原币金额不能为0。", "IctImportUtil_4", FI_ICT_FORMPLUGIN, new Object[0]));
        }
        // The balance is always the full original amount taken from accInfo.
        BigDecimal amtbal = accInfo.getAmt();
        sourceData.put("amtbal", amtbal);

        // Holds the exratetable and basecurrency ids of the account book for this org and the
        // row's book type.
        String accountBookKey = ICTIMPORTUTIL_ACCOUNTBOOK + "-" + accInfo.getOrgId() + "-" + accInfo.getBookTypeNumber();
        Map<String, Long> accountBookMap = (Map<String, Long>) ThreadCache.get(accountBookKey);
        if (Objects.isNull(accountBookMap)) {
            accountBookMap = new HashMap<>(20);
            // The book type is read from sourceData as a map carrying "number", not from
            // accInfo.getBookTypeId().
            Map<String, Object> bookTypeInfoMap = (Map<String, Object>) sourceData.get("booktype");
            DynamicObject bookTypeDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id",
                    new QFilter[] {new QFilter("number", "=", bookTypeInfoMap.get("number"))});
            Long bookTypeId = bookTypeDyn.getLong("id");
            QFilter org = new QFilter("org", "=", accInfo.getOrgId());
            QFilter bookType = new QFilter("bookstype", "=", bookTypeId);
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id, exratetable, basecurrency",
                    new QFilter[] {org, bookType});
            accountBookMap.put("exratetable", book.getLong("exratetable"));
            accountBookMap.put("basecurrency", book.getLong("basecurrency"));
            ThreadCache.put(accountBookKey, accountBookMap);
        }

        // Neither rate nor local amount was given, so both are derived from the account book's
        // exchange-rate table at the booked date.
        if (null == sourceData.get("localrate") && null == sourceData.get("amtloc")) {
            Map<String, Object> currencyInfoMap = (Map<String, Object>) sourceData.get("currency");
            // The currency id is cached per currency number for the thread.
            Long currencyId = ThreadCache.get("IctImportUtil-currency-" + currencyInfoMap.get("number"), () -> {
                DynamicObject currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id",
                        new QFilter[] {new QFilter("number", "=", currencyInfoMap.get("number"))});
                return currencyDyn.getLong("id");
            });

            Map<String, Object> currencyLocInfoMap = new HashMap<>(3);
            currencyLocInfoMap.put("id", accountBookMap.get("basecurrency"));
            sourceData.put("currencyloc", currencyLocInfoMap);

            // The rate is fetched before the base-currency comparison, but its value is only used
            // when the currencies differ.
            BigDecimal exchangeRate = ICTUtils.getExchangeRate(accountBookMap.get("exratetable"), currencyId,
                    accountBookMap.get("basecurrency"), accInfo.getBookeddate());

            // Same currency as the base gives rate 1. Example: amt 100 in a foreign currency at
            // rate 7.1 gives amtloc 710 and amtballoc 710, because amtbal equals amt.
            if (currencyId.equals(accountBookMap.get("basecurrency"))) {
                sourceData.put("localrate", BigDecimal.valueOf(1));
            } else {
                sourceData.put("localrate", exchangeRate);
            }

            BigDecimal localrate = (BigDecimal) sourceData.get("localrate");
            sourceData.put("amtloc", accInfo.getAmt().multiply(localrate));
            sourceData.put("amtballoc", amtbal.multiply(localrate));
        } else {
            // Only the local amount, or both, were given: the local currency is the book's base currency.
            sourceData.put("currencyloc", Collections.singletonMap("id", accountBookMap.get("basecurrency")));
            // Only the local amount was given, so the rate is derived as amtloc / amt. Example:
            // amtloc "710" with amt 100 gives localrate 7.1 and amtballoc 710.
            if (null != sourceData.get("amtloc") && null == sourceData.get("localrate")) {
                if (sourceData.get("amtloc").toString().equals("0")) {
                    throw new KDBizException(
                            ResManager.loadKDString("本位币金额不能为0。", "IctImportUtil_5", FI_ICT_FORMPLUGIN, new Object[0]));
                }

                try {
                    // amtloc is expected as a String here; text that is not a number becomes a
                    // KDBizException with a localized message.
                    BigDecimal amtloc = new BigDecimal((String) sourceData.get("amtloc"));
                    sourceData.put("localrate", amtloc.divide(accInfo.getAmt(), 10, RoundingMode.HALF_UP));
                    sourceData.put("amtballoc", amtloc);
                } catch (NumberFormatException ex) {
                    throw new KDBizException(ex.getCause(), new ErrorCode("",
                            ResManager.loadKDString("本位币金额不能为非数字类型的值。", "IctImportUtil_6", FI_ICT_FORMPLUGIN, new Object[0])), new Object[0]);
                }
            } else {
                // Only the rate was given, so amtloc = rate × amt, and amtballoc gets the same
                // value. Example: rate "7.1" with amt 100 gives 710.0 for both.
                if (null == sourceData.get("amtloc") && null != sourceData.get("localrate")) {
                    if (sourceData.get("localrate").toString().equals("0")) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("汇率不能为0。", "IctImportUtil_7", FI_ICT_FORMPLUGIN, new Object[0])));
                    }
                    try {
                        BigDecimal localrate = new BigDecimal((String) sourceData.get("localrate"));
                        Map<String, Object> currencyLocInfoMap = new HashMap<>(3);
                        currencyLocInfoMap.put("id", accountBookMap.get("basecurrency"));
                        sourceData.put("currencyloc", currencyLocInfoMap);
                        sourceData.put("amtloc", localrate.multiply(accInfo.getAmt()));
                        sourceData.put("amtballoc", localrate.multiply(accInfo.getAmt()));
                    } catch (NumberFormatException ex) {
                        throw new KDBizException(ex.getCause(), new ErrorCode("",
                                ResManager.loadKDString("汇率不能为非数字类型的值。", "IctImportUtil_8", FI_ICT_FORMPLUGIN, new Object[0])), new Object[0]);
                    }
                } else {
                    // Both values were supplied and are kept as given; amtballoc is set equal to
                    // amtloc, and the rate is not checked against the amounts.
                    BigDecimal amtloc = new BigDecimal((String) sourceData.get("amtloc"));
                    sourceData.put("amtballoc", amtloc);
                }
            }
        }
        // Reached after every branch that does not throw.
        sourceData.put("status", CheckStatus.NONE.getValue());
    }

    /**
     * Cash-flow variant with no currency conversion: the balance equals the original amount and
     * status is "0".
     */
    public static void setCurrencyCfAmt(Map<String, Object> sourceData, IctAccountImportInfo cfInfo) {
        BigDecimal amt = cfInfo.getAmt();
        sourceData.put("amtbal", amt);
        sourceData.put("status", CheckStatus.NONE.getValue());
    }

    /**
     * One id generated from the sequence of tableName serves as the record id, the voucher id and
     * the voucher entry id.
     */
    public static void setVchIdAndVchEntryId(Map<String, Object> sourceData, String tableName) {
        long pkId = DB.genLongId(tableName);
        sourceData.put("id", pkId);
        sourceData.put("voucherid", pkId);
        sourceData.put("voucherentry", pkId);
    }

    /**
     * Runs only when the interior auxiliary-dimension id is positive. The dimension's value source
     * selects which entity is loaded by the row's dimension number. Customer, supplier and
     * business partner load internal_company, number and name; bos_org loads only id. Any other
     * value source leaves oporg unset.
     */
    protected static void setOporgByAssgrp(Map<String, Object> sourceData, IctAccountImportInfo accInfo) {
        Long assgrpId = accInfo.getInteriorassgrp();
        if (assgrpId > 0) {
            Tuple<String, String> flexFieldAndValueSource = getFlexFieldAndValue(assgrpId);

            if ("bd_customer".equals(flexFieldAndValueSource.item1)) {
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("number", "=", accInfo.getAssgrpNumber());
                DynamicObject fromMerchantsDO = BusinessDataServiceHelper.loadSingleFromCache("bd_customer",
                        "internal_company,number,name", qfBuilder.toArray());
                assgrpToOporg(fromMerchantsDO, sourceData, accInfo);
            }
            if ("bd_supplier".equals(flexFieldAndValueSource.item1)) {
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("number", "=", accInfo.getAssgrpNumber());
                DynamicObject fromMerchantsDO = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
                        "internal_company,number,name", qfBuilder.toArray());
                assgrpToOporg(fromMerchantsDO, sourceData, accInfo);
            }
            if ("bd_bizpartner".equals(flexFieldAndValueSource.item1)) {
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("number", "=", accInfo.getAssgrpNumber());
                DynamicObject fromMerchantsDO = BusinessDataServiceHelper.loadSingleFromCache("bd_bizpartner",
                        "internal_company,number,name", qfBuilder.toArray());
                assgrpToOporg(fromMerchantsDO, sourceData, accInfo);
            }
            // 核算维度值来源为组织时，按编码查询 bos_org
            if ("bos_org".equals(flexFieldAndValueSource.item1)) {
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("number", "=", accInfo.getAssgrpNumber());
                DynamicObject fromMerchantsDO = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", qfBuilder.toArray());
                assgrpToOporg(fromMerchantsDO, sourceData, accInfo);
            }
        }
    }

    /**
     * Derives the counterpart org id: from id for bos_org rows, otherwise from internal_company.
     * It rejects a missing record, a zero id, a number/name mismatch and an id equal to the
     * record's own org. Only then does it load the org's number and name into sourceData "oporg".
     */
    private static void assgrpToOporg(DynamicObject fromMerchantsDO, Map<String, Object> sourceData,
                                      IctAccountImportInfo accInfo) {
        if (Objects.isNull(fromMerchantsDO)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("当前核算维度值编码【%s】没有内部业务单元，请重新替换核算维度。",
                            "IctImportUtil_9", "fi-ict-formplugin", new Object[0]), accInfo.getAssgrpNumber()));
        } else {
            Long oporgid;
            // The entity name of the loaded object decides which field holds the org id.
            if ("bos_org".equals(fromMerchantsDO.getDataEntityType().getName())) {
                oporgid = fromMerchantsDO.getLong("id");
            } else {
                oporgid = fromMerchantsDO.getLong(GLField.id_("internal_company"));
            }
            // Zero means the partner record has no internal company linked.
            if (0 == oporgid) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("当前核算维度值编码【%s】没有对应的内部业务单元，请重新替换核算维度。",
                                        "IctImportUtil_16", "fi-ict-formplugin", new Object[0]),
                                accInfo.getAssgrpNumber()));
            }
            // Runs before the same-org check, so a number/name mismatch is reported first.
            checkAssgrp(fromMerchantsDO, accInfo);
            if (oporgid.equals(accInfo.getOrgId())) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("当前核算维度值编码【%s】对应的内部业务单元与本方组织相同，请重新替换核算维度。",
                                "IctImportUtil_10", "fi-ict-formplugin", new Object[0]),
                        accInfo.getAssgrpNumber()));
            }
            String selectField = "number,name,id";
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", selectField,
                    new QFilter("id", "=", oporgid).toArray());
            // The map carries id, number and name, with importprop set to "number".
            Map<String, Object> oporgMap = new HashMap<>(4);
            oporgMap.put("importprop", "number");
            oporgMap.put("id", oporgid);
            oporgMap.put("number", dynamicObject.get("number"));
            oporgMap.put("name", dynamicObject.get("name"));
            sourceData.put("oporg", oporgMap);
        }
    }

    /**
     * Passes as soon as one entry in assgrpInfoMap has both number and name equal to the loaded
     * record. An empty map is rejected first with its own message. Example: record 001/Alpha
     * matches an entry {number: 001, name: Alpha}, but not {number: 001, name: Beta}.
     */
    private static void checkAssgrp(DynamicObject fromMerchantsDO, IctAccountImportInfo accInfo) {
        String assgrpNumber = fromMerchantsDO.getString("number");
        String assgrpName = fromMerchantsDO.getString("name");

        if (accInfo.getAssgrpInfoMap().values().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有添加核算维度值编码和名称，请添加编码和名称。", "IctImportUtil_11", FI_ICT_FORMPLUGIN, new Object[0])));
        }

        for (Map<String, String> assMap : accInfo.getAssgrpInfoMap().values()) {
            if (Objects.nonNull(assgrpNumber)
                    && assgrpNumber.equals(assMap.get("number"))
                    && Objects.nonNull(assgrpName)
                    && assgrpName.equals(assMap.get("name"))) {
                return;
            }
        }

        throw new KDBizException(String.format(ResManager.loadKDString("引入的核算维度值编码和名称与对应的核算维度值编码【%1$s】和名称【%2$s】不匹配。",
                "IctImportUtil_12", "fi-ict-formplugin", new Object[0]), assgrpNumber, assgrpName));
    }

    /**
     * Reads the first bd_asstacttype row for the id. It returns (valuesource, flexfield): item1 is
     * the entity the dimension values come from, and item2 is the flex field name used in
     * commonassgrp.
     */
    private static Tuple<String, String> getFlexFieldAndValue(Long assgrpId) {
        QFilter fassType = new QFilter("id", "=", assgrpId);
        DynamicObjectCollection assTypeCol = QueryServiceHelper.query("bd_asstacttype", "flexfield,valuesource",
                fassType.toArray());
        String valuesource = assTypeCol.get(0).getString("valuesource");
        String flexField = assTypeCol.get(0).getString("flexfield");
        return new Tuple<>(valuesource, flexField);
    }

    /**
     * Restricts voucher types to those the org may use under base-data control, then matches by
     * number. The id is written only into an existing sourceData vouchertype map; if either the
     * type or the map is missing, nothing changes and nothing is thrown.
     */
    public static void setVoucherType(Map<String, Object> sourceData, IctAccountImportInfo accInfo) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", accInfo.getOrgId());
        filter.and(new QFilter("number", "=", accInfo.getVoucherTypeNumber()));
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache("gl_vouchertype", "id", filter.toArray());
        if (Objects.nonNull(dynObj)) {
            Map<String, Object> voucherType = (Map)sourceData.get("vouchertype");
            if (Objects.nonNull(voucherType)) {
                voucherType.put("id", dynObj.getPkValue());
            }
        }
    }

}
