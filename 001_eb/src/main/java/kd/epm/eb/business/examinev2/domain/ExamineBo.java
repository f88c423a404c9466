/*
 * Working context for checking one examine relation under a given business model and scheme
 * variable values. Each derived piece is built on first request and then kept: the parsed
 * expression, the model cache, the effective scopes and the members the formula refers to.
 * getScopes turns dimension variables into real member numbers using the business model's views.
 * initRefMembers walks the parsed expression once and fills five related structures together.
 */
package kd.epm.eb.business.examinev2.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.business.examinev2.FillEnvironment;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * 勾稽关系单元校验上下文
 */
public class ExamineBo {
    // bo对应的勾稽关系
    private final ExamineDto examineDto;

    // 本次校验执行计划的方案参数
    private Map<String, Map<String, String>> varValues;

    // 校验上下文对应的业务模型id
    private Long busModelId;

    // 模型缓存
    private IModelCacheHelper modelCache;
    // 勾稽关系公式解析后的表达式
    private IExpress expr;
    // 勾稽关系定义的验证的数据范围
    private Map<String, Set<String>> scopes;

    // 懒加载 表达式引用成员
    private Map<Long, Map<String,Set<String>>> exprRefMembers;
    /**
     * One item per member the formula refers to.
     */
    private List<ExamineItem> examineItemList;
    private Map<String,ExamineItem> examineItemMap;
    private Set<String> usedDimNumbers;
    /**
     * Member key to the dimension numbers of that item's dataset.
     */
    private Map<String,Set<String>> memberKeyUsedDimMap;

    public ExamineBo(ExamineDto examineDto, long busModelId, Map<String, Map<String, String>> varValues) {
        this.examineDto = examineDto;
        this.busModelId = busModelId;
        this.varValues = varValues;
    }


    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public IExpress getExpr() {
        if (expr == null) {
            // Parsed once and reused by initRefMembers.
            expr = ExamineUtils.parse(examineDto.getFormulaStr());
        }
        return expr;
    }

    /**
     * 获取模型缓存(模型范围内线程复用)
     */
    public IModelCacheHelper getModelCache() {
        if (modelCache == null) {
            // Keyed by the relation's own model id, not by busModelId.
            modelCache = ModelCacheContext.getOrCreate(examineDto.getModelId());
        }
        return modelCache;
    }

    /**
     * 获取成员的范围,需要塞入成员变量的值
     */
    public Map<String, Set<String>> getScopes() {
        if (scopes == null) {
            if (MapUtils.isEmpty(examineDto.getVarConditions())) {
                // Without variables, the relation's own scope map is returned directly and shared
                // rather than copied.
                scopes = examineDto.getScopes();
            } else {
                // 基础模型缓存
                IModelCacheHelper modelCache = getModelCache();
                // Views come from the business model so each dimension's variable member is
                // resolved in the right view.
                Map<String, Long> viewMap = modelCache.getViewsByBusModel(getBusModelId());
                scopes = new HashMap<>(16);
                // 拷贝 examineDto.getScopes()
                examineDto.getScopes().forEach((k, v) -> scopes.put(k, new HashSet<>(v)));
                // 处理变量范围
                for (Map.Entry<String, List<MemberCondition>> entry : examineDto.getVarConditions().entrySet()) {
                    String dimNumber = entry.getKey();
                    Set<String> scope = scopes.computeIfAbsent(dimNumber, v -> new HashSet<>(16));
                    for (MemberCondition memberCondition : entry.getValue()) {
                        // The message is built up front and passed in for the case where the
                        // variable has no value in the scheme.
                        String msg = ResManager.loadResFormat("勾稽关系[%1]使用到的%2维度变量%3没有设置值，请在方案中设置。", "ReportVarUtil_0", "epm-eb-spread", examineDto.getNumber(), dimNumber, memberCondition.getNumber());
                        String realMemberNumber = ReportVarUtil.transVarNumToRealNum(examineDto.getModelId(), dimNumber, memberCondition.getNumber(), varValues, msg);
                        // 转换为实际成员并获取成员
                        List<Member> member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), realMemberNumber, Integer.parseInt(memberCondition.getRange()));
                        // Resolved members are added to any fixed members already in the
                        // dimension's scope.
                        scope.addAll(member.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                    }
                }
            }
        }
        return scopes;
    }

    public Long getBusModelId() {
        return busModelId;
    }


    /**
     * The five lazy getters share initRefMembers, so the first call to any of them builds all five
     * fields at once.
     */
    public Map<Long, Map<String, Set<String>>> getExprRefMembers(){
        if (exprRefMembers == null) {
            initRefMembers();
        }
        return exprRefMembers;
    }

    public List<ExamineItem> getExamineItemList(){
        if (examineItemList == null) {
            initRefMembers();
        }
        return examineItemList;
    }

    public Map<String, ExamineItem> getExamineItemMap(){
        if (examineItemMap == null) {
            initRefMembers();
        }
        return examineItemMap;
    }

    public Set<String> getUsedDimNumbers(){
        if (usedDimNumbers == null) {
            initRefMembers();
        }
        return usedDimNumbers;
    }

    public Map<String, Set<String>> getMemberKeyUsedDimMap(){
        if (memberKeyUsedDimMap == null) {
            initRefMembers();
        }
        return memberKeyUsedDimMap;
    }

    /***
     * 读取公式并初始化引用的成员变量
     */
    private void initRefMembers(){
        // Every field is reassigned, so a second call would rebuild everything from scratch.
        exprRefMembers = new HashMap<>(16);
        examineItemList = new ArrayList<>(16);
        usedDimNumbers = new HashSet<>(16);
        memberKeyUsedDimMap = new HashMap<>(16);

        IExpress expr = getExpr();
        FillEnvironment fillEnvironment = new FillEnvironment(getModelCache(), examineDto, examineDto.getDatasetId(),varValues,true,true);
        ExamineUtils.fillExprRefMembers(expr, exprRefMembers, examineItemList, fillEnvironment);

        for(ExamineItem examineItem:examineItemList){
            // Calling getModelCache in the loop is cheap because it returns the instance cached on
            // first use.
            IModelCacheHelper modelCache = getModelCache();
            Long itemDatasetId = examineItem.getDatasetId();
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(itemDatasetId);

            // The key set stored here is a view of the dimension map, not a copy.
            memberKeyUsedDimMap.put(examineItem.getMemberKey(),dimensionMap.keySet());
            usedDimNumbers.addAll(dimensionMap.keySet());
        }

        // Two items with the same member key make toMap throw IllegalStateException, so keys must
        // be unique in examineItemList.
        examineItemMap = examineItemList.stream().collect(Collectors.toMap(ExamineItem::getMemberKey, v->v));
    }
}
