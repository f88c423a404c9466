/*
 * Builds the display rows for the business-rule management grid and the formula-panel pieces of
 * each rule, using stored rule sets, their formula member references and their custom functions.
 * getRuleManageRowPojoList reads all three record kinds in one batch per kind and rebuilds member
 * property caches per model. It then builds one row per rule through getRuleManageRowPojo,
 * serially or on a thread pool, and sorts the rows by id. Each row gets a range list from the
 * usescope JSON and a formula token list from getFormulaPojoList, which tokenizes the right side
 * of the formula and fills member tokens from prebuilt maps. getEditRuleManageRowPojoList places
 * each rule's ".edit" row directly after it. For enabled rules that have no stored ".edit" row, it
 * clones one.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetTypeEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.KdFormatException;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.base.BeanCopyUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 业务规则管理查询使用算子
 */
public class RuleManageQueryOp {

	/**
	 * 查询管理用表格对象
	 * @param ruleIdLongList 规则主键id列表
	 * @return 规则表格行数据
	 */
	public static List<RuleManageRowPojo> getRuleManageRowPojoList(List<Long> ruleIdLongList) {
        // Every exception in the block, including an ExecutionException from a pool task, is
        // rethrown as KdFormatException.
        try{
			// Null or empty input yields null rather than an empty list, so callers must check for
			// null.
			if (CollectionUtils.isEmpty(ruleIdLongList)) {
				return null;
			}

			// One query covers all ids. Ids with no stored rule simply produce no row, so the
			// result can be shorter than the input.
			List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fdescription", "fstatus", "fperiodoffset", "fexecuterange", "fusescope",
                            "fformulastring", "fgroupid", "fnumber", "fname", "fmaindimensionid", "fbizctrlrangeid", "fmodel")
                    .whereIn("fid", ruleIdLongList)
                    .toRowList();
            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                return null;
            }

            // Formula member references for all rules are read in one query here.
            // getRuleManageRowPojo filters them per rule, so no query runs per rule.
            List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder.clazz(EbBizruleformulaacc.class)
                    .field("fpkid", "fmemberkey", "fruleid", "fdimenstionjsonfix", "fisleft", "fmemberid")
                    .whereIn("fruleid", ruleIdLongList)
                    .toRowList();

            // Custom-function rows are also read once for all rules and filtered per rule later.
            List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
                    .field("fid", "fruleid", "ffunctiontype", "ffunctionkey", "ffunctionshowstr", "ffunctioninfostr")
                    .whereIn("fruleid", ruleIdLongList)
                    .toRowList();

            // This is the count of requested ids, not of rules found. It decides serial versus
            // parallel processing and sizes the result list.
            int ruleSizeInt = ruleIdLongList.size();
            List<RuleManageRowPojo> ruleManageRowPojoList = new ArrayList<>(ruleSizeInt);

            // Keys are each RangeEnum index as a string, for example index 3 becomes "3". These
            // keys match the scope strings looked up in getRuleRangePojoList. Collectors.toMap
            // throws IllegalStateException if two constants share an index.
            Map<String, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values())
                    .collect(Collectors.toMap(rangeEnum -> String.valueOf(rangeEnum.getIndex()), rangeEnum -> rangeEnum));

            // 先按体系重建成员属性缓存
            ebBizrulesetList.stream()
                    .map(item -> item.getModelLong())
                    .collect(Collectors.toSet())
                    .forEach(item -> MemberPropCacheService.rebulid(item));

            // Up to 50 requested ids are handled on the calling thread. Above that, each rule
            // becomes a task on EpmThreadPools.CommPools.
            if (ruleSizeInt <= 50) {
                for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                    ruleManageRowPojoList.add(getRuleManageRowPojo(ebBizruleset, rangeEnumMap, ebBizruleformulaaccList, ebRulefunctionList));
                }
            } else {
                List<Future<RuleManageRowPojo>> futureList = new ArrayList<>(ruleSizeInt);
                // The trace id is captured on the calling thread and set inside each task, so work
                // on pool threads reports under the same request trace.
                String traceId = RequestContext.getOrCreate().getTraceId();
                for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                    // In the shown code, the tasks only read the shared rangeEnumMap and the two
                    // record lists.
                    futureList.add(EpmThreadPools.CommPools.submit(() -> {
                        RequestContext.getOrCreate().setTraceId(traceId);
                        return getRuleManageRowPojo(ebBizruleset, rangeEnumMap, ebBizruleformulaaccList, ebRulefunctionList);
                    }));
                }

                // Futures are awaited in submission order, and get blocks until each task
                // finishes. The first failed task's exception ends the loop and is wrapped by the
                // catch below.
                for (Future<RuleManageRowPojo> ruleManageRowPojoFuture : futureList) {
                    ruleManageRowPojoList.add(ruleManageRowPojoFuture.get());
                }
            }

            // Both paths are sorted the same way, by numeric id, so row order depends on neither
            // query order nor thread completion. For example, ids "12" and "3" come out as 3 then
            // 12, not in string order.
            return ruleManageRowPojoList.stream()
                    .sorted(Comparator.comparing(item -> ObjUtils.getLong(item.getIdString())))
                    .collect(Collectors.toList());
		}catch (Exception exception){
			throw new KdFormatException(exception);
		}

	}

    /**
     * Turns one rule set into a grid row. The shared formula-reference and function lists are
     * filtered down to this rule's id before the formula is parsed.
     */
    public static RuleManageRowPojo getRuleManageRowPojo(EbBizruleset ebBizruleset,
                                                         Map<String, RangeEnum> rangeEnumMap,
                                                         List<EbBizruleformulaacc> ebBizruleformulaaccList,
                                                         List<EbRulefunction> ebRulefunctionList) {
        RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();

        ruleManageRowPojo.setIdString(ObjUtils.getString(ebBizruleset.getIdLong()));
        ruleManageRowPojo.setNumberString(ebBizruleset.getNumberString());
        // A number ending in ".edit" marks the edit copy of a rule. For other rules the type
        // string is left unset here.
        if (StringUtils.isNotBlank(ruleManageRowPojo.getNumberString()) && ruleManageRowPojo.getNumberString().endsWith(".edit")) {
            ruleManageRowPojo.setTypeString(EbBizrulesetTypeEnum.EDIT.name());
        }
        ruleManageRowPojo.setNameString(ebBizruleset.getNameString());
        ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(ebBizruleset.getBizctrlrangeidLong()));
        ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(ebBizruleset.getModelLong()));

        // The business model name is filled only when the business model lookup returns an object.
        DynamicObject businessModelDynamicObject = BusinessModelServiceHelper.getInstance().getBusinessModel(ebBizruleset.getBizctrlrangeidLong());
        if (businessModelDynamicObject != null) {
            ruleManageRowPojo.setBusinessModelNameString(businessModelDynamicObject.getString("name"));
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ebBizruleset.getModelLong());

        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(ebBizruleset.getBizctrlrangeidLong());
        // The dimension options list every dimension of the business model except BudgetPeriod,
        // with the name as label and the number as value.
        List<OptionPojo> dimensionOptionPojoList = dimensionList.stream()
                .filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber()))
                .map(item -> {
                    OptionPojo optionPojo = new OptionPojo();
                    optionPojo.setLabelString(item.getName());
                    optionPojo.setValueString(item.getNumber());
                    return optionPojo;
                }).collect(Collectors.toList());
        ruleManageRowPojo.setDimensionOptionPojoList(dimensionOptionPojoList);

        Dimension mainDimension = modelCacheHelper.getDimension(ebBizruleset.getMaindimensionidLong());
        // The main dimension number serves both as the rule's dimension and as the initially
        // selected dimension.
        ruleManageRowPojo.setDimensionNumberString(mainDimension.getNumber());
        ruleManageRowPojo.setSelectDimensionNumberString(ruleManageRowPojo.getDimensionNumberString());
        ruleManageRowPojo.setNoteString(ebBizruleset.getDescriptionString());
        ruleManageRowPojo.setEnableBoolean(ObjUtils.getBoolean(ebBizruleset.getStatusString()));
        ruleManageRowPojo.setExecuterangeString(ebBizruleset.getExecuterangeString());


        // The map stays null when the period-offset column is empty. Otherwise it maps a formula
        // member key to a period variable id, which getFormulaPojoMap uses to add a variable
        // BudgetPeriod member.
        Map<String, Long> periodOffsetsMap = null;
        if (StringUtils.isNotEmpty(ebBizruleset.getPeriodoffsetString())) {
            periodOffsetsMap = JsonUtils.readValue(ebBizruleset.getPeriodoffsetString(), new TypeReference<Map<String, Long>>() {
            });
        }

        ruleManageRowPojo.setRuleRangePojoList(getRuleRangePojoList(ebBizruleset, rangeEnumMap));

        // The partly built row is passed in together with the stored execute-range string. Its
        // rule ranges are already set at this point.
        ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getExecuterangePojoList(ruleManageRowPojo, ruleManageRowPojo.getExecuterangeString()));

        // Formula tokens are built only for a non-blank formula. Otherwise the formula list is
        // left unset on the row.
        if (StringUtils.isNotBlank(ebBizruleset.getFormulastringString())) {
            // Rows are keyed by member key. Collectors.toMap throws if one rule has two references
            // with the same key, and the same applies to function keys below.
            Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap = ebBizruleformulaaccList.stream()
                    .filter(item -> ruleManageRowPojo.getIdString().equals(ObjUtils.getString(item.getRuleidLong())))
                    .collect(Collectors.toMap(item -> ObjUtils.getString(item.getMemberkeyString()), LambdaUtils.selfFunction()));
            Map<String, EbRulefunction> ebRulefunctionMap = ebRulefunctionList.stream()
                    .filter(item -> ruleManageRowPojo.getIdString().equals(ObjUtils.getString(item.getRuleidLong())))
                    .collect(Collectors.toMap(item -> ObjUtils.getString(item.getFunctionkeyString()), LambdaUtils.selfFunction()));
            ruleManageRowPojo.setFormulaPojoList(getFormulaPojoList(ebBizruleset.getFormulastringString(),
                    ebBizruleset.getModelLong(),
                    periodOffsetsMap,
                    ebBizruleformulaaccMap,
                    ebRulefunctionMap));
        }
        // This flag marks the row as loaded from the database.
        ruleManageRowPojo.setSavedInDbBoolean(true);

        // Sorting runs last, so it sees the ranges, execute range and formula list already in
        // place.
        RuleUtils.sortFormulaPojo(ruleManageRowPojo, null);
        return ruleManageRowPojo;
    }

	/**
	 * 获取编辑模式规则管理行数据列表
	 * @param ruleIdLongList 规则主键id列表
	 * @return 编辑模式规则管理行数据列表
	 */
	public static List<RuleManageRowPojo> getEditRuleManageRowPojoList(List<Long> ruleIdLongList) {
		// Only the ids of the returned rule sets are used. The full rows are rebuilt below through
		// getRuleManageRowPojoList.
		List<EbBizruleset> ebBizrulesetList = RuleUtils.getEditGroupEbBizrulesetList(ruleIdLongList);
		if (ebBizrulesetList == null || CollectionUtils.isEmpty(ebBizrulesetList)) {
			return null;
		}

		// The returned list is already sorted by id, and that order drives the pairing loop.
		List<RuleManageRowPojo> ruleManageRowPojoList = getRuleManageRowPojoList(ebBizrulesetList.stream()
				.map(item -> item.getIdLong())
				.collect(Collectors.toList()));
		if (ruleManageRowPojoList == null || CollectionUtils.isEmpty(ruleManageRowPojoList)) {
			return null;
		}

        // Rows are indexed by number so each rule can find its ".edit" partner. Two rows with the
        // same number would make toMap throw.
        Map<String, RuleManageRowPojo> ruleManageRowPojoMap = ruleManageRowPojoList.stream()
                .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));

        List<RuleManageRowPojo> sortRuleManageRowPojoList = new ArrayList<>(ruleManageRowPojoList.size());
		// Edit rows are skipped in this pass and emitted right after their base row. For example,
		// R1 and R1.edit come out as R1, R1.edit. An edit row whose base number is not in the list
		// is left out of the result.
		for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            if (ruleManageRowPojo.getNumberString().endsWith(".edit")) {
                continue;
            }
            sortRuleManageRowPojoList.add(ruleManageRowPojo);

            RuleManageRowPojo editRuleManageRowPojo = ruleManageRowPojoMap.get(RuleUtils.addEditSuffixString(ruleManageRowPojo.getNumberString()));
            // A stored edit row takes precedence, so no clone is made for that rule.
            if (editRuleManageRowPojo != null) {
                sortRuleManageRowPojoList.add(editRuleManageRowPojo);
                continue;
            }

            // A rule that is not enabled and has no stored edit row gets no edit row at all.
            if (!Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
                continue;
            }

            // The deep clone keeps later edits to the edit row from changing the base row. Only
            // the type and the suffixed number are changed on it.
            editRuleManageRowPojo = RuleUtils.getDeepCloneRuleManageRowPojo(ruleManageRowPojo);
            editRuleManageRowPojo.setTypeString(EbBizrulesetTypeEnum.EDIT.name());
            editRuleManageRowPojo.setNumberString(RuleUtils.addEditSuffixString(ruleManageRowPojo.getNumberString()));
            sortRuleManageRowPojoList.add(editRuleManageRowPojo);
        }

		return sortRuleManageRowPojoList;
	}

	/**
	 * 根据规则id获取公式面板展示类列表
	 * @param ruleIdLong 规则id
	 * @return 公式面板展示类列表
	 */
	public static List<FormulaPojo> getFormulaPojoList(Long ruleIdLong) {
		// The single-rule variant reads only the columns needed to rebuild the formula.
		List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(
				EbBizruleset.class)
				.field("fid", "fperiodoffset", "fformulastring", "fmodel")
				.whereEqual("fid", ruleIdLong)
				.toRowList();
		// An unknown rule id raises a business exception instead of returning null.
		if (CollectionUtils.isEmpty(ebBizrulesetList)) {
			throw new KDBizException(ResManager.loadKDString("未找到指定业务规则。", "RelationGraphPlugin_7", "epm-eb-formplugin",
                    new Object[0]));
		}
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);

        Map<String, Long> periodOffsetsMap = null;
        if (StringUtils.isNotEmpty(ebBizruleset.getPeriodoffsetString())) {
            periodOffsetsMap = JsonUtils.readValue(ebBizruleset.getPeriodoffsetString(),
			        new TypeReference<Map<String, Long>>() {
			        });
		}

        List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder.clazz(
				EbBizruleformulaacc.class)
                .field("fpkid", "fmemberkey", "fruleid", "fdimenstionjsonfix", "fisleft", "fmemberid")
				.whereEqual("fruleid", ruleIdLong)
				.toRowList();
		// Unlike in getRuleManageRowPojo, keys here are the raw member-key strings, not values
		// passed through ObjUtils.getString.
		Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap = ebBizruleformulaaccList.stream()
                .filter(item -> ruleIdLong.equals(item.getRuleidLong()))
                .collect(Collectors.toMap(item -> item.getMemberkeyString(), LambdaUtils.selfFunction()));

        List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(
				EbRulefunction.class)
                .field("fid", "fruleid", "ffunctiontype", "ffunctionkey", "ffunctionshowstr", "ffunctioninfostr")
				.whereEqual("fruleid", ruleIdLong)
				.toRowList();
        Map<String, EbRulefunction> ebRulefunctionMap = ebRulefunctionList.stream()
                .filter(item -> ruleIdLong.equals(item.getRuleidLong()))
                .collect(Collectors.toMap(item -> item.getFunctionkeyString(), LambdaUtils.selfFunction()));

        // Delegates to the same tokenizer used for grid rows, so both paths produce the same
        // formula panel.
        return getFormulaPojoList(ebBizruleset.getFormulastringString(),
                ebBizruleset.getModelLong(),
                periodOffsetsMap,
                ebBizruleformulaaccMap,
                ebRulefunctionMap);
    }

    /**
     * 根据公式获取公式面板展示类列表
     *
     * @param formulastringString
     * @param periodOffsetsMap
     * @param ebBizruleformulaaccMap
     * @param ebRulefunctionMap
     * @return 公式面板展示类列表
     */
    @SuppressWarnings("deprecation")
    public static List<FormulaPojo> getFormulaPojoList(String formulastringString,
                                                       Long modelIdLong,
                                                       Map<String, Long> periodOffsetsMap,
                                                       Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap,
                                                       Map<String, EbRulefunction> ebRulefunctionMap) {
        // A blank formula returns null, while the two-argument overload returns an empty list.
        if (StringUtils.isBlank(formulastringString)) {
            return null;
        }
        // 该map中key是成员的key, value是公式面板展示类
        Map<String, FormulaPojo> formulaPojoMap = getFormulaPojoMap(modelIdLong,
                periodOffsetsMap,
                ebBizruleformulaaccMap);
        // 自定义函数的相关公式面板展示对象
        Map<String, FormulaPojo> functionFormulaPojoMap = getFunctionFormulaPojoMap(modelIdLong, ebRulefunctionMap);
        // 去掉中括号及空格后的公式
        // PEI0000002=SUMRANGE(R003!A001C001P001,PEI0000002!R002!A002C002A001)
        String simpleFformulastringString = StrUtils.getDbcString(formulastringString)
                .replaceAll("MBR:\\[", "")
                .replaceAll("]", "")
                .replaceAll(" ", "");
        // => [PEI0000002, SUMRANGE(R003!A001C001P001,PEI0000002!R002!A002C002A001)]
        List<String> simpleFformulastringSplitStringList = Arrays.asList(simpleFformulastringString.split("="));

        // PEI0000002
        String leftString = simpleFformulastringSplitStringList.get(0);

        // Right-side tokens are matched against every referenced member key except the left-side
        // key, plus every function key. An occurrence of the left key on the right side is
        // therefore emitted as single-character text tokens.
        Set<String> fmemberkeyStringSet = ebBizruleformulaaccMap.keySet()
                .stream()
                .filter(keyString -> !keyString.equals(leftString))
                .collect(Collectors.toSet());
        // 增加自定义函数关键字
        fmemberkeyStringSet.addAll(functionFormulaPojoMap.keySet());

        List<FormulaPojo> formulaPojoList = new ArrayList<>(16);
        // The first element is always the left member's pojo. It is null if no reference row has
        // the left key.
        FormulaPojo leftFormulaPojo = formulaPojoMap.get(leftString);
        formulaPojoList.add(leftFormulaPojo);

        LambdaUtils.run(() -> {
            // 公式按 = 分割后若是数组长度大于1, 代表有右侧公式的情况
            if (simpleFformulastringSplitStringList.size() > 1) {
                // The right side is everything after the left key, including the leading "=". For
                // example, "A=B+C" gives "=B+C", whose "=" becomes a text token. A trailing "="
                // alone yields a split size of 1, so no right side is processed.
                String rightString = simpleFformulastringString.substring(leftString.length());
                if (StringUtils.isBlank(rightString)) {
                    return;
                }
                List<FormulaPojo> rightFormulaPojoList = getFormulaPojoList(rightString,
                        fmemberkeyStringSet);
                // Only member tokens are merged with a prebuilt pojo. Text and @SumRange tokens
                // are added unchanged.
                for (FormulaPojo rightFormulaPojo : rightFormulaPojoList) {
                    // 只复制成员类的属性
                    if (!"member".equals(rightFormulaPojo.getTypeString())) {
                        continue;
                    }

                    // Member references are checked first. Function keys fall back to the function
                    // map, because they were added to the candidate key set.
                    FormulaPojo targetFormulaPojo = formulaPojoMap.get(rightFormulaPojo.getKeyString());
                    if (targetFormulaPojo == null) {
                        targetFormulaPojo = functionFormulaPojoMap.get(rightFormulaPojo.getKeyString());
                    }
                    BeanCopyUtils.copyProperties(rightFormulaPojo, targetFormulaPojo);
                }
                // The result is the left pojo followed by every right-side token in formula order.
                formulaPojoList.addAll(rightFormulaPojoList);
            }
        });

        return formulaPojoList;
    }

	/**
	 * 根据公式获取公式面板展示类列表(不能校验, 仅截取公式)
	 * @param formulastringString
	 * @param fmemberkeyStringSet
	 * @return
	 */
    @SuppressWarnings("deprecation")
	public static List<FormulaPojo> getFormulaPojoList(String formulastringString, Set<String> fmemberkeyStringSet) {
        // A blank formula gives an empty list, not null.
        if (StringUtils.isBlank(formulastringString)) {
            return new ArrayList<>(1);
        }
        List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
        // 获取到字符串中@SumRange的处理
        Map<Integer, String> sumRangeStringMap = StrUtils.getIndexStringMap(formulastringString, Sets.newHashSet(StrUtils.format("@{}", ToolEnum.SumRange
                .getName())));

        // 获取到字符串中成员的处理, key为成员在公式中的起始下标
        Map<Integer, String> indexStringMap = StrUtils.getIndexStringMap(formulastringString, fmemberkeyStringSet);
        // For a non-empty string, split("") gives one element per character, so i walks character
        // positions. Matched tokens advance i past themselves, and the loop's increment then moves
        // to the next position.
        for (int i = 0; i < formulastringString.split("").length; i++) {
            // 处理成员
            if (MapUtils.isNotEmpty(indexStringMap) && indexStringMap.containsKey(i)) {
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                formulaPojo.setKeyString(indexStringMap.get(i));
                formulaPojo.setTypeString("member");
                // Example: in "=A001+B" with key "A001" at index 1, "=" becomes text. The member
                // token moves i from 1 to 4, then "+" and "B" become text at 5 and 6.
                i = i + formulaPojo.getKeyString().length() - 1;
            } else if (MapUtils.isNotEmpty(sumRangeStringMap) && sumRangeStringMap.containsKey(i)) {
                // @SumRange
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                // An @SumRange token keeps the matched text as its value and is skipped over in
                // one step, like a member.
                formulaPojo.setTypeString("other");
                formulaPojo.setValueString(sumRangeStringMap.get(i));
                i = i + formulaPojo.getValueString().length() - 1;
            } else {
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                // Any character not starting a matched key becomes its own one-character text
                // token.
                formulaPojo.setTypeString("text");
                formulaPojo.setValueString(formulastringString.substring(i, i + 1));
            }
        }
        return formulaPojoList;
    }

    /**
     * Builds one member-type pojo per formula reference, keyed by member key. The LinkedHashMap
     * keeps the input map's iteration order.
     */
    public static Map<String, FormulaPojo> getFormulaPojoMap(Long modelIdLong,
                                                             Map<String, Long> periodOffsetsMap,
                                                             Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap) {
        Map<String, FormulaPojo> formulaPojoMap = new LinkedHashMap<>(10);

        // The model cache resolves dimension numbers to dimensions for the period-variable and
        // dimension-name lookups below.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 期间变量列表
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
                .field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype")
                .whereEqual("fmodelid", modelIdLong)
                .toRowList();

        // Period variables are indexed by id for the period-offset lookup. Duplicate ids would
        // make toMap throw.
        Map<Long, EbPeriodvariable> ebPeriodvariableMap = ebPeriodvariableList.stream()
                .collect(Collectors.toMap(item -> item.getIdLong(), item -> item));

        for (Map.Entry<String, EbBizruleformulaacc> entry : ebBizruleformulaaccMap.entrySet()) {
            FormulaPojo formulaPojo = new FormulaPojo();
            EbBizruleformulaacc ebBizruleformulaacc = entry.getValue();
            // The pojo id is the reference row's pkid, and the main member id comes from its
            // member id column.
            formulaPojo.setIdString(ObjUtils.getString(ebBizruleformulaacc.getPkidLong()));
            formulaPojo.setMainMemberIdString(ObjUtils.getString(ebBizruleformulaacc.getMemberidLong()));
            formulaPojo.setTypeString("member");
            formulaPojo.setCallbackMethodNameString("showMembRange");

            // json串
            // 列表,第一个元素为主成员, 后面为非主的
            // eg:
            // [
            // 		{
            // 			"name":"从V01开始",
            // 			"number":"KGkD8J/SgNXOAqvaQQDMMQ=="
            // 		},
            // 		{
            // 			"dimNumber":"Account",
            // 			"id":1619350261658558464,
            // 			"name":"利润表",
            // 			"number":"PLE"
            // 		},
            // 		{
            // 			"dimNumber":"BudgetPeriod",
            // 			"id":1627323232653407232,
            // 			"name":"去年",
            // 			"number":"BUDGETPERIOD_L",
            // 			"variable":true,
            // 			"varId":1627323232653407232
            // 		}
            // 	]
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(ebBizruleformulaacc.getDimenstionjsonfixString(),
                    FormulaMemberDto.class);
            // The first JSON element is the main member. Its name becomes the displayed value and
            // its number the pojo number.
            formulaPojo.setValueString(formulaMemberDtoList.get(0).getName());
            formulaPojo.setNumberString(formulaMemberDtoList.get(0).getNumber());
            boolean hasVariableBudgetPeriod = false;
            // Elements after the first become non-main members. The list is created only when at
            // least one exists.
            if (formulaMemberDtoList.size() > 1) {
                List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);
                for (int i = 1; i < formulaMemberDtoList.size(); i++) {
                    FormulaMemberDto formulaMemberDto = formulaMemberDtoList.get(i);
                    FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                    String dimNumber = formulaMemberDto.getDimNumber();
                    Boolean variable = formulaMemberDto.getVariable();
                    formulaMembPojo.setDimNumber(dimNumber);
                    formulaMembPojo.setMemberIdString(ObjUtils.getString(formulaMemberDto.getId()));
                    formulaMembPojo.setNumberString(formulaMemberDto.getNumber());
                    formulaMembPojo.setVariable(variable);
                    formulaMembPojo.setNameString(formulaMemberDto.getName());

                    // A BudgetPeriod member flagged as variable sets hasVariableBudgetPeriod. That
                    // suppresses the period-offset member added further down.
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && variable) {
                        hasVariableBudgetPeriod = true;

                        LambdaUtils.run(() -> {
                            Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                            if (dimension == null) {
                                return;
                            }
                            // The period variable is matched by BudgetPeriod dimension id and
                            // member number. If one is found, its id replaces the id from the
                            // JSON. Otherwise the JSON id stays.
                            EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList,
                                    item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString()
                                            .equals(formulaMembPojo.getNumberString()));
                            if (ebPeriodvariable == null) {
                                return;
                            }
                            formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariable.getIdLong()));
                        });
                    }

                    // The dimension name is filled only when the member has a dimension number
                    // that resolves in the model cache.
                    LambdaUtils.run(() -> {
                        if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
                            return;
                        }
                        Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                        if (dimension == null) {
                            return;
                        }
                        formulaMembPojo.setDimensionNameString(dimension.getName());
                    });

                    notMainMemberList.add(formulaMembPojo);
                }
                formulaPojo.setNotMainMemberList(notMainMemberList);
            }

            // 特殊处理, 第一次引用是无变量化的成员时注意在公式面板上要标上
            if (MapUtils.isNotEmpty(periodOffsetsMap) && periodOffsetsMap.containsKey(entry.getKey()) && !hasVariableBudgetPeriod) {
                // The offset member is appended only when the offset map has this key and no
                // variable BudgetPeriod member came from the JSON. If there were no non-main
                // members, a new list is created first.
                List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                if (notMainMemberList == null) {
                    notMainMemberList = new ArrayList<>(16);
                    formulaPojo.setNotMainMemberList(notMainMemberList);
                }

                FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                formulaMembPojo.setVariable(true);
                formulaMembPojo.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                // Example: for an offset entry mapping this key to 123, the member id becomes
                // "123". If period variable 123 exists, its number is used for both name and
                // number.
                Long ebPeriodvariableIdLong = periodOffsetsMap.get(entry.getKey());
                formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariableIdLong));

                LambdaUtils.run(() -> {
                    if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
                        return;
                    }
                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                    if (dimension == null) {
                        return;
                    }
                    formulaMembPojo.setDimensionNameString(dimension.getName());
                });

                LambdaUtils.run(() -> {
                    if (MapUtils.isEmpty(ebPeriodvariableMap)) {
                        return;
                    }
                    EbPeriodvariable ebPeriodvariable = ebPeriodvariableMap.get(ebPeriodvariableIdLong);
                    if (ebPeriodvariable == null) {
                        return;
                    }
                    formulaMembPojo.setNameString(ebPeriodvariable.getNumberString());
                    formulaMembPojo.setNumberString(ebPeriodvariable.getNumberString());
                });

                notMainMemberList.add(formulaMembPojo);
            }
            // The key is set last and matches the map key, which the tokenizer's member tokens are
            // looked up by.
            formulaPojo.setKeyString(entry.getKey());
            formulaPojoMap.put(entry.getKey(), formulaPojo);
        }
        return formulaPojoMap;
    }

    /**
     * 自定义函数的相关公式面板展示对象
     *
     * @param modelIdLong
     * @param ebRulefunctionMap
     * @return
     */
    private static Map<String, FormulaPojo> getFunctionFormulaPojoMap(Long modelIdLong, Map<String, EbRulefunction> ebRulefunctionMap) {
        // Builds one function pojo per function row. Each RuleFunction is created by the factory
        // from its key, info string and type, then given the rule id and display string before
        // conversion.
        Map<String, FormulaPojo> functionFormulaPojoMap = new LinkedHashMap<>(ebRulefunctionMap.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (Map.Entry<String, EbRulefunction> entry : ebRulefunctionMap.entrySet()) {
            EbRulefunction ebRulefunction = entry.getValue();
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ebRulefunction.getFunctionkeyString(), ebRulefunction.getFunctioninfostrString(), ebRulefunction.getFunctiontypeString());
            ruleFunction.setBizRuleId(ebRulefunction.getRuleidLong());
            ruleFunction.setFunctionShowStr(ebRulefunction.getFunctionshowstrString());

            // The conversion uses the model cache and the configured RuleFunction. The result is
            // stored under the function key that tokenizer matches use.
            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
            functionFormulaPojoMap.put(entry.getKey(), formulaPojo);
        }
        return functionFormulaPojoMap;
    }

    public static List<RuleRangePojo> getRuleRangePojoList(EbBizruleset ebBizruleset, Map<String, RangeEnum> rangeEnumMap) {
        // A blank usescope gives an empty list, and so does JSON that parses to no conditions.
        if (StringUtils.isBlank(ebBizruleset.getUsescopeString())) {
            return new ArrayList<>(16);
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ebBizruleset.getModelLong());

        List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ebBizruleset.getUsescopeString(), new TypeReference<List<FormulaCondition>>() {
        });

        if (CollectionUtils.isEmpty(formulaConditionList)) {
            return new ArrayList<>(16);
        }

        List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(10);
        // This maps dimension number to view id for the business model. It is used to resolve
        // ordinary members in the right view.
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ebBizruleset.getBizctrlrangeidLong());
        for (FormulaCondition formulaCondition : formulaConditionList) {
            // Conditions naming a dimension the model cache does not know are skipped entirely.
            Dimension dimension = modelCacheHelper.getDimension(formulaCondition.getDimensionNumber());
            if (dimension == null) {
                continue;
            }

            // The range pojo is added before its members are resolved. A dimension whose members
            // all fail to resolve still appears, with an empty member list.
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojoList.add(ruleRangePojo);

            ruleRangePojo.setNameString(dimension.getName());
            ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
            ruleRangePojo.setNumberString(formulaCondition.getDimensionNumber());

            List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>(16);
            ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);

            List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
            if (CollectionUtils.isNotEmpty(memberConditionList)) {
                for (MemberCondition memberCondition : memberConditionList) {
                    RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();

                    // Each condition is one of three kinds: a custom property value, a period
                    // variable, or an ordinary dimension member. Each kind is dropped by continue
                    // when its lookup fails.
                    if (memberCondition.isProp()) {
                        ruleRangMemberPojo.setPropBoolean(true);
                        Long propValueIdLong = memberCondition.getId();
                        ruleRangMemberPojo.setIdString(ObjUtils.getString(propValueIdLong));
                        ruleRangMemberPojo.setNameString(memberCondition.getName());
                        ruleRangMemberPojo.setNumberString(memberCondition.getNumber());
                        ruleRangMemberPojo.setScopeString(memberCondition.getRange());

                        // The property-value cache key is the dimension number and the condition's
                        // long number joined by "!". For example, dimension "D1" with long number
                        // "L1" gives "D1!L1".
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(ebBizruleset.getModelLong(),
                                String.join("!", dimension.getNumber(), memberCondition.getLongnumber()));
                        if (customPropertyValue == null) {
                            continue;
                        }
                        CustomProperty customProperty = customPropertyValue.getProp();

                        RuleRangMemberPojo propRuleRangMemberPojo = new RuleRangMemberPojo();
                        propRuleRangMemberPojo.setNumberString(customProperty.getNumber());
                        propRuleRangMemberPojo.setNameString(customProperty.getName());
                        ruleRangMemberPojo.setPropRuleRangMemberPojo(propRuleRangMemberPojo);
                    } else if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimension.getNumber())) {
                        QFilter[] qFilters = new QFilter("model", "=", modelCacheHelper.getModelobj().getId())
                                .and("number", "=", memberCondition.getNumber())
                                .toArray();
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable",
                                "id,name,number",
                                qFilters);
                        if (dynamicObject == null) {
                            continue;
                        }
                        ruleRangMemberPojo.setIdString(dynamicObject.getString("id"));
                        ruleRangMemberPojo.setNumberString(memberCondition.getNumber());
                        ruleRangMemberPojo.setNameString(dynamicObject.getString("name"));
                        ruleRangMemberPojo.setScopeString(memberCondition.getRange());
                        ruleRangMemberPojo.setVariable(true);
                    } else {
                        // Ordinary members are looked up by dimension number, that dimension's
                        // view from viewMap, and member number.
                        Member member = modelCacheHelper.getMember(dimension.getNumber(),
                                viewMap.get(dimension.getNumber()),
                                memberCondition.getNumber());
                        if (member == null) {
                            continue;
                        }

                        ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
                        ruleRangMemberPojo.setNameString(member.getName());
                        ruleRangMemberPojo.setNumberString(member.getNumber());
                        ruleRangMemberPojo.setScopeString(memberCondition.getRange());
                    }

                    // The scope string is looked up by RangeEnum index string from rangeEnumMap. A
                    // scope of "3", for example, picks the constant whose index is 3.
                    RangeEnum rangeEnum = rangeEnumMap.get(ruleRangMemberPojo.getScopeString());
                    ruleRangMemberPojo.setRangEnumNumberString(rangeEnum.getNumber());
                    ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());

                    ruleRangMemberPojoList.add(ruleRangMemberPojo);
                }
            }

            // 科目、指标维度标记为必需
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                ruleRangePojo.setNecessaryBoolean(true);
            }
        }

        // Ranges keep the order of the conditions in the usescope JSON.
        return ruleRangePojoList;
    }


}
