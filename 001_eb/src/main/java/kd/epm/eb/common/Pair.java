/*
 * Generic holder whose only state is the public fields p1 and p2. The key/value accessors read and
 * write those same fields, and equality, hashing and text form all come from both of them.
 */
package kd.epm.eb.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values kept together: the fields p1 and p2 (also read as key and value); serializable to JSON as {p1, p2}.
 */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public K p1;
    public V p2;

    public Pair() {
    }

    public Pair(K key, V value) {
        this.p1 = key;
        this.p2 = value;
    }

    /**
     * Ignored by Jackson so that the pair serializes only through its public fields, not a second
     * time as key and value.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public K getKey() {
        return p1;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public void setKey(K key) {
        this.p1 = key;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public V getValue() {
        return p2;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public void setValue(V value) {
        this.p2 = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        // Objects.equals treats two null members as equal, so two (null, null) pairs compare
        // equal.
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ")";
    }
}
