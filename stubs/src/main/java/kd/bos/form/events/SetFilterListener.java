// Stand-in for the host platform: hears a list's setFilter event.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
