// Stand-in for the host platform: a multi-language text; the launcher's language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    /** The language of the one user of this stand-in. */
    public static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    /** The value in that language of a field value: a multi-language text gives its text, anything else its string. */
    public LocaleString(String lang, Object value) {
        this(lang, value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value == null ? null : value.toString());
    }

    @Override
    public String getLocaleValue() {
        String v = get(CURRENT_LANG);
        if (v != null) {
            return v;
        }
        for (String other : values()) {
            if (other != null) {
                return other;
            }
        }
        return null;
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT_LANG, value);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
