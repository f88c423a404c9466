package kd.epm.eb.formplugin.rulemanage.utils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.collections4.CollectionUtils;

public class RuleUtils {
    public static List<MemberQuoteDao> getMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        // Returns null, not an empty list, when there are no rows; a non-empty input always gives
        // a list, which may be empty.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }

        // 1. 适用范围中的成员引用
        List<MemberQuoteDao> scopeOfApplicationMemberQuoteDaoList = getScopeOfApplicationMemberQuoteDaoList(ruleManageRowPojoList);

        // 2. 规则公式中的成员引用
        List<MemberQuoteDao> formulaMemberQuoteDaoList = getFormulaMemberQuoteDaoList(ruleManageRowPojoList);

        // Scope references come first and formula references after them; either part may be null
        // or empty and is then skipped.
        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(scopeOfApplicationMemberQuoteDaoList)) {
            memberQuoteDaoList.addAll(scopeOfApplicationMemberQuoteDaoList);
        }
        if (CollectionUtils.isNotEmpty(formulaMemberQuoteDaoList)) {
            memberQuoteDaoList.addAll(formulaMemberQuoteDaoList);
        }

        return memberQuoteDaoList;
    }

    public static void saveRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        // Passes a null first argument and ignores the result, so any alert found by the check
        // does not stop the save.
        checkAndReorganize(null, modelPojo);

        // The rows are bundled only after the check, so changes it makes to them, such as
        // filled-in order numbers, are carried into the saved objects.
        RuleGatherPojo ruleGatherPojo = getRuleGatherPojo(ruleManageRowPojoList);
        saveRuleGatherPojo(ruleGatherPojo);
    }

    public static RuleGatherPojo getRuleGatherPojo(List<RuleManageRowPojo> ruleManageRowPojoList) {
        RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        ruleAuditPojo.setModelPojo(modelPojo);
        List<DynamicObject> ruleDojList = getRuleDynamicObjectList(ruleAuditPojo);
        List<DynamicObject> formulaMemberDojList = getFormulaMemberDynamicObjectList(ruleAuditPojo);
        List<DynamicObject> formulaMemberDojByFunction = getFormulaMemberDojByFunction(ruleAuditPojo);
        // Runs after getFormulaMemberDojByFunction, which adds the memberkey entries to each
        // function's values; calling toDynamicObj earlier would leave them out.
        List<DynamicObject> functionDojList = ruleAuditPojo.getFunctionList().stream().map(item -> item.toDynamicObj()).collect(Collectors.toList());
        List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(ruleAuditPojo);

        RuleGatherPojo ruleGatherPojo = new RuleGatherPojo();
        ruleGatherPojo.setRuleDojList(ruleDojList);
        ruleGatherPojo.setFormulaMemberDojList(formulaMemberDojList);
        ruleGatherPojo.setFormulaMemberDojByFunction(formulaMemberDojByFunction);
        ruleGatherPojo.setFunctionDojList(functionDojList);
        ruleGatherPojo.setMemberQuoteDaoList(memberQuoteDaoList);
        return ruleGatherPojo;

    }

    /**
     * Saves rules, formula members, functions and function-derived formula members as separate
     * calls, then hands the member references to the MemberQuoteService business service. Each
     * empty list is skipped, and a null bundle saves nothing.
     */
    public static void saveRuleGatherPojo(RuleGatherPojo ruleGatherPojo) {
        if (ruleGatherPojo == null) {
            return;
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getRuleDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getRuleDojList().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFormulaMemberDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getFormulaMemberDojList().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFunctionDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getFunctionDojList().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFormulaMemberDojByFunction())) {
            SaveServiceHelper.save(ruleGatherPojo.getFormulaMemberDojByFunction().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getMemberQuoteDaoList())) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{ruleGatherPojo.getMemberQuoteDaoList()});
        }
    }

    /**
     * Keeps the order of the arguments; a member with no dimension throws in
     * memberToFormulaMemberDto.
     */
    public static List<FormulaMemberDto> getFormulaMemberDtoList(Member... memberArray) {
        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(10);
        for (Member member : memberArray) {
            FormulaMemberDto formulaMemberDto = memberToFormulaMemberDto(member);
            formulaMemberDtoList.add(formulaMemberDto);
        }
        return formulaMemberDtoList;
    }

    public static FormulaMemberDto memberToFormulaMemberDto(Member member) {
        FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
        formulaMemberDto.setId(member.getId());
        formulaMemberDto.setNumber(member.getNumber());
        formulaMemberDto.setLongNumber(member.getLongNumber());
        formulaMemberDto.setName(member.getName());
        formulaMemberDto.setDimNumber(member.getDimension().getNumber());
        formulaMemberDto.setDimShortNumber(member.getDimension().getShortNumber());
        return formulaMemberDto;
    }

    public static List<DynamicObject> getFormulaMemberDojByFunction(RuleAuditPojo ruleAuditPojo) {
        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);
        List<IRuleFunction> functionList = ruleAuditPojo.getFunctionList();
        // Keyed by each row's id parsed to Long, so a function's getBizRuleId() finds its owning
        // row. Two rows with the same id make Collectors.toMap throw IllegalStateException instead
        // of overwriting.
        Map<Long, RuleManageRowPojo> ruleManageRowPojoMap = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream().collect(Collectors.toMap(item -> ObjUtils.getLong(item.getIdString()), item -> item));
        for (IRuleFunction ruleFunction : functionList) {
            RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(ruleFunction.getFunctionName());
            Map<String, Object> allValues = ruleFunction.getAllValues();
            // Null when the function's rule id matches no row; formulaMemberPojoToDoj then
            // dereferences it only if the account carries referenced dimension members.
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoMap.get(ruleFunction.getBizRuleId());
            if (RuleFunctionEnum.RecognitionP == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                // Writes the generated memberkey back into the function's own value map, so the
                // function keeps a link to the saved formula-member row; this has to happen before
                // the function list is turned into dynamic objects.
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
            } else if (RuleFunctionEnum.RecognitionSP == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
            } else if (RuleFunctionEnum.RecognitionPC == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());

                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);

                // The period-based recognition function stores two member references, account and
                // return period, so it yields two formula-member rows and two memberkey entries.
                String returnperiod = (String) allValues.get("returnperiod");
                FormulaMemberPojo returnperiodMemberPojo = JsonUtils.readValue(returnperiod, FormulaMemberPojo.class);
                returnperiodMemberPojo.setRuleId(ruleFunction.getBizRuleId());

                DynamicObject doj = formulaMemberPojoToDoj(ruleManageRowPojo, returnperiodMemberPojo);
                allValues.put("returnperiodmemberkey", doj.getString("memberkey"));
                formulaMemberDynamicObjectList.add(doj);
            }
        }

        return formulaMemberDynamicObjectList;
    }

    public static DynamicObject formulaMemberPojoToDoj(RuleManageRowPojo ruleManageRowPojo, FormulaMemberPojo accountMemberPojo) {
        DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
        // Every call draws a new global id, so saving the same function twice creates new rows
        // rather than updating earlier ones.
        bizruleformulaaccDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        bizruleformulaaccDynamicObject.set("memberkey", accountMemberPojo.getMemberKey());
        bizruleformulaaccDynamicObject.set("ruleid", accountMemberPojo.getRuleId());
        bizruleformulaaccDynamicObject.set("memberid", accountMemberPojo.getMainDimMemberId());
        // Members found through functions are always stored with isleft '0'.
        bizruleformulaaccDynamicObject.set("isleft", Character.valueOf('0'));

        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(16);
        List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
        if (CollectionUtils.isNotEmpty(refDimMembers)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
            for (DimMemberPojo formulaMembPojo : refDimMembers) {
                // The view is looked up per dimension number for the row's business model; a
                // dimension with no view entry passes null as the view id.
                Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewMap.get(formulaMembPojo.getDimNumber()), formulaMembPojo.getNumber());
                formulaMemberDtoList.add(memberToFormulaMemberDto(member));
            }
        }

        // An empty list is still serialized, so rows with no referenced dimension members get an
        // empty JSON array rather than a missing value.
        bizruleformulaaccDynamicObject.set("dimenstionjsonfix", SerializationUtils.toJsonString(formulaMemberDtoList));
        return bizruleformulaaccDynamicObject;
    }

    /**
     * Collects one message per editable row whose scope has dimensions with no member selected.
     * Returns null when every row passes, otherwise an informational alert listing all such rows.
     */
    public static DynamicAlertPojo checkRange(ModelPojo modelPojo) {
        List<String> dimensionTipStringList = new ArrayList<>(16);
        for (int i = 0; i < modelPojo.getRuleManageRowPojoList().size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(i);

            // 只读的规则不需要检查
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }

            // 添加顺序号
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }

            Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

            // 适用范围：维度,成员 检查逻辑：1. 维度、成员不能为空
            Set<String> dimensionNumberStringSet = getDimensionNumberStringSet(modelIdLong, ruleManageRowPojo.getDimensionNumberString(), ruleManageRowPojo);
            // A null or empty set means every scope dimension of this row has a member, so the row
            // adds no message.
            if (dimensionNumberStringSet == null || dimensionNumberStringSet.isEmpty()) {
                continue;
            }

            // Dimension names are joined with commas for the message; a number the model cache
            // cannot resolve as a dimension fails here.
            String dimensionTipString = dimensionNumberStringSet.stream().map(item -> modelCacheHelper.getDimension(item).getName()).collect(Collectors.joining(","));
            dimensionTipStringList.add(ResManager.loadResFormat("第%1行规则适用范围中“%2“未选择成员，请选择", "RuleErrorInfo_57", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), dimensionTipString));
        }

        if (CollectionUtils.isEmpty(dimensionTipStringList)) {
            return null;
        }

        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        dynamicAlertPojo.setTitleString(ResManager.loadResFormat("提醒信息", "RuleErrorInfo_36", "epm-eb-formplugin"));
        dynamicAlertPojo.setMessageString(String.join("\n", dimensionTipStringList));
        dynamicAlertPojo.setOperationTypeString("know");
        return dynamicAlertPojo;
    }
}
