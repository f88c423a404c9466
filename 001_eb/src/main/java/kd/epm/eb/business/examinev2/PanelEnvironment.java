/*
 * Mutable holder for one panel pass over rule or examine formulas: the model cache, maps of rule
 * members, examine members and functions by key, and a key generator. Every field is set through
 * its setter, and getters return the stored references unchanged. createKey is the only method
 * with logic; it numbers keys per instance under the current rule key.
 */
package kd.epm.eb.business.examinev2;

import java.util.Map;

import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;

public class PanelEnvironment {

    private String ruleKey;
    /**
     * Starts at 0 and is never reset, so changing ruleKey continues the same sequence instead of
     * restarting it.
     */
    private int count;
    /**
     * Only setExamineMemberBoMap assigns this map; until then the getter returns null.
     */
    private Map<String, ReportShowExamineMemberBo> examineMemberBoMap;

    /**
     * Post-increment returns the current count before raising it, so with ruleKey "R" successive
     * calls give "R`0", "R`1", "R`2"; a null ruleKey yields "null`0".
     */
    public String createKey() {
        return ruleKey + '`' + count++;
    }

    public void setRuleKey(String ruleKey) {
        this.ruleKey = ruleKey;
    }

    public void setExamineMemberBoMap(Map<String, ReportShowExamineMemberBo> examineMemberBoMap) {
        this.examineMemberBoMap = examineMemberBoMap;
    }

    public Map<String, ReportShowExamineMemberBo> getExamineMemberBoMap() {
        return examineMemberBoMap;
    }

    /**
     * Assigned only through setModelCache and read back unchanged by getModelCache.
     */
    private IModelCacheHelper modelCache;
    private Map<String, ReportShowBizRuleMemberBo> ruleMemberMap;
    private Map<String, RuleFunction> functionMap;

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    /**
     * The members of a business rule formula, keyed by their item key.
     */
    public Map<String, ReportShowBizRuleMemberBo> getRuleMemberMap() {
        return ruleMemberMap;
    }

    public void setRuleMemberMap(Map<String, ReportShowBizRuleMemberBo> ruleMemberMap) {
        this.ruleMemberMap = ruleMemberMap;
    }

    /**
     * The functions of a business rule formula, keyed by their function key.
     */
    public Map<String, RuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, RuleFunction> functionMap) {
        this.functionMap = functionMap;
    }
}
