/*
 * Holds one row of a member mapping as plain fields, each with a getter and setter and no checks.
 * Any field can be null, and which of the source, aim and goal pairs is filled depends on whoever
 * builds the row.
 */
package kd.epm.eb.formplugin.dataintegration.entity;

import java.io.Serializable;

/**
 * 引入的一行成员映射。集成引入：源编码/名称映射到体系成员（aim）；集成引出：体系成员（aim）映射到目标编码/名称（goal）。
 */
public class DataIntegrationMemberMapObj implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes rows serialized under the old id
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String sourcenumber;
    private String sourcename;
    private String aimnumber;
    private String aimname;
    private String goalnumber;
    private String goalname;
    /**
     * Boxed, so it is null until setState is called, and unboxing it directly would throw.
     */
    private Boolean state;

    public String getSourcenumber() {
        return sourcenumber;
    }

    public void setSourcenumber(String sourcenumber) {
        this.sourcenumber = sourcenumber;
    }

    public String getSourcename() {
        return sourcename;
    }

    public void setSourcename(String sourcename) {
        this.sourcename = sourcename;
    }

    public String getAimnumber() {
        return aimnumber;
    }

    public void setAimnumber(String aimnumber) {
        this.aimnumber = aimnumber;
    }

    public String getAimname() {
        return aimname;
    }

    public void setAimname(String aimname) {
        this.aimname = aimname;
    }

    public String getGoalnumber() {
        return goalnumber;
    }

    public void setGoalnumber(String goalnumber) {
        this.goalnumber = goalnumber;
    }

    public String getGoalname() {
        return goalname;
    }

    public void setGoalname(String goalname) {
        this.goalname = goalname;
    }

    public Boolean getState() {
        return state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }
}
