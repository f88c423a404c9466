/*
 * Gathers the raw records loaded for rules: rule records, formula member records, formula member
 * records tied to functions, function records and member quote entries. Apart from the quote
 * entries, each list holds untyped DynamicObject records rather than typed objects.
 */
package kd.epm.eb.common.rule.edit;

import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import java.io.Serializable;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class RuleGatherPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DynamicObject> ruleDojList;
    private List<DynamicObject> formulaMemberDojList;
    /**
     * This list is kept apart from formulaMemberDojList. Code that needs every formula member has
     * to read both lists, and neither list is merged into the other here.
     */
    private List<DynamicObject> formulaMemberDojByFunction;
    private List<DynamicObject> functionDojList;
    /**
     * Because the class is Serializable, serializing a holder requires the DynamicObject and
     * MemberQuoteDao elements to be serializable as well.
     */
    private List<MemberQuoteDao> memberQuoteDaoList;

    public List<DynamicObject> getRuleDojList() {
        return ruleDojList;
    }

    public void setRuleDojList(List<DynamicObject> ruleDojList) {
        this.ruleDojList = ruleDojList;
    }

    public List<DynamicObject> getFormulaMemberDojList() {
        return formulaMemberDojList;
    }

    public void setFormulaMemberDojList(List<DynamicObject> formulaMemberDojList) {
        this.formulaMemberDojList = formulaMemberDojList;
    }

    public List<DynamicObject> getFormulaMemberDojByFunction() {
        return formulaMemberDojByFunction;
    }

    public void setFormulaMemberDojByFunction(List<DynamicObject> formulaMemberDojByFunction) {
        this.formulaMemberDojByFunction = formulaMemberDojByFunction;
    }

    public List<DynamicObject> getFunctionDojList() {
        return functionDojList;
    }

    public void setFunctionDojList(List<DynamicObject> functionDojList) {
        this.functionDojList = functionDojList;
    }

    public List<MemberQuoteDao> getMemberQuoteDaoList() {
        return memberQuoteDaoList;
    }

    public void setMemberQuoteDaoList(List<MemberQuoteDao> memberQuoteDaoList) {
        this.memberQuoteDaoList = memberQuoteDaoList;
    }
}
