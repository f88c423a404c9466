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
}
