/*
 * Static helpers that read dimension data from budget templates. One group copies dimension
 * property definitions and member property values onto template dimension objects. The other
 * resolves a template's page-dimension members: it loads the template JSON from eb_templateentity
 * when no model is passed, replaces variables, expands member scopes through the model cache and
 * deduplicates by member id. The organization-range methods use that second path for the Entity
 * dimension, with variable values taken from the process, and return numbers or ids in first-seen
 * order.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

public class TemplateModelHelper {

    public static Map<Long, List<PropertyObj>> getDimensionPropertys(Long modelId,List<Map<String, String>> rows, List<Map<String, String>> cols){
        // Every row and column descriptor must carry a numeric "id"; a missing or non-numeric one
        // makes Long.parseLong throw NumberFormatException. Row ids come first, then column ids,
        // and duplicates are not removed.
        List<Long> rowDimIds = rows.stream().map(row -> Long.parseLong(row.get("id"))).collect(Collectors.toList());
        List<Long> colDimIds = cols.stream().map(col -> Long.parseLong(col.get("id"))).collect(Collectors.toList());
        rowDimIds.addAll(colDimIds);

        return DimensionPropertyServiceHelper.getInstance().queryDimensionPropertys(modelId, rowDimIds);
    }


    /**
     * 处理维度属性信息
     * @param dimEntity
     * @param Propertys
     */
    public static void setDimProperty(DefaultDimension dimEntity, Map<Long, List<PropertyObj>> Propertys) {
        // Only dimensions present in the map get new property entries; others keep what they had.
        // Each PropertyObj becomes a PropertyEntry with its id, name, number and dseq.
        Long dimId = dimEntity.getId();

        if (Propertys.containsKey(dimId)) {
            List<PropertyEntry> propertys = new ArrayList<>(16);
            for (PropertyObj propertyObj : Propertys.get(dimId)) {
                PropertyEntry propertyEntry = new PropertyEntry(propertyObj.getId(), propertyObj.getName(), propertyObj.getNumber());
                propertyEntry.setDseq(propertyObj.getDseq());
                propertys.add(propertyEntry);
            }
            dimEntity.setPropertyEntries(propertys);
        }
    }

    public static void setMemProperty(DefaultDimMember tempDimMember, Map<Long, List<PropertyObj>> memEntitys, List<PropertyEntry> propertys) {
        long memId = tempDimMember.getId();
        // The value list is cleared first, so a member with no entry in memEntitys ends with an
        // empty list.
        tempDimMember.getPropertyValueEntries().clear();
        if (memEntitys.containsKey(memId)) {
            Map<Long, List<PropertyObj>> propertyMap = memEntitys.get(memId).stream().collect(Collectors.groupingBy(property -> property.getId()));

            // One slot is added per property, in the order of propertys. It holds the member's
            // first value whose id equals the property id, or null, so positions line up with the
            // property entries. Example: properties [A, B] with a value only for B give [null,
            // valueB].
            for (PropertyEntry property : propertys) {
                PropertyValueEntry propertyValue = null;
                Long dimId = property.getId();

                if(propertyMap.containsKey(dimId) && propertyMap.get(dimId).size() > 0){
                    PropertyObj memProperty = propertyMap.get(dimId).get(0);
                    propertyValue = new PropertyValueEntry(memProperty.getId(), memProperty.getName(), memProperty.getNumber(), 10);
                    propertyValue.setDseq(memProperty.getDseq());
                }
                tempDimMember.getPropertyValueEntries().add(propertyValue);
            }
        }
    }

    /**
     * The members of the template's page dimension (for example Version or DataType), variables replaced by
     * their values and ranges expanded to the members they take; empty when the template has no page members
     * of that dimension. The template is read from eb_templateentity when no model is given.
     */
    public static Set<IDimensionMember> getPageMembersFromEBTemplate(Long modelId, Long templateId, ITemplateModel templateModel,
                                                                    String dimNumber, Map<String, Map<String, String>> varValues) {
        // The LinkedHashSet keeps members in the order they are first resolved.
        Set<IDimensionMember> result = new LinkedHashSet<>(16);
        if (templateModel == null) {
            templateModel = loadTemplateModel(templateId);
        }
        // Empty result when the template cannot be loaded, the model id is null or the template
        // has no page entries.
        if (templateModel == null || modelId == null || templateModel.getPagemembentry() == null) {
            return result;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // When the template names a view for this dimension, members are resolved within that
        // view; otherwise they are resolved without one.
        Long viewId = templateModel.getDimemsionViews() == null ? null : templateModel.getDimemsionViews().get(dimNumber);
        // Members are deduplicated by id, so one reached from two entries or scopes is added once,
        // at its first occurrence. Example: resolved ids [10, 11] then [11, 12] give 10, 11, 12.
        Set<Long> seen = new HashSet<>(16);
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            // dimNumber must not be null, since equals is called on it. Entries of other
            // dimensions or without members are skipped.
            if (entry.getDimension() == null || !dimNumber.equals(entry.getDimension().getNumber()) || entry.getMembers() == null) {
                continue;
            }
            for (IDimensionMember member : entry.getMembers()) {
                // Replaces a variable member number with the real member number, using varValues.
                String number = ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimNumber, varValues);
                // Passing the member's scope lets the cache expand it to every member that scope
                // covers.
                List<Member> members = viewId == null ? modelCache.getMember(dimNumber, number, member.getScope())
                        : modelCache.getMember(dimNumber, viewId, number, member.getScope());
                // Numbers the cache cannot resolve are skipped rather than failing.
                if (members == null) {
                    continue;
                }
                for (Member real : members) {
                    if (seen.add(real.getId())) {
                        // Scopes are already expanded, so each resolved member is stored with the
                        // ONLY range.
                        result.add(new DefaultDimMember(real.getId(), real.getName(), real.getNumber(), RangeEnum.ONLY.getIndex()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * The numbers of the organizations (Entity members) the template's page takes for the process, entity
     * variables replaced by the process's values; empty when the template does not restrict the organization.
     */
    public static Set<String> parseOrgNumberRange(Long modelId, Long templateId, Long processId, ProcessTypeEnum processType) {
        Set<String> numbers = new LinkedHashSet<>(16);
        for (IDimensionMember member : orgRange(modelId, templateId, processId, processType)) {
            numbers.add(member.getNumber());
        }
        return numbers;
    }

    /** As {@link #parseOrgNumberRange(Long, Long, Long, ProcessTypeEnum)}, the member ids. */
    public static Set<Long> parseOrgIdRange(Long modelId, Long templateId, Long processId, ProcessTypeEnum processType) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (IDimensionMember member : orgRange(modelId, templateId, processId, processType)) {
            ids.add(member.getId());
        }
        return ids;
    }

    private static Set<IDimensionMember> orgRange(Long modelId, Long templateId, Long processId, ProcessTypeEnum processType) {
        // A missing model or template id gives an empty range instead of a lookup.
        if (modelId == null || templateId == null) {
            return new LinkedHashSet<>(0);
        }
        // A null process type is passed to getVarValues as a null type number.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(processType == null ? null : processType.getNumber(), modelId, processId);
        // Passing no template model makes getPageMembersFromEBTemplate load it by templateId.
        return getPageMembersFromEBTemplate(modelId, templateId, null, SysDimensionEnum.Entity.getNumber(), varValues);
    }

    private static ITemplateModel loadTemplateModel(Long templateId) {
        if (templateId == null) {
            return null;
        }
        // Only the "data" column is read. A missing row or empty data yields null, which the
        // caller treats as a template without page members.
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "data", new QFilter[]{new QFilter("id", "=", templateId)});
        String data = template == null ? null : template.getString("data");
        return data == null || data.isEmpty() ? null : TemplateModelJSONUtil.parseITemplateModel(data);
    }
}
