// Stand-in for the host platform: a text held per language (language code to text).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    /** The text in the current language (falling back to any language that has one). */
    String getLocaleValue();

    void setLocaleValue(String value);

    String getItem(String lang);

    void setItem(String lang, String value);
}
