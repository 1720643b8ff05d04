// Stand-in for the host platform: one open transaction block on the one H2 connection.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.stub.Db;

public class TXHandle implements AutoCloseable {
    /** Whether this block began the transaction (no other was open), so it commits on close. */
    private final boolean own;
    private final Savepoint savepoint;
    private boolean rollback;

    TXHandle() {
        try {
            Connection conn = Db.conn();
            own = conn.getAutoCommit();
            conn.setAutoCommit(false);
            savepoint = conn.setSavepoint();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            Connection conn = Db.conn();
            if (rollback) {
                conn.rollback(savepoint);
            } else {
                conn.releaseSavepoint(savepoint);
            }
            if (own) {
                conn.commit();
                conn.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
