/*
 * Names where a front-end handler lives, by page id, custom control key and method name, and
 * attaches the scripts it runs plus a flag about the browser's default action. The nested evalPojo
 * is held by reference and serialized with this object.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * A front-end event: the custom control of a page whose method runs the scripts of the eval pojo.
 */
public class EventPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageIdString;
    private String customControlKeyString;
    private String methodNameString;
    /**
     * Boxed Boolean, so unset stays null rather than false; unboxing null in a condition throws
     * NullPointerException, so readers must treat null explicitly.
     */
    private Boolean preventDefaultBoolean;
    private EvalPojo evalPojo;

    public String getPageIdString() {
        return pageIdString;
    }

    public void setPageIdString(String pageIdString) {
        this.pageIdString = pageIdString;
    }

    public String getCustomControlKeyString() {
        return customControlKeyString;
    }

    public void setCustomControlKeyString(String customControlKeyString) {
        this.customControlKeyString = customControlKeyString;
    }

    public String getMethodNameString() {
        return methodNameString;
    }

    public void setMethodNameString(String methodNameString) {
        this.methodNameString = methodNameString;
    }

    public Boolean getPreventDefaultBoolean() {
        return preventDefaultBoolean;
    }

    public void setPreventDefaultBoolean(Boolean preventDefaultBoolean) {
        this.preventDefaultBoolean = preventDefaultBoolean;
    }

    public EvalPojo getEvalPojo() {
        return evalPojo;
    }

    public void setEvalPojo(EvalPojo evalPojo) {
        this.evalPojo = evalPojo;
    }
}
