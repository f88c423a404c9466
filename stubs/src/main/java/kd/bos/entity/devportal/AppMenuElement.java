// Stand-in for the host platform: a menu of an app: its id, name and the form it opens.
package kd.bos.entity.devportal;

import java.io.Serializable;

public class AppMenuElement implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String formId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
