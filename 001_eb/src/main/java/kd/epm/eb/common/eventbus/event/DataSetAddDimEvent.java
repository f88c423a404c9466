package kd.epm.eb.common.eventbus.event;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dimensions were added to a dataset, so the analysis canvases on it are to get the none member
 * of each new dimension.
 */
public class DataSetAddDimEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long dataSetId;
    /** The added dimensions: dimension id to dimension number. */
    private final Map<Long, String> dims;

    public DataSetAddDimEvent(Long dataSetId, Map<Long, String> dims) {
        this.dataSetId = dataSetId;
        // A null map becomes an empty one, so getDims never returns null; a given map is kept as
        // is, not copied.
        this.dims = dims == null ? new LinkedHashMap<>(0) : dims;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public Map<Long, String> getDims() {
        return dims;
    }
}
