package kd.epm.eb.common.utils;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * toString of plain objects: the class name with every field and its value.
 */
public final class ToStringHelper {

    private ToStringHelper() {
    }

    public static String reflectionToString(Object object) {
        // Short prefix style gives the simple class name with field=value pairs in brackets, e.g.
        // Foo[a=1,b=x].
        return ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
