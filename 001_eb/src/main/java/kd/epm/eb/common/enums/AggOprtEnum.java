package kd.epm.eb.common.enums;


/**
 * How a member adds up into its parent (the member's "aggoprt" sign).
 */
public enum AggOprtEnum {

    ADD("1", "+"),
    SUBSTRACT("2", "-"),
    MULTI("3", "*"),
    DIVIDE("4", "/"),
    /** Not added into the parent. */
    SKIP("5", "~");

    private final String sign;
    /**
     * This is not the constant's name(): getName returns the operator symbol, such as "-" for
     * SUBSTRACT.
     */
    private final String name;

    AggOprtEnum(String sign, String name) {
        this.sign = sign;
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    /** The operator shown for the sign (+, -, *, /, ~). */
    public String getName() {
        return name;
    }

    /** The aggregation of the sign; an unknown or empty sign adds up (the default). */
    public static AggOprtEnum getAggOprtEnumBySign(String sign) {
        for (AggOprtEnum value : values()) {
            // The constant's sign is on the left, so a null sign matches nothing and falls back to
            // ADD.
            if (value.sign.equals(sign)) {
                return value;
            }
        }
        return ADD;
    }

}
