package kd.epm.eb.common.utils;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks of the numbers and names users give to budgeting objects.
 */
public class NumberCheckUtils {

    /** Letters, digits and underscore, led by a letter or digit. */
    private static final Pattern NUMBER = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_]*$");
    private static final int NUMBER_MAX_LENGTH = 50;
    private static final int NAME_MAX_LENGTH = 100;
    /**
     * The set of characters refused in names; "\\" is one backslash.
     */
    private static final String ILLEGAL_NAME_CHARS = "\\/:*?\"<>|'";

    private NumberCheckUtils() {
    }

    /** Whether the number holds only letters, digits and underscores (not leading). */
    public static boolean checkNumber(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }

    /** Why the number can't be used, or an empty text when it can. */
    public static String checkNumberRule(String number) {
        // Checks run blank, then length, then characters, and the first failure is reported. A
        // number of spaces only is reported as empty.
        if (number == null || number.trim().isEmpty()) {
            return ResManager.loadKDString("编码不能为空。", "NumberCheckUtils_0", "epm-eb-common");
        }
        // 50 characters pass and 51 are refused, counted in UTF-16 chars.
        if (number.length() > NUMBER_MAX_LENGTH) {
            return ResManager.loadResFormat("编码长度不能超过%1。", "NumberCheckUtils_1", "epm-eb-common", NUMBER_MAX_LENGTH);
        }
        if (!checkNumber(number)) {
            return ResManager.loadKDString("编码只能由字母、数字和下划线组成，且不能以下划线开头。", "NumberCheckUtils_2", "epm-eb-common");
        }
        return "";
    }

    /** Why the name can't be used, or an empty text when it can. */
    public static String checkNameRule(String name) {
        if (name == null || name.trim().isEmpty()) {
            return ResManager.loadKDString("名称不能为空。", "NumberCheckUtils_3", "epm-eb-common");
        }
        if (name.length() > NAME_MAX_LENGTH) {
            return ResManager.loadResFormat("名称长度不能超过%1。", "NumberCheckUtils_4", "epm-eb-common", NAME_MAX_LENGTH);
        }
        // The scan stops at the first refused character, and the message lists the whole set
        // rather than the character found.
        for (char c : name.toCharArray()) {
            if (ILLEGAL_NAME_CHARS.indexOf(c) >= 0) {
                return ResManager.loadResFormat("名称不能包含特殊字符%1。", "NumberCheckUtils_5", "epm-eb-common", ILLEGAL_NAME_CHARS);
            }
        }
        return "";
    }

    /** Whether another record of the entity (not the one with excludeId) passes the filters. */
    public static boolean checkNumberExist(String entityNumber, QFilter[] filters, Long excludeId) {
        QFilter[] all = filters;
        // A null or zero excludeId means nothing is excluded (e.g. a record not yet saved), and
        // the caller's filters are used as they are.
        if (excludeId != null && excludeId != 0L) {
            // Copied into a new array, so the caller's array is left unchanged.
            all = new QFilter[filters.length + 1];
            System.arraycopy(filters, 0, all, 0, filters.length);
            all[filters.length] = new QFilter("id", "!=", excludeId);
        }
        return QueryServiceHelper.exists(entityNumber, all);
    }
}
