/*
 * Holds the base information of one template as a mutable, serializable bean: plain getters and
 * setters with no checks or conversions.
 */
package kd.epm.eb.spread.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The base information of a budget template (eb_templateentity): identity, type, model, data set and the flags
 * the report reads ("1"/"0" strings for the boolean flags).
 */
public class BgTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    /**
     * Primitive, so 0 when never set; there is no unset state that can be told apart from a type
     * of 0.
     */
    private int templatetype;
    /**
     * Kept as text, not as a number.
     */
    private String dataunit;
    private Long modelID;
    private Long catalog;
    private Long datasetID;
    private Long bizModel;
    private String status;
    /**
     * The three flags start as "0", so a template read before they are set reports them off rather
     * than null; a setter accepts any string.
     */
    private String isReadOnly = "0";
    private String isDimRelation = "0";
    private String floatcalculate = "0";
    /**
     * 0 when never set.
     */
    private int dimMemDefaultDisplayType;
    /**
     * Starts as an empty list, so callers can add to the returned list at once; setDimRelations
     * replaces it with the caller's list, which may be null.
     */
    private List<Long> dimRelations = new ArrayList<>(16);
    private String varBase;
    private String spreadType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public int getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(int templatetype) {
        this.templatetype = templatetype;
    }

    public String getDataunit() {
        return dataunit;
    }

    public void setDataunit(String dataunit) {
        this.dataunit = dataunit;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public Long getCatalog() {
        return catalog;
    }

    public void setCatalog(Long catalog) {
        this.catalog = catalog;
    }

    public Long getDatasetID() {
        return datasetID;
    }

    public void setDatasetID(Long datasetID) {
        this.datasetID = datasetID;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public void setBizModel(Long bizModel) {
        this.bizModel = bizModel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsReadOnly() {
        return isReadOnly;
    }

    public void setIsReadOnly(String isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public String getIsDimRelation() {
        return isDimRelation;
    }

    public void setIsDimRelation(String isDimRelation) {
        this.isDimRelation = isDimRelation;
    }

    public String getFloatcalculate() {
        return floatcalculate;
    }

    public void setFloatcalculate(String floatcalculate) {
        this.floatcalculate = floatcalculate;
    }

    public int getDimMemDefaultDisplayType() {
        return dimMemDefaultDisplayType;
    }

    public void setDimMemDefaultDisplayType(int dimMemDefaultDisplayType) {
        this.dimMemDefaultDisplayType = dimMemDefaultDisplayType;
    }

    /**
     * Returns the live list: adding to it changes this template.
     */
    public List<Long> getDimRelations() {
        return dimRelations;
    }

    public void setDimRelations(List<Long> dimRelations) {
        this.dimRelations = dimRelations;
    }

    public String getVarBase() {
        return varBase;
    }

    public void setVarBase(String varBase) {
        this.varBase = varBase;
    }

    /**
     * What the template is shown as (index of SpreadTypeEnum: a report, a view...).
     */
    public String getSpreadType() {
        return spreadType;
    }

    public void setSpreadType(String spreadType) {
        this.spreadType = spreadType;
    }
}
