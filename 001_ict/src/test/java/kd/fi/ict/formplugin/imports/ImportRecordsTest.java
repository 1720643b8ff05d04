/*
 * Imports account and cash-flow record rows through the stub import entry on the i1-i2 example
 * data. It then checks the per-row result lines and the stored records. Each test reseeds a fresh
 * host. row takes an example row by bill number and overrides keys, so each refusal case differs
 * from a valid row in one or two fields. importRows gives one line per row, which assertLines
 * matches position by position: either saved or the refusal text.
 */
package kd.fi.ict.formplugin.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.Imports;
import kd.bos.stub.Seed;
import kd.bos.stub.Store;

/** Account and cash-flow records imported through their handlers, on the example data. */
class ImportRecordsTest {
    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        Seed.load(read("i1-i2.json"));
    }

    /**
     * Reads the file from ../stubs/example relative to the working directory, as UTF-8.
     */
    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("../stubs/example/" + name)), StandardCharsets.UTF_8);
    }

    /** The example row with this bill number, with the given keys replaced (a JSON value each; null drops the key). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(String file, String billno, String... keyValues) throws Exception {
        for (Object o : JSON.parseArray(read(file))) {
            // Each element is turned into JSON text and parsed into a new Map, so the overrides
            // below change only this copy.
            Map<String, Object> r = JSON.parseObject(JSON.toJSONString(o), Map.class);
            if (billno.equals(r.get("billno"))) {
                // keyValues come in key-value pairs; an odd count reads past the array end on the
                // last key.
                for (int i = 0; i < keyValues.length; i += 2) {
                    if (keyValues[i + 1] == null) {
                        r.remove(keyValues[i]);
                    } else {
                        // Override values are JSON text: "\"0\"" yields the string 0, and an
                        // object literal yields a map.
                        r.put(keyValues[i], JSON.parse(keyValues[i + 1]));
                    }
                }
                return r;
            }
        }
        // An unknown bill number aborts the test with the number as the message.
        throw new IllegalArgumentException(billno);
    }

    private static void assertLines(List<String> lines, String... parts) {
        // The count is checked first, so an extra or missing line fails even when every given part
        // matches.
        assertEquals(parts.length, lines.size(), lines::toString);
        for (int i = 0; i < parts.length; i++) {
            String line = lines.get(i);
            String part = parts[i];
            assertTrue(line.contains(part), () -> "no \"" + part + "\" in: " + line);
        }
    }

    private static DynamicObject stored(String entity, String billno) {
        // Scans the stored records ordered by id and returns the first with this bill number.
        for (DynamicObject o : Store.load(entity, null, "id", -1)) {
            if (billno.equals(o.getString("billno"))) {
                return o;
            }
        }
        throw new AssertionError("not stored: " + billno);
    }

    @Test
    void accountRecordIsStoredWithLocalAmountsAndOpposingOrg() throws Exception {
        assertLines(Imports.importRows("ict_relacctrecord", List.of(row("i1-acct.json", "IMP-1"))), "saved");
        DynamicObject r = stored("ict_relacctrecord", "IMP-1");
        assertEquals(101L, r.getLong("account_id"));
        assertEquals(51L, r.getLong("period_id"));
        assertEquals(11L, r.getLong("currencyloc_id"));
        // Amounts and rates compare with compareTo, so a scale difference such as 710 against
        // 710.00 does not fail.
        assertEquals(0, new BigDecimal("7.1").compareTo(r.getBigDecimal("localrate")));
        assertEquals(0, new BigDecimal("710").compareTo(r.getBigDecimal("amtballoc")));
        assertEquals(2L, r.getLong("oporg_id"));
        // The dimension is stored as the flat text f0003=72.
        assertEquals("f0003=72", r.getString("commonassgrp"));
        assertEquals("import", r.getString("sourcesys"));
        assertEquals("A", r.getString("billstatus"));
    }

    @Test
    void cashFlowRecordIsStoredUnconvertedWithOpposingOrg() throws Exception {
        assertLines(Imports.importRows("ict_relcfrecord", List.of(row("i2-cf.json", "CF-1"))), "saved");
        DynamicObject r = stored("ict_relcfrecord", "CF-1");
        assertEquals(111L, r.getLong("cashflowitem_id"));
        assertEquals(0, new BigDecimal("500").compareTo(r.getBigDecimal("amtbal")));
        // The record is stored unconverted: convertamt equals amtbal at 500, and isconvert is
        // false.
        assertEquals(0, new BigDecimal("500").compareTo(r.getBigDecimal("convertamt")));
        assertEquals(11L, r.getLong("concurrency_id"));
        assertEquals(2L, r.getLong("oporg_id"));
        assertEquals(false, r.getBoolean("isconvert"));
    }

    @Test
    void rowChecksRefuseBadValues() throws Exception {
        // Nine variants of IMP-1, each breaking one field, with nine lines expected in the same
        // order.
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("i1-acct.json", "IMP-1", "org", "{\"number\":\"Z\"}"));
        rows.add(row("i1-acct.json", "IMP-1", "vouchertype", "{\"number\":\"PZ\",\"name\":\"收款凭证\"}"));
        rows.add(row("i1-acct.json", "IMP-1", "assgrp", null));
        // The business date is set later than the row's booked date, which the message quotes.
        rows.add(row("i1-acct.json", "IMP-1", "bizdate", "\"2024-03-16\""));
        rows.add(row("i1-acct.json", "IMP-1", "currency", "{\"number\":\"USD\",\"name\":\"美金\"}"));
        rows.add(row("i1-acct.json", "IMP-1", "amt", "\"1,000\""));
        // Both 0 and 0.00 are refused as zero, so the check is numeric rather than textual.
        rows.add(row("i1-acct.json", "IMP-1", "amt", "\"0\""));
        rows.add(row("i1-acct.json", "IMP-1", "amt", "\"0.00\""));
        rows.add(row("i1-acct.json", "IMP-1", "amtloc", "\"abc\""));
        assertLines(Imports.importRows("ict_relacctrecord", rows), "组织编码【Z】不存在", "凭证名称【收款凭证】与凭证编码【PZ】不匹配",
                "核算维度填写不正确", "业务日期【2024-03-16】不能大于记账日期【2024-03-15】", "原币名称【美金】与原币编码【USD】不匹配",
                "原币金额不能为非数字类型的值", "原币金额不能为0", "原币金额不能为0", "本位币金额不能为非数字类型的值");
    }

    @Test
    void schemePeriodAndAccountChecksRefuseRows() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Nine more single-field variants, covering org name, scheme, account table, book type,
        // period, org start period, account, account tree and dimension.
        rows.add(row("i1-acct.json", "IMP-1", "org", "{\"number\":\"A\",\"name\":\"Org X\"}"));
        rows.add(row("i1-acct.json", "IMP-1", "reconscheme", "{\"number\":\"S09\"}"));
        rows.add(row("i1-acct.json", "IMP-1", "accounttable", "{\"number\":\"T02\"}"));
        rows.add(row("i1-acct.json", "IMP-1", "booktype", "{\"number\":\"09\"}"));
        rows.add(row("i1-acct.json", "IMP-1", "bookeddate", "\"2024-05-15\""));
        // Moving both dates earlier keeps their order valid, so the refusal comes from the org's
        // start period.
        rows.add(row("i1-acct.json", "IMP-1", "bookeddate", "\"2024-02-15\"", "bizdate", "\"2024-02-15\""));
        rows.add(row("i1-acct.json", "IMP-1", "account", "{\"number\":\"9999\"}"));
        // 2202 exists as account 103, yet it is not a detail account of the scheme's accounts.
        rows.add(row("i1-acct.json", "IMP-1", "account", "{\"number\":\"2202\"}"));
        rows.add(row("i1-acct.json", "IMP-1", "assgrp", "{\"供应商\":{\"number\":\"C-B\",\"name\":\"客户B\"}}"));
        assertLines(Imports.importRows("ict_relacctrecord", rows), "核算组织名称【Org X】与核算组织编码【A】不匹配",
                "对账方案编码【S09】，在内部对账方案不存在", "科目表编码【T02】，在内部对账方案中不存在", "账簿编码为：【09】的账簿类型不存在",
                "记账日期【2024-05-15】没有匹配到对应的期间", "不能小于当前组织的启用期间", "科目编码为：【9999】填写不正确",
                "科目编码【2202】,科目ID【103】和科目masterId【103】不是对账方案科目的明细科目", "核算维度与对账方案的核算维度不匹配");
    }

    @Test
    void opposingOrgChecksRefuseRows() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Four customer dimensions that fail the opposite-org lookup: no internal unit, no
        // matching unit, a number-name mismatch, and a unit equal to the own org.
        rows.add(row("i1-acct.json", "IMP-1", "assgrp", "{\"客户\":{\"number\":\"C-Q\",\"name\":\"客户Q\"}}"));
        rows.add(row("i1-acct.json", "IMP-1", "assgrp", "{\"客户\":{\"number\":\"C-X\",\"name\":\"外部客户\"}}"));
        // C-B exists under the name 客户B, so the changed name is refused.
        rows.add(row("i1-acct.json", "IMP-1", "assgrp", "{\"客户\":{\"number\":\"C-B\",\"name\":\"客户乙\"}}"));
        rows.add(row("i1-acct.json", "IMP-1", "assgrp", "{\"客户\":{\"number\":\"C-A\",\"name\":\"客户A\"}}"));
        assertLines(Imports.importRows("ict_relacctrecord", rows), "【C-Q】没有内部业务单元", "【C-X】没有对应的内部业务单元",
                "编码【C-B】和名称【客户B】不匹配", "【C-A】对应的内部业务单元与本方组织相同");
    }

    @Test
    void cashFlowChecksRefuseRows() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("i2-cf.json", "CF-1", "cashflowitem", "{\"number\":\"CI99\"}"));
        rows.add(row("i2-cf.json", "CF-1", "cashflowitem", "{\"number\":\"CI02\"}"));
        rows.add(row("i2-cf.json", "CF-1", "currency", "{\"number\":\"USD\",\"name\":\"美元\"}"));
        assertLines(Imports.importRows("ict_relcfrecord", rows), "现金流量编码【CI99】不存在",
                "现金流量项目【CI02】与对账方案的现金流量项目不匹配", "本位币与填入的不匹配");
    }

    @Test
    void aLaterSchemeRowWithTheImportedDimensionIsUsed() throws Exception {
        // With the internal customer dimension both rows are saved, and the opposite org follows
        // the customer: C-A gives org 1, C-B gives org 2.
        assertLines(Imports.importRows("ict_relacctrecord", List.of(row("i1-acct.json", "IMP-B", "assgrp",
                "{\"内部客户\":{\"number\":\"C-A\",\"name\":\"客户A\"}}"))), "saved");
        assertEquals(1L, stored("ict_relacctrecord", "IMP-B").getLong("oporg_id"));
        assertLines(Imports.importRows("ict_relcfrecord", List.of(row("i2-cf.json", "CF-1", "assgrp",
                "{\"内部客户\":{\"number\":\"C-B\",\"name\":\"客户B\"}}"))), "saved");
        assertEquals(2L, stored("ict_relcfrecord", "CF-1").getLong("oporg_id"));
    }

    @Test
    void currencyWithTheNumberOfAnOrgIsLookedUpAsACurrency() throws Exception {
        // The currency field resolves number B in bd_currency, so it stores currency 13.
        Seed.load("{\"bd_currency\":[{\"id\":13,\"number\":\"B\",\"name\":\"B币\"}]}");
        assertLines(Imports.importRows("ict_relacctrecord", List.of(row("i1-acct.json", "IMP-B", "currency",
                "{\"number\":\"B\",\"name\":\"B币\"}", "amtloc", "\"40\""))), "saved");
        assertEquals(13L, stored("ict_relacctrecord", "IMP-B").getLong("currency_id"));
    }

    @Test
    void laterRowsAreCheckedAgainstTheirOwnSchemeOrgAndLocalAmount() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Rows are checked one by one: bad rows before and after do not stop the two good ones
        // from saving.
        rows.add(row("i1-acct.json", "BAD-ACCOUNT"));
        rows.add(row("i1-acct.json", "IMP-B"));
        rows.add(row("i1-acct.json", "IMP-2"));
        rows.add(row("i1-acct.json", "BAD-VOUCHERTYPE"));
        assertLines(Imports.importRows("ict_relacctrecord", rows), "不是对账方案科目的明细科目", "saved", "saved",
                "凭证类型编码【PZ】不存在");
        DynamicObject r = stored("ict_relacctrecord", "IMP-2");
        // IMP-2 gets its own rate, compared at ten decimal places, rather than one carried over
        // from the row before it.
        assertEquals(0, new BigDecimal("6.6666666667").compareTo(r.getBigDecimal("localrate")));
        assertEquals(11L, r.getLong("currencyloc_id"));
    }
}
