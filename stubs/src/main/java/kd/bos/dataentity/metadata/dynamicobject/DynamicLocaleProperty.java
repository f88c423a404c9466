// Stand-in for the host platform: a multi-language text property; its texts per language live in an item type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicLocaleProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;

    public DynamicLocaleProperty() {
        super(null, LocaleString.class);
    }

    public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
        super(name, LocaleString.class);
        this.itemType = itemType;
    }

    /** The type of the per-language rows; made (named after the property) when none was given. */
    public DynamicObjectType getItemType() {
        if (itemType == null) {
            itemType = new DynamicObjectType(getName() + "_l");
        }
        return itemType;
    }
}
