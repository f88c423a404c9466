/*
 * Finds the dimension groups an analysis report template uses, and stores each user's variable
 * choices per template. getRefDimGroupIds dispatches on the source type. Templates read their
 * registered quotes and split them into variables, conditions and functions. Functions rebuild
 * their steps to collect groups and conditions, and conditions read their source and compare
 * groups. The template and function branches call back into the condition and function branches,
 * so the result also holds groups that are reached indirectly. The variable-choice methods key
 * every record by the current user and the template id.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.analysereport.constants.FunctionEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 分析报告模板的处理：模板（及其函数、条件）引用的维度组，用户在模板上选过的变量值。
 */
public class AnalyseRptTmpUtil {

    /** 引用来源：报告模板 */
    public static final int SOURCE_TEMPLATE = 1;
    /** 引用来源：取函数 */
    public static final int SOURCE_FUNCTION = 2;
    /** 引用来源：条件 */
    public static final int SOURCE_CONDITION = 3;

    /** 用户在模板上选过的变量值：user, rpttemplate, varitem, varvalid */
    private static final String VAR_USER_RECORD = "eb_analyserpt_varuser";

    /**
     * A stateless singleton; callers use getInstance.
     */
    private static final AnalyseRptTmpUtil INSTANCE = new AnalyseRptTmpUtil();

    private AnalyseRptTmpUtil() {
    }

    public static AnalyseRptTmpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 记下当前用户在模板上选的变量值（变量 id -> 变量值 id），替换其旧记录。
     */
    public void addVarValUserRecord(Long templateId, Map<Long, Long> varValMap) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("user", "=", userId).and("rpttemplate", "=", templateId);
        // Deleting runs before the empty check, so passing null or an empty map clears all of this
        // user's choices for the template.
        DeleteServiceHelper.delete(VAR_USER_RECORD, filter.toArray());
        if (varValMap == null || varValMap.isEmpty()) {
            return;
        }
        List<DynamicObject> records = new ArrayList<>(varValMap.size());
        varValMap.forEach((varId, varValId) -> {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(VAR_USER_RECORD);
            record.set("user", userId);
            record.set("rpttemplate", templateId);
            record.set("varitem", varId);
            record.set("varvalid", varValId);
            records.add(record);
        });
        // All new records are saved in a single call after the old ones are removed, so the stored
        // set is replaced rather than merged.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * 当前用户在模板上选过的变量值：变量 id -> 变量值 id。
     */
    public Map<Long, Long> getVarValUserRecord(Long templateId) {
        Map<Long, Long> record = new HashMap<>(16);
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("rpttemplate", "=", templateId);
        for (DynamicObject row : QueryServiceHelper.query(VAR_USER_RECORD, "varitem,varvalid", filter.toArray())) {
            // If two rows share a variable id, the later row overwrites the earlier one in the
            // map.
            record.put(row.getLong("varitem"), row.getLong("varvalid"));
        }
        return record;
    }

    /**
     * 报告模板引用的维度组（含经其条件、函数间接引用的）。
     */
    public Set<Long> getRefDimGroupIds(Long sourceId, int sourceType) {
        // Wraps the single id in a set so the batch overload handles it.
        Set<Object> ids = new HashSet<>(1);
        ids.add(sourceId);
        return getRefDimGroupIds(ids, sourceType);
    }

    /**
     * 一批来源（sourceType：{@link #SOURCE_TEMPLATE}、{@link #SOURCE_FUNCTION}、{@link #SOURCE_CONDITION}）引用的维度组 id。
     */
    public Set<Long> getRefDimGroupIds(Set<Object> sourceIds, int sourceType) {
        Set<Long> dimGroupIds = new LinkedHashSet<>(16);
        // An empty result for null or empty ids also ends the recursive calls when a template has
        // no quotes of a type, since quoted.get then returns null.
        if (sourceIds == null || sourceIds.isEmpty()) {
            return dimGroupIds;
        }
        if (sourceType == SOURCE_CONDITION) {
            // Each condition entry row adds both its source and its compare dimension group; addId
            // skips empty references.
            for (DynamicObject row : QueryServiceHelper.query(VariableTypeEnum.Condition.getMetadata(),
                    "entryentity.source.id,entryentity.compare.id", new QFilter("id", "in", sourceIds).toArray())) {
                addId(dimGroupIds, row.getLong("entryentity.source.id"));
                addId(dimGroupIds, row.getLong("entryentity.compare.id"));
            }
        } else if (sourceType == SOURCE_FUNCTION) {
            // One VarQuoteInfo gathers quotes across all functions. Each function is rebuilt from
            // its type name and stored step JSON, and every step records what it references.
            VarQuoteInfo quoteInfo = new VarQuoteInfo();
            for (DynamicObject row : QueryServiceHelper.query(VariableTypeEnum.Function.getMetadata(),
                    "type,allstepdata_tag", new QFilter("id", "in", sourceIds).toArray())) {
                Function function = Function.getInstance(FunctionEnum.getFunctionEnumByFullName(row.getString("type")));
                function.setStepData(row.getString("allstepdata_tag"));
                function.getStepDataContainer().getStepData().values().forEach(step -> step.selectQuote(quoteInfo));
            }
            dimGroupIds.addAll(quoteInfo.getRefDimGroupIds());
            // Conditions referenced by function steps are resolved through the condition branch,
            // so their source and compare groups are added too.
            dimGroupIds.addAll(getRefDimGroupIds(new HashSet<>(quoteInfo.getRefConditionIds()), SOURCE_CONDITION));
        } else if (sourceType == SOURCE_TEMPLATE) {
            Map<Integer, Set<Object>> quoted = queryTemplateQuotes(sourceIds);
            Set<Object> variables = quoted.get(MemberTypeEnum.VARIABLE.getType());
            if (variables != null && !variables.isEmpty()) {
                // Quoted variable ids are queried against the dimension group entity, so only ids
                // that exist there are kept and other variable kinds drop out.
                for (DynamicObject row : QueryServiceHelper.query(VariableTypeEnum.Combination.getMetadata(), "id",
                        new QFilter("id", "in", variables).toArray())) {
                    addId(dimGroupIds, row.getLong("id"));
                }
            }
            dimGroupIds.addAll(getRefDimGroupIds(quoted.get(MemberTypeEnum.JUDGECONDITION.getType()), SOURCE_CONDITION));
            // The function branch may in turn recurse into the condition branch, so a template
            // picks up groups through functions that use conditions.
            dimGroupIds.addAll(getRefDimGroupIds(quoted.get(MemberTypeEnum.FUNCTION.getType()), SOURCE_FUNCTION));
        }
        // Any other sourceType falls through and returns an empty set.
        return dimGroupIds;
    }

    /**
     * getLong gives 0 for an empty reference, so 0 is never added as a group id.
     */
    private static void addId(Set<Long> ids, long id) {
        if (id != 0L) {
            ids.add(id);
        }
    }

    /**
     * 模板登记的引用（t_eb_memberquote/t_eb_memberquoteentry）：引用类型 -> 被引用对象 id。
     */
    private Map<Integer, Set<Object>> queryTemplateQuotes(Collection<Object> templateIds) {
        // Joins quote headers with their entries, keeps entries whose source is a report template
        // among templateIds, and groups the referenced member ids by quote type.
        Map<Integer, Set<Object>> quoted = new HashMap<>(4);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select q.fmemberid, q.ftype from t_eb_memberquote q inner join t_eb_memberquoteentry e on e.fquoteid = q.fid where ");
        sql.append("e.fsourcetype = ?", MemberQuoteResourceEnum.RPTTEMPLATE.getType());
        sql.append(" and ").appendIn("e.fsourceid", templateIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryRptTemplateQuote", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                String type = row.getString("ftype");
                // Rows with a blank type are skipped; the type is trimmed before parsing, so " 2 "
                // is grouped under 2.
                if (type == null || type.trim().isEmpty()) {
                    continue;
                }
                // Member ids are stored as Long in Set<Object>, which the "in" filters in the
                // caller take directly.
                quoted.computeIfAbsent(Integer.valueOf(type.trim()), k -> new HashSet<>(16)).add(row.getLong("fmemberid"));
            }
        }
        return quoted;
    }
}
