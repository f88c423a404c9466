package kd.epm.eb.formplugin.analysiscanvas.model;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.formplugin.analysiscanvas.constant.PropsDataType;

/**
 * What the canvas page sends to its custom control: the kind of payload, the event name (for an
 * event), the data (items, a compare model, ...), and on initialisation the page config, the
 * design mode, the box type and the texts of the canvas.
 */
public class PropsData implements Serializable {

    /**
     * Fixed version id: under Java serialization, adding or removing fields keeps older serialized
     * forms readable, but changing a field's type does not.
     */
    private static final long serialVersionUID = 1L;

    private PropsDataType dataType;
    private String eventName;
    /**
     * Untyped data. Its shape depends on dataType and, for an event, on eventName.
     */
    private Object data;
    private PageConfig pageConfig;
    /**
     * A primitive field, so it is false unless set.
     */
    private boolean designMode;
    private String boxType;
    /**
     * Component type to text, in the shape AnalysisCanvasI18N.getI18NData returns.
     */
    private Map<String, String> i18n;

    public PropsDataType getDataType() {
        return dataType;
    }

    public void setDataType(PropsDataType dataType) {
        this.dataType = dataType;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public PageConfig getPageConfig() {
        return pageConfig;
    }

    public void setPageConfig(PageConfig pageConfig) {
        this.pageConfig = pageConfig;
    }

    public boolean isDesignMode() {
        return designMode;
    }

    public void setDesignMode(boolean designMode) {
        this.designMode = designMode;
    }

    public String getBoxType() {
        return boxType;
    }

    public void setBoxType(String boxType) {
        this.boxType = boxType;
    }

    public Map<String, String> getI18n() {
        return i18n;
    }

    public void setI18n(Map<String, String> i18n) {
        this.i18n = i18n;
    }
}
