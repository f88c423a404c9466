package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A model object that reads and writes its values on the data entity it wraps.
 */
public abstract class BaseObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values are read from whichever entity is set when they are read. setObject swaps it under
     * the existing wrapper.
     */
    private DynamicObject object;

    protected BaseObject(DynamicObject object) {
        this.object = object;
    }

    public DynamicObject getObject() {
        return object;
    }

    public void setObject(DynamicObject object) {
        this.object = object;
    }
}
