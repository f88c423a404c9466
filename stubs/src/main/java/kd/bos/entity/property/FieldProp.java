// Stand-in for the host platform: a field of a form's entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType, null);
    }

    private boolean mustInput;

    public FieldProp() {
        this(null, Object.class);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
