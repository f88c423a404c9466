package kd.epm.eb.common.enums;

/**
 * The signs a file name format may join its parts with; the index is the value a format keeps.
 */
public enum JoinerTypeEnum {

    UNDERLINE("0", "_"),
    HYPHEN("1", "-"),
    DOT("2", "."),
    NONE("3", "");

    private final String index;
    private final String sign;

    JoinerTypeEnum(String index, String sign) {
        this.index = index;
        this.sign = sign;
    }

    public String getIndex() {
        return index;
    }

    public String getSign() {
        return sign;
    }

    /** The sign of the index; an unknown index joins with nothing. */
    public static String getSignByIndex(String index) {
        for (JoinerTypeEnum type : values()) {
            if (type.index.equals(index)) {
                return type.sign;
            }
        }
        // Same sign as NONE: an unknown or null index gives the empty string, never null.
        return "";
    }
}
