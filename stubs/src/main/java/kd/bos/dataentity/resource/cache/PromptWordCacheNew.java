// Stand-in for the host platform: translated resource strings; no translations ship, so a text is its own.
package kd.bos.dataentity.resource.cache;

import kd.bos.lang.Lang;

public class PromptWordCacheNew {
    public static String getPromptWord(String text, String resId, Lang lang, String project) {
        return text;
    }
}
