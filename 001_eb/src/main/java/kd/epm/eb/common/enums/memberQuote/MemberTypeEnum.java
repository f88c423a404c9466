/*
 * Numbers the kinds of objects a member quote can point at, 1 to 11, and maps a stored number back
 * to its kind; getEnum returns null for any number outside that range.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * What a member quote refers to (the quoted object's kind).
 */
public enum MemberTypeEnum {

    MEMBER(1),
    DIMENSION(2),
    VARIABLE(3),
    VIEW(4),
    DATASET(5),
    BUSINESS_MODEL(6),
    RULE(7),
    ATTRIBUTEVALUE(8),
    PARAM(9),
    JUDGECONDITION(10),
    FUNCTION(11);

    private final int type;

    MemberTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static MemberTypeEnum getEnum(int type) {
        for (MemberTypeEnum value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return null;
    }
}
