// Stand-in for the host platform: text helpers of the finance extension.
package kd.bos.ext.fi.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
