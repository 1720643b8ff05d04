/*
 * Takes data locks on entity ids as one user, then, as another user, checks that ids already held
 * are refused with a message naming the holder and the lock time, and that releasing them lets
 * them be taken again.
 */
package kd.fi.ict.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

class IctDataMutexUtilTest {
    @BeforeEach
    void seed() {
        TestData.load();
    }

    /** A lock is taken and released; a refused one names its holder and the time. */
    @Test
    void takeReleaseAndTellHolder() {
        // An empty result means both ids 10 and 11 were locked for user 1.
        assertTrue(IctDataMutexUtil.requireMutex(TestData.ENTITY, new HashSet<>(Arrays.asList(10L, 11L))).isEmpty());
        RequestContext.login(2L, "Bob", 2L);
        // Only 11 overlaps user 1's locks, so only 11 is refused; 12 is not.
        Map<Long, String> refused = IctDataMutexUtil.requireMutex(TestData.ENTITY, new HashSet<>(Arrays.asList(11L, 12L)));
        assertEquals(Collections.singleton(11L), refused.keySet());
        // The regex accepts any lock time; the actual text is passed as the failure message so a
        // mismatch shows what came back.
        assertTrue(refused.get(11L).matches("该对象被用户Alice在\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d锁定"), refused.get(11L));
        // The release runs as user 2, yet afterwards 11 can be locked again.
        IctDataMutexUtil.batchRelease(TestData.ENTITY, Collections.singleton(11L));
        assertTrue(IctDataMutexUtil.requireMutex(TestData.ENTITY, Collections.singleton(11L)).isEmpty());
    }
}
