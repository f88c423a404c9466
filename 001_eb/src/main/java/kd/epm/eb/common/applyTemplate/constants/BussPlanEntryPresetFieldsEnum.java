/*
 * Lists the preset fields of a business plan entry, each with a key, a default display name, a
 * FieldTypeEnum type and a storage column key.
 */
package kd.epm.eb.common.applyTemplate.constants;


import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;

/**
 * 业务计划分录的预置字段：标识、名称、字段类型和存储列名。
 */
public enum BussPlanEntryPresetFieldsEnum {
    /** 状态 */
    STATUS("status", "状态", FieldTypeEnum.Boolean, "fstatus"),
    /** 修改人 */
    MODIFIER("modifier", "修改人", FieldTypeEnum.TextField, "fmodifier"),
    /** 修改时间 */
    MODIFY_DATE("modifydate", "修改时间", FieldTypeEnum.DateTime, "fmodifydate");

    private final String key;
    /**
     * Default text only; getName returns the localized version.
     */
    private final String name;
    private final FieldTypeEnum fieldTypeEnum;
    private final String colKey;

    BussPlanEntryPresetFieldsEnum(String key, String name, FieldTypeEnum fieldTypeEnum, String colKey) {
        this.key = key;
        this.name = name;
        this.fieldTypeEnum = fieldTypeEnum;
        this.colKey = colKey;
    }

    public String getKey() {
        return key;
    }

    public FieldTypeEnum getFieldTypeEnum() {
        return fieldTypeEnum;
    }

    public String getColKey() {
        return colKey;
    }

    public String getName() {
        // The resource id is built from the key: STATUS looks up
        // BussPlanEntryPresetFieldsEnum_status in epm-eb-common, with the stored text passed as
        // the default.
        return ResManager.loadKDString(name, "BussPlanEntryPresetFieldsEnum_" + key, "epm-eb-common");
    }
}
