// Stand-in for the host platform: writes the rows of a save; flush stores them in the cube.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.OlapStore;

public class OlapDataWriter {
    private final String cubeName;
    private final SaveCommandInfo info;
    private final List<Object[]> pending = new ArrayList<>();

    OlapDataWriter(String cubeName, SaveCommandInfo info) {
        this.cubeName = cubeName;
        this.info = info;
    }

    /** Takes one row (copied, so the caller may reuse its buffer): the measures' values, then the members. */
    public void setValues(Object[] values) {
        Object[] copy = values.clone();
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] instanceof ValuePair) {
                ValuePair p = (ValuePair) copy[i];
                copy[i] = new ValuePair(p.getInitValue(), p.getCurrentValue());
            }
        }
        pending.add(copy);
    }

    /** Stores the rows taken so far. */
    public void flush() {
        for (Object[] row : pending) {
            OlapStore.write(cubeName, info.getDimensions(), info.getMeasures(), row, info.isIncrement());
        }
        pending.clear();
    }
}
