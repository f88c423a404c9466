package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One member item on the right side of a rule: its key, its stored members and, when a function
 * of the rule refers to it, that function's key and the dimensions the function resolves.
 */
public class RuleRightItemDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberKey;
    /**
     * Set to the stored member list of the item.
     */
    private List<FormulaMemberDto> formulaMemberList = new ArrayList<>(4);
    /** dimension to member numbers the item reads; null when the item's own members apply */
    private Map<String, Set<String>> filterRefMemberMap;
    /** dimensions whose members the referring function resolves */
    private List<String> skipDimList;
    /**
     * Key of the last function of the rule whose refMemKey names this item; null when none does.
     */
    private String refFunctionKey;

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public List<FormulaMemberDto> getFormulaMemberList() {
        return formulaMemberList;
    }

    public void setFormulaMemberList(List<FormulaMemberDto> formulaMemberList) {
        this.formulaMemberList = formulaMemberList;
    }

    public Map<String, Set<String>> getFilterRefMemberMap() {
        return filterRefMemberMap;
    }

    public void setFilterRefMemberMap(Map<String, Set<String>> filterRefMemberMap) {
        this.filterRefMemberMap = filterRefMemberMap;
    }

    public List<String> getSkipDimList() {
        return skipDimList;
    }

    public void setSkipDimList(List<String> skipDimList) {
        this.skipDimList = skipDimList;
    }

    public String getRefFunctionKey() {
        return refFunctionKey;
    }

    public void setRefFunctionKey(String refFunctionKey) {
        this.refFunctionKey = refFunctionKey;
    }
}
