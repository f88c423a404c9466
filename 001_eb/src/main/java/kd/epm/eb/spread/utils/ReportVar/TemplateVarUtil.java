package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * Template variables on the plugin side: variables offered in member pickers, display of variable members,
 * and the check that every variable the templates use has a value.
 */
public class TemplateVarUtil {

    /** Id of the picker tree's variable root row; the member tree hangs it on its outermost root. */
    public static final String VAR_ROOT_ID = "11";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TemplateVarUtil() {
    }

    /**
     * A null member is never a variable.
     */
    public static boolean checkIsVar(IDimensionMember member, String dimNumber) {
        return member != null && TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber);
    }

    /**
     * Adds the model's variables of the dimension to the picker's member rows, under a variable root row
     * (id "11"), when the picker asks for variables (isNeedVar). With onlySingle ("true" or "1") the year
     * variables (group type "2") are left out.
     */
    public static void addVar2TreeEntryRoot(String isNeedVar, Long modelId, String dimNumber,
                                            DynamicObjectCollection rows, String onlySingle) {
        // Missing rows, model or dimension, or isNeedVar other than NEED_VAR, adds no rows.
        if (rows == null || modelId == null || StringUtils.isBlank(dimNumber)
                || !TemplateVarCommonUtil.NEED_VAR.equals(isNeedVar)) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("dimension.number", "=", dimNumber);
        // onlySingle counts only as "true" in any case or "1"; null or anything else keeps the
        // year variables.
        if ("true".equalsIgnoreCase(onlySingle) || "1".equals(onlySingle)) {
            filter.and("grouptype", "!=", "2");
        }
        // Sorted by number, so the variable rows follow number order.
        DynamicObjectCollection variables = QueryServiceHelper.query("eb_periodvariable", "id,number,name,parentid", filter.toArray(), "number");
        // With no variables the root row is not added either, so it never appears empty.
        if (variables.isEmpty()) {
            return;
        }
        DynamicObject root = rows.addNew();
        fill(root, VAR_ROOT_ID, "Variable", ResManager.loadKDString("变量", "TemplateVarUtil_0", "epm-eb-spread"), "0", 1, false);
        // Every parent id is gathered before the loop because a child can sort ahead of its
        // parent; a variable is a leaf only when no other variable names it as parent.
        Set<String> parents = new LinkedHashSet<>(4);
        variables.forEach(v -> parents.add(v.getString("parentid")));
        for (DynamicObject variable : variables) {
            String parentId = variable.getString("parentid");
            // A blank or "0" parent hangs the variable on the root at level 2; any other parent
            // gives level 3 under that parent.
            boolean top = StringUtils.isBlank(parentId) || "0".equals(parentId);
            fill(rows.addNew(), variable.getString("id"), variable.getString("number"), variable.getString("name"),
                    top ? VAR_ROOT_ID : parentId, top ? 2 : 3, !parents.contains(variable.getString("id")));
        }
    }

    private static void fill(DynamicObject row, String id, String number, String name, String parent, int level, boolean leaf) {
        row.set("id", id);
        row.set("number", number);
        row.set("name", name);
        row.set("longnumber", number);
        row.set("parent", parent);
        row.set("level", level);
        row.set("isleaf", leaf);
    }

    /**
     * The id (isName false) or name (isName true) to show for a member: for a variable of the dimension the
     * variable's number (as id) or its name from varNumberNameMap (dimension number to variable number to
     * name); for a member the value as found.
     */
    public static String getVarNameID(boolean isName, String dimNumber, String number, String value,
                                      Map<String, Map<String, String>> varNumberNameMap) {
        // Non-variables and the NEED_VAR marker itself pass the value through unchanged, null
        // included.
        if (!TemplateVarCommonUtil.checkIsVar(number, dimNumber) || TemplateVarCommonUtil.NEED_VAR.equals(number)) {
            return value;
        }
        if (!isName) {
            // The id falls back to the variable number only when no value is given.
            return value == null ? number : value;
        }
        Map<String, String> names = varNumberNameMap == null ? null : varNumberNameMap.get(dimNumber);
        String name = names == null ? null : names.get(number);
        // The name is taken from the map first, then from value, then from the number; with no map
        // entry and a null value, "@X" shows as "@X".
        return name != null ? name : value == null ? number : value;
    }

    /**
     * Puts the declaration templates' variables into the budget templates' (template id to dimension to variable
     * numbers), without repeats. Gives the merged map (a new one when the first is null).
     */
    public static Map<Long, Map<String, List<String>>> mergeVarInfo(Map<Long, Map<String, List<String>>> bgVarInfo,
                                                                   Map<Long, Map<String, Set<String>>> applyVarInfo) {
        // A given bgVarInfo is filled in place, so the caller's map changes too.
        Map<Long, Map<String, List<String>>> merged = bgVarInfo == null ? new LinkedHashMap<>(16) : bgVarInfo;
        if (applyVarInfo == null) {
            return merged;
        }
        applyVarInfo.forEach((templateId, dimVars) -> {
            Map<String, List<String>> target = merged.computeIfAbsent(templateId, k -> new LinkedHashMap<>(8));
            dimVars.forEach((dim, vars) -> {
                List<String> list = target.computeIfAbsent(dim, k -> new ArrayList<>(4));
                // contains keeps each variable once per dimension, in first-seen order: budget
                // variables first, then declaration ones.
                vars.stream().filter(v -> !list.contains(v)).forEach(list::add);
            });
        });
        return merged;
    }

    /**
     * Collects the variables of all templates into variables (dimension number to variable numbers, without
     * repeats).
     */
    public static void mergeVariables(Map<Long, Map<String, List<String>>> varInfo, Map<String, List<String>> variables) {
        // A null on either side leaves variables unchanged.
        if (varInfo == null || variables == null) {
            return;
        }
        varInfo.values().forEach(dimVars -> dimVars.forEach((dim, vars) -> {
            List<String> list = variables.computeIfAbsent(dim, k -> new ArrayList<>(4));
            vars.stream().filter(v -> !list.contains(v)).forEach(list::add);
        }));
    }

    /**
     * Checks that every variable the templates use has a value in the scheme's variable rows (entry rows with
     * "dimension", "variablenumber" and "variablejson"; budget period year variables need @BaseY). Gives the
     * message naming the variables without value, or null when all have one.
     */
    public static String checkVarInTemplate(BizModel bizModel, DynamicObjectCollection entries,
                                            List<Long> bgTempIds, Set<Long> applyTempIds) {
        Map<String, Set<String>> valued = new HashMap<>(8);
        if (entries != null) {
            for (DynamicObject entry : entries) {
                DynamicObject dimension = entry.getDynamicObject("dimension");
                DynamicObject variable = entry.getDynamicObject("variablenumber");
                // A row counts as valued only with a dimension, a variable and non-blank
                // variablejson.
                if (dimension != null && variable != null && StringUtils.isNotBlank(entry.getString("variablejson"))) {
                    valued.computeIfAbsent(dimension.getString("number"), k -> new LinkedHashSet<>(4)).add(variable.getString("number"));
                }
            }
        }
        return missingMessage(templateVariables(bgTempIds, applyTempIds), valued);
    }

    /**
     * As {@link #checkVarInTemplate(BizModel, DynamicObjectCollection, List, Set)} for a task list: the templates
     * are those of its tasks (plus the ids given), the values those set on the task list. The scene names the
     * action (for example "dispatch") that asked.
     */
    public static String checkVarInTemplate(Long taskListId, BizModel bizModel, List<Long> bgTempIds,
                                            Set<Long> applyTempIds, String scene) {
        // Without a task list there is nothing to check, and null means every variable has a
        // value.
        if (taskListId == null) {
            return null;
        }
        // Works on a copy, so the caller's list is untouched.
        List<Long> templateIds = bgTempIds == null ? new ArrayList<>(16) : new ArrayList<>(bgTempIds);
        for (DynamicObject row : QueryServiceHelper.query("eb_task", "entryentity.templateid",
                new QFilter[]{new QFilter("tasklist", "=", taskListId)})) {
            long templateId = row.getLong("entryentity.templateid");
            // Entry rows with template id 0 are skipped, as are ids already listed.
            if (templateId != 0L && !templateIds.contains(templateId)) {
                templateIds.add(templateId);
            }
        }
        // Every template id is also looked up as a declaration template, along with the given ids.
        Set<Long> applyIds = new LinkedHashSet<>(templateIds);
        if (applyTempIds != null) {
            applyIds.addAll(applyTempIds);
        }
        Long modelId = bizModel == null ? null : bizModel.getId();
        Map<String, Set<String>> valued = new HashMap<>(8);
        ReportVarUtil.getVarValues(ProcessTypeEnum.TASK.getNumber(), modelId, taskListId).forEach((dim, vars) -> {
            Set<String> numbers = valued.computeIfAbsent(dim, k -> new LinkedHashSet<>(4));
            // Only the part before the first "!" of a value key is the variable number: "A!B"
            // counts as "A".
            vars.keySet().forEach(key -> numbers.add(key.split("!")[0]));
        });
        return missingMessage(templateVariables(templateIds, applyIds), valued);
    }

    private static Map<String, List<String>> templateVariables(List<Long> bgTempIds, Set<Long> applyTempIds) {
        Map<String, List<String>> variables = new LinkedHashMap<>(8);
        Map<Long, Map<String, List<String>>> varInfo = mergeVarInfo(TemplateVarCommonUtil.getVarDimFromTemplateIds(bgTempIds),
                TemplateVarCommonUtil.getVarDimByApplyTempIds(applyTempIds));
        mergeVariables(varInfo, variables);
        return variables;
    }

    private static String missingMessage(Map<String, List<String>> used, Map<String, Set<String>> valued) {
        String periodDim = SysDimensionEnum.BudgetPeriod.getNumber();
        List<String> missing = new ArrayList<>(4);
        used.forEach((dim, vars) -> {
            // A dimension with no values makes all of its variables missing.
            Set<String> has = valued.getOrDefault(dim, new LinkedHashSet<>(0));
            for (String var : vars) {
                // On the budget period dimension, any @NextY, @BaseY or @LastY variable needs only
                // the base-year value; "@NextY1" and "@LastY1" both become one item.
                String needed = periodDim.equals(dim) && (var.startsWith("@NextY") || var.startsWith("@BaseY")
                        || var.startsWith("@LastY")) ? ReportVarUtil.BASE_YEAR_VAR : var;
                String item = dim + ":" + needed;
                // Each missing item is listed once, in the order it was first used.
                if (!has.contains(needed) && !missing.contains(item)) {
                    missing.add(item);
                }
            }
        });
        if (missing.isEmpty()) {
            return null;
        }
        return ResManager.loadResFormat("模板使用的变量没有设置值：%1，请设置后重试。", "TemplateVarUtil_1", "epm-eb-spread", String.join(", ", missing));
    }
}
