/*
 * Supplies one side of manual reconciliation as table rows. init stores the query parameter, and
 * getRelRecordIds finds the ids of open records matching it. compile loads those records and turns
 * each into a row of amounts and voucher details. Subclasses name the record entity, the extra
 * fields to load and the columns they add to each row.
 */
package kd.fi.ict.business.opservice.manualrelverigy.factory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.business.opservice.manualrelverigy.autoclick.ManualRelQueryParam;
import kd.fi.ict.enums.CheckStatus;

/**
 * 手工对账一方的凭证数据：本方组织对对方组织、账簿类型、期间、对账方案、币别下未勾稽及部分勾稽的对账记录，
 * 按分录字段名(不带 b_/d_ 前缀)整理为行
 */
public abstract class AbstractGetVchDataHandle {
    /**
     * Null until init is called; both queries read it, so init must come first.
     */
    protected ManualRelQueryParam param;

    /** 对账记录实体 */
    protected abstract String getRecordEntity();

    /** 本类记录特有的列：科目或现金流量项目、方向 */
    protected abstract void compileRow(DynamicObject record, Map<String, Object> row);

    /** compileRow 另读的记录字段 */
    protected abstract String getRowFields();

    public AbstractGetVchDataHandle init(ManualRelQueryParam param) {
        this.param = param;
        // Returns this so init can be chained into the next call.
        return this;
    }

    /** 待勾稽记录的id，按id排序 */
    public List<Long> getRelRecordIds() {
        QFilter filter = new QFilter("org", "=", param.getOwnorgId());
        filter.and(new QFilter("oporg", "=", param.getOppoorgId()));
        filter.and(new QFilter("booktype", "=", param.getBooktypeId()));
        filter.and(new QFilter("period", "=", param.getPeriodId()));
        filter.and(new QFilter("reconscheme", "=", param.getSchemeId()));
        filter.and(new QFilter("currency", "=", param.getCurrencyId()));
        // Only unchecked and part-checked records are open; fully checked ones drop out.
        filter.and(new QFilter("status", "in", Arrays.asList(CheckStatus.NONE.getValue(), CheckStatus.PART_CHECK.getValue())));
        List<Long> ids = new ArrayList<>();
        // Ordered by id; an empty list comes back when nothing matches.
        for (DynamicObject row : QueryServiceHelper.query(getRecordEntity(), "id", filter.toArray(), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** 这些记录的行：原币、已勾稽、未勾稽金额及本币金额，本次勾稽金额为0 */
    public List<Map<String, Object>> compile(List<Long> ids) {
        // The given ids are loaded with the base fields plus the subclass fields, sorted by id;
        // ids that match no record yield no row.
        DynamicObject[] records = BusinessDataServiceHelper.load(getRecordEntity(), "id,voucherid,voucherentry,billno,ori_period,"
                + "vouchertype,remark,dc,currency,currencyloc,bizdate,bookeddate,amt,amtloc,amtbal,amtballoc,localrate,"
                + "isnextperiod,billstatus,sourcesys," + getRowFields(),
                new QFilter("id", "in", ids).toArray(), "id");
        List<Map<String, Object>> rows = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            Map<String, Object> row = new HashMap<>(32);
            // The id column uses this key for both record entities.
            row.put("relacctrecordid", record.getPkValue());
            row.put("voucherid", record.get("voucherid"));
            row.put("voucherentry", record.get("voucherentry"));
            row.put("billno", record.get("billno"));
            row.put("vchperiod", record.get("ori_period"));
            row.put("vchtype", record.get("vouchertype"));
            row.put("vchdesc", record.get("remark"));
            row.put("baldc", record.get("dc"));
            row.put("currency", record.get("currency"));
            row.put("currencyloc", record.get("currencyloc"));
            row.put("bizdate", record.get("bizdate"));
            row.put("vchdate", record.get("bookeddate"));
            BigDecimal amt = record.getBigDecimal("amt");
            BigDecimal amtLoc = record.getBigDecimal("amtloc");
            row.put("oriamount", amt);
            row.put("localcur", amtLoc);
            // The amount checked so far is the total minus the remaining balance. amt 100 with
            // amtbal 60 shows 40 checked and 60 open, in original and local currency alike.
            row.put("aoriamount", amt.subtract(record.getBigDecimal("amtbal")));
            row.put("alocalcur", amtLoc.subtract(record.getBigDecimal("amtballoc")));
            row.put("noriamount", record.getBigDecimal("amtbal"));
            row.put("nlocalcur", record.getBigDecimal("amtballoc"));
            // The amounts to check this time start at zero in every row.
            row.put("taoriamount", BigDecimal.ZERO);
            row.put("tlocalcur", BigDecimal.ZERO);
            row.put("localrate", record.get("localrate"));
            row.put("isnextperiod", record.get("isnextperiod"));
            row.put("billstatus", record.get("billstatus"));
            row.put("sourcesys", record.get("sourcesys"));
            // Subclass columns are added last, so they can overwrite a base column with the same
            // key.
            compileRow(record, row);
            rows.add(row);
        }
        return rows;
    }
}
