// Stand-in for the host platform: hears the selection of a tab's pages.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
