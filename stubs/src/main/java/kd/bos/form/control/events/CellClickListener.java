// Stand-in for the host platform: hears the cell clicks of an entry grid.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
