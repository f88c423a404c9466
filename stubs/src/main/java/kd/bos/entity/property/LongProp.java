// Stand-in for the host platform: a field property of a form's entity, holding a Long.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        super(null, Long.class);
    }

    public LongProp(String name) {
        super(name, Long.class);
    }
}
