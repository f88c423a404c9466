/*
 * Gathers one column's settings for an apply template and form type through setters.
 * convertToDynamic then builds a new data package of the column-settings entity from them for
 * saving. Scalar fields are copied one by one onto the package. The audit trail member settings,
 * when the list is present, become one entry row per element. The class keeps no reference to any
 * loaded package, so each conversion starts from a fresh object, and callers must set every value
 * they want stored before converting.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 申报模板的列设置：一个模板、一种单据类型（formtype）、一列（colkey）一条，含编辑属性、汇总属性，
 * 以及可写列的审计线索成员设置（分录，每种用途一行）。
 */
public class ApplyTemplateColCfgEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 列设置的实体 */
    public static final String ENTITY_NAME = "eb_applytemplate_colcfg";

    /** 审计线索成员设置的分录 */
    public static final String AT_ENTRY_NAME = "entryentity";

    private String applytemplatenumber;
    private Long applytemplateid;
    /**
     * Primitive, so it is written as 0 when never set; the other ids are Longs and are written as
     * null when unset.
     */
    private long audittrailmemid;
    private String audittrailmemnum;
    private Date createdate;
    private Date modifydate;
    private String aggregate;
    private String edittype;
    /**
     * Starts null. clearAtCfgEntities replaces it with an empty list, and convertToDynamic writes
     * entry rows only when it is not null.
     */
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

    /**
     * 去掉全部审计线索成员设置（列不再可写时）。
     */
    public void clearAtCfgEntities() {
        // A new list is assigned rather than the old one being cleared, so a list the caller
        // passed to setAtCfgEntities is left unchanged.
        this.atCfgEntities = new ArrayList<>(16);
    }

    /**
     * 转成待保存的列设置数据包（新建，审计线索成员设置写入分录）。
     */
    public DynamicObject convertToDynamic() {
        // Creates a fresh package for ENTITY_NAME. Nothing here loads an existing record, so no
        // earlier values carry over into it.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        obj.set("applytemplateid", applytemplateid);
        obj.set("applytemplatenumber", applytemplatenumber);
        obj.set("formtype", formtype);
        obj.set("colkey", colkey);
        obj.set("edittype", edittype);
        obj.set("aggregate", aggregate);
        obj.set("audittrailmemid", audittrailmemid);
        obj.set("audittrailmemnum", audittrailmemnum);
        // creator, createdate, modifier and modifydate are copied exactly as set; nothing here
        // fills them in, so unset ones are written as null.
        obj.set("creator", creator);
        obj.set("createdate", createdate);
        obj.set("modifier", modifier);
        obj.set("modifydate", modifydate);
        // A null list writes no rows. The empty list left by clearAtCfgEntities also writes none,
        // so the entry ends up empty in both cases.
        if (atCfgEntities != null) {
            DynamicObjectCollection entry = obj.getDynamicObjectCollection(AT_ENTRY_NAME);
            for (ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities) {
                // Each setting appends one row to the package's entry collection in list order, so
                // a list of two settings gives two rows in that order.
                DynamicObject row = entry.addNew();
                row.set("audittrailmemid", atCfgEntity.getAuditTrailMemId());
                row.set("audittrailmemnum", atCfgEntity.getAuditTrailMemNum());
                row.set("audittrailuse", atCfgEntity.getAuditTrailUse());
            }
        }
        return obj;
    }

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
