package kd.epm.eb.formplugin.sonmodel.entity;

import java.io.Serializable;

/**
 * How a main-sub model controls one button or operation of a form: its control type, one of the
 * operation kinds of BgmdMainSubControlConstant (e.g. "0" add, "1" update, "2" delete).
 */
public class MainSubControlMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String controlType;

    /**
     * The control type is stored as given; it is not checked here against the known operation
     * kinds.
     */
    public MainSubControlMsg(String controlType) {
        this.controlType = controlType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }
}
