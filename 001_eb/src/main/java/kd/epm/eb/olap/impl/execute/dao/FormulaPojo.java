/*
 * Holds one rule's stored data and its parsed left and right sides, and turns them into query
 * text. The constructor fixes the stored data and replaces a missing scope list or member map with
 * an empty one. The id, functions, model id and model cache are set afterwards through setters.
 * Left and right stay null until a parse calls setLeft and setRight. memberToMdx reads only the
 * members map. The two getmdx...ByParse methods return their side's toOlap text, or null if that
 * side has not been set.
 */
package kd.epm.eb.olap.impl.execute.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.olap.LeafFeature;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;

/**
 * A stored business rule as the formula engine reads it: its formula, scope, member items and
 * functions, and, once parsed, its left and right sides, from which the MDX text is made.
 */
public class FormulaPojo {

    /**
     * Not final and not set by the constructor, so it stays null until setId is called.
     */
    private String id;
    private final String number;
    private final String formulaStr;
    private final List<FormulaCondition> scopeInfos;
    private final LeafFeature leafFeature;
    private final Map<String, FormulaMemberPojo> members;
    private final Map<String, Long> periodOffset;
    private final Long bizCtrlRangeId;
    /**
     * Starts as an empty map, but setFunctions puts the caller's map in its place as given, so it
     * may be null afterwards.
     */
    private Map<String, IRuleFunction> functions = new HashMap<>(4);
    private long modelId;
    private IModelCacheHelper modelCache;
    private MdxMemberExpr left;
    private IExpress right;

    /**
     * Only scopeInfos and members get empty defaults, so getScopeInfos and memberToMdx need no
     * null check. The period offsets, leaf feature and control range are kept as given and may be
     * null.
     */
    public FormulaPojo(String number, String formulaStr, List<FormulaCondition> scopeInfos, LeafFeature leafFeature,
                       Map<String, FormulaMemberPojo> members, Map<String, Long> periodOffset, Long bizCtrlRangeId) {
        this.number = number;
        this.formulaStr = formulaStr;
        this.scopeInfos = scopeInfos == null ? new ArrayList<>(0) : scopeInfos;
        this.leafFeature = leafFeature;
        this.members = members == null ? new HashMap<>(0) : members;
        this.periodOffset = periodOffset;
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    /**
     * The MDX tuple of a member item: its dimension members, e.g. ([Account].[A01],[Entity].[E1]).
     * An item the rule does not hold keeps its formula text.
     */
    public String memberToMdx(String key) {
        FormulaMemberPojo member = members.get(key);
        // An unknown key, or an item with a null or empty member list, keeps its placeholder; for
        // example, key k1 with no entry gives MBR:[k1].
        if (member == null || member.getRefDimMembers() == null || member.getRefDimMembers().isEmpty()) {
            return "MBR:[" + key + "]";
        }
        // Members are joined in list order inside one pair of parentheses, so a single member
        // still gets them, as in ([Account].[A01]).
        StringJoiner tuple = new StringJoiner(",", "(", ")");
        for (DimMemberPojo dimMember : member.getRefDimMembers()) {
            tuple.add("[" + dimMember.getDimNumber() + "].[" + dimMember.getNumber() + "]");
        }
        return tuple.toString();
    }

    /**
     * Returns null until a parse has called setLeft, so the left side must be parsed before its
     * text is read.
     */
    public String getmdxLeftByParse() {
        return left == null ? null : left.toOlap();
    }

    /**
     * Returns null until setRight has been called, in the same way as the left side.
     */
    public String getmdxRightByParse() {
        return right == null ? null : right.toOlap();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    /**
     * The rule's scope conditions.
     */
    public List<FormulaCondition> getScopeInfos() {
        return scopeInfos;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public Map<String, FormulaMemberPojo> getMembers() {
        return members;
    }

    public Map<String, Long> getPeriodOffset() {
        return periodOffset;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public Map<String, IRuleFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(Map<String, IRuleFunction> functions) {
        this.functions = functions;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * The model id is a primitive long, so it reads 0 until it is set here.
     */
    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public MdxMemberExpr getLeft() {
        return left;
    }

    public void setLeft(MdxMemberExpr left) {
        this.left = left;
    }

    public IExpress getRight() {
        return right;
    }

    public void setRight(IExpress right) {
        this.right = right;
    }
}
