// Stand-in for the host platform: resource strings; the text given in the code is the text shown.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * resId and project are ignored, so the text given is always the text shown; the platform
     * looks the text up by resId for the user's language.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        String out = text;
        for (int i = 0; i < args.length; i++) {
            out = out.replace("%" + (i + 1), String.valueOf(args[i]));
        }
        return out;
    }

    /** The given text as a multi-language text. */
    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String resId, String project) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }
}
