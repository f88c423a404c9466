package kd.epm.eb.common.examine.domain;

import java.io.Serializable;
import java.util.List;

public class ExamineDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> disTempIds;
    private Long id;
    private String number;
    private Object formulaStr; // TYPE? UNKNOWN
    private Long modelId;
    private boolean varConditions;
    private List<Object> scopes; // TYPE? UNKNOWN
    private Long datasetId;

    public List<Long> getDisTempIds() {
        return disTempIds;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Object getFormulaStr() {
        return formulaStr;
    }

    public Long getModelId() {
        return modelId;
    }

    public boolean getVarConditions() {
        return varConditions;
    }

    public List<Object> getScopes() {
        return scopes;
    }

    public Long getDatasetId() {
        return datasetId;
    }
}
