// Stand-in for the host platform: before a toolbar item's click; a cancel stops it.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
