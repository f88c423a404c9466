package kd.epm.eb.business.page.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.business.page.model.entry.DynamicEntry;

/**
 * A control placed on a dynamic page, inside an area.
 */
public abstract class Element extends PageBasicInfo {

    private static final long serialVersionUID = 1L;

    /** the design metadata the element's field is registered in; made again after deserialization */
    protected transient EntityMetadata entityMeta = new EntityMetadata();

    private Area area;
    private DynamicEntry entry;
    /** values kept with the element for the plugin (dimension id, number, ...) */
    private final Map<String, Object> userObjects = new LinkedHashMap<>(8);
    private String labelDirection;
    private boolean mustInput;
    private LocaleString width;
    /** only needed while the page's metadata is built */
    private transient Style style;
    /**
     * Defaults to true.
     */
    private boolean quickAddNew = true;
    /** whether the field is left out of the saved data */
    private boolean dbIgnore;

    /**
     * The run time control of the element, keyed by its sign.
     */
    public abstract Control getControl(IFormView view);

    /**
     * An element becomes a control keyed by its sign, so it cannot be kept without one.
     */
    public void check(IFormView view) {
        // Only null and the empty string are rejected; a sign of spaces passes.
        if (getSign() == null || getSign().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("页面元素“%s”缺少标识。", "Element_0", "epm-eb-business"), getName()));
        }
    }

    /**
     * The run time container the element's control goes in: its entry's grid, else its area's
     * container.
     */
    public Container getContainer(IFormView view) {
        // An element with neither an entry nor an area throws NullPointerException here.
        return view.getControl(entry != null ? entry.getSign() : area.getSign());
    }

    /**
     * Gives the design metadata the element's label direction, width, style and must-input.
     */
    public void setDefaultStyle(ControlAp<?> ap) {
        // A null width, style or label direction leaves the metadata's own default. Must-input is
        // always written, false unless set, but only when the FieldAp already has its field.
        if (width != null) {
            ap.setWidth(width);
        }
        if (style != null) {
            ap.setStyle(style);
        }
        if (ap instanceof FieldAp) {
            FieldAp fieldAp = (FieldAp) ap;
            if (labelDirection != null) {
                fieldAp.setLabelDirection(labelDirection);
            }
            if (fieldAp.getField() != null) {
                fieldAp.getField().setMustInput(mustInput);
            }
        }
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public DynamicEntry getEntry() {
        return entry;
    }

    public void setEntry(DynamicEntry entry) {
        this.entry = entry;
    }

    public void addUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    public Object getUserObject(String key) {
        return userObjects.get(key);
    }

    public String getLabelDirection() {
        return labelDirection;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Field initializers do not run when a Serializable object is deserialized, so without
        // this entityMeta would be null after the page comes back from the cache.
        entityMeta = new EntityMetadata();
    }
}
