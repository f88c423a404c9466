package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The values of report variables and how a variable member turns into a real member.
 * <p>
 * Values set on a report scheme (by scheme id) or on a task list (by task list id) are the rows of
 * t_eb_taskvariableset: the dimension, the variable (eb_periodvariable) and the chosen member as JSON
 * ({"id":..,"name":..,"number":..}). Values for rules and examine checks are the entries of the model's
 * "eb_rule_varible" bill (type "1" for rules, "2" for examine checks) and may hold several members.
 * <p>
 * Value maps are keyed by dimension number, then by "variableNumber!variableName" (for example
 * "@BaseY!Base year"). Year variables of the budget period (@BaseY, @LastY&lt;n&gt;, @NextY&lt;n&gt;, optionally followed
 * by a period part such as ".M01") all take their value from @BaseY, shifted by whole years.
 */
public class ReportVarUtil {

    public static final String BASE_YEAR_VAR = "@BaseY";

    private static final String KEY_SPLIT = "!";

    private static final String RULE_VAR_ENTITY = "eb_rule_varible";

    private static final Pattern YEAR_VAR = Pattern.compile("^@(BaseY|LastY|NextY)(\\d*)(.*)$");

    private ReportVarUtil() {
    }

    // ---------------------------------------------------------------- values

    /**
     * The variable values of a process: for a task the values set on its task list (processId is the task list, or
     * a task process of it), for a report those of its scheme, for rules and examine checks those set in the
     * model's variable assignment (processId is not used).
     */
    public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long processId) {
        ProcessTypeEnum type = ProcessTypeEnum.getProcessTypeByNumber(processType);
        // Rules and examine checks may hold several members per variable; only the first of each
        // is kept here.
        if (type == ProcessTypeEnum.RULE || type == ProcessTypeEnum.EXAMINE) {
            return firstValues(getVarValuesByRule(processType, modelId));
        }
        if (processId == null || modelId == null) {
            return new HashMap<>(0);
        }
        Map<String, Map<String, String>> values = readVariableSet(modelId, processId);
        // A task may have no values of its own. In that case processId is taken as a task process
        // and its task list's values are read; the check against processId avoids reading the same
        // set twice.
        if (values.isEmpty() && type == ProcessTypeEnum.TASK) {
            DynamicObject taskProcess = QueryServiceHelper.queryOne("eb_taskprocess", "task.tasklist.id",
                    new QFilter[]{new QFilter("id", "=", processId)});
            // An unknown task process gives 0, and so no fallback.
            long taskListId = taskProcess == null ? 0L : taskProcess.getLong("task.tasklist.id");
            if (taskListId != 0L && taskListId != processId) {
                values = readVariableSet(modelId, taskListId);
            }
        }
        return values;
    }

    /**
     * As {@link #getVarValues(String, Long, Long)} for a template: a template with no variable base (varbaseforeb
     * empty) uses no variables, so it gets no values.
     */
    public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long processId, String varBase) {
        if (StringUtils.isBlank(varBase)) {
            return new HashMap<>(0);
        }
        return getVarValues(processType, modelId, processId);
    }

    /** The variable values set on a report scheme. */
    public static Map<String, Map<String, String>> getVarValueFromRptScheme(Long modelId, Long schemeId) {
        return getVarValues(ProcessTypeEnum.REPORT.getNumber(), modelId, schemeId);
    }

    /**
     * The variable values set on a report scheme; with onlyNumberKey the inner keys are the bare variable numbers
     * (no "!name" part).
     */
    public static Map<String, Map<String, String>> getVarValueFromRptScheme(Long modelId, Long schemeId, boolean onlyNumberKey) {
        Map<String, Map<String, String>> values = getVarValueFromRptScheme(modelId, schemeId);
        if (!onlyNumberKey) {
            return values;
        }
        Map<String, Map<String, String>> byNumber = new LinkedHashMap<>(values.size());
        values.forEach((dim, vars) -> {
            Map<String, String> inner = new LinkedHashMap<>(vars.size());
            // Two keys with the same number but different names collapse to one, and the later one
            // wins.
            vars.forEach((key, value) -> inner.put(varNumberOfKey(key), value));
            byNumber.put(dim, inner);
        });
        return byNumber;
    }

    /**
     * The values set in the model's variable assignment for rules (process type RULE) or examine checks (EXAMINE):
     * dimension number to "variableNumber!variableName" to the member numbers. Null when the model has no
     * assignment.
     */
    public static Map<String, Map<String, Set<String>>> getVarValuesByRule(String processType, Long modelId) {
        if (modelId == null) {
            return null;
        }
        // Any type other than EXAMINE, including null, reads the rule assignment.
        String type = ProcessTypeEnum.EXAMINE.getNumber().equals(processType) ? "2" : "1";
        QFilter filter = new QFilter("model", "=", modelId).and("type", "=", type);
        // Null means the model has no assignment bill; an empty map means it has one without
        // usable entries.
        if (!QueryServiceHelper.exists(RULE_VAR_ENTITY, filter.toArray())) {
            return null;
        }
        Map<String, Map<String, Set<String>>> values = new LinkedHashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query(RULE_VAR_ENTITY,
                "entryentity.dimension.number,entryentity.variablenumber.number,entryentity.variablenumber.name,entryentity.variablejson",
                filter.toArray())) {
            String dimNumber = row.getString("entryentity.dimension.number");
            String varNumber = row.getString("entryentity.variablenumber.number");
            if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(varNumber)) {
                continue;
            }
            Set<String> members = memberNumbers(row.getString("entryentity.variablejson"));
            if (!members.isEmpty()) {
                // Several entries for the same dimension and variable are merged into one set.
                values.computeIfAbsent(dimNumber, k -> new LinkedHashMap<>(4))
                        .computeIfAbsent(varKey(varNumber, row.getString("entryentity.variablenumber.name")), k -> new LinkedHashSet<>(4))
                        .addAll(members);
            }
        }
        return values;
    }

    // ---------------------------------------------------------------- resolving

    /**
     * The real member number of a member of the dimension: a member that is no variable stays as it is; a variable
     * takes its value (year variables shifted from @BaseY). A variable without a value is returned unchanged.
     */
    public static String getRealDimByVar(Long modelId, String memberNumber, String dimNumber, Map<String, Map<String, String>> varValues) {
        if (!isVariable(memberNumber)) {
            return memberNumber;
        }
        // When there are no values for the dimension, the variable is returned unchanged.
        String real = resolve(modelId, memberNumber, dimNumber, varValues == null ? null : varValues.get(dimNumber));
        return real == null ? memberNumber : real;
    }

    /**
     * The real member numbers of a member with several-valued variables (rules, examine checks): a member that is
     * no variable gives itself; a variable without a value throws a {@link VarException} with the message.
     */
    public static Set<String> getRealDimByVar(Long modelId, String memberNumber, String dimNumber,
                                              Map<String, Map<String, Set<String>>> varValues, String msg) {
        Set<String> result = new LinkedHashSet<>(4);
        if (!isVariable(memberNumber)) {
            result.add(memberNumber);
            return result;
        }
        Map<String, Set<String>> dimValues = varValues == null ? null : varValues.get(dimNumber);
        if (dimValues != null) {
            // A direct value wins over a shift from @BaseY. Each base member is shifted on its
            // own, and bases that land outside the budget periods are dropped; the exception is
            // thrown only when nothing remains.
            Set<String> direct = findValue(dimValues, memberNumber);
            if (direct != null && !direct.isEmpty()) {
                result.addAll(direct);
                return result;
            }
            Matcher matcher = yearVar(memberNumber, dimNumber);
            Set<String> bases = matcher == null ? null : findValue(dimValues, BASE_YEAR_VAR);
            if (bases != null) {
                for (String base : bases) {
                    String real = shiftYear(modelId, base, matcher);
                    if (real != null) {
                        result.add(real);
                    }
                }
            }
        }
        if (result.isEmpty()) {
            throw new VarException(msg);
        }
        return result;
    }

    /**
     * The real member number of a variable of the dimension; a variable without a value throws a
     * {@link VarException} with the message.
     */
    public static String transVarNumToRealNum(Long modelId, String dimNumber, String memberNumber,
                                              Map<String, Map<String, String>> varValues, String msg) {
        if (!isVariable(memberNumber)) {
            return memberNumber;
        }
        String real = resolve(modelId, memberNumber, dimNumber, varValues == null ? null : varValues.get(dimNumber));
        if (real == null) {
            throw new VarException(msg);
        }
        return real;
    }

    // ---------------------------------------------------------------- year variable checks

    /**
     * Checks the year variables the templates use in the budget period against the scheme's values: each must
     * have a base year and, shifted, land on a budget period of the model. Gives the messages of those that fail.
     */
    public static Collection<String> checkYearVarValidBySchemeVarValus(Long modelId, List<Long> templateIds,
                                                                       Map<String, Map<String, String>> varValues) {
        List<String> errors = new ArrayList<>(4);
        if (modelId == null || templateIds == null || templateIds.isEmpty()) {
            return errors;
        }
        String periodDim = SysDimensionEnum.BudgetPeriod.getNumber();
        Set<String> yearVars = new LinkedHashSet<>(8);
        // Year variables are collected over all templates without duplicates.
        TemplateVarCommonUtil.getVarDimFromTemplateIds(templateIds).values().forEach(dimVars -> {
            List<String> vars = dimVars.get(periodDim);
            if (vars != null) {
                // Only period variables matching the year pattern are checked. @BaseY itself is
                // checked too, and fails when the base is no period member.
                vars.stream().filter(v -> yearVar(v, periodDim) != null).forEach(yearVars::add);
            }
        });
        Map<String, String> periodValues = varValues == null ? null : varValues.get(periodDim);
        for (String var : yearVars) {
            // The base is looked up for each variable so that each gets its own message; a missing
            // base gives one message per year variable.
            String base = periodValues == null ? null : findValue(periodValues, BASE_YEAR_VAR);
            if (base == null) {
                errors.add(ResManager.loadResFormat("模板使用的预算期间变量%1没有设置基准年%2的值。", "ReportVarUtil_1", "epm-eb-spread", var, BASE_YEAR_VAR));
            } else if (shiftYear(modelId, base, yearVar(var, periodDim)) == null) {
                errors.add(ResManager.loadResFormat("预算期间变量%1按基准年%2取值后的期间不在当前体系的预算期间内，请调整。", "ReportVarUtil_2", "epm-eb-spread", var, base));
            }
        }
        return errors;
    }

    /**
     * As {@link #checkYearVarValidBySchemeVarValus(Long, List, Map)} for the templates of the tasks of a task
     * list, against the values set on the task list.
     */
    public static Collection<String> checkYearVarValidByTaskList(Long modelId, Long taskListId) {
        if (modelId == null || taskListId == null) {
            return Collections.emptyList();
        }
        Set<Long> templateIds = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_task", "entryentity.templateid",
                new QFilter[]{new QFilter("tasklist", "=", taskListId)})) {
            long templateId = row.getLong("entryentity.templateid");
            if (templateId != 0L) {
                templateIds.add(templateId);
            }
        }
        return checkYearVarValidBySchemeVarValus(modelId, new ArrayList<>(templateIds),
                getVarValues(ProcessTypeEnum.TASK.getNumber(), modelId, taskListId));
    }

    // ---------------------------------------------------------------- helpers

    private static boolean isVariable(String memberNumber) {
        // A number is a variable only when it begins with the prefix itself; leading blanks are
        // not trimmed here.
        return memberNumber != null && memberNumber.startsWith(TemplateVarCommonUtil.VAR_PREFIX);
    }

    private static String resolve(Long modelId, String varNumber, String dimNumber, Map<String, String> dimValues) {
        if (dimValues == null) {
            return null;
        }
        String direct = findValue(dimValues, varNumber);
        // A blank direct value counts as none and falls through to the shift from @BaseY.
        if (StringUtils.isNotBlank(direct)) {
            return direct;
        }
        Matcher matcher = yearVar(varNumber, dimNumber);
        String base = matcher == null ? null : findValue(dimValues, BASE_YEAR_VAR);
        return base == null ? null : shiftYear(modelId, base, matcher);
    }

    /** The value whose key ("number!name" or "number") names the variable. */
    private static <V> V findValue(Map<String, V> dimValues, String varNumber) {
        // Callers pass a bare number while keys are usually "number!name", so the exact lookup
        // only hits maps keyed by bare numbers. Otherwise the first key, in map order, whose
        // number part matches wins.
        V value = dimValues.get(varNumber);
        if (value != null) {
            return value;
        }
        for (Map.Entry<String, V> entry : dimValues.entrySet()) {
            if (varNumber.equals(varNumberOfKey(entry.getKey()))) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** The matcher of a year variable of the budget period, or null. */
    private static Matcher yearVar(String varNumber, String dimNumber) {
        // Year variables belong to the budget period dimension only; in any other dimension
        // "@BaseY" is an ordinary variable.
        if (varNumber == null || !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            return null;
        }
        Matcher matcher = YEAR_VAR.matcher(varNumber);
        return matcher.matches() ? matcher : null;
    }

    /**
     * The base year shifted as the year variable says (@LastY&lt;n&gt; n years back, @NextY&lt;n&gt; n ahead, n being 1 when
     * left out), with the variable's period part appended; null when the model has no such period.
     */
    private static String shiftYear(Long modelId, String baseYear, Matcher yearVar) {
        String kind = yearVar.group(1);
        // More digits than an int holds make parseInt throw NumberFormatException.
        int years = StringUtils.isEmpty(yearVar.group(2)) ? 1 : Integer.parseInt(yearVar.group(2));
        // BaseY never shifts, whatever digits follow it. A missing count means one year, so
        // "@NextY" is one year ahead.
        int offset = "LastY".equals(kind) ? -years : "NextY".equals(kind) ? years : 0;
        String year = baseYear;
        // Without a model nothing can be looked up, so only an unshifted variable resolves, to the
        // base as given.
        if (modelId != null) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            String periodDim = SysDimensionEnum.BudgetPeriod.getNumber();
            // For example, base "FY2024" and "@LastY2.M01" ask for the period two places back; if
            // that is "FY2022", the result is "FY2022.M01". With offset 0 the base must itself be
            // a budget period member.
            Member member = offset == 0 ? modelCache.getMember(periodDim, baseYear)
                    : modelCache.getMemberOffset(periodDim, baseYear, offset);
            if (member == null) {
                return null;
            }
            year = member.getNumber();
        } else if (offset != 0) {
            return null;
        }
        return year + yearVar.group(3);
    }

    private static String varKey(String varNumber, String varName) {
        // A null name still gives "number!", so varNumberOfKey gets the number back.
        return varNumber + KEY_SPLIT + (varName == null ? "" : varName);
    }

    private static String varNumberOfKey(String key) {
        int at = key.indexOf(KEY_SPLIT);
        // The key is split at the first "!".
        return at < 0 ? key : key.substring(0, at);
    }

    private static Map<String, Map<String, String>> firstValues(Map<String, Map<String, Set<String>>> values) {
        Map<String, Map<String, String>> first = new LinkedHashMap<>(8);
        if (values != null) {
            values.forEach((dim, vars) -> vars.forEach((key, members) -> {
                if (members != null && !members.isEmpty()) {
                    // The first member is taken in set order, which follows the entry order of the
                    // bill.
                    first.computeIfAbsent(dim, k -> new LinkedHashMap<>(4)).put(key, members.iterator().next());
                }
            }));
        }
        return first;
    }

    /** The member numbers of a variable value JSON: an object with "number" or an array of such objects. */
    private static Set<String> memberNumbers(String json) {
        Set<String> numbers = new LinkedHashSet<>(4);
        if (StringUtils.isBlank(json)) {
            return numbers;
        }
        // Malformed JSON makes the parse throw; a JSON value that is neither an object nor an
        // array gives no numbers.
        Object parsed = JSON.parse(json);
        if (parsed instanceof JSONArray) {
            for (Object item : (JSONArray) parsed) {
                if (item instanceof JSONObject && StringUtils.isNotBlank(((JSONObject) item).getString("number"))) {
                    numbers.add(((JSONObject) item).getString("number"));
                }
            }
        } else if (parsed instanceof JSONObject) {
            String number = ((JSONObject) parsed).getString("number");
            if (StringUtils.isNotBlank(number)) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    /** The scheme's or task list's rows of t_eb_taskvariableset as dimension number to "number!name" to member. */
    private static Map<String, Map<String, String>> readVariableSet(Long modelId, Long ownerId) {
        // Rows come in fseq order, which the result keeps. When two rows name the same dimension
        // and variable, the later one replaces the earlier.
        List<Object[]> rows = DB.query(BgBaseConstant.epm,
                "select fdimension, fvariablenumber, fvariablejsontext from t_eb_taskvariableset where fid = ? order by fseq",
                new Object[]{ownerId}, rs -> {
                    List<Object[]> list = new ArrayList<>(8);
                    while (rs.next()) {
                        // JDBC getLong gives 0 for a SQL null.
                        list.add(new Object[]{rs.getLong(1), rs.getLong(2), rs.getString(3)});
                    }
                    return list;
                });
        Map<String, Map<String, String>> values = new LinkedHashMap<>(8);
        if (rows == null || rows.isEmpty()) {
            return values;
        }
        Set<Long> varIds = new LinkedHashSet<>(rows.size());
        rows.forEach(r -> varIds.add((Long) r[1]));
        Map<Long, DynamicObject> variables = new HashMap<>(rows.size());
        for (DynamicObject variable : QueryServiceHelper.query("eb_periodvariable", "id,number,name",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(varIds))})) {
            variables.put(variable.getLong("id"), variable);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (Object[] row : rows) {
            Dimension dimension = modelCache.getDimension((Long) row[0]);
            DynamicObject variable = variables.get((Long) row[1]);
            Set<String> members = memberNumbers((String) row[2]);
            // Rows are skipped when their dimension or variable is gone from the model, or when
            // their JSON has no member number.
            if (dimension == null || variable == null || members.isEmpty()) {
                continue;
            }
            values.computeIfAbsent(dimension.getNumber(), k -> new LinkedHashMap<>(4))
                    .put(varKey(variable.getString("number"), variable.getString("name")), members.iterator().next());
        }
        return values;
    }
}
