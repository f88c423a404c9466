package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * A map key made of the member numbers of one cell, one per dimension in a fixed dimension order.
 * The keys array may be changed in place by its holder, who then calls {@link #initHashCode()}.
 */
public class MembersKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The array is held as given, not copied. An element changed without a call to initHashCode
     * leaves a stale hash, and the key is then lost in hash maps.
     */
    private Object[] keys;
    private int hashCode;

    public MembersKey() {
        this(new Object[0]);
    }

    public MembersKey(Object... keys) {
        this.keys = keys;
        initHashCode();
    }

    public MembersKey(Collection<?> keys) {
        // The collection's iteration order becomes the key order.
        this(keys.toArray());
    }

    public Object[] getKeys() {
        return keys;
    }

    public void setKeys(Object[] keys) {
        this.keys = keys;
        initHashCode();
    }

    public void initHashCode() {
        this.hashCode = Arrays.hashCode(keys);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only for the same elements in the same order; ["a","b"] and ["b","a"] differ.
        return this == obj || obj instanceof MembersKey && Arrays.equals(keys, ((MembersKey) obj).keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
