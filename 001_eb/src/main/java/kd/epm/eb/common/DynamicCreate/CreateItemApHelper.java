/*
 * Static factories that create layout metadata for a flex panel, an entry grid, a text field and a
 * captioned field, each with both its id and key set to the caller's key. getFieldAp puts a field
 * object inside a field layout entry, so that one key names both of them.
 */
package kd.epm.eb.common.DynamicCreate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * Builds the metadata of controls that forms lay out at run time.
 */
public class CreateItemApHelper {

    /**
     * Private so that the class is used only through its static methods.
     */
    private CreateItemApHelper() {
    }

    public static FlexPanelAp createFlexPanelAp(String key) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setId(key);
        panelAp.setKey(key);
        return panelAp;
    }

    public static EntryAp createEntryAp(String key) {
        EntryAp entryAp = new EntryAp();
        entryAp.setId(key);
        entryAp.setKey(key);
        return entryAp;
    }

    public static TextField createTextFiled(String key) {
        TextField field = new TextField();
        field.setId(key);
        field.setKey(key);
        return field;
    }

    /**
     * A field with its caption, of the given type.
     */
    public static FieldAp getFieldAp(String key, String name, boolean mustInput, FieldItemType type) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        Field<?> field;
        // Only CHECKBO selects a check box; TEXT and any other value, null included, fall back to
        // a text field.
        if (type == FieldItemType.CHECKBO) {
            field = new CheckBoxField();
        } else {
            field = new TextField();
        }
        field.setId(key);
        field.setKey(key);
        field.setMustInput(mustInput);
        fieldAp.setField(field);
        return fieldAp;
    }
}
