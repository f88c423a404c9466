// Stand-in for the host platform: the languages of the platform; the request's language is Simplified Chinese.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US), zh_TW(Locale.TRADITIONAL_CHINESE);

    private static volatile Lang current = zh_CN;
    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /** The current request's language. */
    public static Lang get() {
        return current;
    }

    public static void set(Lang lang) {
        current = lang == null ? zh_CN : lang;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    public static Lang from(String name) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(name) || l.locale.toString().equalsIgnoreCase(name)) {
                return l;
            }
        }
        return null;
    }
}
