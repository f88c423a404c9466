package kd.epm.eb.spread.report.excel.util;

/**
 * File and sheet names of report exports.
 */
public class FileUtil {

    /** The characters a file name or an Excel sheet name may not hold. */
    private static final String SPECIAL_CHARACTERS = "[\\\\/:*?\"<>|\\[\\]]";

    private FileUtil() {
    }

    /**
     * The name with each character a file or sheet name may not hold (\ / : * ? " < > | [ ]) replaced; null stays
     * null.
     */
    public static String filterSpecialCharacter(String name, String replacement) {
        // quoteReplacement makes a "$" or "\" in the replacement literal text. Without it they
        // would be read as group references or escapes.
        return name == null ? null : name.replaceAll(SPECIAL_CHARACTERS, java.util.regex.Matcher.quoteReplacement(replacement));
    }
}
