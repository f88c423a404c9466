package kd.epm.eb.common.utils.base;

import java.math.BigDecimal;
import java.util.function.Supplier;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.DynamicAlertException;

/**
 * Helpers around the host's forms: parameters passed as JSON, business exceptions shown to the user, numbers as text.
 */
public class KdUtils {

    private KdUtils() {
    }

    /** The object passed to the form as JSON under its class name (see the open... helpers), or null. */
    public static <T> T getParameterPojo(FormShowParameter formShowParameter, Class<T> clazz) {
        // The value is stored under the class's full name, so the side that opens the form must
        // use the same key.
        Object contentObject = formShowParameter.getCustomParam(clazz.getName());
        if (contentObject == null) {
            return null;
        }
        // The value can still be the object itself; otherwise its text is read as JSON.
        if (clazz.isInstance(contentObject)) {
            return clazz.cast(contentObject);
        }
        return JsonUtils.readValue(contentObject.toString(), clazz);
    }

    /**
     * Runs the block and returns its result. A DynamicAlertException is shown as its alert dialog and a business
     * exception as an error notification on the view; then null is returned. Other failures are thrown on.
     */
    public static <T> T dealCustomException(IFormView formView, Supplier<T> block) {
        try {
            return block.get();
        } catch (DynamicAlertException e) {
            DynamicAlertUtils.openDynamicAlert(formView, e.getDynamicAlertPojo());
            // Null here means the user has been told. Callers cannot tell it apart from a block
            // that returned null.
            return null;
        } catch (KDBizException e) {
            formView.showErrorNotification(e.getMessage());
            return null;
        }
    }

    /**
     * The number as plain text (never in exponent form); with stripZerosBoolean the trailing zeros of the fraction
     * are dropped (1.500 -> 1.5, 2.00 -> 2). A value that is not a number gives its text; null gives null.
     */
    public static String getNumberString(Object value, boolean stripZerosBoolean) {
        if (value == null) {
            return null;
        }
        BigDecimal number;
        if (value instanceof BigDecimal) {
            number = (BigDecimal) value;
        } else {
            try {
                // The trim lets " 12.5 " parse. Text such as "abc" goes to the catch and is
                // returned unchanged.
                number = new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return value.toString();
            }
        }
        if (stripZerosBoolean) {
            // stripTrailingZeros of 100 gives 1E+2, and toPlainString turns that back into "100".
            // Zero is mapped to BigDecimal.ZERO so that 0.00 prints "0".
            number = number.signum() == 0 ? BigDecimal.ZERO : number.stripTrailingZeros();
        }
        return number.toPlainString();
    }
}
