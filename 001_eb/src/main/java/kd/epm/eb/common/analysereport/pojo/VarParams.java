/*
 * Accumulator used during variable parsing. The two id sets are final and are filled through their
 * getters, while the two maps can be filled in place or replaced through setters.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 分析报告变量解析时收集的参数：引用的维度组、条件，以及页面维成员和成员变量的取值（维度编码 -> 成员编码）。
 */
public class VarParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashSet drops a repeated id but keeps first-seen order, so a group that is referenced
     * twice is collected once.
     */
    private final Set<Long> dimMemberGroupIds = new LinkedHashSet<>(16);
    private final Set<Long> conditionIds = new LinkedHashSet<>(16);
    /**
     * Plain HashMap: its order is not kept, and putting a dimension code again replaces that
     * dimension's member code.
     */
    private Map<String, String> memberVarInfoMap = new HashMap<>(16);
    private Map<String, String> pageDimMembers = new HashMap<>(16);
    private Long modelId;

    public Set<Long> getDimMemberGroupIds() {
        return dimMemberGroupIds;
    }

    public Map<String, String> getMemberVarInfoMap() {
        return memberVarInfoMap;
    }

    public void setMemberVarInfoMap(Map<String, String> memberVarInfoMap) {
        this.memberVarInfoMap = memberVarInfoMap;
    }

    public Map<String, String> getPageDimMembers() {
        return pageDimMembers;
    }

    public void setPageDimMembers(Map<String, String> pageDimMembers) {
        this.pageDimMembers = pageDimMembers;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Set<Long> getConditionIds() {
        return conditionIds;
    }
}
