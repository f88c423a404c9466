/*
 * Carries the settings of one control request as a mutable bean. Five values are fixed by the
 * constructor, and the rest (data, tag, id and number sets, two QFilters and a Boolean flag) stay
 * null until a setter is called. Nothing here validates or copies its inputs, and each getter
 * returns exactly what was last stored.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.Set;

import kd.bos.orm.query.QFilter;

import org.jetbrains.annotations.NotNull;

public class ControlParam {
    private Long modelId;
    private String baseName;
    private String controlName;
    private Integer controlModelType;
    private String controlField;
    private String dataMete;
    private String modelTag;
    /**
     * Sets are kept by reference, so a caller who changes the set it passed in, or the set a
     * getter returned, also changes what this object holds.
     */
    private Set<Long> deleteIds;
    private Set<String> numbers;
    /**
     * Left null unless setAddValidateQFilter is called; the same holds for customQFilter below.
     */
    private QFilter addValidateQFilter;

    /**
     * Boxed Boolean, so an unset flag reads as null rather than false, and unboxing it before the
     * setter has been called throws.
     */
    private Boolean addAndUpdate;

    private QFilter customQFilter;

    public ControlParam(Long modelId, @NotNull String baseName, @NotNull String controlName, @NotNull Integer controlModelType, String controlField) {
        this.modelId = modelId;
        this.baseName = baseName;
        this.controlName = controlName;
        this.controlModelType = controlModelType;
        this.controlField = controlField;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public String getControlName() {
        return controlName;
    }

    public void setControlName(String controlName) {
        this.controlName = controlName;
    }

    public Integer getControlModelType() {
        return controlModelType;
    }

    public void setControlModelType(Integer controlModelType) {
        this.controlModelType = controlModelType;
    }

    public String getControlField() {
        return controlField;
    }

    public void setControlField(String controlField) {
        this.controlField = controlField;
    }

    public String getDataMete() {
        return dataMete;
    }

    public void setDataMete(String dataMete) {
        this.dataMete = dataMete;
    }

    public String getModelTag() {
        return modelTag;
    }

    public void setModelTag(String modelTag) {
        this.modelTag = modelTag;
    }

    public Set<Long> getDeleteIds() {
        return deleteIds;
    }

    public void setDeleteIds(Set<Long> deleteIds) {
        this.deleteIds = deleteIds;
    }

    public Set<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(Set<String> numbers) {
        this.numbers = numbers;
    }

    public QFilter getAddValidateQFilter() {
        return addValidateQFilter;
    }

    public void setAddValidateQFilter(QFilter addValidateQFilter) {
        this.addValidateQFilter = addValidateQFilter;
    }

    public Boolean getAddAndUpdate() {
        return addAndUpdate;
    }

    public void setAddAndUpdate(Boolean addAndUpdate) {
        this.addAndUpdate = addAndUpdate;
    }

    public QFilter getCustomQFilter() {
        return customQFilter;
    }

    public void setCustomQFilter(QFilter customQFilter) {
        this.customQFilter = customQFilter;
    }

}
