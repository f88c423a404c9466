/*
 * Runs a configured sort function in two phases. The constructor builds condition executors for
 * the member-filter and sort steps, but only when those steps carry conditions. select (or
 * selectParam) registers with a dataset selection context everything the function reads: the
 * filter and sort conditions, the sort-basis dimension group, and each shown dimension group or
 * condition. execute expands the filter's member ranges into dimension-to-member combinations,
 * keeps those passing the filter, and orders them by the sort way. It then truncates to the show
 * amount and renders each combination's fields into a table or a joined text. Step data is read
 * from the function again on each call.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.business.analyzeReport.context.VarParseContext;
import kd.epm.eb.business.analyzeReport.factory.ConditionExecutorFactory;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionShowType;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.constants.SortWayEnum;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionStrResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionTableResult;
import kd.epm.eb.common.analysereport.pojo.functions.OrderFunction;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberInfo;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * @Description 排序函数执行类：按成员筛选步骤得出函数维成员组合，经过滤条件筛选、按排序方式排序、取展示条数，
 * 再按展示设置逐行输出各展示字段（表格为每组合一行，文本为各行拼接）。
 */
public class OrderFunctionExecutor implements IFunctionExecutor {

    /**
     * Source of all step data. MEMBERFILTER, SORTWAY and SHOWSETTING may each be absent, and every
     * method checks for null before using a step.
     */
    private final OrderFunction function;
    /**
     * Stays null when the filter step is missing or its condition list is empty. In that case
     * execute keeps every combination.
     */
    private IConditionExecutor filterExecutor;
    /**
     * Stays null when the sort step has no conditions. In that case the CONDITIONUP and
     * CONDITIONDOWN sort ways leave the rows in combination order.
     */
    private IConditionExecutor sortExecutor;

    public OrderFunctionExecutor(OrderFunction function) {
        this.function = function;
        MemberFilter filter = function.getStepData(FunctionStepEnum.MEMBERFILTER);
        if (filter != null && hasCondition(filter.getFilterCondition())) {
            filterExecutor = ConditionExecutorFactory.getExecutor(filter.getFilterCondition());
        }
        SortWay sortWay = function.getStepData(FunctionStepEnum.SORTWAY);
        if (sortWay != null && hasCondition(sortWay.getSortCondition())) {
            sortExecutor = ConditionExecutorFactory.getExecutor(sortWay.getSortCondition());
        }
    }

    /**
     * True only when the condition exists and its list holds at least one entry. An empty
     * condition therefore never gets an executor built.
     */
    private static boolean hasCondition(JudgeCondition condition) {
        return condition != null && condition.getConditionList() != null && !condition.getConditionList().isEmpty();
    }

    public OrderFunction getFunction() {
        return function;
    }

    @Override
    public void select(DatasetSelContext selContext) {
        // Registration order follows execute's order: filter condition, sort condition, sort
        // basis, then shown fields.
        if (filterExecutor != null) {
            filterExecutor.select(selContext);
        }
        if (sortExecutor != null) {
            sortExecutor.select(selContext);
        }
        SortWay sortWay = function.getStepData(FunctionStepEnum.SORTWAY);
        // A sort basis of null or 0 means no dimension group was chosen, so nothing is registered
        // for it.
        if (sortWay != null && sortWay.getSortAccord() != null && sortWay.getSortAccord() != 0L) {
            select(sortWay.getSortAccord(), selContext);
        }
        ShowLayout showLayout = function.getStepData(FunctionStepEnum.SHOWSETTING);
        if (showLayout == null) {
            return;
        }
        for (FieldLayout fieldLayout : showLayout.getFieldLayoutList()) {
            // Show fields that are blank or not a numeric id are skipped. For example, the literal
            // text of a TEXT field such as "Total" yields null here.
            Long id = toId(fieldLayout.getShowField());
            if (id == null) {
                continue;
            }
            if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldLayout.getFieldType())) {
                select(id, selContext);
            } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldLayout.getFieldType())) {
                // Condition executors come from the map that selectParam installs. A condition id
                // missing from that map is skipped rather than failing.
                IConditionExecutor conditionExecutor = selContext.getConditionExecutorMap().get(id);
                if (conditionExecutor != null) {
                    conditionExecutor.select(selContext);
                }
            }
        }
    }

    @Override
    public void selectParam(VarParseContext parseContext, DatasetSelContext selContext) {
        // Both maps must be set before select runs, because select looks up condition executors in
        // the context's map.
        selContext.setDimGroupExecutorMap(parseContext.getDimMemberGroup());
        selContext.setConditionExecutorMap(parseContext.getConditionMap());
        select(selContext);
    }

    @Override
    public FunctionResult execute(FunctionExecContext context) {
        VarParseContext parseContext = context.getVarParseContext();
        IModelCacheHelper modelCacheHelper = parseContext.getModelCacheHelper();
        // The Cartesian product of the filter's member ranges. It is empty when the filter step is
        // absent or has no ranges, and then every later step works on zero rows.
        List<Map<String, String>> combos = getMemberCombos(modelCacheHelper);

        // 成员筛选
        List<Map<String, String>> rows = new ArrayList<>(combos.size());
        for (Map<String, String> combo : combos) {
            if (filterExecutor == null || filterExecutor.getBoolean(getConditionContext(context, combo))) {
                rows.add(combo);
            }
        }
        // 排序
        SortWay sortWay = function.getStepData(FunctionStepEnum.SORTWAY);
        // A missing sort step gives a null enum, so neither branch runs and rows stay in
        // combination order.
        SortWayEnum sortWayEnum = sortWay == null ? null : SortWayEnum.getSortWayByVal(sortWay.getSortWay());
        if (sortWayEnum == SortWayEnum.GROUPUP || sortWayEnum == SortWayEnum.GROUPDOWN) {
            // sortWay cannot be null here, because a non-null enum requires it. If no executor is
            // registered under the sort basis id, the rows are left unsorted.
            IDimGroupExecutor accord = parseContext.getDimMemberGroup().get(sortWay.getSortAccord());
            if (accord != null) {
                // Each row's value is computed once and cached, keyed by the row map itself, so
                // the comparator does not re-run the group. A null value counts as zero. For
                // example, values 5, null and 3 sort ascending as null(0), 3, 5.
                Map<Map<String, String>, BigDecimal> values = new HashMap<>(rows.size());
                for (Map<String, String> row : rows) {
                    BigDecimal value = accord.execute(getDimGroupContext(context, row)).getToCalculateResult();
                    values.put(row, value == null ? BigDecimal.ZERO : value);
                }
                Comparator<Map<String, String>> comparator = Comparator.comparing(values::get);
                // List.sort is stable, so rows with equal values keep their filtered order.
                rows.sort(sortWayEnum == SortWayEnum.GROUPUP ? comparator : comparator.reversed());
            }
        } else if ((sortWayEnum == SortWayEnum.CONDITIONUP || sortWayEnum == SortWayEnum.CONDITIONDOWN)
                && sortExecutor != null) {
            // 按条件排序：升序时不满足条件的在前，降序时满足条件的在前（同组内保持原顺序）
            Map<Map<String, String>, Boolean> values = new HashMap<>(rows.size());
            for (Map<String, String> row : rows) {
                // Each row's condition is evaluated once. Boolean ordering puts false before true,
                // which is what gives the ascending and descending groupings.
                values.put(row, sortExecutor.getBoolean(getConditionContext(context, row)));
            }
            Comparator<Map<String, String>> comparator = Comparator.comparing(values::get);
            rows.sort(sortWayEnum == SortWayEnum.CONDITIONUP ? comparator : comparator.reversed());
        }
        // 展示条数
        ShowLayout showLayout = function.getStepData(FunctionStepEnum.SHOWSETTING);
        // Truncation happens after sorting and only for a positive show amount smaller than the
        // row count. For example, with 10 rows and a show amount of 3, the first 3 sorted rows are
        // kept. Copying into a new list avoids keeping a subList view.
        if (showLayout != null && showLayout.getShowAmount() != null && showLayout.getShowAmount() > 0
                && rows.size() > showLayout.getShowAmount()) {
            rows = new ArrayList<>(rows.subList(0, showLayout.getShowAmount()));
        }
        // Fields are in display order. Without a show layout the list is empty, and each row
        // renders as an empty array.
        List<FieldLayout> fields = getSortedFields(showLayout);
        List<String[]> tableRows = new ArrayList<>(rows.size());
        for (Map<String, String> row : rows) {
            String[] cells = new String[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                cells[i] = getFieldText(fields.get(i), row, context, modelCacheHelper);
            }
            tableRows.add(cells);
        }
        return buildResult(showLayout, tableRows);
    }

    @Override
    public FunctionResult executeNoData(FunctionExecContext context) {
        // 无数据：不输出任何行
        ShowLayout showLayout = function.getStepData(FunctionStepEnum.SHOWSETTING);
        // Zero rows give an empty table, or an empty string when the show way is TEXT.
        return buildResult(showLayout, new ArrayList<>(0));
    }

    private FunctionResult buildResult(ShowLayout showLayout, List<String[]> tableRows) {
        // In TEXT mode, each row's cells are concatenated with no gap and the rows are joined with
        // fillWayText. For example, rows [A,1] and [B,2] with ";" give "A1;B2". Any other show
        // way, or no layout, gives a table.
        if (showLayout != null && FunctionShowType.TEXT.getVal().equals(showLayout.getShowWay())) {
            String separator = showLayout.getFillWayText() == null ? "" : showLayout.getFillWayText();
            List<String> lines = new ArrayList<>(tableRows.size());
            for (String[] cells : tableRows) {
                lines.add(String.join("", cells));
            }
            FunctionStrResult strResult = new FunctionStrResult();
            strResult.setShowStr(String.join(separator, lines));
            return strResult;
        }
        FunctionTableResult tableResult = new FunctionTableResult();
        tableResult.setTableRows(tableRows);
        return tableResult;
    }

    /**
     * Sorts a copy, so the layout's own field list keeps its order. The sort uses comparingInt,
     * which unboxes getLocation.
     */
    private List<FieldLayout> getSortedFields(ShowLayout showLayout) {
        List<FieldLayout> fields = new ArrayList<>(16);
        if (showLayout != null && showLayout.getFieldLayoutList() != null) {
            fields.addAll(showLayout.getFieldLayoutList());
        }
        fields.sort(Comparator.comparingInt(FieldLayout::getLocation));
        return fields;
    }

    private String getFieldText(FieldLayout field, Map<String, String> row, FunctionExecContext context,
                                IModelCacheHelper modelCacheHelper) {
        String value = null;
        String fieldType = field.getFieldType();
        String showField = field.getShowField();
        // TEXT outputs showField as literal text. DIMMENSION treats showField as a dimension
        // number and shows the member name, falling back to the member number when the cache has
        // no match. DIMGROUP and CONDITION treat showField as an executor id.
        if (FieldTypeEnum.TEXT.getValue().equals(fieldType)) {
            value = showField;
        } else if (FieldTypeEnum.DIMMENSION.getValue().equals(fieldType)) {
            String memberNum = row.get(showField);
            Member member = memberNum == null ? null : modelCacheHelper.getMember(showField, memberNum);
            value = member == null ? memberNum : member.getName();
        } else if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)) {
            IDimGroupExecutor executor = context.getVarParseContext().getDimMemberGroup().get(toId(showField));
            if (executor != null) {
                DimGroupResult result = executor.execute(getDimGroupContext(context, row));
                value = result == null || result.getResult() == null ? null : String.valueOf(result.getResult());
            }
        } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldType)) {
            IConditionExecutor executor = context.getVarParseContext().getConditionMap().get(toId(showField));
            if (executor != null) {
                ConditionResult result = executor.getResult(getConditionContext(context, row));
                // Only a succeeded condition result is shown. A failed one leaves the value null.
                value = result != null && result.isSucceed() ? result.getResult() : null;
            }
        }
        // Pre-text and back-text are written even when the value is null, so a field with no value
        // still renders its surrounding text.
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(field.getPreText())) {
            sb.append(field.getPreText());
        }
        if (value != null) {
            sb.append(value);
        }
        if (StringUtils.isNotEmpty(field.getBackText())) {
            sb.append(field.getBackText());
        }
        return sb.toString();
    }

    /**
     * 成员筛选步骤各维度范围展开后的成员组合（笛卡尔积），每个组合为 维度编码 -> 成员编码。
     */
    private List<Map<String, String>> getMemberCombos(IModelCacheHelper modelCacheHelper) {
        // With no filter or no ranges, the result is empty rather than one empty combination.
        List<Map<String, String>> combos = new ArrayList<>(16);
        MemberFilter filter = function.getStepData(FunctionStepEnum.MEMBERFILTER);
        if (filter == null || filter.getMemberRanges().isEmpty()) {
            return combos;
        }
        // Starts from a single empty combination, so the first range turns it into one
        // single-entry combination per member.
        combos.add(new LinkedHashMap<>(8));
        for (MemberRange range : filter.getMemberRanges()) {
            // The set removes members reached through more than one MemberInfo and keeps
            // first-seen order.
            Set<String> memberNums = new LinkedHashSet<>(16);
            if (range.getMemberInfoList() != null) {
                for (MemberInfo info : range.getMemberInfoList()) {
                    int rangeIndex = toRangeIndex(info.getRangeVal());
                    // A view id of 0 selects the cache lookup that takes no view.
                    List<Member> members = range.getViewId() == 0L
                            ? modelCacheHelper.getMember(range.getDimNum(), info.getMembNum(), rangeIndex)
                            : modelCacheHelper.getMember(range.getDimNum(), range.getViewId(), info.getMembNum(), rangeIndex);
                    for (Member member : members) {
                        memberNums.add(member.getNumber());
                    }
                }
            }
            // Each existing combination is multiplied by this range's members. For example, ranges
            // A{a1,a2} and B{b1,b2,b3} give 6 combinations in order a1b1, a1b2, a1b3, a2b1, and so
            // on. A range with no members makes the whole list empty.
            List<Map<String, String>> next = new ArrayList<>(combos.size() * Math.max(1, memberNums.size()));
            for (Map<String, String> combo : combos) {
                for (String memberNum : memberNums) {
                    // A fresh copy for each member, so combinations never share a map. The linked
                    // map keeps dimensions in range order.
                    Map<String, String> newCombo = new LinkedHashMap<>(combo);
                    newCombo.put(range.getDimNum(), memberNum);
                    next.add(newCombo);
                }
            }
            combos = next;
        }
        return combos;
    }

    /**
     * Parses the trimmed range value as an int. A blank or non-numeric value gives the index of
     * RangeEnum.ONLY.
     */
    private static int toRangeIndex(String rangeVal) {
        if (StringUtils.isNotEmpty(rangeVal)) {
            try {
                return Integer.parseInt(rangeVal.trim());
            } catch (NumberFormatException e) {
                // not a number: fall through to the member itself
            }
        }
        return RangeEnum.ONLY.getIndex();
    }

    /**
     * Trims and parses the field as a long id. For example, " 12" gives 12. A blank or non-numeric
     * field gives null, which callers treat as "no id".
     */
    private static Long toId(String showField) {
        if (StringUtils.isEmpty(showField)) {
            return null;
        }
        try {
            return Long.parseLong(showField.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Builds a new context for each row. The row becomes the function dimension members, while the
     * page dimensions, OLAP data and group map are shared from the execution context.
     */
    private ConditionContext getConditionContext(FunctionExecContext context, Map<String, String> functionDimMembers) {
        ConditionContext conditionContext = new ConditionContext();
        conditionContext.setMemberGroupMap(context.getVarParseContext().getDimMemberGroup());
        conditionContext.setOlapData(context.getOlapData());
        conditionContext.setPageDimMembers(context.getPageDimNums());
        conditionContext.setFunctionDimMembers(functionDimMembers);
        conditionContext.setModelCacheHelper(context.getVarParseContext().getModelCacheHelper());
        return conditionContext;
    }

    /**
     * The dimension group counterpart of getConditionContext. The model id comes from the model
     * cache's model object, and the row again supplies the function dimension members.
     */
    private DimGroupExecContext getDimGroupContext(FunctionExecContext context, Map<String, String> functionDimMembers) {
        DimGroupExecContext execContext = new DimGroupExecContext();
        execContext.setModelId(context.getVarParseContext().getModelCacheHelper().getModelobj().getId());
        execContext.setOlapData(context.getOlapData());
        execContext.setPageDimMembers(context.getPageDimNums());
        execContext.setFunctionDimMembs(functionDimMembers);
        execContext.setMemberGroupMap(context.getVarParseContext().getDimMemberGroup());
        return execContext;
    }

}
