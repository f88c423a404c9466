package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.LambdaUtils;
import org.apache.commons.collections4.CollectionUtils;

/**智能管控公式规则验证工具类
 **/
public class RuleUtils {
    /**返回左右侧科目维度个数比较之结果的对象列表(有变量维度不返回)
     * @param modelIdLong 模型id
     * @param mainDimensionNumberString 主维度编码
     * @param ruleManageRowPojo 公式内容
     * @return 返回左右侧科目维度个数比较之结果的对象列表
     */
    public static List<CheckRangeItemPojo> getCheckRangeItemPojoList(Long modelIdLong, String mainDimensionNumberString,
                                                               RuleManageRowPojo ruleManageRowPojo){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        //是否科目主维公式
        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(mainDimensionNumberString);
        //非主维科目的范围信息
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        //左侧科目成员编码
        String leftAccountMemberNumberString = (String) LambdaUtils.get(()->{
            if(accountDimensionBoolean){
                //科目为主维度
                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                if(CollectionUtils.isEmpty(formulaPojoList)){
                    return null;
                }
                // The first formula token is the left account, and its number is the account
                // member number when account is the main dimension.
                FormulaPojo formulaPojo = formulaPojoList.get(0);
                if(formulaPojo == null){
                    return null;
                }
                return formulaPojo.getNumberString();
            }else{
                //非主维度
                RuleRangePojo ruleRangePojo = (RuleRangePojo) LambdaUtils.getTarget(ruleRangePojoList,
                        item-> SysDimensionEnum.Account.getNumber().equals(((RuleRangePojo) item).getNumberString()));
                if(ruleRangePojo == null){
                    return null;
                }
                // Uses the first non-null range member of the account dimension as the left
                // account.
                RuleRangMemberPojo ruleRangMemberPojo = (RuleRangMemberPojo) LambdaUtils.getTarget(ruleRangePojo.getRuleRangMemberPojoList(),
                        item-> item!= null);
                if(ruleRangMemberPojo == null){
                    return null;
                }
                return ruleRangMemberPojo.getNumberString();
            }
        });
        Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountMemberNumberString);
        //公式信息列表
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        //返回结果的对象列表
        List<CheckRangeItemPojo> checkRangeItemPojoList = Lists.newArrayList();
        //从第三个元素开始，跳过左侧科目与等号
        for(int j = 2; j< formulaPojoList.size(); j++){
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            // Only tokens of type "member" can reference a dataset. Operators and constants are
            // skipped.
            if(!"member".equals(formulaPojo.getTypeString())){
                continue;
            }
            //非主维度成员信息列表
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if(CollectionUtils.isEmpty(notMainMemberList)){
                continue;
            }
            // With account as the main dimension, the token's own number is the account. Otherwise
            // the account comes from the token's non-main members.
            Member rightAccountMember = (Member) LambdaUtils.get(()->{
                if(accountDimensionBoolean){
                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                            formulaPojo.getNumberString());
                }else {
                    //非科目维
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        return null;
                    }
                    //筛选到科目成员时
                    FormulaMembPojo formulaMembPojo = (FormulaMembPojo) LambdaUtils.getTarget(notMainMemberList,
                            item -> SysDimensionEnum.Account.getNumber().equals(((FormulaMembPojo) item).getDimNumber()));
                    if (formulaMembPojo == null) {
                        return null;
                    }
                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), formulaMembPojo.getNumberString());
                }
            });
            if(rightAccountMember == null){
                // A right-side token with no account member of its own is checked against the left
                // account, so both sides use the left account's dataset.
                rightAccountMember = leftAccountMember;
            }
            //判断左右侧科目维度个数
            List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(leftAccountMember.getDatasetId());
            //判断右侧科目成员的维度个数
            List<Dimension> rightDimensionList = modelCacheHelper.getDimensionList(rightAccountMember.getDatasetId());
            List<String> leftDimensionNumberStringList = leftDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toList());
            List<String> rightDimensionNumberStringList = rightDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toList());
            //获取左右侧数据集维度交集
            Collection<String> intersectionDimensionNumberStringCollection =
                    CollectionUtils.intersection(leftDimensionNumberStringList, rightDimensionNumberStringList);
            if(CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)){
                continue;
            }
            //交集中删除主维度
            intersectionDimensionNumberStringCollection.remove(mainDimensionNumberString);
            //交集中删除指标维度
            intersectionDimensionNumberStringCollection.remove(SysDimensionEnum.Metric.getNumber());
            // If only the main and metric dimensions are shared, this token has nothing to report.
            if(CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)){
                //交集中再没有其它维度了
                continue;
            }
            //有交集维度的情况
            for(FormulaMembPojo formulaMembPojo : notMainMemberList){
                // Null entries and variable members are skipped, so dimensions bound by a variable
                // are never returned.
                if(formulaMembPojo == null ||formulaMembPojo.isVariable()){
                    //变量维度
                    continue;
                }
                //不是变量维度
                if(intersectionDimensionNumberStringCollection.contains(formulaMembPojo.getDimNumber())){
                    RuleRangePojo ruleRangePojo = (RuleRangePojo) LambdaUtils.getTarget(ruleRangePojoList,
                            item-> ((RuleRangePojo)item).getNumberString().equals(formulaMembPojo.getDimNumber()));
                    // A shared dimension only needs reporting when the rule has no range members
                    // for it. A range entry with an empty member list counts as not set.
                    if(ruleRangePojo!= null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())){
                        //该维度已设置范围
                        continue;
                    }
                    CheckRangeItemPojo checkRangeItemPojo = new CheckRangeItemPojo();
                    checkRangeItemPojo.setFormulaPojo(formulaPojo);
                    checkRangeItemPojo.setFormulaMembPojo(formulaMembPojo);
                    checkRangeItemPojoList.add(checkRangeItemPojo);
                }

            }
        }
        return checkRangeItemPojoList;
    }

    /**
     * 返回所需比较的左右侧科目维度个数之结果的对象列表(有变量维度不返回)
     * @param modelIdLong 模型id
     * @param mainDimensionNumberString 主维度编码
     * @param ruleManageRowPojo 公式内容
     * @return 所需要左右侧科目维度交集比较的维度成员的维度编码集合
     */
    public static Set<String> getDimensionNumberStringSet(Long modelIdLong, String mainDimensionNumberString,
                                                RuleManageRowPojo ruleManageRowPojo){
        List<CheckRangeItemPojo> checkRangeItemPojoList = getCheckRangeItemPojoList(modelIdLong,mainDimensionNumberString,ruleManageRowPojo);
        if(CollectionUtils.isEmpty(checkRangeItemPojoList)){
            // Returns null rather than an empty set when nothing needs checking, so callers must
            // test for null.
            return null;
        }
        // Several tokens can hit the same dimension. The set keeps each dimension number once.
        return checkRangeItemPojoList.stream().map(item -> item.getFormulaMembPojo().getDimNumber()).collect(Collectors.toSet());
    }

    /**
     * 检查引用成员范围与业务模型是否一致
     *
     * @param formulaMembs 公式成员列表
     * @param conditions   范围条件
     */
    public static void checkLeftRightAccountDimRange(List<FormulaMemberPojo> formulaMembs, List<FormulaCondition> conditions, IModelCacheHelper modelCacheHelper, RuleManageRowPojo ruleManageRowPojo) {
        if (formulaMembs == null || formulaMembs.size() < 2) {
            //下发的是公式，至少2个成员
            return;
        }

        FormulaMemberPojo leftMember = formulaMembs.get(0);
        Set<String> rightMembRangeDimNums = new HashSet<>(16);
        // Dimensions on the left are covered by the rule's range conditions. On the right they are
        // covered by the dimensions the member itself references.
        Set<String> leftMembRangeDimNums = new HashSet<>(conditions.size());
        conditions.forEach(rangeDim -> leftMembRangeDimNums.add(rangeDim.getDimensionNumber()));

        // The left member's main dimension member id is looked up in the account dimension, so the
        // left side is expected to be keyed by an account member.
        Member leftAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftMember.getMainDimMemberId());
        //缓存左右测科目成员所属数据集的维度
        Map<Long, Map<String, kd.epm.eb.common.model.Dimension>> cacheDataSet = new HashMap<>();
        Map<String, kd.epm.eb.common.model.Dimension> leftMembAllDims = getRefDims(leftAccountMemb.getDatasetId(), cacheDataSet);
        kd.epm.eb.common.model.Pair<Boolean, kd.epm.eb.common.model.Dimension> missDimInfo;
        for (int i = 1; i < formulaMembs.size(); i++) {
            FormulaMemberPojo rightMember = formulaMembs.get(i);
            Member rightAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rightMember.getMainDimMemberId());
            // A right member whose account is missing from the cache, or which sits in the same
            // dataset as the left account, cannot have a dimension mismatch, so it is not checked.
            if (rightAccountMemb == null || leftAccountMemb.getDatasetId().equals(rightAccountMemb.getDatasetId())) {
                continue;
            }
            // The set is reused for each right member. Clearing it stops one member's referenced
            // dimensions from hiding a gap in the next.
            rightMembRangeDimNums.clear();
            rightMember.getRefDimMembers().forEach((memb) -> {
                rightMembRangeDimNums.add(memb.getDimNumber());
            });
            Map<String, kd.epm.eb.common.model.Dimension> rigthMembAllDims = getRefDims(rightAccountMemb.getDatasetId(), cacheDataSet);
            // The left-side gap is tested first, so when both sides have gaps the first error
            // thrown is the "specify range" one.
            missDimInfo = checkBizModelDimContain(leftMembRangeDimNums, rightMembRangeDimNums, leftMembAllDims, rigthMembAllDims);
            if (missDimInfo != null) {
                if (missDimInfo.getKey()) {
                    String error = ResManager.loadResFormat("第%1行规则中 %2 的维度:%3 为右侧科目所在数据集没有的维度，请手动指定该维度的适用范围。", "RuleErrorInfo_48", "epm-eb-formplugin"
                            , ruleManageRowPojo.getOrderNumberInteger(),toStringFormulaMemb(leftMember),missDimInfo.getValue().getName());
                    throw new KDBizException(error);
                }
                String error = ResManager.loadResFormat("第%1行规则中 %2 的维度：%3 为左侧科目所在数据集没有的维度，请手动选择维度成员。", "RuleErrorInfo_49", "epm-eb-formplugin"
                        , ruleManageRowPojo.getOrderNumberInteger(),toStringFormulaMemb(rightMember),missDimInfo.getValue().getName());
                throw new KDBizException(error);
            }
        }
    }

    /**
     *  根据数据集id返回维度编码到维度的映射，结果按数据集id缓存
     */
    public static Map<String, kd.epm.eb.common.model.Dimension> getRefDims(Long bizModelId, Map<Long, Map<String, kd.epm.eb.common.model.Dimension>> cacheDataSet) {
        // Results are cached per dataset id in the caller's map, so the dataset service is queried
        // at most once per dataset in one check. Collectors.toMap throws IllegalStateException if
        // a dataset returns two dimensions with the same number.
        return cacheDataSet.computeIfAbsent(bizModelId, v -> {
            List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(bizModelId);
            return dimensions.stream().collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, e->e));
        });
    }

    /**
     * 检查左右科目所在数据集的维度包含关系.
     */
    public static kd.epm.eb.common.model.Pair<Boolean, kd.epm.eb.common.model.Dimension> checkBizModelDimContain(Set<String> leftMembRangeDimNums, Set<String> rightMembRangeDimNums,
                                                                                          Map<String, kd.epm.eb.common.model.Dimension> leftMembAllDims, Map<String, kd.epm.eb.common.model.Dimension> rigthMembAllDims) {
        for (Map.Entry<String, kd.epm.eb.common.model.Dimension> dim : leftMembAllDims.entrySet()) {
            //左边包含，右边不包含.左边包含维度范围的直接忽略并且右边包含的也忽略.
            if (!rigthMembAllDims.containsKey(dim.getKey()) && !leftMembRangeDimNums.contains(dim.getKey())) {
                // true means the left dataset has a dimension the right dataset lacks and no range
                // condition covers it, for example left {Account, Entity, Product}, right
                // {Account, Entity}, with no condition on Product.
                return new kd.epm.eb.common.model.Pair<>(true, dim.getValue());
            }

        }

        for (Map.Entry<String, kd.epm.eb.common.model.Dimension> dim : rigthMembAllDims.entrySet()) {
            if (!leftMembAllDims.containsKey(dim.getKey()) && !rightMembRangeDimNums.contains(dim.getKey())) {
                // false means the right dataset has a dimension the left dataset lacks and the
                // right member does not reference it.
                return new kd.epm.eb.common.model.Pair<>(false, dim.getValue());
            }
        }
        // null means each dataset's extra dimensions are all covered, so the caller throws
        // nothing.
        return null;
    }

    public static String toStringFormulaMemb(FormulaMemberPojo formulaMemberInfo) {
        StringBuilder showVal = new StringBuilder();
        formulaMemberInfo.getRefDimMembers().forEach((dimMemberPojo -> {
            String dimNumber = dimMemberPojo.getDimNumber();
            if (dimNumber != null && dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                showVal.append(dimMemberPojo.getName()).append("(").append(dimMemberPojo.getNumber()).append(")");
            }

        }));
        // The text holds name(number) for each account dimension member referenced. If there is
        // none, an error is thrown instead of returning an empty label.
        if (showVal.length() != 0) {
            return showVal.toString();
        } else {
            throw new KDBizException(ResManager.loadKDString("成员信息返回出错","RuleManagePlugin2_68",
                    "epm-eb-formplugin", new Object[0]));
        }
    }


    public static DynamicObject getRuleDynamicObj(DynamicObject ruleDynamicObject, Long idLong, Long modelId){
        if(ruleDynamicObject == null){
            // Id, creation date and creator are set only when a new object is built. An existing
            // object keeps its original values.
            ruleDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruleset");
            ruleDynamicObject.set("id", idLong);
            ruleDynamicObject.set("createdate", TimeServiceHelper.now());
            ruleDynamicObject.set("creater", RequestContext.get().getCurrUserId());
        }
        // Model and modification info are stamped every time, whether the object is new or
        // existing.
        ruleDynamicObject.set("model",modelId);
        ruleDynamicObject.set("modifydate", TimeServiceHelper.now());
        ruleDynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        return ruleDynamicObject;
    }

    public static String getFormulaShowString(List<FormulaPojo> formulaPojoList){
        StringBuilder stringBuilder = new StringBuilder();
        // The display text is the tokens' value strings joined in order with no separator.
        for(FormulaPojo formulaPojo:formulaPojoList){
            String valueString = formulaPojo.getValueString();
            stringBuilder.append(valueString);
        }
        return stringBuilder.toString();
    }
    /**
     * 从规则中获取引用信息
     * @param ruleAuditPojo 模型数据信息
     * @return 引用信息
     */
    public static List<MemberQuoteDao> getMemberQuoteDaoList(RuleAuditPojo ruleAuditPojo){
        //过滤掉只读的规则再参与比较
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                .filter(item -> !Boolean.TRUE.equals(item.getReadOnlyBoolean())).collect(Collectors.toList());
        // Delegates to the list overload with only the editable rows.
        return getMemberQuoteDaoList(ruleManageRowPojoList);
    }

}
