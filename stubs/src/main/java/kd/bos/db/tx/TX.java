// Stand-in for the host platform: transactions on the one H2 connection; a nested block is a savepoint.
package kd.bos.db.tx;

public class TX {
    /** Opens a transaction block; closing the handle commits it, or rolls it back when it was marked. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
