/*
 * Lists the preset fields of the column-settings entry, each with a key, a localized name and a
 * field type, and checks whether a given key is one of them.
 */
package kd.epm.eb.common.applyTemplate.constants;


import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;

/**
 * 列设置分录的预置字段。
 */
public enum ColCfgPresetFieldsEnum {
    /** 编辑属性 */
    EDIT_TYPE("edittype", "编辑属性", FieldTypeEnum.TextField);

    private final String key;
    private final String name;
    private final FieldTypeEnum fieldTypeEnum;

    ColCfgPresetFieldsEnum(String key, String name, FieldTypeEnum fieldTypeEnum) {
        this.key = key;
        this.name = name;
        this.fieldTypeEnum = fieldTypeEnum;
    }

    public String getKey() {
        return key;
    }

    public FieldTypeEnum getFieldTypeEnum() {
        return fieldTypeEnum;
    }

    public String getName() {
        // The resource id is this prefix plus the key, for example
        // ColCfgPresetFieldsEnum_edittype.
        return ResManager.loadKDString(name, "ColCfgPresetFieldsEnum_" + key, "epm-eb-common");
    }

    public static boolean isPresetField(String key) {
        for (ColCfgPresetFieldsEnum field : values()) {
            // equals is called on the constant's key, so a null argument returns false instead of
            // throwing. The match is case-sensitive.
            if (field.key.equals(key)) {
                return true;
            }
        }
        return false;
    }
}
