// Stand-in for the host platform: transactions over the embedded H2 database and the in-memory entity store.
// required() joins the open transaction of the thread (or starts one); requiresNew() starts a nested one
// that commits or rolls back on its own (on the one H2 connection it is a savepoint).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.stub.EntityStore;
import kd.bos.stub.EntityTables;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return required(null);
    }

    /** Joins the thread's open transaction, or starts one. */
    public static TXHandle required(String name) {
        Deque<TXHandle> open = OPEN.get();
        if (!open.isEmpty()) {
            TXHandle joined = new TXHandle(name, false, null, null);
            open.push(joined);
            return joined;
        }
        return begin(name);
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    /** Starts a transaction of its own. */
    public static TXHandle requiresNew(String name) {
        return begin(name);
    }

    /** True while the thread has a transaction open. */
    public static boolean isInTX() {
        return !OPEN.get().isEmpty();
    }

    private static TXHandle begin(String name) {
        synchronized (DB.class) {
            try {
                Connection c = DB.connection();
                EntityTables.flush();
                c.setAutoCommit(false);
                TXHandle h = new TXHandle(name, true, EntityStore.snapshot(), c.setSavepoint());
                OPEN.get().push(h);
                return h;
            } catch (SQLException e) {
                throw new IllegalStateException("TX stand-in: " + e.getMessage(), e);
            }
        }
    }

    static void end(TXHandle h) {
        Deque<TXHandle> open = OPEN.get();
        open.remove(h);
        if (!h.owner) {
            if (h.isRollback()) {
                // a joined part that fails fails the transaction it joined
                for (TXHandle outer : open) {
                    if (outer.owner) {
                        outer.markRollback();
                        break;
                    }
                }
            }
            return;
        }
        synchronized (DB.class) {
            try {
                Connection c = DB.connection();
                EntityTables.flush();
                boolean anyOwner = false;
                for (TXHandle outer : open) {
                    anyOwner |= outer.owner;
                }
                // DDL commits at once in H2 and drops the savepoints: then the whole open work is rolled back
                // (outermost transaction) or stays (nested); a savepoint that cannot be released is just gone.
                if (h.isRollback()) {
                    try {
                        c.rollback(h.savepoint);
                    } catch (SQLException gone) {
                        if (!anyOwner) {
                            c.rollback();
                        }
                    }
                    EntityStore.restore(h.storeSnapshot);
                } else {
                    try {
                        c.releaseSavepoint(h.savepoint);
                    } catch (SQLException gone) {
                        // already released by a DDL commit
                    }
                }
                if (!anyOwner) {
                    c.commit();
                    c.setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("TX stand-in: " + e.getMessage(), e);
            }
        }
    }
}
