package kd.epm.eb.common.utils.base;

import org.apache.commons.lang3.StringUtils;

import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;

/**
 * Checks of user input that stop the operation with a business exception carrying the message.
 */
public class AssertUtils {

    private AssertUtils() {
    }

    /** Throws with the message when the text is blank. */
    public static void isBlank(String text, String message) {
        if (StringUtils.isBlank(text)) {
            throw new KDBizException(message);
        }
    }

    /** Throws when the text is longer than maxLength characters; nameString names the checked text in the message. */
    public static void maxLength(String nameString, int maxLength, String text) {
        // A null text passes. Only text longer than maxLength throws, so exactly maxLength
        // characters (e.g. 20 of 20) is allowed.
        if (text != null && text.length() > maxLength) {
            throw new KDBizException(ResManager.loadResFormat("%1长度不能超过%2", "AssertUtils_0", "epm-eb-common", nameString, maxLength));
        }
    }
}
