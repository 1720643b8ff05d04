/*
 * Checks that the progress text templates fill their placeholders in argument order, and that a
 * multi base data field set from raw org ids yields the org objects.
 */
package kd.fi.ict.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Types;

class ICTResManagerUtilsTest {
    @BeforeEach
    void seed() {
        TestData.load();
    }

    /** Progress texts filled with their arguments, and the objects picked in a multi base data field. */
    @Test
    void progressTextsAndMultiBaseDataIds() {
        // The started template ends with a CRLF line break, which the expected text has to repeat
        // exactly.
        assertEquals("查询组织[Org B]数据，已完成 1/2 \r\n", String.format(ICTResManagerUtils.getPgsDataPullStarted(), "Org B", 1, 2));
        assertEquals("组织数据已完成 2/2", String.format(ICTResManagerUtils.getPgsDataPullCompleted(), 2, 2));
        assertEquals("对账方案【S】 本方组织：【Org B】 对方组织:【Org C】 勾稽成功。",
                String.format(ICTResManagerUtils.getPgsNoDiffAuditFinished(), "S", "Org B", "Org C"));
        // A bare entity of the report type is enough to hold the multi-select org field; ids 2 and
        // 3 must resolve to Org B and Org C in that order.
        DynamicObject filter = new DynamicObject(Types.of("ict_auto_reconc_report"));
        filter.set("org", Arrays.asList(2L, 3L));
        assertEquals(Arrays.asList("Org B", "Org C"), DynamicObjectCollectionUtil.getMultiDynamicObjects(filter.getDynamicObjectCollection("org"))
                .stream().map(o -> o.getString("name")).collect(Collectors.toList()));
    }
}
