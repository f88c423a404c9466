// Stand-in for the host platform: a field property of a form's entity, holding a String.
package kd.bos.entity.property;

public class TextAreaProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TextAreaProp() {
        super(null, String.class);
    }

    public TextAreaProp(String name) {
        super(name, String.class);
    }
}
