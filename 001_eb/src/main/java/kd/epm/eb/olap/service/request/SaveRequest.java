package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * A cube write: the cells (members of each dimension and value) to store in a dataset of a model.
 */
public class SaveRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields are final, but the cell list is kept as given. A null or empty list makes the
     * save store nothing.
     */
    private final Long modelId;
    private final Long datasetId;
    private final List<BGCell> cells;

    public SaveRequest(Long modelId, Long datasetId, List<BGCell> cells) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.cells = cells;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public List<BGCell> getCells() {
        return cells;
    }
}
