package kd.epm.eb.common.utils.base;

/**
 * Names shared with the front end.
 */
public class FrontUtils {

    private FrontUtils() {
    }

    /** The name the front end keys an object of the class by: its simple name, first letter in lower case (ExamineGroup -> examineGroup). */
    public static String getNameString(Class<?> clazz) {
        String simpleName = clazz.getSimpleName();
        // An empty simple name, as anonymous classes have, is returned as it is, avoiding
        // charAt(0) on empty text.
        return simpleName.isEmpty() ? simpleName : Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1);
    }
}
