// Stand-in for the host platform: the server's time and the user's time zone (the JVM's).
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

public class TimeServiceHelper {
    public static Timestamp getTimeStamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Date now() {
        return new Date();
    }

    public static UserTimeZone getUserTimeZone() {
        return new UserTimeZone(TimeZone.getDefault());
    }

    /** A user's time zone. */
    public static class UserTimeZone {
        private final TimeZone timeZone;

        UserTimeZone(TimeZone timeZone) {
            this.timeZone = timeZone;
        }

        public TimeZone getTimeZone() {
            return timeZone;
        }
    }
}
