/*
 * Prepares check formulas for evaluation. parse turns each quoted span into an @MGE(...) group and
 * builds an expression tree with Parse2RPN. fillExprRefMembers then walks that tree once: it gives
 * each member and member group a key and an ExamineItem, and it records the member numbers the
 * formula refers to, grouped by dataset id and dimension. tryOnceMockCheck runs a parsed tree
 * against mock data and rejects formulas that do not return a Boolean. The parseDimRangeStrToMap
 * overloads turn a serialized dimension range into sets of member numbers for each dimension. Keys
 * come from the size of examineItemList, so they are unique only within the one list passed
 * through the whole walk.
 */
package kd.epm.eb.business.examinev2;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Cube;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.MockDataReader;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.face.IParse;
import kd.epm.eb.business.expr.parse.Parse2RPN;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ExamineUtils {

    public static IExpress parse(String script) {
        script = dillFormulaString(script);
        IParse parse2rpn = new Parse2RPN();
        parse2rpn.parse(script);
        return parse2rpn.getExpr();
    }

    private static String dillFormulaString(String script) {
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        for (char c : script.toCharArray()) {
            if (c == '"') {
                if (i % 2 == 0) {
                    stringBuilder.append("@MGE(");
                } else {
                    stringBuilder.append(")");
                }
                i++;
            } else {
                stringBuilder.append(c);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 如果自定义交易条件，且包含多个科目的情况下，1)每个科目对其他维度的引用；2）在check页签支持多个科目同一个维度的圈定情况下，要给每个科目分配key，设置在条件表达式上，具体见 {@link MemberExpr#getMemberKey()}
     */
    public static void fillExprRefMembers(IExpress expr, Map<Long, Map<String, Set<String>>> exprRefMembers, List<ExamineItem> examineItemList,
                                          FillEnvironment fillEnvironment) {
        if (expr == null) {
            return;
        }
        // Only the node passed in keeps the caller's top flag; every child is visited with
        // pushTop(), so all nested nodes get top false.
        expr.setTop(fillEnvironment.isTop());
        if (expr instanceof ConditionExpr) {
            ConditionExpr _expr = (ConditionExpr) expr;
            // Of a condition node, only the condition and the first entry of its left and right
            // lists are walked.
            fillExprRefMembers(_expr.getCondition(), exprRefMembers, examineItemList, fillEnvironment.pushTop());
            fillExprRefMembers(_expr.getLefts().get(0), exprRefMembers, examineItemList, fillEnvironment.pushTop());
            fillExprRefMembers(_expr.getRights().get(0), exprRefMembers, examineItemList, fillEnvironment.pushTop());
        } else if (expr instanceof FunctionExpr) {
            FunctionExpr _expr = (FunctionExpr) expr;
            List<IExpress> params = _expr.getParams();
            if (params != null) {
                for (IExpress param : params) {
                    fillExprRefMembers(param, exprRefMembers, examineItemList, fillEnvironment.pushTop());
                }
            }
        } else if (expr instanceof BinaryExpr) {
            BinaryExpr _expr = (BinaryExpr) expr;
            fillExprRefMembers(_expr.getLeft(), exprRefMembers, examineItemList, fillEnvironment.pushTop());
            fillExprRefMembers(_expr.getRight(), exprRefMembers, examineItemList, fillEnvironment.pushTop());
        } else if (expr instanceof MemberGroupExpr) {
            // The casts make Java pick the private overloads; without them this call would resolve
            // to this method again and never end. Both overloads take the next key from the shared
            // list size, so in a binary node with a group on the left and a member on the right
            // the group gets MGE0 and the member ME1.
            fillExprRefMembers((MemberGroupExpr) expr, exprRefMembers, examineItemList, fillEnvironment.pushTop());
        } else if (expr instanceof MemberExpr) {
            fillExprRefMembers((MemberExpr) expr, exprRefMembers, examineItemList, fillEnvironment.pushTop());
        }
    }

    private static void fillExprRefMembers(MemberGroupExpr expr, Map<Long, Map<String, Set<String>>> exprRefMembers, List<ExamineItem> examineItemList,
                                           FillEnvironment fillEnvironment) {
        // The item's dataset defaults to the main one but switches to the dataset of the first
        // Account member found in the group.
        Long currentDataSetId = fillEnvironment.getMainDataSetId();
        IModelCacheHelper modelCache = fillEnvironment.getModelCache();
        for (MemberExpr member : expr.getMembers()) {
            String dimNumber = member.getDimNumber();
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), member.getNumber());
                currentDataSetId = accountMember.getDatasetId();
                break;
            }
        }
        Map<String, String> members = Maps.newLinkedHashMap();
        String memberKey = "MGE" + examineItemList.size();
        examineItemList.add(new ExamineItem(memberKey, currentDataSetId, members, fillEnvironment.isCheckItem()));
        expr.setMemberKey(memberKey);

        // Reference sets are shared by all nodes of the walk, so a member used twice is recorded
        // once; linked collections keep first-use order.
        Map<String, Set<String>> currentDataSetRefMembers = exprRefMembers.computeIfAbsent(currentDataSetId, v -> Maps.newLinkedHashMap());
        Set<String> currentDataSetDims = modelCache.getDimensionMap(currentDataSetId).keySet();

        List<MemberExpr> realMembers = Lists.newLinkedList();
        boolean needRealMember = false;
        for (MemberExpr member : expr.getMembers()) {
            String dimNumber = member.getDimNumber();
            String memNumber = member.getNumber();
            // Members of dimensions the chosen dataset lacks are left out of members, the
            // reference map and realMembers, and they force realMembers to be set.
            if (currentDataSetDims.contains(dimNumber)) {
                // A variable is replaced by its resolved member number everywhere it is recorded;
                // the formatted message names the examine number, dimension and variable and is
                // handed to the conversion.
                if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
                    //圈定成员为变量时，换成变量的真实成员
                    String msg = ResManager.loadResFormat("勾稽关系[%1]使用到的%2维度变量%3没有设置值，请在方案中设置。", "ReportVarUtil_0", "epm-eb-spread", fillEnvironment.getExamineDto().getNumber(), dimNumber, memNumber);
                    String realMemberNumber = ReportVarUtil.transVarNumToRealNum(modelCache.getModelobj().getId(), dimNumber, memNumber, fillEnvironment.getVarValues(), msg);
                    members.put(dimNumber, realMemberNumber);
                    currentDataSetRefMembers.computeIfAbsent(dimNumber, v -> Sets.newLinkedHashSet()).add(realMemberNumber);
                    // A new MemberExpr carrying the resolved number takes the variable's place in
                    // realMembers, while the group's own member list is left unchanged.
                    MemberExpr e=new MemberExpr();
                    e.setDimNumber(dimNumber);
                    e.setNumber(realMemberNumber);
                    realMembers.add(e);
                    needRealMember = true;
                }else{
                    realMembers.add(member);
                    members.put(dimNumber, memNumber);
                    currentDataSetRefMembers.computeIfAbsent(dimNumber, v -> Sets.newLinkedHashSet()).add(memNumber);
                }
            } else {
                needRealMember = true;
            }
        }
        // realMembers is set only when a member was dropped or replaced; otherwise the group keeps
        // using its own members.
        if(needRealMember) {
            expr.setRealMembers(realMembers);
        }

        // The group keeps the full dimension set of its dataset, not just the dimensions it names.
        expr.setDims(currentDataSetDims);
    }

    private static void fillExprRefMembers(MemberExpr expr, Map<Long, Map<String, Set<String>>> exprRefMembers, List<ExamineItem> examineItemList, FillEnvironment fillEnvironment) {
        Long currentDataSetId = fillEnvironment.getMainDataSetId();
        IModelCacheHelper modelCache = fillEnvironment.getModelCache();
        // A lone Account member moves the item to that account's dataset; any other dimension
        // stays on the main dataset.
        if (SysDimensionEnum.Account.getNumber().equals(expr.getDimNumber())) {
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), expr.getNumber());
            currentDataSetId = accountMember.getDatasetId();
        }

        Map<String, String> members = Maps.newLinkedHashMap();
        String memberKey = "ME" + examineItemList.size();
        examineItemList.add(new ExamineItem(memberKey, currentDataSetId, members, fillEnvironment.isCheckItem()));
        expr.setMemberKey(memberKey);

        Map<String, Set<String>> currentDataSetRefMembers = exprRefMembers.computeIfAbsent(currentDataSetId, v -> Maps.newLinkedHashMap());
        // Unlike the group overload, the dimension is recorded even when the dataset lacks it, and
        // variables are not resolved.
        currentDataSetRefMembers.computeIfAbsent(expr.getDimNumber(), v -> Sets.newLinkedHashSet()).add(expr.getNumber());
        members.put(expr.getDimNumber(), expr.getNumber());
    }

    /**
     * 解析维度圈定范围
     *
     * @param rangediminfo 维度圈定范围信息
     * @param modelId      模型的id
     * @param bizModelId   业务模型的id
     * @return 返回解析好的维度信息   key:维度编码  values:成员编码set
     */
    public static Map<String, Set<String>> parseDimRangeStrToMap(String rangediminfo, Long modelId, Long bizModelId) {
        // 解析范围维度对象
        Map<String, List<MemberCondition>> parseDimRangeMap = ObjectSerialUtil.parseObject(rangediminfo, new TypeReference<Map<String, List<MemberCondition>>>() {
        }, new Feature[0]);
        // 获取成员属性缓存服务实例
        final MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        //获取模型缓存服务实例
        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The JSON becomes dimension number to condition list, and the model-level caches are
        // fetched here so the overload below can be reused with caches the caller already holds.
        return parseDimRangeStrToMap(parseDimRangeMap, memberPropCache, modelCache, bizModelId);
    }

    /**
     * 解析维度圈定范围
     *
     * @return 返回解析好的维度信息   key:维度编码  values:成员编码set
     */
    public static Map<String, Set<String>> parseDimRangeStrToMap(Map<String, List<MemberCondition>> parseDimRangeMap, MemberPropCache memberPropCache,
                                                                 IModelCacheHelper modelCache, Long bizModelId) {
        // View ids are looked up by dimension number; a dimension with no view passes null into
        // the range analysis.
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(bizModelId);
        // 维度编码和成员编码集合映射的
        Map<String, Set<String>> dimMapMembNums = new HashMap<>(parseDimRangeMap.size());
        // 获取成员编码
        for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
            String dimNum = entry.getKey();
            Set<String> members = AnalyzeRangeUtils.analyzeMemberConditionToMember2(dimNum, viewMap.get(dimNum),
                    entry.getValue(), modelCache, memberPropCache, null, false);
            // Dimensions whose conditions resolve to no members are omitted, so a missing key
            // means an empty range.
            if (!CollectionUtils.isEmpty(members)) {
                dimMapMembNums.put(dimNum, members);
            }
        }
        return dimMapMembNums;
    }

    public static void tryOnceMockCheck(IExpress express, Long modelId) {
        Evaluator evaluator = new Evaluator();
        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // The reader, function factory, an empty-dimension cube and the model cache are all set
        // before init, and init runs before calc.
        evaluator.setDataReader(new MockDataReader());
        evaluator.setFunCalcFactory(FunCalcFactory.getInstance());

        Cube cube = new Cube();
        cube.setDimensionList(new ArrayList<>());
        evaluator.setCube(cube);
        evaluator.setModelCache(modelCache);

        express.init(evaluator);
        express.calc(evaluator);

        // The check happens after calc, so a formula that fails during the mock run throws from
        // calc before this point.
        if (express.getReturnType() != Type.Boolean) {
            throw new KDBizException(ResManager.loadResFormat("勾稽关系返回值必须为Boolean,当前返回值[%1]", "ExamineCheckServiceHelper_3", "epm-eb-business", express.getReturnType()));
        }
    }
}
