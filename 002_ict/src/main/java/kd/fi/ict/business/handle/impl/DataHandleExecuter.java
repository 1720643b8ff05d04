/*
 * Pulls general-ledger voucher entries into reconciliation records for each org and book type pair
 * in the filter. run loads the scheme item map once, then for each pair clears its cached error
 * and calls pull. pull loads the pair's vouchers, drops entries already pulled or whose item is in
 * no scheme, resolves the opposite org from the entry's dimensions, and saves the new records with
 * a pull log for each period touched. A business exception from one pair is cached for that pair
 * and the loop moves on. The cash-flow or account mode set by the operation key applies to every
 * step.
 */
package kd.fi.ict.business.handle.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheKey;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.pullcheck.PuchLogFactory;

/**
 * 拉取凭证数据：过滤条件内各组织、账簿类型、记账日期的凭证分录，科目(或现金流量项目)在对账方案中的，
 * 按方案的内部往来核算维度找到对方组织，生成对账记录(往来 ict_relacctrecord，现金流量 ict_relcfrecord)，
 * 并记录拉取日志和金额日志。某组织账簿失败时，错误按用户、组织、账簿类型存入缓存，由列表显示。
 */
public class DataHandleExecuter {
    private static final Log logger = LogFactory.getLog(DataHandleExecuter.class);
    private static final String PROJECT = "fi-ict-business";

    private final String taskId;
    private final FilterParam param;
    private final String operationKey;
    private final boolean cashFlow;
    private final String recordEntity;
    /**
     * Shared cache where each pair's failure is recorded under the key run builds.
     */
    private final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.PUCHDATA);

    public DataHandleExecuter(String taskId, FilterParam param, String operationKey) {
        this.taskId = taskId;
        this.param = param;
        this.operationKey = operationKey;
        // The mode comes from the operation key suffix: "pullcf" gives cash-flow, "pullacct" gives
        // account.
        this.cashFlow = operationKey.endsWith("cf");
        this.recordEntity = cashFlow ? "ict_relcfrecord" : "ict_relacctrecord";
    }

    public void run() {
        // Loaded once per run and shared by every org and book type pair.
        Map<Long, long[]> schemeItems = loadSchemeItems();
        for (Long orgId : param.getOrgIdLst()) {
            for (Long bookTypeId : param.getBooktypeIdLst()) {
                String key = CacheKey.getUserKey(orgId, bookTypeId);
                // Clearing first means a pair that now succeeds leaves no earlier error behind.
                cache.remove(key);
                try {
                    int count = pull(orgId, bookTypeId, schemeItems);
                    logger.info("{} 组织{}账簿类型{}拉取{}条", taskId, orgId, bookTypeId, count);
                } catch (KDBizException e) {
                    // The pair's key stores the operation key, and the key plus _error stores the
                    // message.
                    cache.put(key, operationKey);
                    cache.put(key + "_error", e.getMessage());
                }
            }
        }
    }

    /** 方案中的科目或现金流量项目 → {方案, 内部往来核算维度} */
    private Map<Long, long[]> loadSchemeItems() {
        // The mode picks both the scheme entry column and the transaction types to read: the
        // cash-flow type alone, or the account-based types.
        String item = cashFlow ? "entryentity.cashflowitem" : "entryentity.account";
        QFilter filter = cashFlow ? new QFilter("transactiontype", "=", TransactionType.CASH_FLOW.getTransactionType())
                : new QFilter("transactiontype", "in", TransactionType.TransactionTypeByAccount());
        Map<Long, long[]> items = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ict_verifyscheme",
                "id, " + item + " item, entryentity.interiorassgrp inter", filter.toArray())) {
            // putIfAbsent keeps the first row per item, so an item listed in several schemes or
            // entries maps to the first row returned. The array holds the scheme id, then the
            // internal dimension id.
            items.putIfAbsent(row.getLong("item"), new long[]{row.getLong("id"), row.getLong("inter")});
        }
        return items;
    }

    private int pull(Long orgId, Long bookTypeId, Map<Long, long[]> schemeItems) {
        // The book supplies the base currency for every record of the pair. With no book, the pair
        // fails before any voucher is read.
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        if (book == null) {
            throw new KDBizException(ResManager.loadKDString("组织没有该账簿类型的账簿。", "DataHandleExecuter_0", PROJECT));
        }
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("booktype", "=", bookTypeId));
        // Both dates are optional and form a half-open range, begin inclusive and end exclusive,
        // so a voucher booked exactly on the end date is left out.
        if (param.getBeginBookDate() != null) {
            filter.and(new QFilter("bookeddate", ">=", param.getBeginBookDate()));
        }
        if (param.getEndBookDate() != null) {
            filter.and(new QFilter("bookeddate", "<", param.getEndBookDate()));
        }
        String entryFields = "entries,entries." + (cashFlow ? "cashflowitem" : "account")
                + ",entries.assgrp,entries.currency,entries.localrate,entries.entrydc,entries.oriamount,entries.localamount";
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "id,billno,org,booktype,period,bookeddate,"
                + entryFields, filter.toArray(), "id");
        // Entries that already have a record are skipped, so pulling the same range again adds no
        // duplicates.
        Set<Long> pulled = pulledEntries(vouchers);
        List<DynamicObject> records = new ArrayList<>();
        Set<Long> periods = new LinkedHashSet<>();
        for (DynamicObject voucher : vouchers) {
            for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                long itemId = entry.getLong(cashFlow ? "cashflowitem_id" : "account_id");
                long[] scheme = schemeItems.get(itemId);
                // An entry is skipped when its account or cash-flow item is in no loaded scheme,
                // or when it was pulled before.
                if (scheme == null || pulled.contains(entry.getLong("id"))) {
                    continue;
                }
                Long opOrgId = getOpOrg(scheme[1], entry.getString("assgrp"), orgId);
                // No opposite org, or one equal to this org, means the entry yields no record.
                if (opOrgId == null) {
                    continue;
                }
                records.add(newRecord(voucher, entry, scheme[0], opOrgId, book.getLong("basecurrency")));
                // Periods are collected only for entries that produced a record, kept distinct and
                // in first-seen order.
                periods.add(voucher.getLong("period_id"));
            }
        }
        // Saving and the add log happen only when there is something new, and the add log receives
        // the saved records.
        if (!records.isEmpty()) {
            DynamicObject[] saved = records.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(saved);
            PuchLogFactory.getPuchLog(recordEntity).setAddLog(saved, OperationType.IMPORTDATA);
        }
        // Each touched period's pull log is upserted after the save; periods with nothing new keep
        // their old pull time.
        periods.forEach(periodId -> writePullLog(orgId, bookTypeId, periodId));
        return records.size();
    }

    /**
     * Returns the voucher entry ids on the loaded vouchers that already have a record of this
     * mode's entity.
     */
    private Set<Long> pulledEntries(DynamicObject[] vouchers) {
        List<Object> voucherIds = new ArrayList<>(vouchers.length);
        for (DynamicObject voucher : vouchers) {
            voucherIds.add(voucher.getPkValue());
        }
        Set<Long> pulled = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(recordEntity, "voucherentry",
                new QFilter("voucherid", "in", voucherIds).toArray())) {
            pulled.add(row.getLong("voucherentry"));
        }
        return pulled;
    }

    /**
     * 对方组织：分录核算维度(flexfield=值id;…)中方案的内部往来维度的值；值来源为组织时即对方组织，
     * 客户、供应商、商务伙伴时取其内部业务单元。没有或与本方相同时返回null。
     */
    private static Long getOpOrg(long interAssgrpId, String assgrp, Long orgId) {
        // An internal dimension id of 0, or an entry without dimensions, yields no opposite org.
        if (interAssgrpId == 0L || assgrp == null) {
            return null;
        }
        DynamicObject assType = QueryServiceHelper.queryOne("bd_asstacttype", "flexfield,valuesource.number valuesource",
                new QFilter("id", "=", interAssgrpId).toArray());
        String value = null;
        // assgrp is a list of flexfield=valueId pairs split on ";" and "=". With the dimension's
        // flexfield f2, "f1=10;f2=20" gives 20. Pairs not of the form key=value are ignored, and a
        // later match wins.
        for (String pair : assgrp.split(";")) {
            String[] kv = pair.split("=");
            if (kv.length == 2 && kv[0].trim().equals(assType.getString("flexfield"))) {
                value = kv[1].trim();
            }
        }
        if (value == null) {
            return null;
        }
        String valueSource = assType.getString("valuesource");
        long opOrgId;
        if ("bos_org".equals(valueSource)) {
            // For an org value source, the value is the opposite org id itself.
            opOrgId = Long.parseLong(value);
        } else {
            // Otherwise the value source names a partner entity whose internal_company gives the
            // org; a missing partner gives 0.
            DynamicObject partner = QueryServiceHelper.queryOne(valueSource, "internal_company",
                    new QFilter("id", "=", Long.valueOf(value)).toArray());
            opOrgId = partner == null ? 0L : partner.getLong("internal_company");
        }
        // Zero, or the pulling org itself, maps to null, so entries pointing at the pulling org
        // are dropped.
        return opOrgId == 0L || Objects.equals(opOrgId, orgId) ? null : opOrgId;
    }

    /**
     * Builds an unsaved record whose balances equal the full original and local amounts, with
     * status unchecked. period and ori_period both start as the voucher period.
     */
    private DynamicObject newRecord(DynamicObject voucher, DynamicObject entry, long schemeId, Long opOrgId, long baseCurrency) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(recordEntity);
        BigDecimal amt = entry.getBigDecimal("oriamount");
        record.set("billno", voucher.getString("billno"));
        record.set("org", voucher.get("org"));
        record.set("oporg", opOrgId);
        record.set("reconscheme", schemeId);
        record.set("booktype", voucher.get("booktype"));
        record.set("period", voucher.get("period"));
        record.set("ori_period", voucher.get("period"));
        record.set("bookeddate", voucher.getDate("bookeddate"));
        record.set("voucherid", voucher.getPkValue());
        record.set("voucherentry", entry.getPkValue());
        record.set("sourcesys", "83bfebc8000017ac");
        record.set(cashFlow ? "cashflowitem" : "account", entry.get(cashFlow ? "cashflowitem" : "account"));
        record.set("currency", entry.get("currency"));
        record.set("currencyloc", baseCurrency);
        record.set("localrate", entry.getBigDecimal("localrate"));
        record.set("dc", entry.getString("entrydc"));
        record.set("amt", amt);
        record.set("amtbal", amt);
        record.set("amtloc", entry.getBigDecimal("localamount"));
        record.set("amtballoc", entry.getBigDecimal("localamount"));
        record.set("status", CheckStatus.NONE.getValue());
        record.set("billstatus", "A");
        // Operation keys starting with init mark the record as an initial record, so "initcf" is
        // both initial and cash-flow.
        record.set("isinitrecord", operationKey.startsWith("init"));
        record.set("lastupdatetime", new Date());
        return record;
    }

    /**
     * Upserts the pull log for one org, book type and period: it creates the log when absent and
     * stamps the current time.
     */
    private void writePullLog(Long orgId, Long bookTypeId, Long periodId) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId),
                new QFilter("period", "=", periodId)};
        DynamicObject log = BusinessDataServiceHelper.loadSingle("ict_pulldatalog", "id,pulltime", filters);
        if (log == null) {
            log = BusinessDataServiceHelper.newDynamicObject("ict_pulldatalog");
            log.set("org", orgId);
            log.set("booktype", bookTypeId);
            log.set("period", periodId);
        }
        log.set("pulltime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
