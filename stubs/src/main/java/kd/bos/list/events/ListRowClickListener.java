// Stand-in for the host platform: hears the row clicks of a list.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
    }

    default void listRowDoubleClick(ListRowClickEvent evt) {
    }
}
