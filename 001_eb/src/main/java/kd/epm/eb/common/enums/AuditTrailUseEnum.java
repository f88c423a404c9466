package kd.epm.eb.common.enums;

/**
 * What an audit trail member is used for (its "use" code): data from an automatic offset or from a decomposition is
 * not to be changed by hand.
 */
public enum AuditTrailUseEnum {

    /** 手工录入 */
    MANUAL("0", new MultiLangEnumBridge("手工录入", "AuditTrailUseEnum_0", "epm-eb-common")),
    /** 自动抵销 */
    AUTO_OFFSET("1", new MultiLangEnumBridge("自动抵销", "AuditTrailUseEnum_1", "epm-eb-common")),
    /** 预算分解 */
    DECOMPOSE("2", new MultiLangEnumBridge("预算分解", "AuditTrailUseEnum_2", "epm-eb-common"));

    /**
     * The use code kept on the audit trail member, compared as text.
     */
    private final String code;
    private final MultiLangEnumBridge name;

    AuditTrailUseEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** The constant of the code, or null for an unknown one. */
    public static AuditTrailUseEnum loadAuditTrailUseEnumByCode(String code) {
        for (AuditTrailUseEnum e : values()) {
            // The constant's code is on the left, so a null code finds nothing and returns null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public String getDesc() {
        // Translated into the current user's language on every call.
        return name.loadKDString();
    }
}
