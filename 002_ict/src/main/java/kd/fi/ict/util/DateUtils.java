/*
 * Returns a new Date for a fixed far-future end date on each call.
 */
package kd.fi.ict.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 基础资料的失效日期 2999-12-31，有效数据均以此为失效日期
     */
    public static Date getEndDate() {
        Calendar calendar = Calendar.getInstance();
        // Clearing first drops the current time, so each call gives midnight in the default zone.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
