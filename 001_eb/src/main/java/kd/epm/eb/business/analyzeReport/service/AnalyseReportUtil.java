/*
 * Stateless helpers for analysis reports, reached through one shared instance. parseToFormulaNode
 * is a recursive-descent parser that turns a dimension-group formula into a FormulaNode tree and
 * records the group ids it references. getDimGroupVarInfos and collectRefDims query dimension
 * groups by id and follow formula groups into the groups they reference, guarding against repeats.
 * The variable helpers convert between variable entry rows, code-to-period maps and a JSON value
 * passed in form parameters. Period helpers derive the previous or last-year period, with the
 * model cache or from the period code alone.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaCheckResult;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaNode;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * 分析报告的公共处理：维度组公式解析、期间推算、变量及变量值的解析与回填、被引用维度的收集。
 */
public class AnalyseReportUtil {

    /**
     * 按数值处理的指标数据类型（缺数显示 0，可参与排序、比较与公式计算）
     */
    public static final Set<String> dataTypes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));

    /** 新建报告时随结果回传的变量及变量值（JSON） */
    public static final String PARAM_VARVALINFO = "varvalinfo";

    /**
     * Used both as the entity name loaded by buildVarEntryRows and as the member class type value
     * that marks a period variable in dimension-group member entries.
     */
    private static final String PERIOD_VARIABLE = "eb_periodvariable";
    private static final String FY = "FY";
    private static final String SPLIT = ".";

    /**
     * Has no instance state, so a single shared instance is enough.
     */
    private static final AnalyseReportUtil INSTANCE = new AnalyseReportUtil();

    private AnalyseReportUtil() {
    }

    public static AnalyseReportUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 维度组只可选数值型的：公式维度组，或指标数据类型（维度组上未设置时取指标自身的）为数值类型的取数维度组。
     */
    public QFilter getMetricTypeQFilter() {
        // The blank-type branch is joined with and, so a metric's own data type counts only when
        // the group's metricdatatype is empty.
        QFilter numberType = new QFilter("metricdatatype", "in", dataTypes);
        numberType.or(new QFilter("metricdatatype", "=", "").and("metric.datatype", "in", dataTypes));
        QFilter formula = new QFilter("dimgrouptype", "=", DimGroupTypeEnum.FORMULA.getIndex());
        return formula.or(numberType);
    }

    /**
     * 推算对比期间：环比取同层级的上一期间，同比取上年同期（FY2024.M01 -> FY2023.M01，FY2024 -> FY2023）；
     * 推算出的期间不在体系中时返回 null。
     */
    public String calcPeriod(String period, IModelCacheHelper modelCacheHelper, boolean isRing) {
        // Ring comparison asks the cache for the member one step before the given period.
        // Year-on-year derives the code textually and returns it only if the budget-period
        // dimension has that member. For example, FY2024.Q3 gives FY2023.Q3 when that member
        // exists, and null otherwise.
        if (period == null || period.isEmpty()) {
            return null;
        }
        String dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        if (isRing) {
            Member member = modelCacheHelper.getMemberOffset(dimNumber, period, -1);
            return member == null ? null : member.getNumber();
        }
        String lastYear = lastYearPeriod(period);
        if (lastYear == null) {
            return null;
        }
        return modelCacheHelper.getMember(dimNumber, lastYear) == null ? null : lastYear;
    }

    /**
     * 不依赖体系成员的推算：环比按期间编码的月/季/半年序号前移一期（跨年时回到上年末期），同比取上年同期。
     */
    public String calcPeriod(String period, boolean isRing) {
        // Works only on codes starting with FY. A year that does not parse gives null. A year-only
        // code moves back one year, for example FY2024 to FY2023.
        if (period == null || !period.startsWith(FY)) {
            return null;
        }
        if (!isRing) {
            return lastYearPeriod(period);
        }
        int dot = period.indexOf(SPLIT);
        int year;
        try {
            year = Integer.parseInt(period.substring(FY.length(), dot < 0 ? period.length() : dot));
        } catch (NumberFormatException e) {
            return null;
        }
        if (dot < 0) {
            return FY + (year - 1);
        }
        String suffix = period.substring(dot + 1);
        // Splits the suffix into a letter prefix and a number. For example, "M03" gives prefix "M"
        // and sequence 3. A suffix with no digits gives null.
        int digitStart = 0;
        while (digitStart < suffix.length() && !Character.isDigit(suffix.charAt(digitStart))) {
            digitStart++;
        }
        if (digitStart == suffix.length()) {
            return null;
        }
        String prefix = suffix.substring(0, digitStart);
        String seqStr = suffix.substring(digitStart);
        int seq = Integer.parseInt(seqStr);
        int count;
        // The prefix fixes how many periods a year has. Any prefix other than M, Q or HF gives
        // null.
        switch (prefix) {
            case "M":
                count = 12;
                break;
            case "Q":
                count = 4;
                break;
            case "HF":
                count = 2;
                break;
            default:
                return null;
        }
        // Within the year the sequence steps back by one, keeping the original digit width:
        // FY2024.M03 gives FY2024.M02. From the first period it wraps to the previous year's last
        // one: FY2024.M01 gives FY2023.M12, and FY2024.Q1 gives FY2023.Q4.
        if (seq > 1) {
            return FY + year + SPLIT + prefix + pad(seq - 1, seqStr.length());
        }
        return FY + (year - 1) + SPLIT + prefix + pad(count, seqStr.length());
    }

    /**
     * Left-pads with zeros up to the width but never cuts: pad(2,2) is "02" and pad(12,1) is "12".
     */
    private static String pad(int value, int width) {
        StringBuilder sb = new StringBuilder(String.valueOf(value));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * Replaces the year between FY and the first dot with that year minus one, keeping the rest:
     * FY2024.M01 gives FY2023.M01. A missing or non-numeric year, as in "FY" alone, gives null.
     */
    private static String lastYearPeriod(String period) {
        if (!period.startsWith(FY)) {
            return null;
        }
        String rest = period.substring(FY.length());
        int dot = rest.indexOf(SPLIT);
        String yearStr = dot < 0 ? rest : rest.substring(0, dot);
        try {
            int year = Integer.parseInt(yearStr) - 1;
            return FY + year + (dot < 0 ? "" : rest.substring(dot));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 解析维度组公式：项为维度组（byName 为 false 时按编码 [number]，为 true 时按名称 [name]，或直接 #id）、
     * 常数，运算符 + - * /，可带括号。引用的维度组须属于同一模型和业务模型。
     */
    public FormulaCheckResult parseToFormulaNode(String formula, long modelId, long bizModelId, boolean byName) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("公式为空。", "AnalyseReportUtil_0", "epm-eb-business"));
        }
        FormulaCheckResult result = new FormulaCheckResult();
        // A one-element array so that nested parseExpr calls advance the same cursor.
        int[] pos = {0};
        FormulaNode root = parseExpr(formula, pos, modelId, bizModelId, byName, result.getRelateDimGroups());
        // parseExpr stops at an unmatched ')' without consuming it. For example, in "1)" the
        // cursor stops at ')', and that is rejected here.
        if (pos[0] < formula.length()) {
            throw formulaError(formula);
        }
        result.setFormulaNode(root);
        return result;
    }

    /**
     * Reads alternating terms and operators into one flat child list. Each term carries the
     * operator that came before it, and the first term gets PLUS. A parenthesised part becomes a
     * nested node. For example, "[a]+2*(#5-1)" gives children a(PLUS), 2(PLUS), and a
     * sub-node(MULTIPLY-sign) holding 5(PLUS) and 1(minus).
     */
    private FormulaNode parseExpr(String formula, int[] pos, long modelId, long bizModelId, boolean byName, List<Long> refIds) {
        FormulaNode node = new FormulaNode();
        LogicOperationEnum operation = LogicOperationEnum.PLUS;
        boolean expectTerm = true;
        while (true) {
            skipBlank(formula, pos);
            if (pos[0] >= formula.length()) {
                break;
            }
            char c = formula.charAt(pos[0]);
            if (expectTerm) {
                FormulaNode term;
                if (c == '(') {
                    pos[0]++;
                    term = parseExpr(formula, pos, modelId, bizModelId, byName, refIds);
                    skipBlank(formula, pos);
                    if (pos[0] >= formula.length() || formula.charAt(pos[0]) != ')') {
                        throw formulaError(formula);
                    }
                    pos[0]++;
                } else if (c == '[') {
                    // The key runs to the next ']' and is trimmed, then resolved by a database
                    // query. This means one query per bracket term, and an unknown key throws.
                    int end = formula.indexOf(']', pos[0]);
                    if (end < 0) {
                        throw formulaError(formula);
                    }
                    term = new FormulaNode();
                    term.setDimGroupId(getDimGroupId(formula.substring(pos[0] + 1, end).trim(), modelId, bizModelId, byName));
                    pos[0] = end + 1;
                } else if (c == '#') {
                    // Digits after '#' are taken directly as the group id without a lookup. A '#'
                    // with no digits after it is an error.
                    int start = ++pos[0];
                    while (pos[0] < formula.length() && Character.isDigit(formula.charAt(pos[0]))) {
                        pos[0]++;
                    }
                    if (start == pos[0]) {
                        throw formulaError(formula);
                    }
                    term = new FormulaNode();
                    term.setDimGroupId(Long.parseLong(formula.substring(start, pos[0])));
                } else if (Character.isDigit(c) || c == '.') {
                    int start = pos[0];
                    while (pos[0] < formula.length() && (Character.isDigit(formula.charAt(pos[0])) || formula.charAt(pos[0]) == '.')) {
                        pos[0]++;
                    }
                    term = new FormulaNode();
                    try {
                        term.setValue(new BigDecimal(formula.substring(start, pos[0])));
                    } catch (NumberFormatException e) {
                        throw formulaError(formula);
                    }
                } else {
                    throw formulaError(formula);
                }
                // Keeps each referenced id once, in order of first appearance, across all nesting
                // levels, because the same list is passed down.
                if (term.getDimGroupId() != null && !refIds.contains(term.getDimGroupId())) {
                    refIds.add(term.getDimGroupId());
                }
                term.setOperation(operation);
                node.getChildren().add(term);
                expectTerm = false;
            } else {
                // Ends this level and leaves ')' for the caller: the '(' branch consumes it, or
                // the top-level check rejects it.
                if (c == ')') {
                    break;
                }
                operation = LogicOperationEnum.getBySign(String.valueOf(c));
                if (operation == null) {
                    throw formulaError(formula);
                }
                pos[0]++;
                expectTerm = true;
            }
        }
        // Ending while a term is still expected means an empty expression or a trailing operator,
        // for example "1+" or "()".
        if (expectTerm) {
            throw formulaError(formula);
        }
        return node;
    }

    private static void skipBlank(String formula, int[] pos) {
        while (pos[0] < formula.length() && Character.isWhitespace(formula.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    private static KDBizException formulaError(String formula) {
        return new KDBizException(ResManager.loadResFormat("公式%1格式有误，请检查。", "AnalyseReportUtil_1", "epm-eb-business", formula));
    }

    /**
     * Resolves a bracket key within the same model and business model, matching by name or by
     * number. A missing group throws an error that names the key.
     */
    private Long getDimGroupId(String key, long modelId, long bizModelId, boolean byName) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("bizmodel", "=", bizModelId);
        filter.and(byName ? "name" : "number", "=", key);
        DynamicObject group = QueryServiceHelper.queryOne(VariableTypeEnum.Combination.getMetadata(), "id", filter.toArray());
        if (group == null) {
            throw new KDBizException(ResManager.loadResFormat("公式引用的维度组%1不存在，请检查。", "AnalyseReportUtil_2", "epm-eb-business", key));
        }
        return group.getLong("id");
    }

    /**
     * 维度组引用的成员变量（期间变量）：维度组 id -> 变量 id 集合；公式维度组含其引用的维度组所用的变量。
     */
    public Map<Long, Set<Long>> getDimGroupVarInfos(Set<Long> dimGroupIds) {
        return getDimGroupVarInfos(dimGroupIds, new HashSet<>(8));
    }

    /**
     * ancestors holds the formula chain above the current call. It lets a cycle such as A
     * referencing B referencing A stop instead of recursing forever.
     */
    private Map<Long, Set<Long>> getDimGroupVarInfos(Set<Long> dimGroupIds, Set<Long> ancestors) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (dimGroupIds == null || dimGroupIds.isEmpty()) {
            return result;
        }
        // One query for all ids. It returns one row per member entry, so a group can appear
        // several times, and computeIfAbsent merges those rows under one key. Ids that match
        // nothing get no key.
        DynamicObjectCollection rows = QueryServiceHelper.query(VariableTypeEnum.Combination.getMetadata(),
                "id,dimgrouptype,formula,model.id,bizmodel.id,memberentry.memberclasstype,memberentry.member.id",
                new QFilter("id", "in", dimGroupIds).toArray());
        Map<Long, Set<Long>> formulaRefs = new HashMap<>(4);
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            Set<Long> varIds = result.computeIfAbsent(id, k -> new LinkedHashSet<>(4));
            if (DimGroupTypeEnum.FORMULA.getIndex().equals(row.getString("dimgrouptype"))) {
                // Each formula is parsed once, even though its group can span several rows.
                if (!formulaRefs.containsKey(id)) {
                    formulaRefs.put(id, new HashSet<>(parseToFormulaNode(row.getString("formula"),
                            row.getLong("model.id"), row.getLong("bizmodel.id"), false).getRelateDimGroups()));
                }
            } else if (PERIOD_VARIABLE.equals(row.getString("memberentry.memberclasstype"))) {
                varIds.add(row.getLong("memberentry.member.id"));
            }
        }
        // Each formula group takes in the variables of the groups it references, minus its own
        // path. For example, if F = [A]+[B], A uses variable 1 and B uses variable 2, then F maps
        // to {1,2}. Referenced groups are not added as keys of their own.
        formulaRefs.forEach((id, refIds) -> {
            Set<Long> path = new HashSet<>(ancestors);
            path.add(id);
            refIds.removeAll(path);
            getDimGroupVarInfos(refIds, path).values().forEach(result.get(id)::addAll);
        });
        return result;
    }

    /**
     * 变量分录解析为 变量编码 -> 期间成员编码，供维度组取数替换期间变量。
     */
    public Map<String, String> parseVarInfo(DynamicObjectCollection entryRows, Long modelId) {
        // Rows without a variable item or with a zero value id are skipped, and so are periods the
        // cache cannot find. A later row for the same variable code overwrites an earlier one.
        Map<String, String> varInfo = new HashMap<>(16);
        if (entryRows == null || entryRows.isEmpty()) {
            return varInfo;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject row : entryRows) {
            long varValId = row.getLong("varvalid");
            DynamicObject varItem = row.getDynamicObject("varitem");
            if (varItem == null || varValId == 0L) {
                continue;
            }
            Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), varValId);
            if (member != null) {
                varInfo.put(varItem.getString("number"), member.getNumber());
            }
        }
        return varInfo;
    }

    /**
     * 用变量及变量值填充变量分录（varitem 变量，varvalid 变量值即期间成员 id，varvaltext 其名称）。
     */
    public void buildVarEntryRows(Map<String, List<MemberVarValObj>> varValObjs, DynamicObjectCollection entryRows,
                                  IModelCacheHelper modelCacheHelper) {
        // Clearing first makes the entry rows mirror only the given map. Null or empty input
        // therefore leaves no rows.
        entryRows.clear();
        if (varValObjs == null || varValObjs.isEmpty()) {
            return;
        }
        Set<Long> varIds = new LinkedHashSet<>(16);
        // Variable ids are deduplicated so that they can be loaded in one cache call. Variables
        // the cache does not return are skipped below.
        varValObjs.values().forEach(list -> list.forEach(obj -> varIds.add(obj.getVarId())));
        Map<Object, DynamicObject> vars = kd.bos.servicehelper.BusinessDataServiceHelper.loadFromCache(varIds.toArray(), PERIOD_VARIABLE);
        for (List<MemberVarValObj> list : varValObjs.values()) {
            for (MemberVarValObj obj : list) {
                DynamicObject varItem = vars.get(obj.getVarId());
                if (varItem == null) {
                    continue;
                }
                DynamicObject row = entryRows.addNew();
                row.set("varitem", varItem);
                Long varValId = obj.getVarValId();
                // A missing value id is stored as 0, which parseVarInfo skips. The display text
                // then stays null.
                row.set("varvalid", varValId == null ? 0L : varValId);
                Member member = varValId == null ? null
                        : modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), varValId);
                row.set("varvaltext", member == null ? null : member.getName());
            }
        }
    }

    /**
     * 新建报告时把所选变量及变量值放入回传数据，父页面再以 {@link #getVarValInfoFromParam(Map)} 取回。
     */
    public void addVarValInfo4Params(Map<String, List<MemberVarValObj>> varValInfo, Map<String, Object> params) {
        // Nothing is added for empty input. getVarValInfoFromParam then returns an empty map.
        if (varValInfo != null && !varValInfo.isEmpty()) {
            params.put(PARAM_VARVALINFO, JSON.toJSONString(varValInfo));
        }
    }

    public Map<String, List<MemberVarValObj>> getVarValInfoFromParam(Map<String, Object> params) {
        // A null map, or a missing or empty value, gives a new empty map instead of null.
        // SupportNonPublicField lets fastjson fill non-public fields of MemberVarValObj.
        Object json = params == null ? null : params.get(PARAM_VARVALINFO);
        if (json == null || json.toString().isEmpty()) {
            return new HashMap<>(1);
        }
        return JSON.parseObject(json.toString(), new TypeReference<Map<String, List<MemberVarValObj>>>() {
        }, Feature.SupportNonPublicField);
    }

    /**
     * 由条件、函数所引用的维度组，得出参数维度（refparamdimnums）与运算维度（reffunctiondimnums）的编码串。
     */
    public RefDimStrInfo getRefDimNumsByQuote(VarQuoteInfo varQuoteInfo, Long modelId, Long bizModelId) {
        // The sets keep first-seen order and drop repeats, so a dimension that both a group and a
        // condition mark as a parameter is listed once. A dimension can still appear in both
        // strings if one group marks it as a parameter and another as a function.
        Set<String> paramDims = new LinkedHashSet<>(8);
        Set<String> functionDims = new LinkedHashSet<>(8);
        collectRefDims(varQuoteInfo.getRefDimGroupIds(), paramDims, functionDims, new HashSet<>(16));
        RefDimColInfo conditionDims = new RefDimColInfo();
        selRefDimNumsOnCondition(conditionDims, varQuoteInfo.getRefConditionIds());
        paramDims.addAll(conditionDims.getRefParamDims());
        RefDimStrInfo info = new RefDimStrInfo();
        info.setRefParamDims(String.join(",", paramDims));
        info.setRefFunctionDims(String.join(",", functionDims));
        return info;
    }

    /**
     * 条件引用的参数维度（条件上保存的 refparamdimnums）。
     */
    public void selRefDimNumsOnCondition(RefDimColInfo refDimColInfo, Set<Long> conditionIds) {
        if (conditionIds == null || conditionIds.isEmpty()) {
            return;
        }
        for (DynamicObject row : QueryServiceHelper.query(VariableTypeEnum.Condition.getMetadata(), "refparamdimnums",
                new QFilter("id", "in", conditionIds).toArray())) {
            String nums = row.getString("refparamdimnums");
            if (nums != null && !nums.isEmpty()) {
                // The stored string is split on commas, each part is trimmed, and blanks are
                // dropped: " A, ,B" gives A and B.
                for (String num : nums.split(",")) {
                    if (!num.trim().isEmpty()) {
                        refDimColInfo.getRefParamDims().add(num.trim());
                    }
                }
            }
        }
    }

    /**
     * 维度组（含公式引用的维度组）中设为参数的维度。
     */
    public void selRefDimNumsOnDimGroup(RefDimColInfo refDimColInfo, Set<Long> dimGroupIds) {
        // Function dimensions go into a throwaway set, so only parameter dimensions reach
        // refDimColInfo.
        collectRefDims(dimGroupIds, refDimColInfo.getRefParamDims(), new HashSet<>(8), new HashSet<>(16));
    }

    /**
     * Works level by level: one query per round of new ids. Already-visited ids and 0 are removed
     * first, which ends cycles and repeats. A formula group adds no dimensions itself; the groups
     * it references are loaded in the next round. Entries of any member type other than PARAM or
     * FUNCTION are ignored.
     */
    private void collectRefDims(Set<Long> dimGroupIds, Set<String> paramDims, Set<String> functionDims, Set<Long> visited) {
        Set<Long> toLoad = new HashSet<>(dimGroupIds == null ? Collections.emptySet() : dimGroupIds);
        toLoad.removeAll(visited);
        toLoad.remove(0L);
        if (toLoad.isEmpty()) {
            return;
        }
        visited.addAll(toLoad);
        Set<Long> formulaRefs = new HashSet<>(8);
        Set<Long> parsed = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query(VariableTypeEnum.Combination.getMetadata(),
                "id,dimgrouptype,formula,model.id,bizmodel.id,memberentry.dimension.number,memberentry.dimmembertype",
                new QFilter("id", "in", toLoad).toArray())) {
            if (DimGroupTypeEnum.FORMULA.getIndex().equals(row.getString("dimgrouptype"))) {
                // parsed stops a formula from being re-parsed when its group returns several entry
                // rows.
                if (parsed.add(row.getLong("id"))) {
                    formulaRefs.addAll(parseToFormulaNode(row.getString("formula"), row.getLong("model.id"),
                            row.getLong("bizmodel.id"), false).getRelateDimGroups());
                }
                continue;
            }
            String dimNum = row.getString("memberentry.dimension.number");
            DimMemberTypeEnum type = DimMemberTypeEnum.getDimMemberTypeEnumByIndex(row.getString("memberentry.dimmembertype"));
            if (dimNum == null || dimNum.isEmpty()) {
                continue;
            }
            if (DimMemberTypeEnum.PARAM == type) {
                paramDims.add(dimNum);
            } else if (DimMemberTypeEnum.FUNCTION == type) {
                functionDims.add(dimNum);
            }
        }
        collectRefDims(formulaRefs, paramDims, functionDims, visited);
    }
}
