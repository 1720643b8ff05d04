// Stand-in for the host platform: SQL text helpers of the base-data application (kd.fi.bd).
package kd.fi.bd.util.filter;

import java.util.Collections;

public class QFilterBuilder {
    /** "(?,?,…)" with n placeholders. */
    public static String buildSQLParamHolder(int n) {
        return "(" + String.join(",", Collections.nCopies(n, "?")) + ")";
    }
}
