// Stand-in for the host platform: the design metadata of a control: its key, name and style; it builds the control's metadata map and its run time control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {
    private String id;
    private String key;
    private LocaleString name;
    private Style style;
    private String width;
    private String height;
    private String foreColor;
    private String backColor;
    private int grow = 1;
    private int shrink = 1;
    private boolean lock;
    private String lockStates;
    /** Further properties set by the setters below; createControl writes them out. */
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public String getId() {
        return id == null ? key : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width == null ? null : width.getLocaleValue();
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height == null ? null : height.getLocaleValue();
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public int getGrow() {
        return grow;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public int getShrink() {
        return shrink;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
        this.lockStates = null;
    }

    /** Locks the control in the given form states, e.g. "new,edit,view"; blank unlocks it. */
    public void setLock(String lockStates) {
        this.lock = lockStates != null && !lockStates.trim().isEmpty();
        this.lockStates = this.lock ? lockStates : null;
    }

    /** The control's kind in its metadata map ("type"). */
    protected String getType() {
        return getClass().getSimpleName().replaceAll("Ap$", "").toLowerCase();
    }

    /** The control's metadata, as the client gets it (id, key, type, name, and what the subclass adds). */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", getId());
        m.put("key", key);
        m.put("type", getType());
        if (name != null) {
            m.put("name", name.getLocaleValue());
        }
        if (lock) {
            m.put("lock", lockStates == null ? "new,edit,view" : lockStates);
        }
        m.putAll(props);
        return m;
    }

    /** The run time control of this metadata (its view is set when the view takes it). */
    @SuppressWarnings("unchecked")
    public T buildRuntimeControl() {
        T c = (T) newControl();
        c.setKey(key);
        return c;
    }

    protected Control newControl() {
        return new Control();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + key + ")";
    }

    public void setFontSize(int fontSize) {
        props.put("fs", fontSize);
    }
}
