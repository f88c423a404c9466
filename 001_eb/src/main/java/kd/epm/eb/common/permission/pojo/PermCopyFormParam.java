package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * What the permission copy form is opened with (as JSON): the model, the permission group and the
 * source user (or user group) whose records are copied, and whether the model is an EB model
 * (then no business model is chosen).
 */
public class PermCopyFormParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    /**
     * Which group of the source's records is copied.
     */
    private PermGroupEnum permGroup;
    private Long sourceUserId;
    /**
     * False unless set; when true no business model is chosen.
     */
    private boolean ebModel;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public PermGroupEnum getPermGroup() {
        return permGroup;
    }

    public void setPermGroup(PermGroupEnum permGroup) {
        this.permGroup = permGroup;
    }

    public Long getSourceUserId() {
        return sourceUserId;
    }

    public void setSourceUserId(Long sourceUserId) {
        this.sourceUserId = sourceUserId;
    }

    public boolean isEbModel() {
        return ebModel;
    }

    public void setEbModel(boolean ebModel) {
        this.ebModel = ebModel;
    }
}
