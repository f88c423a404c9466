// Stand-in for the host platform: hears the row clicks of an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
