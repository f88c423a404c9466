/*
 * Describes one business rule as shown on a report: its id, number, name, formula string, the
 * functions it uses, a main dimension number, the single left member and the list of right
 * members. It can also point to an earlier rule object and carry a member key named
 * beforeRightMemberKey, so rule objects can be chained through beforeReportShowBizRuleBo. Every
 * value is stored by reference and nothing is checked.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

public class ReportShowBizRuleBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String beforeRightMemberKey;
    /**
     * A link to another object of this same type. Following it repeatedly walks back rule by rule
     * until it is null, and this class never follows it itself.
     */
    private ReportShowBizRuleBo beforeReportShowBizRuleBo;
    /**
     * There is one left member but a list of right members. Each member also has its own isLeft
     * flag, which this class does not check against the field the member is stored in.
     */
    private List<ReportShowBizRuleMemberBo> rightMembers;
    private ReportShowBizRuleMemberBo leftMember;
    private Long id;
    private String number;
    private String name;
    private String formulaString;
    /**
     * Holds the rule's RuleFunction objects, which RuleFunctionFactory can create by name, from a
     * stored row or from JSON. The name is singular but the field is a list.
     */
    private List<RuleFunction> function;
    /**
     * A dimension number stored as given. Nothing checks it against the dimensions of the members.
     */
    private String mainDimensionNum;

    public String getBeforeRightMemberKey() {
        return beforeRightMemberKey;
    }

    public void setBeforeRightMemberKey(String beforeRightMemberKey) {
        this.beforeRightMemberKey = beforeRightMemberKey;
    }

    public ReportShowBizRuleBo getBeforeReportShowBizRuleBo() {
        return beforeReportShowBizRuleBo;
    }

    public void setBeforeReportShowBizRuleBo(ReportShowBizRuleBo beforeReportShowBizRuleBo) {
        this.beforeReportShowBizRuleBo = beforeReportShowBizRuleBo;
    }

    public List<ReportShowBizRuleMemberBo> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(List<ReportShowBizRuleMemberBo> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public ReportShowBizRuleMemberBo getLeftMember() {
        return leftMember;
    }

    public void setLeftMember(ReportShowBizRuleMemberBo leftMember) {
        this.leftMember = leftMember;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public List<RuleFunction> getFunction() {
        return function;
    }

    public String getMainDimensionNum() {
        return mainDimensionNum;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setMainDimensionNum(String mainDimensionNum) {
        this.mainDimensionNum = mainDimensionNum;
    }

    public void setFunction(List<RuleFunction> function) {
        this.function = function;
    }
}
