/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package kd.epm.eb.formplugin.dimension;

public class DimensionMemberInfoBatchUpdateEdit {
}
