// Stand-in for the host platform: the list of the items picked in an F7 (shown beside it); removing items tells the listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public F7SelectedList() {
    }

    public F7SelectedList(String key, IFormView view) {
        super(key, view);
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void addItems(List<ValueTextItem> list) {
        if (list != null) {
            items.addAll(list);
        }
    }

    public void removeAllItems() {
        items.clear();
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        if (!removeListeners.contains(listener)) {
            removeListeners.add(listener);
        }
    }

    /** This listener hears the removal of all the items (remove with no value). */
    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        if (!removeAllListeners.contains(listener)) {
            removeAllListeners.add(listener);
        }
    }

    /** The user removes an item (value null: all): it goes and the listeners hear it. */
    public void remove(Object value) {
        if (value == null) {
            items.clear();
        } else {
            items.removeIf(i -> String.valueOf(value).equals(i.getValue()));
        }
        F7SelectedListRemoveEvent e = new F7SelectedListRemoveEvent(this, value);
        for (F7SelectedListRemoveListener l : new ArrayList<>(value == null ? removeAllListeners : removeListeners)) {
            l.RemoveClick(e);
        }
    }
}
