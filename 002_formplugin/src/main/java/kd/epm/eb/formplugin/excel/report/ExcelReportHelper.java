/*
 * Answers three Excel client lookups from a parameter map that carries a model id: the model's
 * template catalog tree, its report schemes, and the entity members a scheme assigns. Each method
 * runs one QueryServiceHelper query, filtered by model or by scheme, and maps each returned row
 * into a result entity or id. The third method widens each assigned org through the model cache
 * for its org range. It collects ids in a LinkedHashSet, so duplicates drop and first-seen order
 * stays.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;

/**
 * Report catalogs, report schemes and the orgs a scheme assigns, for the Excel client.
 */
public class ExcelReportHelper {

    /**
     * This is the key of the model id in every parameter map; IDUtils.toLong converts whatever
     * value the client sent under it.
     */
    private static final String KEY_MODELID = "modelId";

    /** The template catalog tree of the model, in level and sequence order. */
    public List<TemplateCatalog> getExcelReportList(Map<String, Object> param) {
        QFilter filter = new QFilter("model", "=", IDUtils.toLong(param.get(KEY_MODELID)));
        List<TemplateCatalog> result = new ArrayList<>(16);
        // Ordering by level then sequence returns every level-1 catalog before any level-2 one,
        // and siblings by sequence, so a parent always precedes its children in the list.
        for (DynamicObject row : QueryServiceHelper.query("eb_templatecatalog", "id,name,number,parent,sequence,longnumber,level",
                filter.toArray(), "level,sequence")) {
            TemplateCatalog catalog = new TemplateCatalog();
            catalog.setId(row.getLong("id"));
            catalog.setNumber(row.getString("number"));
            catalog.setName(row.getString("name"));
            catalog.setParentId(IDUtils.toLong(row.get("parent")));
            catalog.setLongNumber(row.getString("longnumber"));
            catalog.setLevel(row.getInt("level"));
            catalog.setSequence(row.getInt("sequence"));
            result.add(catalog);
        }
        return result;
    }

    /** The report schemes of the model, in scheme order. */
    public List<ExcelRptSchemeEntity> getRptScheme(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get(KEY_MODELID));
        List<ExcelRptSchemeEntity> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_rptscheme", "id,number,name,status",
                new QFilter("model", "=", modelId).toArray(), "schemeseq")) {
            ExcelRptSchemeEntity scheme = new ExcelRptSchemeEntity();
            scheme.setId(row.getLong("id"));
            scheme.setNumber(row.getString("number"));
            scheme.setName(row.getString("name"));
            scheme.setStatus(row.getString("status"));
            // The model id comes from the request, not the row, since the query does not select
            // the model field.
            scheme.setModelId(modelId);
            result.add(scheme);
        }
        return result;
    }

    /**
     * The ids of the entity (org) members the scheme (schemeId) assigns templates to, each
     * assigned org widened by its org range.
     */
    public Set<Long> getEntityIdsByRptScheme(Map<String, Object> param) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(IDUtils.toLong(param.get(KEY_MODELID)));
        Long schemeId = IDUtils.toLong(param.get("schemeId"));
        String entityDim = SysDimensionEnum.Entity.getNumber();
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_templateorg", "org.id,org.number,orgrange",
                new QFilter("scheme", "=", schemeId).toArray(), "recordseq")) {
            // An absent or empty orgrange means the org alone. Otherwise the text is parsed as an
            // integer and mapped to a RangeEnum, and a non-numeric value throws
            // NumberFormatException out of the method.
            String range = row.getString("orgrange");
            RangeEnum rangeEnum = range == null || range.isEmpty() ? null : RangeEnum.getRangeByVal(Integer.parseInt(range));
            // When getRangeByVal yields null, or the range is ONLY, just the org's own id is added
            // and the cache is not consulted.
            if (rangeEnum == null || rangeEnum == RangeEnum.ONLY) {
                ids.add(row.getLong("org.id"));
                continue;
            }
            // A wider range asks the cache for the members around org.number at that range index.
            // For example, if the cache returns the org and two children, three ids are added, and
            // an id that an earlier row already added is kept once.
            for (Member member : cache.getMember(entityDim, row.getString("org.number"), rangeEnum.getIndex())) {
                ids.add(member.getId());
            }
        }
        return ids;
    }
}
