package kd.epm.eb.spread.command.event;

import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * A cell's value changed in the spread: the cell, the value it had, the value typed (as typed: originValue) and
 * the value it takes; a listener may cancel the change or empty the cell. On a fixed report, the area the cell
 * lies in.
 */
public class CellValueEvent {

    private final ECell cell;
    private final Object oldValue;
    private Object newValue;
    private final Object originValue;
    /**
     * Stays null until set, so it is null wherever no area is given.
     */
    private AreaInfo areaInfo;
    private boolean cancel;
    private boolean setValueNull;

    public CellValueEvent(ECell cell, Object oldValue, Object newValue) {
        this.cell = cell;
        this.oldValue = oldValue;
        this.newValue = newValue;
        // originValue keeps the value as typed; setNewValue changes only newValue, so a listener
        // can still see what was typed after another listener rewrote it.
        this.originValue = newValue;
    }

    public ECell getCell() {
        return cell;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public Object getOriginValue() {
        return originValue;
    }

    public AreaInfo getAreaInfo() {
        return areaInfo;
    }

    public void setAreaInfo(AreaInfo areaInfo) {
        this.areaInfo = areaInfo;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isSetValueNull() {
        return setValueNull;
    }

    public void setSetValueNull(boolean setValueNull) {
        this.setValueNull = setValueNull;
    }
}
