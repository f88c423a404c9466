/*
 * Immutable pair of an id and a number, built through one Jackson factory that maps the JSON
 * properties "id" and "number".
 */
package kd.epm.eb.business.model.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.eb.common.utils.ToStringHelper;

public class SimpleItem {
    public final Object id;
    public final String number;

    /**
     * The private constructor routes every creation, including JSON deserialization, through
     * newOne.
     */
    private SimpleItem(Object id, String number) {
        this.id = id;
        this.number = number;
    }

    @JsonCreator
    public static SimpleItem newOne(@JsonProperty("id") Object id, @JsonProperty("number") String number) {
        return new SimpleItem(id, number);
    }

    @Override
    public String toString() {
        // Prints the fields through reflection rather than a hand-written format.
        return ToStringHelper.reflectionToString(this);
    }
}
