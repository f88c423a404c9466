package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cube read: the model and dataset, the member numbers of each dimension to read (all their
 * combinations), the views members are resolved in and, when given, the dimensions of the cells
 * in their order.
 */
public class QueryRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long datasetId;
    private Map<String, Long> viewMap;
    /**
     * Each dimension number maps to its member numbers. The read covers their cross product: 2
     * members by 3 members read 6 cells.
     */
    private Map<String, Set<String>> memberInfo;
    private List<String> dimensions;

    /**
     * This constructor leaves every field null.
     */
    public QueryRequest() {
    }

    /**
     * This constructor uses no view map and the dataset's own dimensions.
     */
    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo) {
        this(modelId, datasetId, null, memberInfo, null);
    }

    /**
     * The maps and list are kept as given, not copied.
     */
    public QueryRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo, List<String> dimensions) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.viewMap = viewMap;
        this.memberInfo = memberInfo;
        this.dimensions = dimensions;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    /**
     * The dimensions of the cells read, in order; null for the dataset's dimensions.
     */
    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    @Override
    public String toString() {
        // The runtime class name is printed, so subclasses show up as themselves. viewMap and
        // dimensions are left out.
        return getClass().getSimpleName() + "{modelId=" + modelId + ", datasetId=" + datasetId + ", memberInfo=" + memberInfo + "}";
    }
}
