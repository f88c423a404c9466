// Stand-in for the host platform: the base class of form plugins (its view, model, page cache, controls, listeners).
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public abstract class AbstractFormPlugin implements IFormPlugin, IDataModelChangeListener, ClickListener, ItemClickListener,
        HyperLinkClickListener {
    private IFormView view;
    private String pluginName;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    protected IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public IPageCache getPageCache() {
        return view == null ? null : view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** This plugin hears the clicks of these controls. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = view.getControl(key);
            c.addClickListener(this);
        }
    }

    /** This plugin hears the item clicks of these toolbars. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = view.getControl(key);
            c.addItemClickListener(this);
        }
    }

    @Override
    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    @Override
    public String getPluginName() {
        return pluginName == null ? getClass().getName() : pluginName;
    }

    /** A hyperlink of a grid this plugin listens to was clicked. */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
