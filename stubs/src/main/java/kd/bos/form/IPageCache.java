// Stand-in for the host platform: a page's cache, a String map kept per page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    /** The page whose cache this is. */
    String getPageId();

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    /** A large value, kept as is (not as a String). */
    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);
}
