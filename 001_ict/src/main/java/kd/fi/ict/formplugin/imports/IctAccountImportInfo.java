/*
 * Turns one imported row, given as a map whose entries are mostly nested maps with "number" and
 * "name" keys, into a serializable record, and rejects the row with a KDBizException on the first
 * check that fails. The constructor resolves the organization id by number, then checks the
 * voucher type name and the currency name against the names stored for their numbers, checks both
 * dates, and parses the amount. Each master-data lookup goes through ThreadCache, so rows handled
 * later on the same thread with the same numbers reuse the result instead of querying again. The
 * organization must be resolved first, because the voucher type lookup is filtered by its id. Ids
 * other than the organization's, balances, rate, local amount and end date are never set by the
 * constructor and are filled only through the setters.
 */
package kd.fi.ict.formplugin.imports;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ict.business.format.DateFormatter;
import kd.fi.ict.util.QFBuilder;

/**
 * An instance exists only if every check in the constructor passed, so callers that catch
 * KDBizException get the message of the first failing field and no partial object.
 */
public class IctAccountImportInfo implements Serializable {
    private static final long serialVersionUID = 5814678915832756010L;

    private String schemeNumber;
    private String schemeName;
    private Long orgId;
    private String orgNumber;
    private String orgName;
    private String bookTypeNumber;
    private Long bookTypeId;
    /**
     * A primitive long, unlike the other id fields, so it reads 0 rather than null until
     * setAccountTableId is called.
     */
    private long accountTableId;
    private String accountTableNumber;
    private String accountTableName;
    private String edescription;
    private String billno;
    private String sourcesys;
    private String voucherTypeNumber;
    private String voucherTypeName;
    private Date bizdate;
    private Date bookeddate;
    private Long accountId;
    private Long masterId;
    private String accountNumber;
    private String accountName;
    private String assgrp;
    private String assgrpNumber;
    private String assgrpName;
    private String commonassgrp;
    private String currencyNumber;
    private String currencyName;
    private String dc;
    private BigDecimal amt;
    private BigDecimal localrate;
    private BigDecimal amtloc;
    private String remark;
    private String opporg;
    /**
     * Kept exactly as it arrives under "assgrp"; the constructor requires the outer map to be
     * present but looks at none of its inner entries.
     */
    private Map<String, Map<String, String>> assgrpInfoMap;
    private Long interiorassgrp;
    private BigDecimal amtballoc;
    private BigDecimal amtbal;
    private Long cashflowitemId;
    private String cashflowitemNumber;
    private String cashflowitemName;
    private Date enddate;

    /**
     * Every read is an unchecked cast, so a value of an unexpected type, such as a number under
     * "billno", fails with ClassCastException rather than with one of the business messages below.
     */
    public IctAccountImportInfo(Map<String, Object> sourceData) {
        // 对账方案
        Map<String, Object> schemaInfoMap = (Map<String, Object>) sourceData.get("reconscheme");
        // With no scheme map the number stays null while the name becomes "", and the organization
        // lines below do the same; most other text fields fall back to "" for both number and
        // name.
        this.schemeNumber = schemaInfoMap != null ? (String) schemaInfoMap.get("number") : null;
        this.schemeName = schemaInfoMap != null ? (String) schemaInfoMap.getOrDefault("name", "") : "";
        // 组织
        Map<String, Object> orgInfoMap = (Map<String, Object>) sourceData.get("org");
        this.orgNumber = orgInfoMap != null ? (String) orgInfoMap.get("number") : null;
        this.orgName = orgInfoMap != null ? (String) orgInfoMap.getOrDefault("name", "") : "";
        // The supplier runs only when the key is not already in this thread's cache, so of ten
        // rows for the same organization number only the first queries bos_org.
        this.orgId = ThreadCache.get("IctAccountImportInfo-org-" + orgNumber, () -> {
            QFBuilder orgFilter = new QFBuilder("number", "=", orgNumber);
            DynamicObject orgDynObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number", orgFilter.toArray());
            if (null == orgDynObj) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织编码【%s】不存在，请重新输入。", "IctAccountImportInfo_4", "fi-ict-formplugin"), orgNumber));
            }
            return orgDynObj.getLong("id");
        });
        // 账簿类型
        Map<String, Object> bookTypeInfoMap = (Map<String, Object>) sourceData.get("booktype");
        // Only the number is read and nothing is looked up here, so bookTypeId is still null when
        // the constructor returns.
        this.bookTypeNumber = bookTypeInfoMap != null ? (String) bookTypeInfoMap.getOrDefault("number", "") : "";
        // 单据编号
        this.billno = (String) sourceData.get("billno");
        // 凭证类型
        Map<String, Object> voucherInfoMap = (Map<String, Object>) sourceData.get("vouchertype");
        this.voucherTypeNumber = voucherInfoMap != null ? (String) voucherInfoMap.getOrDefault("number", "") : "";
        this.voucherTypeName = voucherInfoMap != null ? (String) voucherInfoMap.getOrDefault("name", "") : "";
        // Cached per org and voucher type number, because the voucher type filter depends on orgId;
        // the org must be resolved before this step.
        String vouTypeName = ThreadCache.get("IctAccountImportInfo-" + orgId + "-" + voucherTypeNumber, () -> {
            // 根据凭证编码查询凭证类型名称
            QFBuilder voucherTypeFilter = new QFBuilder("number", "=", voucherTypeNumber);
            // The base-data filter limits the candidates to voucher types usable by orgId, so the
            // same number can map to different names, or to none, under different organizations.
            voucherTypeFilter.add(BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId));
            DynamicObject voucherTypeDynObj = BusinessDataServiceHelper.loadSingleFromCache("gl_vouchertype", "number", voucherTypeFilter.toArray());
            if (null == voucherTypeDynObj) {
                throw new KDBizException(String.format(ResManager.loadKDString("凭证类型编码【%s】不存在，请重新输入。", "IctAccountImportInfo_7", "fi-ict-formplugin"), voucherTypeNumber));
            }
            return voucherTypeDynObj.getString("name");
        });
        // The match is an exact String.equals: if the file gives number "01" with a name that
        // differs from the stored name even by case or a trailing space, the row is rejected.
        if (!vouTypeName.equals(this.voucherTypeName)) {
            throw new KDBizException(String.format(ResManager.loadKDString("凭证名称【%1$s】与凭证编码【%2$s】不匹配，请重新输入。", "IctAccountImportInfo_3", "fi-ict-formplugin"), this.voucherTypeName, this.voucherTypeNumber));
        }
        // 科目表
        Map<String, Object> accTableMap = (Map<String, Object>) sourceData.get("accounttable");
        // The account table, account and cash-flow item are kept only as text; none of them is
        // checked against master data, and their ids stay unset.
        this.accountTableNumber = accTableMap != null ? (String) accTableMap.getOrDefault("number", "") : "";
        this.accountTableName = accTableMap != null ? (String) accTableMap.getOrDefault("name", "") : "";
        // 科目
        Map<String, Object> accountInfoMap = (Map<String, Object>) sourceData.get("account");
        this.accountNumber =accountInfoMap != null ? (String) accountInfoMap.getOrDefault("number", "") : "";
        this.accountName = accountInfoMap != null ? (String) accountInfoMap.getOrDefault("name", "") : "";
        // 现金流量项目
        Map<String, Object> cfInfoMap = (Map<String, Object>) sourceData.get("cashflowitem");
        this.cashflowitemNumber = cfInfoMap != null ? (String) cfInfoMap.getOrDefault("number", "") : "";
        this.cashflowitemName = cfInfoMap != null ? (String) cfInfoMap.getOrDefault("name", "") : "";
        // 核算维度
        this.assgrpInfoMap = (Map<String, Map<String, String>>) sourceData.get("assgrp");
        if (null == this.assgrpInfoMap) {
            throw new KDBizException(String.format(ResManager.loadKDString("核算维度填写不正确，请重新输入。", "IctAccountImportInfo_6", "fi-ict-formplugin")));
        }
        // 记账日期
        Object bookDateInfo = sourceData.get("bookeddate");
        // A Timestamp is already a Date, so it is kept as it is and any time-of-day part is
        // preserved.
        if (bookDateInfo instanceof Timestamp) {
            this.bookeddate = (Date) bookDateInfo;
        } else if (bookDateInfo instanceof String) {
            // A String goes through DateFormatter.yearMonthDayParse, and the null check below
            // catches only the case where that call returns null.
            this.bookeddate = DateFormatter.yearMonthDayParse((String) bookDateInfo);
        }
        // 业务日期
        Object bizDateInfo = sourceData.get("bizdate");
        if (bizDateInfo instanceof Timestamp) {
            this.bizdate = (Date) bizDateInfo;
        } else if (bizDateInfo instanceof String) {
            this.bizdate = DateFormatter.yearMonthDayParse((String) bizDateInfo);
        }
        // A row missing either date, or giving it as something other than a Timestamp or String,
        // is rejected with a business message. Equal dates pass; only a business date strictly
        // later than the booked date is rejected.
        if (null == this.bizdate || null == this.bookeddate) {
            throw new KDBizException(ResManager.loadKDString("业务日期和记账日期不能为空。", "IctAccountImportInfo_9", "fi-ict-formplugin"));
        }
        // The comparison is on millisecond instants, so when the values carry times, a business
        // date at 10:00 is rejected against a booked date at 00:00 of the same day.
        if (this.bizdate.getTime() > this.bookeddate.getTime()) {
            // The message shows the raw input values rather than the parsed dates, so the user
            // sees what was in the file.
            throw new KDBizException(String.format(ResManager.loadKDString("业务日期【%1$s】不能大于记账日期【%2$s】，请重新业务日期或者记账日期。", "IctAccountImportInfo_0", "fi-ict-formplugin"), bizDateInfo, bookDateInfo));
        }
        // 公共核算维度
        this.commonassgrp = sourceData.get("commonassgrp") != null ? (String) sourceData.get("commonassgrp") : "";
        Map<String, Object> currencyInfoMap = (Map<String, Object>) sourceData.get("currency");
        this.currencyNumber = currencyInfoMap != null ? (String) currencyInfoMap.getOrDefault("number", "") : "";
        this.currencyName = currencyInfoMap != null ? (String) currencyInfoMap.getOrDefault("name", "") : "";
        // Cached under its own key prefix, apart from the org and voucher type lookups; the
        // currency is matched by number without an org filter.
        String curName = ThreadCache.get("IctAccountImportInfo-currency-" + currencyNumber, () -> {
            QFBuilder curNumberFilter = new QFBuilder("number", "=", currencyNumber);
            // Only the name property is selected, because the name is all that is compared below.
            DynamicObject curDynObj = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "name", curNumberFilter.toArray());
            if (null == curDynObj) {
                throw new KDBizException(String.format(ResManager.loadKDString("原币编码【%s】不存在，请重新输入原币编码。", "IctAccountImportInfo_5", "fi-ict-formplugin"), currencyNumber));
            }
            return curDynObj.getString("name");
        });
        // Same exact-match rule as for the voucher type: a stored name that differs from the
        // file's name in any character rejects the row.
        if (!curName.equals(this.currencyName)) {
            throw new KDBizException(String.format(ResManager.loadKDString("原币名称【%1$s】与原币编码【%2$s】不匹配，请重新输入原币。", "IctAccountImportInfo_1", "fi-ict-formplugin"), this.currencyName, this.currencyNumber));
        }
        // Stored without checking its value, so any text, or null, is kept.
        this.dc = (String) sourceData.get("dc");
        try {
            // The amount must arrive as a String: "12.50" parses, "12a" and "1,000" both throw
            // NumberFormatException and get the message below, and "-5" is accepted because the
            // sign is not checked.
            this.amt = new BigDecimal((String) sourceData.get("amt"));
        } catch (NumberFormatException ex) {
            // Only NumberFormatException is turned into a business error here; any other exception
            // from this line propagates unchanged.
            throw new KDBizException(ex.getCause(),
                    new ErrorCode("", String.format(ResManager.loadKDString("原币金额不能为非数字类型的值。", "IctAccountImportInfo_2", "fi-ict-formplugin"))), new Object[0]);
        }
        // A missing remark becomes "" so that later string handling does not meet null.
        this.remark = sourceData.get("remark") != null ? (String) sourceData.get("remark") : "";
    }

    /**
     * Holds the id found for orgNumber in the constructor.
     */
    public Long getOrgId() {
        return orgId;
    }

    /**
     * Replaces the id without any lookup, so afterwards it need not match orgNumber.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getEdescription() {
        return edescription;
    }

    public void setEdescription(String edescription) {
        this.edescription = edescription;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getSourcesys() {
        return sourcesys;
    }

    public void setSourcesys(String sourcesys) {
        this.sourcesys = sourcesys;
    }

    /**
     * The number that was checked against the voucher type master data together with the
     * organization.
     */
    public String getVoucherTypeNumber() {
        return voucherTypeNumber;
    }

    public void setVoucherTypeNumber(String voucherTypeNumber) {
        this.voucherTypeNumber = voucherTypeNumber;
    }

    public String getVoucherTypeName() {
        return voucherTypeName;
    }

    /**
     * Changing the name here bypasses the name-to-number check done in the constructor.
     */
    public void setVoucherTypeName(String voucherTypeName) {
        this.voucherTypeName = voucherTypeName;
    }

    public Date getBizdate() {
        return bizdate;
    }

    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
    }

    /**
     * Holds a value that, after construction, is never null and never earlier than bizdate.
     */
    public Date getBookeddate() {
        return bookeddate;
    }

    public void setBookeddate(Date bookeddate) {
        this.bookeddate = bookeddate;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAssgrpNumber() {
        return assgrpNumber;
    }

    public void setAssgrpNumber(String assgrpNumber) {
        this.assgrpNumber = assgrpNumber;
    }

    public String getAssgrpName() {
        return assgrpName;
    }

    public void setAssgrpName(String assgrpName) {
        this.assgrpName = assgrpName;
    }

    public String getCommonassgrp() {
        return commonassgrp;
    }

    public void setCommonassgrp(String commonassgrp) {
        this.commonassgrp = commonassgrp;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    /**
     * Changing the name here bypasses the name-to-number check done in the constructor.
     */
    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    /**
     * Holds the amount parsed from text in the constructor; it may be negative or zero.
     */
    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    /**
     * Never set by the constructor, so it is null until setLocalrate is called.
     */
    public BigDecimal getLocalrate() {
        return localrate;
    }

    public void setLocalrate(BigDecimal localrate) {
        this.localrate = localrate;
    }

    /**
     * Never set by the constructor, so it is null until setAmtloc is called.
     */
    public BigDecimal getAmtloc() {
        return amtloc;
    }

    public void setAmtloc(BigDecimal amtloc) {
        this.amtloc = amtloc;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    /**
     * Returns 0 until setAccountTableId is called, since the constructor keeps only the table's
     * number and name.
     */
    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public String getAccountTableNumber() {
        return accountTableNumber;
    }

    public void setAccountTableNumber(String accountTableNumber) {
        this.accountTableNumber = accountTableNumber;
    }

    public String getAccountTableName() {
        return accountTableName;
    }

    public void setAccountTableName(String accountTableName) {
        this.accountTableName = accountTableName;
    }

    /**
     * Null until set, because the account is read only as number and name.
     */
    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(String assgrp) {
        this.assgrp = assgrp;
    }

    public String getOpporg() {
        return opporg;
    }

    public void setOpporg(String opporg) {
        this.opporg = opporg;
    }

    /**
     * Returns the map held by this object itself, the same one taken from the source row.
     */
    public Map<String, Map<String, String>> getAssgrpInfoMap() {
        return assgrpInfoMap;
    }

    public void setAssgrpInfoMap(Map<String, Map<String, String>> assgrpInfoMap) {
        this.assgrpInfoMap = assgrpInfoMap;
    }

    /**
     * Never filled by the constructor, so it stays null until setInteriorassgrp is called.
     */
    public Long getInteriorassgrp() {
        return interiorassgrp;
    }

    public void setInteriorassgrp(Long interiorassgrp) {
        this.interiorassgrp = interiorassgrp;
    }

    /**
     * Like amtbal below, never computed here, so it is null until a caller sets it.
     */
    public BigDecimal getAmtballoc() {
        return amtballoc;
    }

    public void setAmtballoc(BigDecimal amtballoc) {
        this.amtballoc = amtballoc;
    }

    public BigDecimal getAmtbal() {
        return amtbal;
    }

    public void setAmtbal(BigDecimal amtbal) {
        this.amtbal = amtbal;
    }

    public String getCashflowitemNumber() {
        return cashflowitemNumber;
    }

    public void setCashflowitemNumber(String cashflowitemNumber) {
        this.cashflowitemNumber = cashflowitemNumber;
    }

    public String getCashflowitemName() {
        return cashflowitemName;
    }

    public void setCashflowitemName(String cashflowitemName) {
        this.cashflowitemName = cashflowitemName;
    }

    /**
     * Null until set; the constructor records only the cash-flow item's number and name.
     */
    public Long getCashflowitemId() {
        return cashflowitemId;
    }

    public void setCashflowitemId(Long cashflowitemId) {
        this.cashflowitemId = cashflowitemId;
    }

    /**
     * Null until set, even though bookTypeNumber is read in the constructor.
     */
    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    /**
     * Not read from the source row, so it is null until setEnddate is called.
     */
    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    /**
     * Null until setMasterId is called; nothing in this class derives it.
     */
    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }
}
