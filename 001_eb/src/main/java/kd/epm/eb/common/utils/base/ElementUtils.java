/*
 * Turns a flat list of element pojos into HTML text. getString first sorts the list into roots and
 * children by object identity, then append writes each root depth first: the open tag with class,
 * style and other attributes, the escaped value text, the children, then the close tag.
 * getStyleString reads the string properties of the style pojo by bean introspection, and
 * getCssName turns each property name into a CSS name. With formatting on, indent adds a line
 * break and two spaces per depth before each tag.
 */
package kd.epm.eb.common.utils.base;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.StylePojo;

/**
 * Builds HTML from element pojos: an element is written inside its parent element, children in the order
 * of the list; its style pojo becomes the style attribute (widthString -> width, backgroundColorString ->
 * background-color).
 */
public class ElementUtils {

    private ElementUtils() {
    }

    public static ElementPojo create(String tagNameString) {
        ElementPojo elementPojo = new ElementPojo();
        elementPojo.setTagNameString(tagNameString);
        return elementPojo;
    }

    public static ElementPojo createDivElementPojo() {
        return create("div");
    }

    /**
     * The HTML of the elements: those without a parent in the list are written in list order, each with its
     * children (the elements of the list naming it as parent) inside. With formatBoolean each element is put on
     * its own line, indented by depth.
     */
    public static String getString(List<ElementPojo> elementPojoList, boolean formatBoolean) {
        // A null or empty list gives an empty string.
        if (elementPojoList == null || elementPojoList.isEmpty()) {
            return "";
        }
        // Identity maps, so two elements that are equal by equals stay distinct, and a parent
        // counts only if that same object is in the list.
        Map<ElementPojo, List<ElementPojo>> childrenMap = new IdentityHashMap<>();
        Map<ElementPojo, Boolean> inListMap = new IdentityHashMap<>();
        for (ElementPojo elementPojo : elementPojoList) {
            inListMap.put(elementPojo, Boolean.TRUE);
        }
        List<ElementPojo> rootList = new ArrayList<>(4);
        for (ElementPojo elementPojo : elementPojoList) {
            ElementPojo parent = elementPojo.getParentElementPojo();
            // An element whose parent is null or not in the list becomes a root, so its subtree is
            // written at top level rather than dropped.
            if (parent != null && inListMap.containsKey(parent)) {
                // Children keep their list order under each parent.
                childrenMap.computeIfAbsent(parent, key -> new ArrayList<>(4)).add(elementPojo);
            } else {
                rootList.add(elementPojo);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (ElementPojo root : rootList) {
            append(sb, root, childrenMap, formatBoolean, 0);
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, ElementPojo elementPojo, Map<ElementPojo, List<ElementPojo>> childrenMap,
            boolean formatBoolean, int depth) {
        // A null tag name is written as div, in both the open and the close tag.
        String tag = elementPojo.getTagNameString() == null ? "div" : elementPojo.getTagNameString();
        indent(sb, formatBoolean, depth);
        sb.append('<').append(tag);
        // Attributes are written in a fixed order: class, then style, then the attribute map in
        // its iteration order.
        if (elementPojo.getClassStringList() != null && !elementPojo.getClassStringList().isEmpty()) {
            appendAttribute(sb, "class", String.join(" ", elementPojo.getClassStringList()));
        }
        String styleString = getStyleString(elementPojo.getStylePojo());
        if (!styleString.isEmpty()) {
            appendAttribute(sb, "style", styleString);
        }
        if (elementPojo.getAttributeMap() != null) {
            for (Map.Entry<String, String> entry : elementPojo.getAttributeMap().entrySet()) {
                appendAttribute(sb, entry.getKey(), entry.getValue());
            }
        }
        sb.append('>');
        // The value text comes before the children, with double quotes left unescaped.
        if (elementPojo.getValueString() != null) {
            sb.append(escape(elementPojo.getValueString(), false));
        }
        List<ElementPojo> children = childrenMap.get(elementPojo);
        if (children != null) {
            for (ElementPojo child : children) {
                append(sb, child, childrenMap, formatBoolean, depth + 1);
            }
            // Only an element with children gets its close tag on a new indented line; a leaf
            // closes on the same line, as in <span>x</span>.
            indent(sb, formatBoolean, depth);
        }
        sb.append("</").append(tag).append('>');
    }

    private static void indent(StringBuilder sb, boolean formatBoolean, int depth) {
        if (!formatBoolean) {
            return;
        }
        // No break is added before the very first tag, so formatted output does not start with an
        // empty line.
        if (sb.length() > 0) {
            sb.append('\n');
        }
        for (int i = 0; i < depth; i++) {
            // Two spaces per depth, so depth 2 gives four spaces.
            sb.append("  ");
        }
    }

    private static void appendAttribute(StringBuilder sb, String name, String value) {
        sb.append(' ').append(name);
        // A null value writes the bare name, such as " disabled", with no equals sign.
        if (value != null) {
            sb.append("=\"").append(escape(value, true)).append('"');
        }
    }

    /** The style pojo as CSS: each set property, its name without "String" and in kebab case. */
    public static String getStyleString(StylePojo stylePojo) {
        if (stylePojo == null) {
            return "";
        }
        Map<String, String> cssMap = new LinkedHashMap<>(16);
        try {
            // Stopping at Object leaves out getClass; only String properties with a getter are
            // read, in the order the Introspector returns them.
            BeanInfo beanInfo = Introspector.getBeanInfo(StylePojo.class, Object.class);
            for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
                if (descriptor.getReadMethod() == null || descriptor.getPropertyType() != String.class) {
                    continue;
                }
                Object value = descriptor.getReadMethod().invoke(stylePojo);
                // Null properties are skipped, but an empty string is kept, which gives for
                // example "width:;".
                if (value != null) {
                    cssMap.put(getCssName(descriptor.getName()), value.toString());
                }
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            // Introspection or invocation failures are rethrown unchecked as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        cssMap.forEach((name, value) -> sb.append(name).append(':').append(value).append(';'));
        return sb.toString();
    }

    private static String getCssName(String propertyName) {
        // Worked example: backgroundColorString loses its String suffix to give backgroundColor,
        // and each upper-case letter then becomes a hyphen plus its lower-case form, giving
        // background-color; a name without the suffix is converted whole.
        String name = propertyName.endsWith("String") ? propertyName.substring(0, propertyName.length() - "String".length()) : propertyName;
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isUpperCase(c)) {
                sb.append('-').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escape(String text, boolean attributeBoolean) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    // A double quote is escaped only inside attribute values, because they are
                    // written in double quotes; single quotes pass through unchanged.
                    sb.append(attributeBoolean ? "&quot;" : "\"");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
