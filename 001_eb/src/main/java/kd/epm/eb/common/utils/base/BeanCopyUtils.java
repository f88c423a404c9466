package kd.epm.eb.common.utils.base;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Copies bean properties.
 */
public class BeanCopyUtils {

    private BeanCopyUtils() {
    }

    /** Copies every property the source can read and the target can write (a shallow copy). */
    public static void copyProperties(Object source, Object target) {
        try {
            // PropertyUtils takes the target first, so swapping the arguments would copy the other
            // way. Values are copied as they are, without type conversion.
            PropertyUtils.copyProperties(target, source);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IllegalStateException("cannot copy " + source.getClass().getName() + " to " + target.getClass().getName(), e);
        }
    }
}
