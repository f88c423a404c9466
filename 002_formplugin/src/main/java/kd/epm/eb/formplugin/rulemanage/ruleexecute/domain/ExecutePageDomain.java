/*
 * Serializable state for one execution-case page: the model and business model ids, the case, the
 * dimension order of its filter bar, and the list of rule nodes. Two helpers find and remove rule
 * nodes in that list, and both treat a null or empty list as "nothing there".
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ExecutePageDomain implements Serializable {
    private static final long serialVersionUID = -8037034516654402114L;
    /**
     *  模型ID
     */
    private long modelId;
    /**
     * 业务模型ID
     */
    private long bizModelId;
    /**
     *  执行方案
     */
    private ExecuteCase executeCase;
    /**
     * 执行方案筛选栏的维度排序
     */
    private String[] dimSort;
    /**
     * 执行方案的规则列表，包含规则和维度
     */
    private List<ExecuteVo> executeVoList;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public ExecuteCase getExecuteCase() {
        return executeCase;
    }

    public void setExecuteCase(ExecuteCase executeCase) {
        this.executeCase = executeCase;
    }

    public String[] getDimSort() {
        return dimSort;
    }

    public void setDimSort(String[] dimSort) {
        this.dimSort = dimSort;
    }

    public List<ExecuteVo> getExecuteVoList() {
        return executeVoList;
    }

    public void setExecuteVoList(List<ExecuteVo> executeVoList) {
        this.executeVoList = executeVoList;
    }

    /**
     * Linear scan that returns the first node whose ruleId matches; the long argument is boxed to
     * Long, so Long.equals compares values. Returns null when the list is null or empty, or when
     * no node matches.
     */
    public ExecuteVo getExecuteVo(long bizruleId){
        if (CollectionUtils.isNotEmpty(executeVoList)){
            return executeVoList.stream().filter(ev -> ev.getRuleId().equals(bizruleId)).findFirst().orElse(null);
        }
        return null;
    }

    /**
     * List.remove relies on ExecuteVo.equals, which compares ruleDto ids only, so a different
     * instance with the same rule id removes the first such element. Returns false for a null
     * argument, a null or empty list, or no match.
     */
    public boolean removeExecuteVo(ExecuteVo oldVo){
        if (CollectionUtils.isNotEmpty(executeVoList) && oldVo != null){
            return executeVoList.remove(oldVo);
        }
        return false;
    }
}
