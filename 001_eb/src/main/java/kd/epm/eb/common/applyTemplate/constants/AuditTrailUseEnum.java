/*
 * Maps each audit trail use to the fixed string code returned by getCode.
 */
package kd.epm.eb.common.applyTemplate.constants;

/**
 * 审计线索成员的用途编码（与成员的 audittrailuse 一致）。
 */
public enum AuditTrailUseEnum {
    /** 拆分比例 */
    SPLIT_PROPORTION("20"),
    /** 明细调整 */
    ADJUST_LEAF("30"),
    /** 非明细调整 */
    ADJUST_NON_LEAF("31");

    private final String code;

    AuditTrailUseEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
