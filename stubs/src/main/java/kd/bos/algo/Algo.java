// Stand-in for the host platform: makes in-memory DataSets (the key names the caller, for the host's tracing).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.stub.MemDataSet;

public class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    /** A DataSet of the given rows, each an array in the column order of {@code meta}. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(rows.next());
        }
        return new MemDataSet(meta, list);
    }

    public DataSet createDataSet(Iterable<Object[]> rows, RowMeta meta) {
        return createDataSet(rows.iterator(), meta);
    }
}
