/*
 * Runs the convert and save operations through the host pipeline on the b7-b9 example fixture,
 * then checks what they stored and which rows they refused. convert applies rate table 41 and a
 * chosen target currency to cash-flow records. refusals gathers each refused row's messages by id,
 * so one assertion can cover several failing rows of a single batch.
 */
package kd.fi.ict.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Currency conversion, save of tolerances and save of schemes, run by the host's operation pipeline. */
class ConvertToleranceSchemeOpsTest {
    private static final String TOLERANCE = "ict_recontolerance";
    private static final String SCHEME = "ict_verifyscheme";

    @BeforeEach
    void seed() throws IOException {
        // The fixture is reloaded before every test, so a conversion or save in one test never
        // reaches another.
        ExampleData.load("b7-b9.json", "Alice");
    }

    /**
     * Rate table 41 is fixed; only the target currency changes between tests.
     */
    private static OperationResult convert(String currency, Object... ids) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("exratetable", "41");
        option.setVariableValue("concurrency", currency);
        return OperationServiceHelper.executeOperate("convert", "ict_relcfrecord", ids, option);
    }

    /** Each refused record's messages, joined, by id. */
    private static Map<Object, String> refusals(OperationResult result) {
        // A TreeMap keeps the ids sorted, so the printed form of the result is stable.
        Map<Object, String> out = new TreeMap<>();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            // Messages for the same row are joined with a bar in the order the result lists them,
            // which the two-rule assertions rely on.
            out.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        return out;
    }

    @Test
    void convertsEachRecordAtItsOwnRate() {
        // Both records of the batch must convert for the operation to count as a success.
        assertTrue(convert("12", 61L, 62L).isSuccess());
        DynamicObject cny = BusinessDataServiceHelper.loadSingle(61L, "ict_relcfrecord");
        assertTrue(cny.getBoolean("isconvert"));
        assertEquals(12L, cny.getLong("concurrency_id"));
        // setScale(2) levels the stored scale so the comparison is by value: record 61 gets a
        // converted amount of 140 and a converted balance of 112.
        assertEquals(new BigDecimal("140.00"), cny.getBigDecimal("convertamt").setScale(2));
        assertEquals(new BigDecimal("112.00"), cny.getBigDecimal("convertamtbal").setScale(2));
        // Record 62 gets 500 from its own amount and rate, not from record 61's.
        assertEquals(new BigDecimal("500.00"), BusinessDataServiceHelper.loadSingle(62L, "ict_relcfrecord")
                .getBigDecimal("convertamt").setScale(2));
    }

    @Test
    void convertRefusesEveryBadRecordOfABatch() {
        // Each of the three records fails a different check, and all three are reported instead of
        // the batch stopping at the first.
        Map<Object, String> refused = refusals(convert("12", 64L, 65L, 63L));
        assertEquals("CF64：根据组织及账簿类型获取账簿不存在，不允许折算。", refused.get(64L));
        assertEquals("CF65：本方组织【Org A】、对方组织【Org B】不是未勾稽，不允许折算。", refused.get(65L));
        assertEquals("CF63：本方组织【Org A】、对方组织【Org C】的本位币一致，不允许折算。", refused.get(63L));
        // A refused record keeps isconvert false.
        assertFalse(BusinessDataServiceHelper.loadSingle(65L, "ict_relcfrecord").getBoolean("isconvert"));
        // With currency 13, even record 61, which converts with 12, is refused with the empty-rate
        // message.
        assertEquals("{61=CF61：汇率为空，不允许折算。}", refusals(convert("13", 61L)).toString());
    }

    @Test
    void savesToleranceWithGeneratedNumber() {
        // Saving tolerance 211 must fill in a number.
        assertTrue(OperationServiceHelper.executeOperate("save", TOLERANCE, new Object[]{211L}, null).isSuccess());
        assertFalse(BusinessDataServiceHelper.loadSingle(211L, TOLERANCE).getString("number").isEmpty());
    }

    @Test
    void toleranceSaveRefusesEachRule() {
        // All five rows break a rule, each a different one, so none is saved.
        OperationResult result = OperationServiceHelper.executeOperate("save", TOLERANCE,
                new Object[]{214L, 212L, 213L, 215L, 216L}, null);
        Map<Object, String> refused = refusals(result);
        assertEquals("相同组织,相同科目表,相同科目,相同币别下只能有一个容差。", refused.get(212L));
        assertEquals("容差方式是百分比时，容差值在0~1之间。", refused.get(213L));
        // Rows 214 and 215 test the limits set by the parent and the child account's tolerances.
        assertEquals("当前科目容差值必须小于上级科目设定的容差值。", refused.get(214L));
        assertEquals("当前科目容差值必须大于下级科目设定的容差值。", refused.get(215L));
        assertEquals("个性化容差值不能大于原始容差值。", refused.get(216L));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void originalToleranceMayBeRaised() {
        // Raising the original tolerance to 20 passes, although a personalised tolerance may not
        // exceed its original, as row 216 shows.
        DynamicObject original = BusinessDataServiceHelper.loadSingle(211L, TOLERANCE);
        original.set("tolerancevalue", new BigDecimal("20"));
        assertTrue(OperationServiceHelper.executeOperate("save", TOLERANCE, new DynamicObject[]{original}, null)
                .isSuccess());
    }

    @Test
    void savesSchemeWithTheFirstRowsAccountTable() {
        assertTrue(OperationServiceHelper.executeOperate("save", SCHEME, new Object[]{311L}, null).isSuccess());
        // The header's account table is filled from the first entry row, here 5.
        assertEquals(5L, BusinessDataServiceHelper.loadSingle(311L, SCHEME).getLong("accounttable_id"));
    }

    @Test
    void schemeSaveRefusesEachRule() {
        OperationResult result = OperationServiceHelper.executeOperate("save", SCHEME,
                new Object[]{312L, 313L, 314L, 315L, 316L, 317L}, null);
        Map<Object, String> refused = refusals(result);
        assertEquals("分录行不能为空。", refused.get(312L));
        // Row 313 breaks two rules, and both messages appear: the duplicate account first, then
        // the duplicate code in the hierarchy.
        assertEquals("分录存在重复的科目。|存在重复编码[2202]的上下级。", refused.get(313L));
        assertEquals("分录存在重复的现金流量。|存在重复编码[CI01]的上下级。", refused.get(314L));
        assertEquals("存在重复编码[01]的上下级。", refused.get(315L));
        assertEquals("共同核算维度值来源必须相同。", refused.get(316L));
        assertEquals("已存在同组织下的[应收子公司]。", refused.get(317L));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }
}
