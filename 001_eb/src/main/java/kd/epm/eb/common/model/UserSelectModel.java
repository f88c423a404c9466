package kd.epm.eb.common.model;

import java.io.Serializable;

/**
 * A user's remembered choice in an application (a record of epm_userselect): the model and the
 * business model the user last worked on.
 */
public class UserSelectModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields are boxed, so an unset id, model or business model stays null rather than 0.
     */
    private Long id;
    private Long model;
    private Long bizModelId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }
}
