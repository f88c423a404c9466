package kd.epm.eb.formplugin.examine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 核对公式
 */
@SuppressWarnings({"unchecked", "boxing", "unused"})
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener,
        DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, Serializable {


    private static final Character markStr2 = '?';


    @SuppressWarnings("null")
    private void changeObject2StrB4Save(String formulaStr) {
        Map<String, ExamineFormulaInfo> formulaMembInfo = this.getFormulaInfo();
        // Cached member infos whose display key no longer appears in the formula text are removed.
        // This keeps only members still used for the range and cache updates below.
        Iterator<Map.Entry<String, ExamineFormulaInfo>> ite = formulaMembInfo.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, ExamineFormulaInfo> next = ite.next();
            if (!formulaStr.contains(next.getKey())) {
                ite.remove();
            }
        }
        List<ExamineFormulaInfo> formulaMembs = new ArrayList<>(16);
        // 将公式中成员部分用？替代存入formulaMembers
        formulaStr = dealFormulaStr(formulaStr, formulaMembInfo, formulaMembs);

        // The $$pp$$ markers become '?' after dealFormulaStr has run, so they count as member
        // placeholders in every later index-based pass.
        formulaStr = formulaStr.replaceAll("\\$\\$pp\\$\\$", markStr2.toString());
        // 清除脏数据
        Set<String> memberShowKeys = formulaMembInfo.keySet();
        Iterator<String> iterator = memberShowKeys.iterator();
        List<Integer> errorIndex = new ArrayList<>(16);
        int i = 0;
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!formulaMembInfo.containsKey(key)) {
                errorIndex.add(i);
                iterator.remove();
            }
            i++;
        }
        if (!errorIndex.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            char[] chars = formulaStr.toCharArray();
            i = 0;
            for (int j = 0; j < formulaStr.length(); j++) {
                if (chars[j] == markStr2) {
                    if (errorIndex.contains(i++)) {
                        continue;
                    }
                }
                sb.append(chars[j]);
            }
            formulaStr = sb.toString();
        }
        // 检查非法字符串
        String errorInfo = checkFormulaFormat(formulaStr);
        if (StringUtils.isNotBlank(errorInfo)){
            throw new KDBizException(errorInfo);
        }
        if (StringUtils.isNotBlank(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // 更新维度成员 对象缓存
        updataFormulaInfoCache(formulaMembInfo);
        // 将选择的参与审核范围成员数组转化为字符串存入指标数据库
        IDataModel dataModel = this.getModel();

        String rangeDimStr = newReduceDimRange2DBStr(formulaMembInfo);

        dataModel.setValue("rangediminfo", rangeDimStr);

        for (ExamineFormulaInfo examineFormulaInfo : formulaMembs) {
            // Every member placeholder must include a member of the main (check-relation)
            // dimension, or saving is refused.
            DynamicInfoCollection.InfoObject dimNum = examineFormulaInfo.getDynamicInfoCollection().getInfoByOneProp("dimNum", getMainDimensionNumber());
            if (dimNum == null) {
                throw new KDBizException(ResManager.loadKDString("公式必须设置勾稽关系维度成员，请检查", "EbExamineEditPlugin_51", "epm-eb-formplugin", new Object[0]));
            }
        }

        // 将公式转化为存库格式
        String finalFormulaStr = reduceFormulaModel2DBStr(formulaStr, formulaMembs);

        // 试试表达式能否转化成功
        IExpress express;
        // The stored format is only accepted if ExamineUtils.parse succeeds. Any parse exception
        // is logged and replaced by the generic format message.
        try {
            express = ExamineUtils.parse(finalFormulaStr);
        } catch (Exception e) {
            log.error("examine:" + e);
            errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
            throw new KDBizException(errorInfo);
        }

        // This runs a trial check of the parsed expression against the current model. Anything it
        // throws stops the save before the formula is written.
        ExamineUtils.tryOnceMockCheck(express, getModelId());
        // 存入公式
        dataModel.setValue("formula", finalFormulaStr);

        // ---------------------  checkExamine ----------------
        String currId = dataModel.getValue("id").toString();
        String status = dataModel.getValue("status").toString();

        // 仅启用状态下检查适用范围是否重复
        if ("true".equals(status)) {
            // Range overlap is only checked when status is "true". Disabled records may share a
            // range with others.
            checkExamineRange(finalFormulaStr, rangeDimStr, currId);
        }

    }

    /**
     * 合理性校验，
     * 不同审核，公式不能重复，且不能覆盖
     * 只检查自身。可能自己是覆盖的基准
     */
    private void checkExamineRange(String finalFormulaStr, String rangeDimStr, String id) {

        // A null list from the cache means there are no other checks to compare against.
        List<ExamineDto> examineDtos = ExamineServiceImpl.getInstance().listExamineFromRedis(getModelId());

        Map<String, Set<String>> rangeDimInfo = ExamineUtils.parseDimRangeStrToMap(rangeDimStr, getModelId(), this.getBizModelId());

        if (examineDtos != null) {
            for (ExamineDto examineDto : examineDtos) {
                // 不是自己
                if (examineDto.getId().toString().equals(id)) {
                    continue;
                }
                // 同公式
                if (examineDto.getFormulaStr().equals(finalFormulaStr)) {
                    Collection<String> examineAuditPojoNumberStringIntersectionSet = org.apache.commons.collections4.CollectionUtils.intersection(rangeDimInfo.keySet(),
                            examineDto.getScopes().keySet());
                    // With no shared dimension the two ranges are treated as independent.
                    if (org.apache.commons.collections4.CollectionUtils.isEmpty(examineAuditPojoNumberStringIntersectionSet)) {
                        continue;
                    }

                    // 维度存在交集， 判断维度成员交集
                    boolean existEmptyMemberNumberStringIntersectionSet = false;
                    for (String ruleAuditPojoNumberString : examineAuditPojoNumberStringIntersectionSet) {
                        Set<String> memberNumberStringSet = rangeDimInfo.get(ruleAuditPojoNumberString);
                        Set<String> previousMemberNumberStringSet = examineDto.getScopes().get(ruleAuditPojoNumberString);
                        // An empty member set on either side proves nothing about disjointness for
                        // that dimension, so the dimension is skipped.
                        if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberNumberStringSet)
                                || org.apache.commons.collections4.CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                            continue;
                        }
                        // 任一维度成员无交集，则范围不重复
                        Collection<String> memberNumberStringIntersectionSet = org.apache.commons.collections4.CollectionUtils.intersection(memberNumberStringSet, previousMemberNumberStringSet);
                        // One shared dimension with disjoint members is enough to separate the
                        // ranges. For example, Entity {E1} against {E2} is not a duplicate, even
                        // if Account overlaps.
                        if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberNumberStringIntersectionSet)) {
                            existEmptyMemberNumberStringIntersectionSet = true;
                            break;
                        }
                    }
                    // Reaching here means every shared dimension with members on both sides
                    // overlaps, or none had members on both sides. Either way the ranges count as
                    // duplicates.
                    if (!existEmptyMemberNumberStringIntersectionSet) {
                        throw new KDBizException(ResManager.loadResFormat("%1与%2勾稽关系的适用范围重复，请检查", "RuleErrorInfo_32", "epm-eb-formplugin", new Object[]{getModel().getValue("number"), examineDto.getNumber()}));
                    }
                }

            }
        }

    }

    @SuppressWarnings("null")
    private String reduceFormulaModel2DBStr(String formulaStr, List<ExamineFormulaInfo> formulaMembs) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        char[] chars = formulaStr.toCharArray();
        String membNum = null;
        String dimNum = null;
        for (int j = 0; j < formulaStr.length(); j++) {
            if (chars[j] == markStr2) {
                // Each '?' takes the next entry of formulaMembs in order, so the placeholder count
                // must match the list size, or get() throws IndexOutOfBoundsException.
                ExamineFormulaInfo memberInfo = formulaMembs.get(count++);
                sb.append('\"');
                if (memberInfo.getTemplateId() != null) {
                    // Template|12345#
                    sb.append("Template").append('|').append(memberInfo.getTemplateId()).append('#');
                }
                // Every value is written as dimNum|number followed by ',' in collection order. The
                // text the parser sees depends on that order.
                for (DynamicInfoCollection.InfoObject dimMemb : memberInfo.getDynamicInfoCollection().getValues()) {
                    membNum = (String) dimMemb.getValueByPropName("number");
                    dimNum = (String) dimMemb.getValueByPropName("dimNum");
                    sb.append(dimNum);
                    sb.append('|');
                    sb.append(membNum);
                    sb.append(',');

                }
                // The last character written is the trailing ',' after the final dim|member pair,
                // and this turns it into the closing quote. For example, members Account|A1 and
                // Entity|E1 with template 12345 give "Template|12345#Account|A1,Entity|E1". An
                // info with no values would overwrite the opening quote or the '#', so each info
                // needs at least one value.
                sb.setCharAt(sb.length() - 1, '\"');
            } else {
                sb.append(chars[j]);
            }
        }
        return sb.toString();
    }

    /**
     * 加上 未设置的科目，检查范围也是必须的
     */
    private String newReduceDimRange2DBStr(Map<String, ExamineFormulaInfo> formulaMembInfo) {
        // The range model lives in the page cache as JSON. When it is absent, an empty range
        // string is stored and none of the checks below run.
        String json = this.getPageCache().get("examineModelPojo");
        if (StringUtils.isBlank(json)) {
            // 新建的时候没有
            return "";
        }
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);

        // 维度范围的维度+数据集，有设置值的 范围。维度的预置PropertyEnum
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();

        // 组合范围原始的
        Set<ExamineGroup> examineGroupExamineRangePojoList = examineModelPojo.getExamineGroupExamineRangePojoList();
        // 存在 公式未设置的维度中，如果不在维度范围和 组合范围中则是空白
        Set<String> examineGroupRangeDims = new HashSet<>(16);
        // The ids of all group ranges are written to mutigroup. Their dimensions also count as
        // having a range in the checks below.
        Set<Long> groupIds = new HashSet<>(16);
        examineGroupExamineRangePojoList.stream().forEach(x->{
            examineGroupRangeDims.addAll(x.getDimMemberRangeMap().keySet());
            groupIds.add(x.getId());
        });
        // 设置组合
        this.getModel().setValue("mutigroup", groupIds.toArray());

        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        // 公式值设置的维度
        Set<String> formulaDims = new HashSet<>(16);

        // formulaDims holds every dimension that any member in the formula sets.
        formulaMembInfo.values().stream().forEach(x->x.getDynamicInfoCollection().getValues()
                .stream().forEach(infoObject -> formulaDims.add(infoObject.getValueByPropName("dimNum"))));

        // 设了范围的维度
        Set<String> examineRangeDims = examineDimensionExamineRangePojoList.stream().filter(
                examineRangePojo -> examineRangePojo.getExamineRangeMemberConditionList() != null
                        && !examineRangePojo.getExamineRangeMemberConditionList().isEmpty()).
                map(examineRangePojo -> examineRangePojo.getNumberString()).
                collect(Collectors.toSet());



        // 每个公式需要检查
        for (ExamineFormulaInfo examineFormulaInfo : formulaMembInfo.values()) {
            // 数据集维度
            Set<String> currDataSetDims = this.getAllDims(examineFormulaInfo.getDynamicInfoCollection().getDatasetId(), null)
                    .stream().map(x -> x.getNumber()).collect(Collectors.toSet());
            // 当前公式中，可能会属于别的公式的 包含的成员，但是范围没有设置。
            Set<String> currFormulaDimNums = examineFormulaInfo.getDynamicInfoCollection().getValues()
                    .stream().map(infoObject -> (String) infoObject.getValueByPropName("dimNum")).collect(Collectors.toSet());
            // A dataset dimension that this member leaves unset, but another member in the formula
            // sets, must be covered by a dimension range or a group range. Otherwise the save
            // fails.
            for (String dimNum : currDataSetDims) {
                // 不属于当前公式
                if (!currFormulaDimNums.contains(dimNum)) {
                    // 包含在公式的所有维度
                    if (formulaDims.contains(dimNum)) {

                        // 未设置范围
                        if (!examineRangeDims.contains(dimNum) && !examineGroupRangeDims.contains(dimNum)) {
                            Dimension dimension = modelCacheHelper.getDimension(dimNum);
                            if (dimension == null) {
                                throw new KDBizException(ResManager.loadResFormat(
                                        "维度不存在:%1", "RuleManageQueryOp_6", "epm-eb-formplugin", new Object[]{dimNum}));
                            }
                            throw new KDBizException(ResManager.loadResFormat(
                                    "维度：【%1(%2)】 需在公式成员或检查范围中设置。", "EbExamineEditPlugin_34",
                                    "epm-eb-formplugin", new Object[]{dimension.getName(), dimension.getNumber()}));
                        }
                    }


                }
            }
            Set<String> noDefineDims = null;
            // 模板公式没有数据集
            if (examineFormulaInfo.getDynamicInfoCollection().getDatasetId()!=0){
                // 获取非预置维度，且不属于当前公式的维度
                noDefineDims = modelCacheHelper.getDimensionList(examineFormulaInfo.getDynamicInfoCollection().getDatasetId())
                        .stream().filter(x -> !(x.isPreset())).map(x -> x.getNumber()).collect(Collectors.toSet());
                for (String dimNum : noDefineDims) {
                    // 不属于当前公式
                    if (!currFormulaDimNums.contains(dimNum)) {

                        // Here only dimension ranges count; group ranges do not satisfy this rule.
                        // The error names the member's account so the user can find the entry.
                        if (!examineRangeDims.contains(dimNum)) {
                            // 校验
                            Member member = modelCacheHelper
                                    .getMember(SysDimensionEnum.Account.getNumber(),
                                            examineFormulaInfo.getDynamicInfoCollection().getAccountId());
                            if (member == null) {
                                throw new KDBizException(ResManager.loadResFormat(
                                        "维度成员不存在:%1", "RuleManageQueryOp_7", "epm-eb-formplugin",
                                        new Object[]{examineFormulaInfo.getDynamicInfoCollection().getAccountId()}));
                            }
                            Dimension dimension = modelCacheHelper.getDimension(dimNum);
                            if (dimension == null) {
                                throw new KDBizException(
                                        ResManager.loadResFormat("维度不存在:%1", "RuleManageQueryOp_6", "epm-eb-formplugin",
                                                new Object[]{dimNum}));
                            }

                            throw new KDBizException(ResManager.loadResFormat(
                                    "科目【%1(%2)】对应的【%3(%4)】维度未指定成员取值，请检查设置",
                                    "EbExamineEditPlugin_36", "epm-eb-formplugin",
                                    new Object[]{member.getName(), member.getNumber(), dimension.getName(),
                                            dimension.getNumber()}));
                        }
                    }
                }
            }

        }

        // 非科目维度的时候 科目 维度范围必须设置
        if (!SysDimensionEnum.Account.getNumber().equals(this.getMainDimensionNumber())) {
            ExamineRangePojo examineRangePojo = examineDimensionExamineRangePojoList.stream()
                    .filter(x-> SysDimensionEnum.Account.getNumber().equals(x.getNumberString()))
                    .findFirst().orElse(null);
            if (examineRangePojo == null || examineRangePojo.getExamineRangeMemberConditionList() == null
                    || examineRangePojo.getExamineRangeMemberConditionList().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("勾稽维度非科目维度时，检查范围中科目维度成员必须设置。", "EbExamineEditPlugin_35", "epm-eb-formplugin", new Object[]{}));
            }
        }

        // Only dimensions with at least one member condition are serialized, as a JSON map from
        // dimension number to conditions.
        Map<String, List<MemberCondition>> dimInfoMap = new HashMap<>(examineDimensionExamineRangePojoList.size());
        for (ExamineRangePojo dim : examineDimensionExamineRangePojoList) {
            String dimNum = dim.getNumberString();
            List<MemberCondition> memberConditionList = dim.getExamineRangeMemberConditionList();
            if (CollectionUtils.isNotEmpty(memberConditionList)) {
                dimInfoMap.put(dimNum, memberConditionList);
            }
        }
        return SerializationUtils.toJsonString(dimInfoMap);

    }

    /**
     * 校验公式的基本格式
     */
    private String checkFormulaFormat(String formulaStr) {
        String errorInfo = null;
        char[] chars = formulaStr.toCharArray();
        int length = formulaStr.length();
        StringBuilder sb = new StringBuilder();
        // [+-*(/...]
        if (chars[0] == '+') {
            return errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
        }
        if (chars[0] == '-' && length > 1 && chars[1] == '-') {
            return errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
        }

        int operatorCount = 0;
        for (int j = 0; j < length; j++) {
            switch (chars[j]) {
                case '*':
                case '+':
                case '-':
                case '/':
                    // [++]  [-+] [*+] [/+]
                    if (j + 1 < length) {
                        if (chars[j + 1] == '+') {
                            return errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                        }
                    }
                    // [+--] [---] [*--] [/--]
                    if (j + 1 < length) {
                        // One '-' after an operator is allowed as a sign, as in "a*-b". Two in a
                        // row, as in "a*--b", are rejected.
                        if (chars[j + 1] == '-') {
                            if (j + 2 < length && chars[j + 2] == '-') {
                                return errorInfo =
                                        ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                            }

                        }
                    }
                    break;
                case '=':
                    // '=' may not be followed by an arithmetic or comparison sign, so "=>", "=="
                    // and "=-" are all rejected.
                    List<Character> tempChars = Arrays.asList('+', '-', '*', '/', '>', '<', '=');
                    if (j + 1 < length && tempChars.contains(chars[j + 1])) {
                        return errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                    operatorCount++;
                    break;
                case '<':
                    operatorCount++;
                    if (j + 1 < length && (chars[j + 1] == '>' || chars[j + 1] == '=')) {
                        // "<>" and "<=" are consumed as a single operator by advancing j, so the
                        // second character is not examined again.
                        sb.append(chars[j++]);
                    }
                    break;
                case '>':
                    operatorCount++;
                    // ">=" is consumed as one operator in the same way.
                    if (j + 1 < length && chars[j + 1] == '=') {
                        sb.append(chars[j++]);
                    }
                    break;
                case '?':
                    // A placeholder directly followed by another placeholder or by a digit is
                    // rejected, because an operand would then have no operator between it and the
                    // next.
                    if (j + 1 < length && (chars[j + 1] == markStr2 || (chars[j + 1] <= '9' && chars[j + 1] >= '0'))) {
                        return errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                    break;
                default:
                    break;
            }
            sb.append(chars[j]);
        }
        return errorInfo;
    }

    /**
     * 检查重名以及重复编码，返回错误信息，没有重名、重复编码时为空字符串
     */
    private String verifyNameAndNumber() {
        IDataModel dataModel = this.getModel();
        String name = (String) dataModel.getValue("name");
        String number = (String) dataModel.getValue("number");

        StringBuilder errorInfo = new StringBuilder();
        long modelId = this.getModelId();
        QFilter qModel = new QFilter("group.model", "=", modelId);
        QFilter qName = new QFilter("name", "=", name);
        QFilter qNumber = new QFilter("number", "=", number);
        Object id = dataModel.getValue("id");
        // For an existing record its own id is excluded, so saving it unchanged does not clash
        // with itself.
        if (id != null) {
            qModel.and("id", "!=", id);
        }

        if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qName})) {
            errorInfo.append(ResManager.loadKDString("“名称” ", "EbExamineEditPlugin_10", "epm-eb-formplugin", new Object[0]));
        }
        if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qNumber})) {
            errorInfo.append(ResManager.loadKDString("“编码” ", "EbExamineEditPlugin_11", "epm-eb-formplugin", new Object[0]));
        }
        if (errorInfo.length() != 0) {
            errorInfo.append(ResManager.loadKDString("已存在。", "EbExamineEditPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
        return errorInfo.toString();
    }
}
