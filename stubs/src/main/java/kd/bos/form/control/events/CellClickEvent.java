// Stand-in for the host platform: a click on a cell of an entry grid.
package kd.bos.form.control.events;

public class CellClickEvent extends RowClickEvent {
    private static final long serialVersionUID = 1L;
    private final String fieldKey;
    private boolean cancel;

    public CellClickEvent(Object source, int row, String fieldKey) {
        super(source, row);
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
