/*
 * Holds an execution case's identity, model, business model and rule count, as
 * ExecuteRuleServiceImpl.queryPageDomain fills them from the case record.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.io.Serializable;

/**
 * An execution case (eb_bizruledimfilter): the rules run together, in order, over their ranges.
 * Passed to the case summary form as JSON.
 */
public class ExecuteCase implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Id of the eb_bizruledimfilter record.
     */
    private Long id;
    private String number;
    private String name;
    /**
     * Model and business model ids; they stay null when the case has none, and the page domain
     * uses 0 instead.
     */
    private Long modelId;
    private Long bizModelId;
    /** 方案中的规则数量 */
    private Long ruleAmount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getRuleAmount() {
        return ruleAmount;
    }

    public void setRuleAmount(Long ruleAmount) {
        this.ruleAmount = ruleAmount;
    }
}
