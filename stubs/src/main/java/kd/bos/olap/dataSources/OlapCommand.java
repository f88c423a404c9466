// Stand-in for the host platform: runs a command on an OLAP connection.
package kd.bos.olap.dataSources;

import kd.bos.stub.OlapStore;

public class OlapCommand {
    private final OlapConnection connection;
    private final CommandInfo info;

    public OlapCommand(OlapConnection connection, CommandInfo info) {
        this.connection = connection;
        this.info = info;
    }

    /** Runs a select; the reader gives its rows. */
    public OlapDataReader ExecuteReader() {
        connection.checkOpen();
        if (!(info instanceof SelectCommandInfo)) {
            throw new OlapServerRuntimeException("OLAP stand-in: not a select: " + info);
        }
        return new OlapDataReader(OlapStore.select(connection.getCubeName(), (SelectCommandInfo) info));
    }

    /** A writer for the rows of a save. */
    public OlapDataWriter CreateWriter() {
        connection.checkOpen();
        if (!(info instanceof SaveCommandInfo)) {
            throw new OlapServerRuntimeException("OLAP stand-in: not a save: " + info);
        }
        OlapDataWriter w = new OlapDataWriter(connection.getCubeName(), (SaveCommandInfo) info);
        connection.register(w);
        return w;
    }

    /** Runs a computing command. */
    public void executeCompute() {
        connection.checkOpen();
        if (!(info instanceof ComputingCommandInfo)) {
            throw new OlapServerRuntimeException("OLAP stand-in: not a computing command: " + info);
        }
        OlapStore.compute(connection.getCubeName(), (ComputingCommandInfo) info);
    }
}
