/*
 * Describes the preset views of the entity, account, change type, audit trail and internal company
 * dimensions. Each view is keyed by its dimension's number taken from SysDimensionEnum, carries a
 * multilingual name and reports one fixed preset source.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The views preset for the system dimensions that have views (eb_dimensionview, source "1"): the
 * view's number is its dimension's number.
 */
public enum DimensionViewEnum {

    /**
     * The numbers are read from SysDimensionEnum when this enum loads, so a view's number always
     * follows its dimension's number.
     */
    ENTITY(SysDimensionEnum.Entity.getNumber(), new MultiLangEnumBridge("组织", "DimensionViewEnum_0", "epm-eb-common")),
    ACCOUNT(SysDimensionEnum.Account.getNumber(), new MultiLangEnumBridge("科目", "DimensionViewEnum_1", "epm-eb-common")),
    CHANGETYPE(SysDimensionEnum.ChangeType.getNumber(), new MultiLangEnumBridge("变动类型", "DimensionViewEnum_2", "epm-eb-common")),
    AUDITTRAIL(SysDimensionEnum.AuditTrail.getNumber(), new MultiLangEnumBridge("审计线索", "DimensionViewEnum_3", "epm-eb-common")),
    INTERNALCOMPANY(SysDimensionEnum.InternalCompany.getNumber(), new MultiLangEnumBridge("往来组织", "DimensionViewEnum_4", "epm-eb-common"));

    /** The source of a preset view. */
    private static final String PRESET_SOURCE = "1";

    private final String dimensionNumber;
    private final MultiLangEnumBridge nameKey;

    DimensionViewEnum(String dimensionNumber, MultiLangEnumBridge nameKey) {
        this.dimensionNumber = dimensionNumber;
        this.nameKey = nameKey;
    }

    public String getNumber() {
        return dimensionNumber;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    /**
     * Returns the description text as written; the bridge's loadKDString gives the text in the
     * user's language.
     */
    public String getName() {
        return nameKey.getDescription();
    }

    public MultiLangEnumBridge getNameKey() {
        return nameKey;
    }

    public String getSource() {
        return PRESET_SOURCE;
    }

    public static List<DimensionViewEnum> getAll() {
        // A new list on each call, so callers may add or remove entries without touching the
        // constants.
        return new ArrayList<>(Arrays.asList(values()));
    }

    /** The preset view of the dimension, or null when the dimension has none. */
    public static DimensionViewEnum getByDimNumber(String dimensionNumber) {
        for (DimensionViewEnum view : values()) {
            // Matching is case-sensitive: "Entity" gives ENTITY but "entity" gives null, and a
            // null argument also ends in null.
            if (view.dimensionNumber.equals(dimensionNumber)) {
                return view;
            }
        }
        return null;
    }
}
