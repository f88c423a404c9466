/*
 * Serializable bean for an analysis report template: its id, number, name, description, owning
 * model, an enabled flag and a business model id, each reached through a getter and setter without
 * checks.
 */
package kd.epm.eb.common.analysereport.constants;

import java.io.Serializable;

public class AnalyseReportTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String description;
    private Long modelid;
    /**
     * Primitive flag, false until it is set.
     */
    private boolean enable;
    /**
     * Primitive, unlike modelid, so it starts at 0 rather than null, and an unset value cannot be
     * told apart from 0.
     */
    private long bizModelid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public long getBizModelid() {
        return bizModelid;
    }

    public void setBizModelid(long bizModelid) {
        this.bizModelid = bizModelid;
    }
}
