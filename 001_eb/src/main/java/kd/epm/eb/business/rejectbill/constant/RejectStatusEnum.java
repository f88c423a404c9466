/*
 * Defines the two reject-bill statuses, each pairing a stored code with a multilingual label, and
 * maps a stored code back to its constant through of.
 */
package kd.epm.eb.business.rejectbill.constant;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 驳回状态
 */
public enum RejectStatusEnum {

    reject("1", new MultiLangEnumBridge("已驳回", "RejectStatusEnum_1","epm-eb-business")),
    handled("2", new MultiLangEnumBridge("已处理", "RejectStatusEnum_2","epm-eb-business"));

    private String code;
    private MultiLangEnumBridge bridge;

    RejectStatusEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Walks the constants in declaration order and returns the first whose code equals the
     * argument. For example, of("2") gives handled, while of("3") or of(null) falls through to
     * null, so callers must check for null.
     */
    public static RejectStatusEnum of(String code){
        for (RejectStatusEnum value : values()) {
            if(value.code.equals(code)){
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getDesc(){
        return bridge.loadKDString();
    }
}
