// Stand-in for the host platform: the kinds of value a user's format covers.
package kd.bos.entity.format;

public enum FormatTypes {
    Number
}
