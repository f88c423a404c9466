package kd.epm.eb.common.utils.base;

/**
 * Looks up enum constants by name.
 */
public class EnumUtils {

    private EnumUtils() {
    }

    /** The constant of the enum with the given name, or null when the name is blank or no constant has it. */
    public static <E extends Enum<E>> E getEnum(Class<E> enumClass, String name) {
        // Whitespace-only names give null. Otherwise the match is exact and case-sensitive, so "
        // A" finds nothing.
        if (enumClass == null || name == null || name.trim().isEmpty()) {
            return null;
        }
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }
}
