// Stand-in for the host platform: the order of a list field.
package kd.bos.entity.filter;

public enum SortType {
    NotSort, ASC, DESC
}
