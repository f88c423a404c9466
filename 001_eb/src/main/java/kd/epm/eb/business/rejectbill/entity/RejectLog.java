/*
 * Carries one reject-log record, meaning its bill numbers, template, JSON snapshots, status and
 * reject details, and writes part of it back to a stored eb_billrejectlog object. selectFields
 * names the header columns and entryentity sub-columns that a query reads to fill such a record.
 * convertToDynamicObj reloads the stored record by id, then overwrites only its rejectstatus and
 * its entry rows from this object. The other fields held here are not written back by it, and it
 * saves nothing itself.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RejectLog {
    private Long id;
    private String spbillNumber;
    private String bhbillNumber;
    private Long templateId;
    private String dataJson;
    private String afterDataJson;
    private String summaryDataJson;
    private String rejectStatus;
    private String rejectTxt;
    private Long rejectuser;
    private String modifyrowdatajson;
    private String aftermodifyrowdatajson;

    private Long creator;
    private Date createdate;

    /**
     * Starts as an empty list, so addRejectLogDetail works without calling the setter first. A
     * later setRejectLogDetails replaces the list reference, and passing null makes both
     * addRejectLogDetail and convertToDynamicObj throw a NullPointerException.
     */
    private List<RejectLogDetail> rejectLogDetails = new ArrayList<>(16);

    /**
     * A single comma-separated field string. The entryentity.* and isupdate names are the same
     * entry columns that convertToDynamicObj writes, so a rename in one place must be matched in
     * the other.
     */
    public static final String selectFields = "id, model, spbillnumber, bhbillnumber, templateid, datajson, summarydatajson, " +
            "afterdatajson, modifyrowdatajson, aftermodifyrowdatajson, rejectstatus, rejecttxt, rejectuser, creater, " +
            "createdate," +
            "entryentity, entryentity.fmodifyrowdatajson, entryentity.fmodifyrowdatajsonnew, entryentity.faftermodifyrowdatajson, isupdate";

    public List<RejectLogDetail> getRejectLogDetails() {
        return rejectLogDetails;
    }

    public void setRejectLogDetails(List<RejectLogDetail> rejectLogDetails) {
        this.rejectLogDetails = rejectLogDetails;
    }

    /**
     * Appends in call order, and that order becomes the order of the entry rows written by
     * convertToDynamicObj.
     */
    public void addRejectLogDetail(RejectLogDetail detail) {
        this.rejectLogDetails.add(detail);
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getAftermodifyrowdatajson() {
        return aftermodifyrowdatajson;
    }

    public void setAftermodifyrowdatajson(String aftermodifyrowdatajson) {
        this.aftermodifyrowdatajson = aftermodifyrowdatajson;
    }

    public String getModifyrowdatajson() {
        return modifyrowdatajson;
    }

    public void setModifyrowdatajson(String modifyrowdatajson) {
        this.modifyrowdatajson = modifyrowdatajson;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSpbillNumber() {
        return spbillNumber;
    }

    public void setSpbillNumber(String spbillNumber) {
        this.spbillNumber = spbillNumber;
    }

    public String getBhbillNumber() {
        return bhbillNumber;
    }

    public void setBhbillNumber(String bhbillNumber) {
        this.bhbillNumber = bhbillNumber;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getDataJson() {
        return dataJson;
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }

    public String getAfterDataJson() {
        return afterDataJson;
    }

    public void setAfterDataJson(String afterDataJson) {
        this.afterDataJson = afterDataJson;
    }

    public String getSummaryDataJson() {
        return summaryDataJson;
    }

    public void setSummaryDataJson(String summaryDataJson) {
        this.summaryDataJson = summaryDataJson;
    }

    public String getRejectStatus() {
        return rejectStatus;
    }

    public void setRejectStatus(String rejectStatus) {
        this.rejectStatus = rejectStatus;
    }

    public String getRejectTxt() {
        return rejectTxt;
    }

    public void setRejectTxt(String rejectTxt) {
        this.rejectTxt = rejectTxt;
    }

    public Long getRejectuser() {
        return rejectuser;
    }

    public void setRejectuser(Long rejectuser) {
        this.rejectuser = rejectuser;
    }


    /**
     * The id must name an existing stored record before this is called, because the loaded object
     * is then modified directly and returned to the caller to persist.
     */
    public DynamicObject convertToDynamicObj() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getId(), "eb_billrejectlog");
        // Only the status string is copied onto the header; fields such as rejectTxt or dataJson
        // keep whatever the stored record already had.
        dynamicObject.set("rejectstatus", rejectStatus);

        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        // Clearing before adding rebuilds the rows instead of merging them. With two details the
        // result has exactly two rows, and any stored row not represented in rejectLogDetails is
        // dropped.
        entryentity.clear();
        for (RejectLogDetail rejectLogDetail : rejectLogDetails) {
            DynamicObject detailRow = entryentity.addNew();
            detailRow.set("fmodifyrowdatajson", rejectLogDetail.getFmodifyrowdatajson());
            detailRow.set("fmodifyrowdatajsonnew", rejectLogDetail.getFmodifyrowdatajsonnew());
            detailRow.set("faftermodifyrowdatajson", rejectLogDetail.getFaftermodifyrowdatajson());
            // isUpdate defaults to "0" in each detail, so a detail whose flag was never set still
            // writes "0" rather than null.
            detailRow.set("isupdate", rejectLogDetail.getIsUpdate());
        }
        return dynamicObject;
    }
}
