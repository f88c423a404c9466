// Stand-in for the host platform: a field property of a form's entity, holding a Boolean.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        super(null, Boolean.class);
    }

    public BooleanProp(String name) {
        super(name, Boolean.class);
    }
}
