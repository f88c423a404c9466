// Stand-in for the host platform: a form's configuration: its entity, app, caption and plugins.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormConfig implements Serializable {
    private String f7ListFormId;
    private static final long serialVersionUID = 1L;
    private String formId;
    private String entityTypeId;
    private String appId;
    private List<kd.bos.entity.plugin.Plugin> plugins = new ArrayList<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The form's plugins, in order. */
    public List<kd.bos.entity.plugin.Plugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<kd.bos.entity.plugin.Plugin> plugins) {
        this.plugins = plugins == null ? new ArrayList<>() : plugins;
    }

    /** The form an F7 of this form's entity opens (the generic F7 list unless set). */
    public String getF7ListFormId() {
        return f7ListFormId == null ? "bos_listf7" : f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }
}
