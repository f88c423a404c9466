// Stand-in for the host platform: a field's value about to come back from the client.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Holds a posted-back field's key, value and row, plus a cancel flag.
 */
public class BeforeFieldPostBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final Object value;
    private final int rowIndex;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, Object value, int rowIndex) {
        super(source);
        this.key = key;
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
