/*
 * Four kinds, String, Boolean, Number and All, in declaration order.
 */
package kd.epm.eb.business.expr;

public enum Type {
    String,
    Boolean,
    Number,
    All
}
