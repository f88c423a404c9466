/*
 * Works out which report templates and which entity members a report scheme grants, from the
 * template-organization assignments stored for that scheme. Each assignment row holds a template,
 * an organization (entity) id and a range code. Rows are read either through direct SQL on
 * t_eb_templateorg or through the eb_templateorg query entity, filtered by scheme id. When a range
 * is not the single-member code, parseEntityRange expands the organization into member ids using
 * the model cache. getEntityPermInScheme feeds each distinct organization/range pair into
 * parseEntityRange.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.utils.IDUtils;

/**
 * @Description 报表的模板挂载的维度权限
 **/
public class TemplateEntityPermHelper {

    /**
     * 获取过滤方案的sql
     *
     * @param schemeId
     * @return
     */
    private SqlBuilder getFilterSchemeIdSql(Long schemeId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The scheme id is passed as a bound parameter rather than concatenated into the SQL text.
        sqlBuilder.append("select ftemplateid,forgid,forgrange from t_eb_templateorg where fschemeid = ? ",
                schemeId);
        return sqlBuilder;
    }

    /**
     * 根据sqlBuilder查询数据
     *
     * @param sqlBuilder
     * @return
     */
    private List<TemplateEntityDto> getTemplateEntityList(SqlBuilder sqlBuilder) {
        List<TemplateEntityDto> result = new ArrayList<>(16);
        try (DataSet dataSet = DB.queryDataSet("queryTemplateOrgList",
                DBRoute.of("epm"), sqlBuilder)) {
            // A null data set ends the loop at once, so an empty list is returned rather than an
            // exception.
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long templateId = next.getLong("ftemplateid");
                Long orgId = next.getLong("forgid");
                Integer orgrange = next.getInteger("forgrange");
                // Rows whose template or organization id IDUtils treats as empty are skipped, so
                // each returned DTO carries both ids.
                if (IDUtils.isEmptyLong(templateId) || IDUtils.isEmptyLong(orgId)) {
                    continue;
                }
                TemplateEntityDto reportPreparationTemplateEntityDto = new TemplateEntityDto(templateId, orgId, orgrange);
                result.add(reportPreparationTemplateEntityDto);
            }
        }
        return result;
    }

    /**
     * 获取每个模板拥有的维度权限设置(org和orgrange)
     *
     * @param schemeId
     * @return
     */
    public Map<Long, Set<Object>> getTemplateEntityRangeMap(Long schemeId) {
        // Keyed by template id; one template with several assigned organizations collects all of
        // them in one set.
        Map<Long, Set<Object>> result = new HashMap<>(16);
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateorg",
                "org, orgrange, template", qFilter.toArray());
        for (DynamicObject object : query) {
            Long template = object.getLong("template");
            Long org = object.getLong("org");
            String orgrange = object.getString("orgrange");
            int index = RangeEnum.ONLY.getIndex();
            Set<Object> strings = result.computeIfAbsent(template, t -> new HashSet<>(16));
            // A null or non-numeric range string fails here with an exception. Example: org 1001
            // with the ONLY index is stored as the Long 1001, while org 1001 with any other range
            // r is stored as the String "1001#r", so one set can mix both kinds.
            if (index == Integer.parseInt(orgrange.trim())) {
                strings.add(org);
            } else {
                strings.add(org + "#" + orgrange);
            }
        }
        return result;
    }

    /**
     * 获得整个方案的权限
     *
     * @param schemeId  方案ID
     * @param modelCacheHelper
     * @param entityViewId
     * @return
     */
    public Set<Long>  getEntityPermInScheme (Long schemeId, IModelCacheHelper modelCacheHelper, Long entityViewId) {
        Set<Long> result = new HashSet<>(16);
        // Returns an empty set without touching the database when the scheme id is empty or no
        // model cache is given.
        if (IDUtils.isEmptyLong(schemeId) || modelCacheHelper == null) {
            return result;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select forgid, forgrange from t_eb_templateorg where fschemeid = ? ", schemeId);
        // Grouping collapses repeated organization/range pairs across templates, so each pair is
        // expanded only once; overlapping expansions still merge in the result set.
        sqlBuilder.append(" group by forgid, forgrange");
        try (DataSet dataSet = DB.queryDataSet("getEntityPermInScheme",
                DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long forgid = next.getLong("forgid");
                Integer forgrange = next.getInteger("forgrange");
                result.addAll(parseEntityRange(modelCacheHelper, entityViewId, forgid, forgrange));
            }
        }
        return result;
    }

    /**
     * 获得编制方案中，含有的模板
     *
     * @param schemeId
     * @return
     */
    public Set<Long> getTemplatePermInScheme(Long schemeId) {
        Set<Long> result = new HashSet<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        // Grouping returns each template id once even when it is assigned to several
        // organizations.
        sqlBuilder.append("select ftemplateid from t_eb_templateorg where fschemeid = ? ", schemeId);
        sqlBuilder.append(" group by ftemplateid");
        try (DataSet dataSet = DB.queryDataSet("getEntityPermInScheme",
                DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long ftemplateid = next.getLong("ftemplateid");
                result.add(ftemplateid);
            }
        }
        return result;
    }

    /**
     * 解析成员范围
     *
     * @param modelCacheHelper
     * @param entityViewId
     * @param entityId
     * @param range
     * @return
     */
    public Set<Long> parseEntityRange(IModelCacheHelper modelCacheHelper, Long entityViewId, Long entityId, Integer range) {
        Set<Long> result = new HashSet<>(16);
        // For the ONLY range the given id is returned as is, without checking that it exists in
        // the model cache.
        if (RangeEnum.ONLY.getIndex() == range) {
            result.add(entityId);
            return result;
        }
        // The member is looked up by id in the given Entity dimension view; an unknown id yields
        // an empty set.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        if (member == null) {
            return result;
        }

        // This overload takes the member number and the range code and returns the members that
        // range selects; only their ids are kept.
        List<Member> children = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId,
                member.getNumber(), range);
        for (Member child : children) {
            result.add(child.getId());
        }
        return result;
    }
}
