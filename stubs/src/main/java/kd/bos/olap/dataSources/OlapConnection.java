// Stand-in for the host platform: a connection to one cube of the in-memory OLAP server (kd.bos.stub.OlapStore).
package kd.bos.olap.dataSources;

public class OlapConnection implements AutoCloseable {
    private final String catalog;
    private final String cubeName;
    private boolean open;
    private final java.util.List<OlapDataWriter> writers = new java.util.ArrayList<>();

    public OlapConnection(String cubeName) {
        this(cubeName, cubeName);
    }

    public OlapConnection(String catalog, String cubeName) {
        this.catalog = catalog;
        this.cubeName = cubeName;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getCubeName() {
        return cubeName;
    }

    public void Open() {
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    /** Closes the connection; rows written and not flushed yet are flushed first. */
    public void Close() {
        for (OlapDataWriter w : writers) {
            w.flush();
        }
        writers.clear();
        open = false;
    }

    @Override
    public void close() {
        Close();
    }

    void register(OlapDataWriter writer) {
        writers.add(writer);
    }

    void checkOpen() {
        if (!open) {
            throw new OlapServerRuntimeException("OLAP connection to " + cubeName + " is not open");
        }
    }
}
