// Stand-in for the host platform: the languages of the platform; the request's language is Simplified Chinese.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /** The current request's language. */
    public static Lang get() {
        // Always zh_CN in this stub, unlike the platform, whose Lang.get follows the current
        // request.
        return zh_CN;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
