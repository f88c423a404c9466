/*
 * Looks up one prompt word in Simplified Chinese, English and Traditional Chinese and packs the
 * three texts into a LocaleString. getValue runs getTranslate and then getName.
 */
package kd.epm.eb.business.utils;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.lang.Lang;

public class LanguageUtil {

    public static Map<Lang, String> getTranslate(String des, String resId, String projectNum) {
        Map<Lang, String> langMap = Maps.newHashMapWithExpectedSize(4);
        // Each language is looked up separately with the same description, resource id and project
        // number.
        langMap.put(Lang.zh_CN, PromptWordCacheNew.getPromptWord(des, resId, Lang.zh_CN, projectNum));
        langMap.put(Lang.en_US, PromptWordCacheNew.getPromptWord(des, resId, Lang.en_US, projectNum));
        langMap.put(Lang.zh_TW, PromptWordCacheNew.getPromptWord(des, resId, Lang.zh_TW, projectNum));
        return langMap;
    }

    public static Object getName(Map<Lang, String> trans) {
        LocaleString ls_name = new LocaleString();
        // Only the three languages filled by getTranslate are read; any other entries in the map
        // are ignored.
        ls_name.put("zh_CN", trans.get(Lang.zh_CN));
        ls_name.put("en_US", trans.get(Lang.en_US));
        ls_name.put("zh_TW", trans.get(Lang.zh_TW));

        return ls_name;
    }

    public static Object getValue(String des, String resId, String projectNum) {
        Map<Lang, String> map = LanguageUtil.getTranslate(des, resId, projectNum);
        return LanguageUtil.getName(map);

    }


}
