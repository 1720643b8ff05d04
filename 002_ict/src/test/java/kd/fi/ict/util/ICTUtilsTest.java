/*
 * Exercises ICTUtils helpers against TestData: org tree walks, exchange rates from the single
 * seeded rate row, currency precision, the period chain, month bounds, serialization, app
 * parameters and reading values out of a list's custom filter.
 */
package kd.fi.ict.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Forms;
import kd.bos.stub.Seed;

class ICTUtilsTest {
    @BeforeEach
    void seed() {
        TestData.load();
    }

    /** Org tree, rates and precision, previous period, month range, serialized values, parameters. */
    @Test
    void sharedCalls() throws Exception {
        // With the flag true, org 3's superiors include org 3 itself; the false case in the last
        // test gives just org 1.
        assertEquals(Arrays.asList(1L, 3L), ICTUtils.getAllSuperiorOrgIds(3L, true));
        // Walking down from org 1 with the flag true yields org 1 plus its children 2 and 3.
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L)), ICTUtils.getChildOrgId(Collections.singleton(1L), true));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Rate row 501 pairs org currency 301 with currency 300 at 7.123456 and precision 4, so
        // the result is rounded to 7.1235.
        assertEquals(new BigDecimal("7.1235"), ICTUtils.getExchangeRate(500L, 301L, 300L, day.parse("2023-02-01")));
        // Currency 301 is seeded with amtprecision 3.
        assertEquals(3, ICTUtils.getCurrencyScale(301L));
        assertEquals(202301L, ICTUtils.getPreviousPeriod(202302L).getLong("id"));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The upper bound is midnight at the start of the next month, not the last day of the
        // month.
        assertEquals("2023-02-01 00:00:00", time.format(ICTUtils.getMonthFirstCurDate(time.parse("2023-02-15 10:30:00"))));
        assertEquals("2023-03-01 00:00:00", time.format(ICTUtils.getMonthLastCurDate(time.parse("2023-02-15 10:30:00"))));
        Map<Long, String> value = Collections.singletonMap(1L, "x");
        assertEquals(value, ICTUtils.fromSerializedString(ICTUtils.toSerializedString(value)));
        // The parameter row exists for org 2 only; the lookup returns its stored string value.
        Seed.load("{\"bos_appparam\":[{\"app\":\"ict\",\"org\":2,\"name\":\"autorecon\",\"value\":\"true\"}]}");
        assertEquals("true", ICTUtils.getSystemParam("autorecon", 2L));
    }

    /** The ids a list's custom filter holds for a field, blanks skipped. */
    @Test
    void customListFilterIds() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("gl_accountbook");
        ListView list = (ListView) Forms.show(param, null);
        // The blank string is skipped and the remaining order kept, so the result is 3 then 2.
        list.setFilterValue("org.id", Arrays.asList("3", "", "2"));
        assertEquals(Arrays.asList(3L, 2L), ICTUtils.getCustomFilterIds(list, "org.id"));
        // The single-id form returns the first id; a field that has no filter value gives null.
        assertEquals(3L, ICTUtils.getCustomFilterId(list, "org.id"));
        assertEquals(null, ICTUtils.getCustomFilterId(list, "oporg.id"));
    }

    /** Rate rules: the reverse pair takes the indirect rate, none before its effective date; ends of the period chain. */
    @Test
    void rateAndPeriodRules() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // For the reversed currency pair the indirect value 0.140380 is used, rounded to precision
        // 4 as 0.1404.
        assertEquals(new BigDecimal("0.1404"), ICTUtils.getExchangeRate(500L, 300L, 301L, day.parse("2023-02-01")));
        // A date before the row's effective date finds no rate and yields null, not zero.
        assertEquals(null, ICTUtils.getExchangeRate(500L, 301L, 300L, day.parse("2022-12-31")));
        // 202301 is the first seeded period of its type, so nothing precedes it.
        assertEquals(null, ICTUtils.getPreviousPeriod(202301L));
        assertEquals(Arrays.asList(1L), ICTUtils.getAllSuperiorOrgIds(3L, false));
        assertEquals(true, ICTUtils.printError(new IllegalStateException("broken")).contains("broken"));
    }
}
