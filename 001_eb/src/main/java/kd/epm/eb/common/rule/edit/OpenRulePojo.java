/*
 * Gathers what is needed to open rules: an open type as a string, model and business model ids, a
 * list of rule ids, a read-only flag and an ignore-check flag.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class OpenRulePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The type is kept as a plain string. OpenRulePojoTypeEnum lists COPY, EDIT, NEW, PREVIEW and
     * RULE_BATCH, but nothing here ties the string to those names.
     */
    private String typeString;
    private Long modelIdLong;
    private Long businessModelIdLong;
    private List<Long> ruleIdLongList;
    private boolean readonlyBoolean;
    /**
     * This is a boxed Boolean, so it can be null as well as true or false. Unboxing it straight
     * into a boolean throws NullPointerException when it is null.
     */
    private Boolean ignoreCheckResultBoolean;

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public List<Long> getRuleIdLongList() {
        return ruleIdLongList;
    }

    public void setRuleIdLongList(List<Long> ruleIdLongList) {
        this.ruleIdLongList = ruleIdLongList;
    }

    public void setReadonlyBoolean(boolean readonlyBoolean) {
        this.readonlyBoolean = readonlyBoolean;
    }

    public Boolean getIgnoreCheckResultBoolean() {
        return ignoreCheckResultBoolean;
    }

    /**
     * 只打开一条规则：规则 id 列表设为这一条。
     */
    public void singleRuleIdLong(Long ruleIdLong) {
        // Builds a fresh one-element list and replaces the whole list, so earlier ids are dropped.
        // For example, a list holding 5 and 7 becomes just 9 after singleRuleIdLong(9). A null id
        // is still added as the single element.
        List<Long> ids = new java.util.ArrayList<>(1);
        ids.add(ruleIdLong);
        this.ruleIdLongList = ids;
    }
}
