package kd.epm.eb.spread.template;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.Member;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.pageprop.IPageDimPropEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The model of a budget template: its base information, the page, view point and hidden dimensions, how rows
 * and columns are laid out (partitions for a dynamic template, areas for a fixed one), the dimension views,
 * the formulas on its cells and the styles of its metrics. It is stored as JSON in the template's data field
 * (see {@link TemplateModelJSONUtil}).
 */
public interface ITemplateModel {

    BgTemplate getTemplateBaseInfo();

    void setTemplateBaseInfo(BgTemplate templateBaseInfo);

    /**
     * The model (cube) the template belongs to, from its base information.
     */
    Long getModelId();

    /**
     * Sets the model of the template (in its base information).
     */
    void setModelId(Long modelId);

    List<IPageDimensionEntry> getPagemembentry();

    void addPagemembentry(IPageDimensionEntry entry);

    List<IPageDimPropEntry> getPagemembpropentry();

    List<IViewPointDimensionEntry> getViewpointmembentry();

    void addViewpointmembentry(IViewPointDimensionEntry entry);

    List<IViewPointDimensionEntry> getHidedimentry();

    void addHidedimentry(IViewPointDimensionEntry entry);

    IPartitionSetting getPartitionSetting();

    void setPartitionSetting(IPartitionSetting partitionSetting);

    IAreaRangeEntry getAreaRangeEntry();

    /**
     * The areas of a fixed template; a dynamic template has none.
     */
    List<IMultiAreaSetting> getAreaRanges();

    /**
     * Dimension number to the id of the dimension view the template reads its members through.
     */
    Map<String, Long> getDimemsionViews();

    /**
     * Cell position to the formula set on that cell (keyed by its attributes).
     */
    Map<String, Map<String, String>> getFormulaMap();

    List<MetricCellStyleInfo> getMetricCellStyleInfo();

    /**
     * The numbers of the dimensions laid out on rows and columns.
     */
    Set<String> getRowcolDims();

    /**
     * Dimension number to the members the rows and columns quote, each with the range it is taken with.
     */
    Map<String, Collection<Member>> retrieveRowColMembersWithScope();

    /**
     * Dimension number to every member the template quotes (page, view point, hidden, rows and columns), each with
     * the range it is taken with.
     */
    Map<String, Collection<Member>> retrieveQuoteMembersWithScope();

    /**
     * Dimension number to the numbers of every member the template quotes, each taken with its range (so a member
     * with its children where the range says so): a variable is read through its value in varValues (dimension
     * number to variable number to value), a property value stands for the members that carry it.
     */
    default Map<String, Collection<String>> retrieveQuoteMembersWithChildren(Long modelId,
            kd.epm.eb.common.cache.propertycache.entity.MemberPropCache memberPropCache,
            Map<String, Map<String, String>> varValues) {
        // Members are expanded in the cache of the modelId passed in, not of the template's own
        // getModelId().
        kd.epm.eb.common.cache.IModelCacheHelper modelCache = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId);
        Map<String, Collection<String>> result = new java.util.LinkedHashMap<>(16);
        for (Map.Entry<String, Collection<Member>> entry : retrieveQuoteMembersWithScope().entrySet()) {
            String dimNumber = entry.getKey();
            // The set lists each number once, in first-seen order, even when several quotes reach
            // it. Every quoted dimension gets a key, even if nothing resolves.
            Collection<String> numbers = result.computeIfAbsent(dimNumber, k -> new java.util.LinkedHashSet<>(16));
            for (Member member : entry.getValue()) {
                if (member == null) {
                    continue;
                }
                // A property member is expanded through memberPropCache and never through variable
                // resolution. Without a cache it adds nothing.
                if (member.isProperty()) {
                    if (memberPropCache != null) {
                        numbers.addAll(memberPropCache.getRefMembersByLongNumber(dimNumber, member.getLongNumber()));
                    }
                    continue;
                }
                // A variable number is replaced by its value. A null or blank result, such as a
                // variable with no value, skips the member.
                String number = kd.epm.eb.spread.utils.ReportVar.ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimNumber, varValues);
                if (number == null || number.trim().isEmpty()) {
                    continue;
                }
                // Every number the cache returns for the resolved number, the member's view and
                // its range is added.
                for (kd.epm.eb.common.cache.impl.Member cached : modelCache.getMember(dimNumber, member.getViewId(), number, member.getRange())) {
                    numbers.add(cached.getNumber());
                }
            }
        }
        return result;
    }
}
