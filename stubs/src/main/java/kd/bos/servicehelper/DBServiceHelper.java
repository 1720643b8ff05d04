// Stand-in for the host platform: ids from the database's sequence.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static String genStringId() {
        return DB.genStringId("");
    }
}
