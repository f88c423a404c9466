package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * Template variables shared by services and plugins: which member numbers are variables (a variable number starts
 * with "@", e.g. "@BaseY", "@LastY1", "@NextY2"), the variables that budget templates and declaration templates use
 * per dimension, and the shift of a budget period by an offset.
 */
public class TemplateVarCommonUtil {

    private static final Log log = LogFactory.getLog(TemplateVarCommonUtil.class);

    /** The flag value of the "isNeedVar" parameter: the picker offers variables. */
    public static final String NEED_VAR = "isNeedVar";

    public static final String VAR_PREFIX = "@";

    /** Text getOff gives when the shifted period is outside the model's budget periods. */
    public static final String OFFSET_ERROR = "error";

    private static final String BG_TEMPLATE = "eb_templateentity";

    private TemplateVarCommonUtil() {
    }

    /**
     * True when the number is a variable of the dimension (it starts with "@"), or when it is the flag value
     * "isNeedVar" (callers pass it with an empty dimension to ask whether variables are in play).
     */
    public static boolean checkIsVar(String number, String dimNumber) {
        if (StringUtils.isBlank(number)) {
            return false;
        }
        // The flag value is checked first because it does not start with the prefix.
        if (NEED_VAR.equals(number)) {
            return true;
        }
        // Leading blanks are trimmed, so " @BaseY" counts as a variable.
        return number.trim().startsWith(VAR_PREFIX);
    }

    /**
     * The budget period member offset places from the given one among the periods of its level; "error" when the
     * period is unknown or the shifted one is outside the model's budget periods.
     */
    public static String getOff(String period, int offset, Long modelId) {
        if (StringUtils.isBlank(period) || modelId == null) {
            return OFFSET_ERROR;
        }
        // With offset 0 the period is only checked to exist and is returned as given.
        if (offset == 0) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            return modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), period) == null ? OFFSET_ERROR : period;
        }
        Member member = ModelCacheContext.getOrCreate(modelId).getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), period, offset);
        // A null from getMemberOffset means the shifted period is outside the model's budget
        // periods.
        return member == null ? OFFSET_ERROR : member.getNumber();
    }

    /**
     * As {@link #getOff(String, int, Long)}, but null instead of "error" when there is no such period.
     */
    public static String getPeriodOffset(String period, int offset, Long modelId) {
        String shifted = getOff(period, offset, modelId);
        // "error" becomes null for callers that test for a missing period.
        return OFFSET_ERROR.equals(shifted) ? null : shifted;
    }

    /**
     * Template id to dimension number to the variable numbers the budget template uses.
     */
    public static Map<Long, Map<String, List<String>>> getTemplateVarInfo(Collection<Long> templateIds) {
        return getVarDimFromTemplateIds(templateIds);
    }

    /**
     * Template id to dimension number to the variable numbers each budget template (eb_templateentity) quotes in its
     * page, view point, hidden, row and column members. Templates without variables are left out.
     */
    public static Map<Long, Map<String, List<String>>> getVarDimFromTemplateIds(Collection<Long> templateIds) {
        Map<Long, Map<String, List<String>>> result = new LinkedHashMap<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        for (DynamicObject template : QueryServiceHelper.query(BG_TEMPLATE, "id,data",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(templateIds))})) {
            String data = template.getString("data");
            if (StringUtils.isBlank(data)) {
                continue;
            }
            ITemplateModel templateModel;
            // Unreadable template data is logged and that template is skipped, so the other
            // templates are still read.
            try {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            } catch (RuntimeException e) {
                log.error("template " + template.getLong("id") + " has unreadable data", e);
                continue;
            }
            Map<String, List<String>> dimVars = getVarDimFromTemplate(templateModel);
            // A template whose map is empty is left out rather than mapped to an empty map.
            if (!dimVars.isEmpty()) {
                result.put(template.getLong("id"), dimVars);
            }
        }
        return result;
    }

    /**
     * Dimension number to the variable numbers the template model quotes.
     */
    public static Map<String, List<String>> getVarDimFromTemplate(ITemplateModel templateModel) {
        Map<String, List<String>> dimVars = new LinkedHashMap<>(8);
        if (templateModel == null) {
            return dimVars;
        }
        // This Member is kd.epm.eb.common.model.Member, written out in full because the imported
        // Member is the cache one.
        Map<String, Collection<kd.epm.eb.common.model.Member>> quoted = templateModel.retrieveQuoteMembersWithScope();
        if (quoted == null) {
            return dimVars;
        }
        for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : quoted.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // The set drops a variable quoted in several places while keeping the order in which
            // variables were first seen.
            Set<String> vars = new LinkedHashSet<>(4);
            for (kd.epm.eb.common.model.Member member : entry.getValue()) {
                if (member != null && checkIsVar(member.getNumber(), entry.getKey())) {
                    vars.add(member.getNumber());
                }
            }
            if (!vars.isEmpty()) {
                dimVars.put(entry.getKey(), new ArrayList<>(vars));
            }
        }
        return dimVars;
    }

    /**
     * Declaration template id to dimension number to the variable numbers its dimension columns take as member
     * ranges. Templates without variables are left out.
     */
    public static Map<Long, Map<String, Set<String>>> getVarDimByApplyTempIds(Collection<Long> applyTempIds) {
        Map<Long, Map<String, Set<String>>> result = new LinkedHashMap<>(16);
        if (applyTempIds == null || applyTempIds.isEmpty()) {
            return result;
        }
        for (Long templateId : applyTempIds) {
            if (templateId == null) {
                continue;
            }
            List<BaseColumn> columns = ApplyTemplateUtils.getEntrycfgByApplyTemplateID(templateId).getColumns();
            Map<String, Set<String>> dimVars = new LinkedHashMap<>(8);
            IModelCacheHelper modelCache = null;
            for (BaseColumn column : columns) {
                List<DimensionMemberRange> ranges;
                String dimNumber;
                if (column instanceof DimensionColumn) {
                    DimensionColumn dimColumn = (DimensionColumn) column;
                    ranges = dimColumn.getDimensionMemberRanges();
                    dimNumber = dimColumn.getDimNumber();
                    if (StringUtils.isEmpty(dimNumber)) {
                        // The model cache is loaded at most once per template, and only when a
                        // column needs a dimension looked up by id.
                        modelCache = modelCache == null ? applyTemplateModelCache(templateId) : modelCache;
                        dimNumber = dimensionNumber(modelCache, dimColumn.getDimensionId());
                    }
                } else if (column instanceof RelationDimensionColumn) {
                    RelationDimensionColumn relColumn = (RelationDimensionColumn) column;
                    ranges = relColumn.getDimensionMemberRanges();
                    modelCache = modelCache == null ? applyTemplateModelCache(templateId) : modelCache;
                    dimNumber = dimensionNumber(modelCache, relColumn.getDimensionId());
                } else {
                    continue;
                }
                // Columns whose member ranges or dimension cannot be found add nothing.
                if (ranges == null || dimNumber == null) {
                    continue;
                }
                for (DimensionMemberRange range : ranges) {
                    if (checkIsVar(range.getNumber(), dimNumber)) {
                        dimVars.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(4)).add(range.getNumber());
                    }
                }
            }
            if (!dimVars.isEmpty()) {
                result.put(templateId, dimVars);
            }
        }
        return result;
    }

    private static IModelCacheHelper applyTemplateModelCache(Long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("eb_applytemplate", "model",
                new QFilter[]{new QFilter("id", "=", templateId)});
        Long modelId = template == null ? null : template.getLong("model");
        // A template with no model, or model 0, gives no cache, and the columns that need one are
        // skipped.
        return modelId == null || modelId == 0L ? null : ModelCacheContext.getOrCreate(modelId);
    }

    private static String dimensionNumber(IModelCacheHelper modelCache, long dimensionId) {
        if (modelCache == null) {
            return null;
        }
        Dimension dimension = modelCache.getDimension(dimensionId);
        return dimension == null ? null : dimension.getNumber();
    }
}
