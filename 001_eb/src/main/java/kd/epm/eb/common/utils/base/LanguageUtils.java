package kd.epm.eb.common.utils.base;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/**
 * Multi-language texts of the budgeting objects.
 */
public class LanguageUtils {

    /**
     * These are the languages getLocaleValue fills; a language not listed gets no item.
     */
    private static final Lang[] LANGS = {Lang.zh_CN, Lang.en_US, Lang.zh_TW};

    private LanguageUtils() {
    }

    /** The text in every language, each loaded from the resource with the given id (the text itself where none). */
    public static LocaleString getLocaleValue(String text, String resourceId, String project) {
        LocaleString value = new LocaleString();
        for (Lang lang : LANGS) {
            // Every language gets the result of the same load call, keyed by the enum name.
            value.setItem(getLang(lang), ResManager.loadKDString(text, resourceId, project));
        }
        return value;
    }

    /** The language's key in multi-language texts, for example "zh_CN". */
    public static String getLang(Lang lang) {
        return lang.name();
    }
}
