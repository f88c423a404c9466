/*
 * Rewrites saved business rules so they match the current model after member changes. For each
 * rule it reloads the referenced member records, refreshes member names and account data model
 * numbers, and rebuilds the scope conditions and functions. It then reparses the formula into left
 * and right MDX strings and saves both the rule records and their member records.
 * updateAfterMemberPaste finds the rules that quote the pasted members and passes their ids to
 * afterSave, which parses each formula through parsePojo and setPojo. A rule whose formula fails
 * to parse is saved with status false, and the remaining rules in the batch are still processed.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteReturnMsg;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MemberCutCheckUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CalcErrorInfo;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.parse.Parse2RPN;
import kd.epm.eb.business.expr.ParseException;

public class RuleUpdateServiceImpl {

    private static final Log log = LogFactory.getLog(RuleUpdateServiceImpl.class);
    /**
     * Created eagerly and shared by all callers; the class keeps no per-call state, so every call
     * builds its own maps.
     */
    private static final RuleUpdateServiceImpl instance = new RuleUpdateServiceImpl();

    private RuleUpdateServiceImpl() {
    }

    public static RuleUpdateServiceImpl getInstance() {
        return instance;
    }

    /**
     * Does nothing for a null or empty id set; otherwise asks MemberCutCheckUtil which BizRule
     * resources quote those members, and treats the returned values as rule ids.
     */
    public void updateAfterMemberPaste(Long modelId, Long dimensionId, Set<Long> dimMemberIds) {
        if(dimMemberIds == null || dimMemberIds.isEmpty()){
            return;
        }
        MemberQuoteReturnMsg returnMsg = MemberCutCheckUtil.checkMemberQuotes(
                modelId,
                dimensionId,
                dimMemberIds,
                MemberQuoteResourceEnum.BizRule
        );
        // Skipping an empty result keeps afterSave from fetching or creating the model cache,
        // which it does before its own empty check.
        if(!returnMsg.getResult().isEmpty()){
            afterSave(modelId, new ArrayList<>(returnMsg.getResult()));
        }
    }

    /**
     * Works in four passes: it loads the rule rows and their member rows, loads the function rows,
     * builds one FormulaPojo per rule, then parses each pojo and saves everything. Returns without
     * saving if no rule loads. Member lookups use the cache of the modelid argument, while each
     * pojo gets the model id of the first loaded rule, so all ids are expected to belong to that
     * one model.
     */
    @Deprecated
    public void afterSave(Long modelid, List<Object> pkids) {
        DynamicObject[] pojoDojs = null;
        List<DynamicObject> bizruleacc = new ArrayList<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelid);
        if (pkids != null && !pkids.isEmpty()) {
            pojoDojs = BusinessDataServiceHelper.load(pkids.toArray(), EntityMetadataCache.getDataEntityType("eb_bizruleset"));
        }
        if (pojoDojs == null || pojoDojs.length < 1) {
            return;
        }
        // Keyed by rule id string, then by member key, and handed to each rule's FormulaPojo.
        Map<String, Map<String, FormulaMemberPojo>> memberMapInfo = new HashMap<>(pkids.size());
        long modelId = pojoDojs[0].getLong("model.id");
        Map<String, Map<String, IRuleFunction>> functions = new HashMap<>(16);
        // One query loads the member rows of every rule in the batch instead of one query per
        // rule.
        DynamicObject[] membDojs = BusinessDataServiceHelper.load("eb_bizrulesetacc", "ruleid,memberkey,dimenstionjsonfix,dimenstionjsonvar", new QFilter("ruleid", "in", pkids).toArray());
        for (DynamicObject doj : membDojs) {
            String ruleid = doj.getString("ruleid");
            FormulaMemberPojo formulaMemberPojo = RuleManageJsonUtil.getRefDimMembers(doj.getString("dimenstionjsonfix"));
            formulaMemberPojo.setMemberKey(doj.getString("memberkey"));
            for (DimMemberPojo dimMemberPojo : formulaMemberPojo.getRefDimMembers()) {
                // An Account reference saved without a data model number is filled in from the
                // dataset that owns that account; an account no longer in the model cache is left
                // without one.
                if (dimMemberPojo.getDimNumber().equals(SysDimensionEnum.Account.getNumber()) && StringUtils.isEmpty(dimMemberPojo.getDataModelNumber())) {
                    Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), dimMemberPojo.getNumber());
                    if (accountMember != null) {
                        Dataset dataSet = DatasetServiceHelper.getInstance().queryDataSetByAccountId(accountMember.getId());
                        dimMemberPojo.setDataModelNumber(dataSet.getNumber());
                    }
                }
                // A member missing from the cache is only logged and keeps the name already
                // stored; its row is still rewritten and saved.
                Member member = modelCache.getMember(dimMemberPojo.getDimNumber(), dimMemberPojo.getNumber());
                if (member == null) {
                    log.info("budget-bizrule-log : member not found. obj id is " + doj.getLong("id"));
                    continue;
                }
                dimMemberPojo.setName(member.getName());
            }
            // If two rows of one rule share a member key, the later row replaces the earlier one
            // in the map, but both rows are still saved.
            Map<String, FormulaMemberPojo> members = memberMapInfo.computeIfAbsent(ruleid, k -> new HashMap<>(16));
            members.put(formulaMemberPojo.getMemberKey(), formulaMemberPojo);
            // Writes the refreshed names and data model numbers back into the row's JSON, so the
            // member update persists even if the rule's formula later fails to parse.
            doj.set("dimenstionjsonfix", RuleManageJsonUtil.writeInfoAsString(formulaMemberPojo));
            bizruleacc.add(doj);
        }
        DynamicObject[] functionObj = BusinessDataServiceHelper.load("eb_rulefunctionsentity", "ruleid,functionshowstr,functionkey,functioninfostr,functiontype", new QFilter("ruleid", "in", pkids).toArray());
        for (DynamicObject obj : functionObj) {
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(obj.getString("functionkey"), obj.getString("functioninfostr"), obj.getString("functiontype"));
            Long ruleId = obj.getLong("ruleid");
            ruleFunction.setBizRuleId(ruleId);
            // Keyed by the string form of the rule id so that the lookup by the rule's own id
            // string further down finds it; within a rule, a repeated function key keeps the last
            // row.
            functions.computeIfAbsent(ruleId.toString(), v -> new HashMap<>(16)).put(obj.getString("functionkey"), ruleFunction);
            ruleFunction.setFunctionShowStr(obj.getString("functionshowstr"));
        }
        List<FormulaPojo> pojos = new ArrayList<>(pojoDojs.length);
        // Lets the parse loop find the row behind each pojo by id, and holds every rule row for
        // the final save.
        Map<String, DynamicObject> dojMap = new HashMap<>(pojos.size());
        for (DynamicObject doj : pojoDojs) {
            String ruleid = doj.getString("id");
            dojMap.put(ruleid, doj);
            Map<String, FormulaMemberPojo> members = memberMapInfo.get(ruleid);
            String usescope = doj.getString("usescope");
            List<FormulaCondition> formulaConditions = new ArrayList<>(8);
            // Reads the scope in the format of getConditions2 first. If that throws, it falls back
            // to getConditions and merges the lists under condition0 and condition1. For example,
            // two conditions under condition0 and one under condition1 become a three-item list.
            try {
                if (StringUtils.isNotEmpty(usescope)) {
                    formulaConditions = RuleManageJsonUtil.getConditions2(usescope);
                }
            } catch (Exception e) {
                Map<String, List<FormulaCondition>> scopes = new HashMap<>(8);
                if (StringUtils.isNotEmpty(usescope)) {
                    scopes = RuleManageJsonUtil.getConditions(usescope);
                }
                if (scopes.get("condition0") != null) {
                    formulaConditions.addAll(scopes.get("condition0"));
                }
                if (scopes.get("condition1") != null) {
                    formulaConditions.addAll(scopes.get("condition1"));
                }
            }

            // Re-syncs each condition's dimension id with the cache, matched by number. For
            // example, a condition with number Entity and stored id 101, where the cache gives id
            // 205, is changed to 205.
            for (FormulaCondition condition : formulaConditions) {
                String dimensionNumber = condition.getDimensionNumber();
                Dimension dimension = modelCache.getDimension(dimensionNumber);
                if (!dimension.getId().equals(condition.getDimension())) {
                    condition.setDimension(dimension.getId());
                }
            }

            // A blank execute range means the rule applies to all members, through
            // LeafFeature.ALL.
            final LeafFeature leafFeature;
            String executerange = doj.getString("executerange");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(executerange)) {
                leafFeature = LeafFeature.of(executerange);
            } else {
                leafFeature = LeafFeature.ALL;
            }

            String _periodoffset = doj.getString("periodoffset");
            // A blank period offset gives an empty immutable map; otherwise the JSON is read as a
            // map.
            Map<String, Long> periodoffset = Collections.emptyMap();
            if (org.apache.commons.lang3.StringUtils.isNotBlank(_periodoffset)) {
                periodoffset = SerializationUtils.fromJsonString(_periodoffset, Map.class);
            }

            FormulaPojo pojo = new FormulaPojo(doj.getString("number"), doj.getString("formulastring"), formulaConditions, leafFeature, members, periodoffset, doj.getLong("bizctrlrange.id"));
            pojo.setId(ruleid);
            Map<String, IRuleFunction> ruleFunctions = functions.get(ruleid);
            // A rule with no function rows gets no setFunctions call and keeps the pojo's default.
            if (ruleFunctions != null) {
                pojo.setFunctions(ruleFunctions);
            }
            pojos.add(pojo);
        }

        for (FormulaPojo pojo : pojos) {
            DynamicObject pojoDoj = dojMap.get(pojo.getId());
            // Must be set before parsing, since parsePojo attaches this pojo to the expression
            // nodes.
            pojo.setModelId(modelId);
            String mdxLeft = null;
            String mdxRight = null;
            try {
                parsePojo(pojo, modelId);
                mdxLeft = pojo.getmdxLeftByParse();
                mdxRight = pojo.getmdxRightByParse();
                // A side that parses to an empty MDX string is treated as a failure, the same as a
                // parse exception.
                if (StringUtils.isEmpty(mdxLeft) || StringUtils.isEmpty(mdxRight)) {
                    throw new KDBizException(ResManager.loadResFormat("规则:%1升级出错", "BizRuleMapper_4", "epm-eb-formplugin", pojo.getNumber()));
                }
                // When the right side is a binary expression with operator SID 9, its MDX is
                // wrapped. For example, X becomes CoalesceEmpty(X).
                if (pojo.getRight() instanceof BinaryExpr && ((BinaryExpr) pojo.getRight()).getOperType().getSID() == 9) {
                    mdxRight = "CoalesceEmpty(" + mdxRight + ")";
                }
            } catch (Throwable e) {
                log.error("budget-bizrule-log : " + e.getMessage());
                pojoDoj.set("status", false);
                continue;
            }
            // Stores the scope in the form the parsed pojo reports, replacing whichever format was
            // read above.
            pojoDoj.set("usescope", RuleManageJsonUtil.writeValueAsString(pojo.getScopeInfos()));
            pojoDoj.set("mdxLeft", mdxLeft);
            pojoDoj.set("mdxRight", mdxRight);
        }
        // Member rows are saved only when any were loaded. The rule rows are always saved, because
        // reaching this point means at least one rule loaded.
        if (!bizruleacc.isEmpty()) {
            SaveServiceHelper.update(bizruleacc.toArray(new DynamicObject[0]));
        }
        SaveServiceHelper.update(dojMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * Parses the formula text into an expression tree and accepts only an assignment: a BinaryExpr
     * with operator SID 20 whose left side is an MdxMemberExpr. Any other shape throws
     * ParseException, which afterSave catches. The model cache is attached before the checks, so
     * it is set even on a rejected formula.
     */
    private static void parsePojo(FormulaPojo pojo, long modelId) {
        Parse2RPN parse2rpn = new Parse2RPN(pojo.getFormulaStr());
        parse2rpn.parse();
        IExpress expr = parse2rpn.getExpr();
        pojo.setModelCache(ModelCacheContext.getOrCreate(modelId));
        if (!(expr instanceof BinaryExpr)) {
            String error = CalcErrorInfo.formulaError("formula type mismatching . " + expr.getClass().getName());
            throw new ParseException(error);
        }
        BinaryExpr binaryExpr = (BinaryExpr) expr;
        // the formula must be an assignment (operator SID 20)
        if (binaryExpr.getOperType().getSID() != 20) {
            String error = CalcErrorInfo.formulaError("formula type mismatching . " + expr.getClass().getName());
            throw new ParseException(error);
        }
        if (!(binaryExpr.getLeft() instanceof MdxMemberExpr)) {
            String error = CalcErrorInfo.formulaError("formula left type mismatching . " + binaryExpr.getLeft().getClass().getName());
            throw new ParseException(error);
        }
        // The pojo is attached to each side before that side is stored on the pojo.
        setPojo(binaryExpr.getLeft(), pojo);
        MdxMemberExpr left = (MdxMemberExpr) binaryExpr.getLeft();
        pojo.setLeft(left);
        setPojo(binaryExpr.getRight(), pojo);
        pojo.setRight(binaryExpr.getRight());
    }

    /**
     * Attaches the pojo to the top node of a formula side when that node is a binary, member,
     * condition or function expression. Number literals are skipped, and any other node type
     * throws ParseException, which marks the rule as failed in afterSave.
     */
    private static void setPojo(IExpress expr, FormulaPojo pojo) {
        if (expr instanceof BinaryExpr) {
            BinaryExpr binaryExpr = (BinaryExpr) expr;
            binaryExpr.setPojo(pojo);
        } else if (expr instanceof MdxMemberExpr) {
            MdxMemberExpr memberExpr = (MdxMemberExpr) expr;
            memberExpr.setPojo(pojo);
        } else if (expr instanceof ConditionExpr) {
            ConditionExpr ifExpr = (ConditionExpr) expr;
            ifExpr.setPojo(pojo);
        } else if (expr instanceof NumberExpr) {
            // number literals need no pojo
        } else if (expr instanceof FunctionExpr) {
            FunctionExpr otherFun = (FunctionExpr) expr;
            otherFun.setPojo(pojo);
        } else {
            String error = CalcErrorInfo.formulaError("formula right type mismatching . " + expr.getClass().getName());
            throw new ParseException(error);
        }

    }


}
