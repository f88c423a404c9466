// Stand-in for the host platform: a field property of a form's entity, holding a String.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public ComboProp() {
        super(null, String.class);
    }

    public ComboProp(String name) {
        super(name, String.class);
    }

    private final java.util.List<String> items = new java.util.ArrayList<>();

    /** The values of the combo's items. */
    public java.util.List<String> getItems() {
        return items;
    }

    public void addItem(String value) {
        items.add(value);
    }

    /** True when one of the items has this value. */
    public boolean isExistItem(String value) {
        return items.contains(value);
    }
}
