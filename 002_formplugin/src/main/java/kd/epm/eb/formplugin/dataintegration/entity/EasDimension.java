/*
 * Holds one EAS dimension as three plain string fields with getters and setters and no checks, so
 * each stays null until it is set.
 */
package kd.epm.eb.formplugin.dataintegration.entity;

import java.io.Serializable;

/**
 * EAS 模型的一个维度，由 EAS 模型列表返回：维度编码、维度名称，以及在维度映射分录里作为目标维度的编码。
 */
public class EasDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimnumber;
    private String dimname;
    /**
     * Set independently of dimnumber; nothing here keeps the two equal.
     */
    private String srcnumber;

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public String getDimname() {
        return dimname;
    }

    public void setDimname(String dimname) {
        this.dimname = dimname;
    }

    public String getSrcnumber() {
        return srcnumber;
    }

    public void setSrcnumber(String srcnumber) {
        this.srcnumber = srcnumber;
    }
}
