/*
 * Holds three id sets: precursors, the current rule's ids and successors. It answers whether two
 * ids are linked through them. Callers fill the outer sets with the add methods and replace the
 * middle one with setCurrentRule, which keeps the given set itself. The isInit flag is only stored
 * and returned.
 */
package kd.epm.eb.business.bizrule;

import java.util.HashSet;
import java.util.Set;

/**
 * 用于根据业务规则中的源、目标、公式中调用的科目判定两个规则是否存在依赖关系
 */
public class AccountRelationTester {

    //是否成员变动后需要初始化
    private boolean isInit;
    // 表格依赖的维度成员+属性
    private Set<Long> precursors = new HashSet<>();
    // 当前规则中依赖的维度成员+属性，可以为多个
    private Set<Long> currentRule = new HashSet<>();
    // 使用该表格数据的维度成员+属性
    private Set<Long> successors = new HashSet<>();

    public AccountRelationTester(boolean isInit){
        this.isInit = isInit;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    public void addPrecursor(Long ruleId){
        precursors.add(ruleId);
    }

    public void addSuccessor(Long ruleId){
        successors.add(ruleId);
    }

    public void setCurrentRule(Set<Long> currentRule) {
        this.currentRule = currentRule;
    }

    public Set<Long> getCurrentRule() {
        return currentRule;
    }

    /**
     * 测试两个维度成员+属性是否存在依赖
     */
    public boolean testRelation(Long ruleId1, Long ruleId2){
        // The check is directional: with precursors {1} and current {2}, testRelation(1,2) is true
        // but testRelation(2,1) is false.
        if (precursors.contains(ruleId1)){
            if (currentRule.contains(ruleId2)){
                return true;
            }
        }
        // The second link runs from the current rule to a successor: current {2} and successors
        // {3} make testRelation(2,3) true.
        if (currentRule.contains(ruleId1)){
            if (successors.contains(ruleId2)){
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是依赖的来源
     */
    public boolean testPrecursor(Long ruleId){
        return precursors.contains(ruleId);
    }

    /**
     * 是否在依赖规则中
     */
    public boolean testCurrent(Long ruleId){
        return currentRule.contains(ruleId);
    }

    /**
     * 是否是依赖的目标
     */
    public boolean testSuccessor(Long ruleId){
        return successors.contains(ruleId);
    }

}
