// Stand-in for the host platform: a field property of a form's entity, holding a String.
package kd.bos.entity.property;

public class ItemClassTypeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public ItemClassTypeProp() {
        super(null, String.class);
    }

    public ItemClassTypeProp(String name) {
        super(name, String.class);
    }
}
