/*
 * One dropdown entry of a selector, pairing a display name with a number; both are plain strings
 * with no checks.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 选择器的下拉选项
 */
public class SelectOption {

    private String name;
    private String number;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
