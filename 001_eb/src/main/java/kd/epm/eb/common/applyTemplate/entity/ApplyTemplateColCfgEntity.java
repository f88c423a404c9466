package kd.epm.eb.common.applyTemplate.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ApplyTemplateColCfgEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String applytemplatenumber;
    private Long applytemplateid;
    private long audittrailmemid;
    private String audittrailmemnum;
    private Date createdate;
    private Date modifydate;
    private String aggregate;
    private String edittype;
    private List<ApplyTemplateAtCfgEntity> atCfgEntities;
    private String colkey;
    private String formtype;
    private Long creator;
    private Long modifier;

    public void setApplytemplatenumber(String applytemplatenumber) {
        this.applytemplatenumber = applytemplatenumber;
    }

    public void setApplytemplateid(Long applytemplateid) {
        this.applytemplateid = applytemplateid;
    }

    public void setAudittrailmemid(long audittrailmemid) {
        this.audittrailmemid = audittrailmemid;
    }

    public void setAudittrailmemnum(String audittrailmemnum) {
        this.audittrailmemnum = audittrailmemnum;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public void setModifydate(Date modifydate) {
        this.modifydate = modifydate;
    }

    public String getAggregate() {
        return aggregate;
    }

    public void setAggregate(String aggregate) {
        this.aggregate = aggregate;
    }

    public String getEdittype() {
        return edittype;
    }

    public void setEdittype(String edittype) {
        this.edittype = edittype;
    }

    public List<ApplyTemplateAtCfgEntity> getAtCfgEntities() {
        return atCfgEntities;
    }

    public void setAtCfgEntities(List<ApplyTemplateAtCfgEntity> atCfgEntities) {
        this.atCfgEntities = atCfgEntities;
    }

    public String getColkey() {
        return colkey;
    }

    public String getFormtype() {
        return formtype;
    }

    // TODO-MEMBERS: method convertToDynamic() | method clearAtCfgEntities()

    public void setFormtype(String formtype) {
        this.formtype = formtype;
    }

    public void setColkey(String colkey) {
        this.colkey = colkey;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }
}
