package kd.epm.eb.business.page.model;

import java.io.Serializable;

import kd.bos.form.IFormView;

/**
 * What every part of a dynamic page has: its sign, the key of the control it becomes, and its
 * name.
 */
public abstract class PageBasicInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not checked here; Element.check is what rejects a null or empty sign before the part becomes
     * a control.
     */
    private String sign;
    private String name;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Adds the design metadata of this part to the container (or entry) that holds it.
     */
    public abstract void addToFront();

    /**
     * Gives the view's data model and controls what this part needs at run time.
     */
    public abstract void bindCtrlMapping(IFormView view);
}
