package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * A cube read whose cells are worked out by rules: a cell a rule's left side covers takes the
 * rule's value, the others their stored value.
 */
public class AlgoCalcRequest extends QueryRequest {

    private static final long serialVersionUID = 1L;

    /**
     * The rules are never null: this start value and setRules both give an empty list instead.
     */
    private List<RuleDto> rules = new ArrayList<>(4);
    /**
     * The options are never null: setOptions replaces null with default options.
     */
    private Options options = new Options();

    public AlgoCalcRequest() {
    }

    /**
     * This constructor uses no view map.
     */
    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this(modelId, datasetId, null, memberInfo, rules);
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        // The dimensions stay null here, which means the dataset's dimensions. of() sets them
        // afterwards.
        super(modelId, datasetId, viewMap, memberInfo, null);
        setRules(rules);
    }

    /**
     * A rule calculation over the scope of a query, with no rules yet.
     */
    public static AlgoCalcRequest of(QueryRequest request) {
        // The view map and member map are the query's own objects, not copies. The rules start
        // empty.
        AlgoCalcRequest algoCalcRequest = new AlgoCalcRequest(request.getModelId(), request.getDatasetId(), request.getViewMap(), request.getMemberInfo(), null);
        algoCalcRequest.setDimensions(request.getDimensions());
        return algoCalcRequest;
    }

    public List<RuleDto> getRules() {
        return rules;
    }

    public void setRules(List<RuleDto> rules) {
        this.rules = rules == null ? new ArrayList<>(0) : rules;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options == null ? new Options() : options;
    }
}
