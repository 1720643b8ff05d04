/*
 * Fills a paged entry grid of relation records for manual reconciliation and keeps row selection
 * in step with a page-cached reconciliation state. Each page fetch decodes the form's "autoParam"
 * custom parameter and swaps own and opposite org for "d_" grids. It then asks the show-type
 * handler for every record id, slices out one page, compiles its rows and overlays cached amounts
 * before loading them into the model. Changing page or page size rereads the same cache entry and
 * selects the shown rows whose record ids it holds.
 */
package kd.fi.ict.formplugin.manualrelverigy;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ict.business.opservice.manualrelverigy.autoclick.ManualRelQueryParam;
import kd.fi.ict.business.opservice.manualrelverigy.factory.GetVchDataHandleFactory;
import kd.fi.ict.entity.ManualReconciliationVo;
import kd.fi.ict.entity.RecordManualVo;

/**
 * 分录控制器
 */
public class ReEntryGridControl extends EntryGrid {
    private static final Log LOG = LogFactory.getLog(ReEntryGridControl.class);

    /**
     * Unprefixed keys of the row maps the handler returns; grid fields are these with "b_" or "d_"
     * in front. One array orders both the setter's fields and each row's values, so columns stay
     * aligned only while both use it.
     */
    private static final String[] fieldName = {"relacctrecordid", "voucherid", "voucherentry", "billno", "vchperiod",
            "vchtype", "vchdesc", "assgrp", "account", "cfitem", "entrydc",
            "entry_cash_dc", "baldc", "currency", "currencyloc", "bizdate", "vchdate", "oriamount",
            "localcur", "aoriamount", "alocalcur", "noriamount", "nlocalcur", "taoriamount", "tlocalcur", "localrate",
            "isnextperiod", "vchcreator", "billstatus", "sourcesys", "assgrp_cf"};

    /**
     * Loads one page, with pageIndex starting at 1, into the entry named by this grid's key, and
     * always returns true; the full id list is fetched and sliced again on every call.
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        String entryName = this.getKey();
        DynamicObject billObj = this.getModel().getDataEntity(true);
        String customParamStr = (String) this.getView().getFormShowParameter().getCustomParam("autoParam");
        ManualRelQueryParam autoParam = SerializationUtils.fromJsonString(customParamStr, ManualRelQueryParam.class);
        // A "d_" grid shows the counterpart's side, so the org pair is swapped before querying,
        // and the cache key below uses the swapped pair too.
        if (entryName.startsWith("d_")) {
            long oppoorgId = autoParam.getOppoorgId();
            long ownorgId = autoParam.getOwnorgId();

            autoParam.setOwnorgId(oppoorgId);
            autoParam.setOppoorgId(ownorgId);
        }
        long startTime = System.currentTimeMillis();
        List<Long> relRecordIds = GetVchDataHandleFactory.getHandle(autoParam.getShowType()).init(autoParam).getRelRecordIds();
        // 记录耗时
        LOG.info("relRecordIds\u52fe\u9009\u7684\u8bb0\u5f55\u8017\u65f6\uff1a{}ms;", (System.currentTimeMillis() - startTime));
        int rowCount = relRecordIds.size();
        // Slice bounds: with 25 ids and 10 rows per page, page 2 gives 10 to 20 because 15 remain,
        // and page 3 gives 20 to 25 because only 5 remain.
        int startRowIndex = (pageIndex - 1) * pageRows;
        int toIndex = rowCount - startRowIndex > pageRows ? pageIndex * pageRows : rowCount;
        List<Long> relRecordPageIds = relRecordIds.subList(startRowIndex, toIndex);

        List<Map<String, Object>> tablePageOneValueList = GetVchDataHandleFactory.getHandle(autoParam.getShowType()).init(autoParam).compile(relRecordPageIds);

        // setSelectRowsCache builds the same key, so both must keep its parts and order identical
        // to read one cache entry.
        String cacheKey = "IctManualReconciliation_" + autoParam.getOwnorgId() + "_" + autoParam.getOppoorgId() + "_" + autoParam.getPeriodId() + "_" + autoParam.getSchemeId();
        String cacheManual = this.getView().getPageCache().get(cacheKey);
        ManualReconciliationVo reconciliationVo = JSON.parseObject(cacheManual, ManualReconciliationVo.class);
        if (reconciliationVo != null) {
            List<RecordManualVo> recordList = reconciliationVo.getRecordManualList();
            // A row whose relacctrecordid matches a cached record takes that record's taoriamount
            // and tlocalcur, so amounts held in the cache survive paging.
            for (Map<String, Object> objectMap : tablePageOneValueList) {
                for (RecordManualVo vo : recordList) {
                    if (vo.getRecordId().equals(objectMap.get("relacctrecordid"))) {
                        objectMap.put("taoriamount", vo.getTaoriamount());
                        objectMap.put("tlocalcur", vo.getTlocalcur());
                    }
                }
            }
        }
        long endTime = System.currentTimeMillis();
        Long seconds = (endTime - startTime);
        LOG.info("\u8bbe\u7f6e\u5f53\u524d\u9875\u52fe\u9009\u7684\u8bb0\u5f55\u8017\u65f6\uff1a{}ms;", seconds);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Old page rows are cleared first, then the batch insert between beginInit and endInit
        // adds the new page in one step.
        model.getEntryEntity(entryName).clear();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // 本方 b_ 对方 d_
        String prefix = entryName.startsWith("b_") ? "b_" : "d_";
        Arrays.stream(fieldName).forEach(fld -> vs.addField(prefix + fld));
        tablePageOneValueList.stream().map(objectMap -> Arrays.stream(ReEntryGridControl.fieldName).map(objectMap::get).toArray()).forEach(vs::addRow);
        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit();
        // Start row and page size tell the entity which slice of the full list these rows are,
        // such as start 20 for page 3 of 10.
        DataEntityState dataEntityState = billObj.getDataEntityState();
        dataEntityState.setEntryStartRowIndex(entryName, startRowIndex);
        dataEntityState.setEntryPageSize(entryName, pageRows);
        return true;
    }

    /**
     * Lets the base class change page, then reselects cached records on the page now shown.
     */
    @Override
    public void setPageIndex(int pageIndex) {
        super.setPageIndex(pageIndex);
        setSelectRowsCache();
    }

    /**
     * Rebuilds the parameter, swap and cache key exactly as the fetch does; does nothing when the
     * cache yields no reconciliation object.
     */
    private void setSelectRowsCache() {
        String customParamStr = (String) this.getView().getFormShowParameter().getCustomParam("autoParam");
        ManualRelQueryParam autoParam = SerializationUtils.fromJsonString(customParamStr, ManualRelQueryParam.class);
        if (this.getKey().startsWith("d_")) {
            long oppoorgId = autoParam.getOppoorgId();
            long ownorgId = autoParam.getOwnorgId();
            autoParam.setOwnorgId(oppoorgId);
            autoParam.setOppoorgId(ownorgId);
        }
        String cacheKey = "IctManualReconciliation_" + autoParam.getOwnorgId() + "_" + autoParam.getOppoorgId() + "_" + autoParam.getPeriodId() + "_" + autoParam.getSchemeId();
        String cacheManual = this.getView().getPageCache().get(cacheKey);
        ManualReconciliationVo reconciliationVo = JSON.parseObject(cacheManual, ManualReconciliationVo.class);
        if (reconciliationVo == null) {
            return;
        }
        // 本方 b_ 对方 d_
        String prefix = this.getKey().startsWith("b_") ? "b_" : "d_";
        setSelectRowsCache(reconciliationVo, prefix);
    }

    /**
     * Puts cached record ids in a set for lookup and selects matching rows in the grid keyed
     * prefix plus "entryentity"; an empty result leaves selection untouched.
     */
    private void setSelectRowsCache(ManualReconciliationVo reconciliationVo, String prefix) {
        Set<Long> recordIds = reconciliationVo.getRecordManualList().stream().map(RecordManualVo::getRecordId).collect(Collectors.toSet());
        int[] indexs = getSelectRows(recordIds, prefix);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(prefix + "entryentity");
        if (indexs.length > 0) {
            entryGrid.selectRows(indexs, 0);
        }
    }

    /**
     * Position i in the loaded entries is shifted by the grid's start index, so a match at 3 with
     * start 20 gives 23; only indexes from start inclusive to end exclusive are returned.
     */
    private int[] getSelectRows(Set<Long> keyList, String prefix) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity(prefix + "entryentity");
        List<Integer> selectRowList = new ArrayList<>();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(prefix + "entryentity");
        int startIndex = entryGrid.getEntryData().getStartIndex();
        int endIndex = entryGrid.getEntryData().getEndIndex();
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject dyn = entries.get(i);
            Long key = (Long) dyn.get(prefix + "relacctrecordid");
            if (keyList.contains(key)) {
                selectRowList.add(i + startIndex);
            }
        }
        if (selectRowList.size() == 0) {
            return new int[0];
        }
        long startTime = System.currentTimeMillis();
        int[] indexs = selectRowList.stream().filter(x -> x >= startIndex && x < endIndex).mapToInt(Integer::intValue).toArray();
        long endTime = System.currentTimeMillis();
        // 记录耗时
        Long seconds = (endTime - startTime);
        LOG.info("\u8bbe\u7f6egetSelectRows\u52fe\u9009\u7684\u8bb0\u5f55\u8017\u65f6\uff1a{}ms;", seconds);
        return indexs;
    }

    /**
     * Resets focus and jumps to page 1, refetches with the new size and hands the size to the base
     * class only when the fetch succeeds; the cached selection is then reapplied.
     */
    @Override
    public void setPageRows(int rows) {
        AbstractGrid.GridState entryState = this.getEntryState();
        entryState.setFocusRow(-1);
        entryState.setCurrentPageIndex(1);
        if (this.onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
            super.setPageRows(rows);
        }
        setSelectRowsCache();
    }
}
