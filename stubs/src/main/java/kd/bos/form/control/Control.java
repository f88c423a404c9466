// Stand-in for the host platform: a control of a form; it knows its key and view, and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private IDataModel model;
    private boolean draggable;
    private boolean droppable;

    public Control() {
    }

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model != null ? model : view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    public void setVisible(Boolean visible) {
        view.setVisible(visible, key);
    }

    /** Shows or hides the control in a form status ("new", "edit", "view"; null for every status: the stand-in has one). */
    public void setVisible(String status, boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(Boolean enable) {
        view.setEnable(enable, key);
    }

    /** Clicks the control, as a user would. */
    public void click() {
        ((kd.bos.stub.FormView) view).click(key);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + key + ")";
    }

    /** The model the control reads (its view's unless set). */
    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDroppable(boolean droppable) {
        this.droppable = droppable;
    }

    public boolean isDroppable() {
        return droppable;
    }
}
