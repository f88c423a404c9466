/*
 * Search conditions for adjustment records: model, template, bill number, bill type, dataset,
 * organization, report scheme id, dimension values and show type. Each is a nullable field set by
 * the caller.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Map;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;

public class RecordSearchEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dataset;

    private String billType;

    /**
     * Holds dimension values as string-to-string pairs, unlike AppAdjustRecord, which maps them to
     * Long ids. The map is held by reference.
     */
    private Map<String, String> dims;

    private Long org;

    /**
     * The show type comes from AdjustShowTypeEnum in the apply bill package and is null until set.
     */
    private AdjustShowTypeEnum type;
    private Long model;
    private String billNo;
    private Long template;
    private Long reportSchemeId;

    public AdjustShowTypeEnum getType() {
        return type;
    }

    public Long getModel() {
        return model;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getTemplate() {
        return template;
    }

    public Long getReportSchemeId() {
        return reportSchemeId;
    }

    public void setType(AdjustShowTypeEnum type) {
        this.type = type;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public void setReportSchemeId(Long reportSchemeId) {
        this.reportSchemeId = reportSchemeId;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Map<String, String> getDims() {
        return dims;
    }

    public void setDims(Map<String, String> dims) {
        this.dims = dims;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getDataset() {
        return dataset;
    }

    public void setDataset(Long dataset) {
        this.dataset = dataset;
    }
}
