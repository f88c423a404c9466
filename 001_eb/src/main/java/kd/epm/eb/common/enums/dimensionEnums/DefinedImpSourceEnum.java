package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The base data a user-defined dimension can import its members from: the index is the value of
 * the import page's source field; the entity lists the records, the group entity (if any) gives
 * the page's left tree, and sources kept per organization are filtered by the chosen org.
 */
public enum DefinedImpSourceEnum {

    /** 客户 */
    customer("1", "bd_customer", "bd_customergroup", true),
    /** 供应商 */
    supplier("2", "bd_supplier", "bd_suppliergroup", true),
    /** 物料 */
    material("3", "bd_material", "bd_materialgroup", true);

    private final String index;
    private final String entityNum;
    private final String groupEntityNum;
    /**
     * All three sources are filtered by organization, so isOrgFilter is false only for an entity
     * not listed here.
     */
    private final boolean orgFilter;

    DefinedImpSourceEnum(String index, String entityNum, String groupEntityNum, boolean orgFilter) {
        this.index = index;
        this.entityNum = entityNum;
        this.groupEntityNum = groupEntityNum;
        this.orgFilter = orgFilter;
    }

    public String getEntityNum() {
        return entityNum;
    }

    /** The entity of the records (the list's bill form). */
    public String getEntitytNum() {
        // Gives the same value as getEntityNum.
        return entityNum;
    }

    public String getGroupEntityNum() {
        return groupEntityNum;
    }

    /**
     * The source of the given index; customer when the index is no source's.
     */
    public static DefinedImpSourceEnum getDefinedSourceEnum(String index) {
        for (DefinedImpSourceEnum source : values()) {
            if (source.index.equals(index)) {
                return source;
            }
        }
        // An unknown or null index falls back to customer instead of null, so callers always get a
        // source and must not use null to detect a bad index.
        return customer;
    }

    /**
     * Whether the records of the entity are filtered by the chosen organization.
     */
    public static boolean isOrgFilter(String entityNum) {
        // Matched by entity number, not by index; an unknown or null entity number gives false, so
        // its records are not filtered by organization.
        for (DefinedImpSourceEnum source : values()) {
            if (source.entityNum.equals(entityNum)) {
                return source.orgFilter;
            }
        }
        return false;
    }
}
