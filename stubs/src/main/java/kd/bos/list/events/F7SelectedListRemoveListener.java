// Stand-in for the host platform: hears items removed from an F7's picked list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent evt);
}
