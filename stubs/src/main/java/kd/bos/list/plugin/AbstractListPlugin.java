// Stand-in for the host platform: the base class of list plugins (hears the list's setFilter).
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements SetFilterListener {
    @Override
    public void setFilter(SetFilterEvent e) {
    }
}
