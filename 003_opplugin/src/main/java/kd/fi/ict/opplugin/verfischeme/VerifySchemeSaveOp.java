/*
 * Validates a verification scheme before it is saved and fills its header account table from the
 * first entry row. The single validator handles each data entity on its own. It rejects an empty
 * entry list, then checks the rows in four steps: repeated item ids; codes in an ancestor and
 * descendant relation within one account table; identical common dimension sources on every row;
 * and items already used for the same account table by other schemes of the same org and verify
 * type. Steps 2 and 4 stop the checks for that entity when they fail, while steps 1 and 3 only add
 * messages. The transaction type decides whether the items are accounts or cash flow items.
 */
package kd.fi.ict.opplugin.verfischeme;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.ict.constant.VerifySchemeField;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.enums.VerifyType;
import kd.fi.ict.util.VerifySchemaUtils;

/**
 * 核算维度方案保存操作插件
 *
 */
public class VerifySchemeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Used only when DebugTrace.enable() is true, to log the merged item maps read from other
     * schemes.
     */
    private Log LOGGER = LogFactory.getLog(VerifySchemeSaveOp.class.getName());

    /**
     * <p>
     * Title: onPreparePropertys
     * </p>
     * <p>
     * Description: 属性准备事件
     * </p>
     *
     * @param e 准备属性的事件参数。{@link PreparePropertysEventArgs}
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys make the fields load for the validator: org for the other-scheme lookup,
        // transactiontype to choose the item field, and the entry account table and account for
        // the per-table checks.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("transactiontype");
        fieldKeys.add("e_accounttable");
        fieldKeys.add("account");
        fieldKeys.add("accountnumber".concat(".longnumber"));
    }

    /**
     * <p>
     * Title: onAddValidators
     * </p>
     * <p>
     * Description: 操作校验器事件
     * </p>
     *
     * @param e 添加校验器事件参数。{@link AddValidatorsEventArgs}
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] datas = this.getDataEntities();
                for (ExtendedDataEntity data : datas) {
                    DynamicObject dyn = data.getDataEntity();
                    // 分录行不能为空
                    DynamicObjectCollection entryEntiry = dyn.getDynamicObjectCollection("entryentity");
                    // An empty list gets an error and no further checks, so the header account
                    // table stays unset and the entryEntiry.get(0) below always has a row.
                    if (entryEntiry.size() == 0) {
                        addMessage(data, ResManager.loadKDString("分录行不能为空。",
                                "VerifySchemaSaveOp_3", "fi-ict-opplugin", new Object[0]), ErrorLevel.Error);
                        continue;
                    }

                    // 第一行的核算表作为方案的核算表
                    dyn.set("accounttable", entryEntiry.get(0)
                            .getDynamicObject("e_accounttable"));

                    //科目/现金流量项目字段
                    boolean isCashFlow = dyn.getString("transactiontype").equals(TransactionType.CASH_FLOW.getTransactionType());
                    // verifyType and item are chosen together, CF with "cashflowitem" when the
                    // transaction type equals the cash flow code, otherwise ACCT with "account";
                    // item is then the property key for every later check.
                    VerifyType verifyType = isCashFlow ? VerifyType.CF : VerifyType.ACCT;
                    String item = isCashFlow ? "cashflowitem" : "account";

                    // 1.分录中的科目/现金流量项目不能重复
                    Map<Object, Long> countByItem = entryEntiry
                            .stream()
                            .collect(Collectors.groupingBy(v -> v.getLong(VerifySchemeField.id(item)), Collectors
                                    .counting()));

                    // One message is added per id that appears more than once, so ids [5,5,7] give
                    // {5:2, 7:1} and one message. There is no continue, so the code checks still
                    // run.
                    countByItem.forEach((k, v) -> {
                        if (v > 1) {
                            if (item.equals("account")) {
                                addMessage(data, ResManager.loadKDString("分录存在重复的科目。",
                                        "VerifySchemaSaveOp_0", "fi-ict-opplugin", new Object[0]), ErrorLevel.Error);
                            }
                            if (item.equals("cashflowitem")) {
                                addMessage(data, ResManager.loadKDString("分录存在重复的现金流量。",
                                        "VerifySchemaSaveOp_1", "fi-ict-opplugin", new Object[0]), ErrorLevel.Error);
                            }
                        }
                    });

                    // 2.不允许出现上下级编码
                    if(repeatNumber(data, entryEntiry, item)){
                        // When a row repeats an item whose long number is set, its leaf code is
                        // already present, so such a row usually fails here too. The continue
                        // skips steps 3 and 4.
                        continue;
                    }

                    // 3.[共同核算维度值来源]必须一致
                    {
                        // Holds one signature string per row, and the rows agree only when exactly
                        // one distinct signature remains.
                        Set<String> commonassgrpSet = new HashSet<>(0);
                        for (DynamicObject edyn : entryEntiry) {
                            String commonassgrpStr = "";
                            DynamicObjectCollection dynColl = edyn.getDynamicObjectCollection("commonassgrp");
                            // A row without common dimensions adds the signature "", the same as a
                            // row whose dimension numbers are all null.
                            if(dynColl.size() == 0){
                                commonassgrpSet.add("");
                                continue;
                            }
                            List<String> lst = new ArrayList<>(dynColl.size());
                            for (DynamicObject adyn : dynColl) {
                                String number = "";
                                // For value type "1" the number comes from the value source; for
                                // any other type it is the dimension's own number.
                                if ("1".equals(adyn.get("fbasedataid.valuetype"))) {
                                    number = adyn.getString("fbasedataid.valuesource.number");
                                } else {
                                    number = adyn.getString("fbasedataid.number");
                                }
                                if (Objects.nonNull(number)){
                                    lst.add(number);
                                }
                            }
                            // Sorting with the Chinese collator before joining makes order
                            // irrelevant, so [B, A] and [A, B] both become "A,B".
                            if (lst.size() > 0) {
                                // 编码排序
                                Collections.sort(lst, Collator.getInstance(Locale.CHINA));
                                // 核算维度编码拼接
                                commonassgrpStr = String.join(",", lst);
                            }
                            commonassgrpSet.add(commonassgrpStr);
                        }
                        // Because the list has at least one row, the set is never empty. For
                        // example, rows giving "A,B" and "" make a size of 2 and an error, but
                        // step 4 still runs.
                        if (commonassgrpSet.size() != 1) {
                            addMessage(data, ResManager.loadKDString("共同核算维度值来源必须相同。",
                                    "VerifySchemaSaveOp_5", "fi-ict-opplugin", new Object[0]), ErrorLevel.Error);
                        }
                    }

                    // 4.同组织下其他方案中，同核算表的科目/现金流量项目不能重复
                    if(itemInOtherScheme(data, entryEntiry, verifyType, item)){
                        continue;
                    }
                }
            }

            /**
            *
            * 检查保存的数据，与已存在数据中，核算项目是否唯一
            * 核算组织 + 核算表
            */
            private boolean itemInOtherScheme(ExtendedDataEntity data, DynamicObjectCollection entryEntiry, VerifyType verifyType, String item) {
                // Gathers the names of clashing items, comma separated, for one message that
                // covers all rows.
                StringBuilder itemName = new StringBuilder();
                DynamicObject dyn = data.getDataEntity();
                {
                    // 核算组织
                    long orgId = dyn.getLong(VerifySchemeField.id("org"));
                    // 查询该组织下同类型的所有方案
                    DynamicObject[] verifySchemaByOrg = VerifySchemaUtils.getVerifySchemaByOrg(orgId, verifyType);

                    // 遍历分录
                    for (DynamicObject dynEntry : entryEntiry) {
                        // The map below is rebuilt for each row, so every other scheme of the org
                        // is read again for every entry row.
                        long acctTableId = dynEntry
                            .getLong(VerifySchemeField.id("e_accounttable"));
                        // 其他方案中的<核算表,核算项目ID集合>
                        Map<Long, List<Long>> items = new HashMap<>(100);
                        // 遍历方案
                        for (DynamicObject dynSchema : verifySchemaByOrg) {
                            // 非当前
                            if(dynSchema.getLong("id") != dyn.getLong("id")){
                                // 读取方案 - 分录 - 核算科目/现金流量项目
                                Map<Long, List<Long>> allAcctOrCfBySchemaId = VerifySchemaUtils.getAllAcctOrCfBySchemaId(dynSchema.getLong("id"), verifyType);
                                if(DebugTrace.enable()){
                                    LOGGER.info("=allAcctOrCfBySchemaId:{}",allAcctOrCfBySchemaId);
                                }
                                // 按核算表归集核算科目/现金流量项目
                                allAcctOrCfBySchemaId.forEach((k, v) -> {
                                    // Lists from several schemes are appended under the same
                                    // account table id; repeated ids stay but do not change the
                                    // contains test.
                                    items.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v);
                                });
                            }
                        }

                        if(DebugTrace.enable()){
                            LOGGER.info("=allAcctOrCfBySchemaId:{}, acctTableId:{}", items, acctTableId);
                        }

                        // 出现相同，记录名称
                        List<Long> ids = items.get(acctTableId);
                        // The row's item is matched by master id only against the list for its own
                        // account table; a table that no other scheme uses gives null and no
                        // match.
                        if(Objects.nonNull(ids) && ids.contains(dynEntry.getLong(VerifySchemeField.masterId(item)))){
                            // 出现重复的科目
                            itemName.append(dynEntry.getDynamicObject(item).getString("name")).append(',');
                        }
                    }
                    if (itemName.length() > 0) {
                        // Removes the trailing separator, so "Cash,Bank," becomes "Cash,Bank".
                        itemName.deleteCharAt(itemName.length()-1);
                        addMessage(data, ResManager.loadKDString("已存在同组织下的[%s]。",
                                "VerifySchemaSaveOp_2", "fi-ict-opplugin", new Object[]{itemName}), ErrorLevel.Error);
                        // Returning true makes the caller skip to the next data entity.
                        return true;
                    }
                }
                return false;
            }

            /**
            * 
            * 编码不能存在重复的 上下级
            */
            private boolean repeatNumber(ExtendedDataEntity data, DynamicObjectCollection entryEntiry, String item) {
                // 核算表：<编码段：是否为某一行的末级编码>
                Map<Long, Map<String, Boolean>> fullNumber = new HashMap<>(entryEntiry.size());
                {
                    // 遍历分录
                    for (DynamicObject entiryDyn : entryEntiry) {
                        // 核算表
                        long acctTableID = entiryDyn
                            .getLong(VerifySchemeField.id("e_accounttable"));
                        // A long number such as "1001_01" splits on "_" into segments ["1001",
                        // "01"], and the last segment is the row's leaf code.
                        String longnumber = entiryDyn.getString(item.concat(".longnumber"));
                        if (Objects.nonNull(longnumber)) {
                            String[] segments = longnumber.split("_");
                            String number = segments[segments.length - 1];
                            for (String s : segments) {
                                // 出现重复编码 - 上下级关系
                                Map<String, Boolean> acctMap = fullNumber.get(acctTableID);
                                if (Objects.nonNull(acctMap)) {
                                    // Within one account table there are two conflicts: a segment
                                    // of this row was the leaf of an earlier row (earlier "1001",
                                    // now "1001_01"), or this row's leaf was any segment of an
                                    // earlier row (earlier "1001_01", now "1001"). Keys are single
                                    // segment strings, not full paths.
                                    if (acctMap.get(s) == Boolean.TRUE || acctMap.containsKey(number)) {
                                        addMessage(data,
                                                String.format(ResManager.loadKDString("存在重复编码[%1$s]的上下级。",
                                                        "VerifySchemaSaveOp_4", "fi-ict-opplugin", new Object[0]), number),
                                                ErrorLevel.Error);
                                        // The message shows the current row's leaf code, and the
                                        // method stops at the first conflict, so at most one such
                                        // message is added per entity.
                                        return true;
                                    }
                                }

                                // Leaf segments are stored as TRUE and the others as FALSE. A TRUE
                                // entry is never overwritten with FALSE, because get(s) being TRUE
                                // would already have returned.
                                if (s.equals(number)) {
                                    // 末级编码
                                    fullNumber.computeIfAbsent(acctTableID, x -> new HashMap<>()).put(s, Boolean.TRUE);
                                } else {
                                    fullNumber.computeIfAbsent(acctTableID, x -> new HashMap<>()).put(s, Boolean.FALSE);
                                }
                            }
                        }
                    }
                }
                // No row in any account table had a code that was an ancestor or descendant of
                // another row's code.
                return false;
            }
        });
    }
}
