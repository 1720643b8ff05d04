// Stand-in for the host platform: the server's time.
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.Date;

public class TimeServiceHelper {
    public static Timestamp getTimeStamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Date now() {
        return new Date();
    }
}
