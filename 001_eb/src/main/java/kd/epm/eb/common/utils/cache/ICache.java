package kd.epm.eb.common.utils.cache;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A shared key-value cache whose entries expire: plain string values and hashes (a map of string
 * fields under one key).
 */
public interface ICache {

    /**
     * The string value under the key; null when there is none.
     */
    String get(String key);

    /** A field of the hash under the key, or null. */
    String get(String key, String field);

    void set(String key, String value, long timeout, TimeUnit unit);

    /** The fields of the hash under the key; empty when there is none. */
    Map<String, String> hGet(String key);

    /** Puts the fields into the hash under the key and sets the key's expiry. */
    void hmSet(String key, Map<String, String> fields, long timeout, TimeUnit unit);

    /**
     * Drops the key whatever it holds, a string or a hash.
     */
    void remove(String key);
}
