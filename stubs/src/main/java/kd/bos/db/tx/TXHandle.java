// Stand-in for the host platform: an open transaction; closing it commits, unless it was marked to roll back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final String name;
    final boolean owner;
    final Object storeSnapshot;
    final java.sql.Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    TXHandle(String name, boolean owner, Object storeSnapshot, java.sql.Savepoint savepoint) {
        this.name = name;
        this.owner = owner;
        this.storeSnapshot = storeSnapshot;
        this.savepoint = savepoint;
    }

    public String getName() {
        return name;
    }

    /** Marks the transaction to roll back: at close, the SQL and entity store changes made in it are undone. */
    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(this);
        }
    }
}
