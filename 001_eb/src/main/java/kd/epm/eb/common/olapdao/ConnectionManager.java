package kd.epm.eb.common.olapdao;

import kd.bos.olap.dataSources.OlapConnection;

/**
 * Hands out connections to the cubes of the host's OLAP server.
 */
public class ConnectionManager {

    /**
     * Built eagerly. It has no state, so sharing it between threads needs no locking.
     */
    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * A new (not yet opened) connection to the cube of the catalog.
     */
    public OlapConnection getConnection(String catalog, String cubeName) {
        // Each call builds a new connection; none are pooled or reused here.
        return new OlapConnection(catalog, cubeName);
    }
}
