// Stand-in for the host platform: a cell value to save, with the value it had when read (kept for reference).
package kd.bos.olap.dataSources;

import java.io.Serializable;

public class ValuePair implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object initValue;
    private Object currentValue;

    public ValuePair(Object initValue, Object currentValue) {
        this.initValue = initValue;
        this.currentValue = currentValue;
    }

    public Object getInitValue() {
        return initValue;
    }

    public void setInitValue(Object initValue) {
        this.initValue = initValue;
    }

    public Object getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Object currentValue) {
        this.currentValue = currentValue;
    }
}
