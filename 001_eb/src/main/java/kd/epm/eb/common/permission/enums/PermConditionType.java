package kd.epm.eb.common.permission.enums;

/**
 * A change of the conditions of the member permission page (model, control range, dimension, user,
 * refresh, user deleted) after which its permission rows are reloaded. Its name is carried in
 * confirm callback ids, e.g. "saveForConditionChanged_MODEL".
 */
public enum PermConditionType {

    MODEL,
    BIZCTRLRANGE,
    DIMENSION,
    USERCHAHNGE,
    REFLESH,
    UESRDEL;

    /**
     * The condition of this name; null when the key names none.
     */
    public static PermConditionType getConditionType(String key) {
        if (key == null) {
            return null;
        }
        for (PermConditionType type : values()) {
            // The match is exact and case-sensitive, so a callback id built from a renamed
            // constant no longer resolves.
            if (type.name().equals(key)) {
                return type;
            }
        }
        return null;
    }
}
