// Stand-in for the host platform: a reference whose base entity is named by another (item class type) field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
    private String typePropName;

    public ItemClassProp() {
        super();
    }

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
