/*
 * Holds a key and a value of any types as one serializable object; both can be replaced after
 * construction through the setters, and toString shows them together.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

/**
 * Two values kept together, read back as key and value.
 */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private K key;
    private V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        // With key "a" and value 1 this gives "(a, 1)"; a null part prints as "null".
        return "(" + key + ", " + value + ")";
    }

    public void setKey(K key) {
        this.key = key;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
