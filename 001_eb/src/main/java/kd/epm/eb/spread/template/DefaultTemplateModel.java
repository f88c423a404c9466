/*
 * Implements the template model with its rows and columns built from the partitions of the
 * partition setting, plus page, view point and hidden dimension entries and a view map keyed by
 * dimension. Every list and map field starts empty and the base info starts as a new BgTemplate,
 * so the add methods work on a fresh model. getRowcolDims and the two member retrieval methods
 * walk the row partitions, then the column partitions through allPartitions. addMembers turns each
 * dimension member into a Member and stamps its view id from dimemsionViews. Getters that compute
 * their value are kept out of fastjson output with JSONField(serialize = false).
 */
package kd.epm.eb.spread.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.eb.common.model.Member;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.pageprop.IPageDimPropEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The template model of a dynamic template: rows and columns are given by partitions.
 */
public class DefaultTemplateModel implements ITemplateModel, Serializable {

    private static final long serialVersionUID = 1L;

    /** The number of the metric dimension (SysDimensionEnum.Metric). */
    protected static final String METRIC_DIM = "Metric";

    /**
     * Also holds the model id. setTemplateBaseInfo may set this to null, and getModelId and
     * setModelId handle that case.
     */
    private BgTemplate templateBaseInfo = new BgTemplate();
    private List<IPageDimensionEntry> pagemembentry = new ArrayList<>(16);
    private List<IPageDimPropEntry> pagemembpropentry = new ArrayList<>(16);
    private List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<>(16);
    private List<IViewPointDimensionEntry> hidedimentry = new ArrayList<>(16);
    private IPartitionSetting partitionSetting = new DefaultPartitionSetting();
    private IAreaRangeEntry areaRangeEntry = new DefaultAreaRangeEntry();
    /**
     * Maps a dimension number to a view id. addMembers reads it for each member, so it must be
     * filled before members are retrieved if they are to carry view ids.
     */
    private Map<String, Long> dimemsionViews = new HashMap<>(16);
    private Map<String, Map<String, String>> formulaMap = new HashMap<>(16);
    private List<MetricCellStyleInfo> metricCellStyleInfo = new ArrayList<>(16);

    @Override
    public BgTemplate getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    @Override
    public void setTemplateBaseInfo(BgTemplate templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }

    /**
     * Read through the base info and kept out of JSON, because the base info already carries the
     * id; null when there is no base info.
     */
    @Override
    @JSONField(serialize = false)
    public Long getModelId() {
        return templateBaseInfo == null ? null : templateBaseInfo.getModelID();
    }

    /**
     * Creates a new base info when it has been set to null, so the id is not dropped.
     */
    @Override
    public void setModelId(Long modelId) {
        if (templateBaseInfo == null) {
            templateBaseInfo = new BgTemplate();
        }
        templateBaseInfo.setModelID(modelId);
    }

    @Override
    public List<IPageDimensionEntry> getPagemembentry() {
        return pagemembentry;
    }

    public void setPagemembentry(List<IPageDimensionEntry> pagemembentry) {
        this.pagemembentry = pagemembentry;
    }

    @Override
    public void addPagemembentry(IPageDimensionEntry entry) {
        pagemembentry.add(entry);
    }

    @Override
    public List<IPageDimPropEntry> getPagemembpropentry() {
        return pagemembpropentry;
    }

    public void setPagemembpropentry(List<IPageDimPropEntry> pagemembpropentry) {
        this.pagemembpropentry = pagemembpropentry;
    }

    @Override
    public List<IViewPointDimensionEntry> getViewpointmembentry() {
        return viewpointmembentry;
    }

    public void setViewpointmembentry(List<IViewPointDimensionEntry> viewpointmembentry) {
        this.viewpointmembentry = viewpointmembentry;
    }

    @Override
    public void addViewpointmembentry(IViewPointDimensionEntry entry) {
        viewpointmembentry.add(entry);
    }

    @Override
    public List<IViewPointDimensionEntry> getHidedimentry() {
        return hidedimentry;
    }

    public void setHidedimentry(List<IViewPointDimensionEntry> hidedimentry) {
        this.hidedimentry = hidedimentry;
    }

    @Override
    public void addHidedimentry(IViewPointDimensionEntry entry) {
        hidedimentry.add(entry);
    }

    @Override
    public IPartitionSetting getPartitionSetting() {
        return partitionSetting;
    }

    @Override
    public void setPartitionSetting(IPartitionSetting partitionSetting) {
        this.partitionSetting = partitionSetting;
    }

    @Override
    public IAreaRangeEntry getAreaRangeEntry() {
        return areaRangeEntry;
    }

    public void setAreaRangeEntry(IAreaRangeEntry areaRangeEntry) {
        this.areaRangeEntry = areaRangeEntry;
    }

    /**
     * A dynamic template has no multi-area settings: each call returns a new empty list, so adding
     * to it changes nothing.
     */
    @Override
    @JSONField(serialize = false)
    public List<IMultiAreaSetting> getAreaRanges() {
        return new ArrayList<>(0);
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }

    @Override
    public Map<String, Map<String, String>> getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map<String, Map<String, String>> formulaMap) {
        this.formulaMap = formulaMap;
    }

    @Override
    public List<MetricCellStyleInfo> getMetricCellStyleInfo() {
        return metricCellStyleInfo;
    }

    public void setMetricCellStyleInfo(List<MetricCellStyleInfo> metricCellStyleInfo) {
        this.metricCellStyleInfo = metricCellStyleInfo;
    }

    /**
     * Collects dimension numbers in first-seen order without duplicates: area range rows, then
     * area range columns, then the entries of each partition, and Metric for any partition with
     * metric members. For example, area rows Account, area columns Period, and a row partition
     * with entries Account and Entity plus metric members give Account, Period, Entity, Metric.
     */
    @Override
    @JSONField(serialize = false)
    public Set<String> getRowcolDims() {
        Set<String> dims = new LinkedHashSet<>(16);
        if (areaRangeEntry != null) {
            addDimNumbers(dims, areaRangeEntry.getRowdimensions());
            addDimNumbers(dims, areaRangeEntry.getColdimensions());
        }
        for (RowColPartition partition : allPartitions()) {
            // Each partition's entry list must not be null here; an entry without a dimension adds
            // nothing.
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                if (entry.getDimension() != null) {
                    dims.add(entry.getDimension().getNumber());
                }
            }
            // Metric counts only when the partition has at least one metric member.
            if (partition.getMetricDimMmebers() != null && !partition.getMetricDimMmebers().isEmpty()) {
                dims.add(METRIC_DIM);
            }
        }
        return dims;
    }

    private static void addDimNumbers(Set<String> dims, List<IDimension> dimensions) {
        if (dimensions != null) {
            for (IDimension dimension : dimensions) {
                dims.add(dimension.getNumber());
            }
        }
    }

    /**
     * Builds a new list on each call, with row partitions before column partitions; a null setting
     * or a null side adds nothing, so an empty setting gives an empty list.
     */
    protected List<RowColPartition> allPartitions() {
        List<RowColPartition> partitions = new ArrayList<>(16);
        if (partitionSetting != null) {
            if (partitionSetting.getRowPartition() != null) {
                partitions.addAll(partitionSetting.getRowPartition());
            }
            if (partitionSetting.getColPartition() != null) {
                partitions.addAll(partitionSetting.getColPartition());
            }
        }
        return partitions;
    }

    /**
     * Maps each dimension number, in first-seen order, to the members of all partitions, appended
     * in partition order with repeats kept. Unlike getRowcolDims, Metric gets a key whenever the
     * metric member collection is not null, even when it is empty, because addMembers creates the
     * key first.
     */
    @Override
    public Map<String, Collection<Member>> retrieveRowColMembersWithScope() {
        Map<String, Collection<Member>> result = new LinkedHashMap<>(16);
        for (RowColPartition partition : allPartitions()) {
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                if (entry.getDimension() != null) {
                    addMembers(result, entry.getDimension().getNumber(), entry.getMembers());
                }
            }
            if (partition.getMetricDimMmebers() != null) {
                // Copied into a list, the parameter type addMembers takes.
                addMembers(result, METRIC_DIM, new ArrayList<IDimensionMember>(partition.getMetricDimMmebers()));
            }
        }
        return result;
    }

    @Override
    public Map<String, Collection<Member>> retrieveQuoteMembersWithScope() {
        // Starts from the row and column members and appends the page, view point and hidden
        // members into the same map, so a dimension used in both places holds both sets.
        Map<String, Collection<Member>> result = retrieveRowColMembersWithScope();
        addEntryMembers(result);
        return result;
    }

    /**
     * Adds the members of the page, view point and hidden dimensions.
     */
    protected void addEntryMembers(Map<String, Collection<Member>> result) {
        // A page entry brings all its members.
        for (IPageDimensionEntry entry : pagemembentry) {
            if (entry.getDimension() != null) {
                addMembers(result, entry.getDimension().getNumber(), entry.getMembers());
            }
        }
        // Copied so that appending the hidden entries leaves the view point list field unchanged;
        // view point entries come first.
        List<IViewPointDimensionEntry> fixed = new ArrayList<>(viewpointmembentry);
        fixed.addAll(hidedimentry);
        for (IViewPointDimensionEntry entry : fixed) {
            // A view point or hidden entry adds its single member; an entry with no member adds no
            // key at all.
            if (entry.getDimension() != null && entry.getMember() != null) {
                List<IDimensionMember> one = new ArrayList<>(1);
                one.add(entry.getMember());
                addMembers(result, entry.getDimension().getNumber(), one);
            }
        }
    }

    protected void addMembers(Map<String, Collection<Member>> result, String dimNumber, List<? extends IDimensionMember> members) {
        // The key is created before the null check, so a null member list still leaves an empty
        // collection for the dimension.
        Collection<Member> target = result.computeIfAbsent(dimNumber, k -> new ArrayList<>(16));
        if (members == null) {
            return;
        }
        for (IDimensionMember dimMember : members) {
            // Null members are skipped.
            if (dimMember == null) {
                continue;
            }
            // Each member becomes a new Member, so the result never shares objects with the
            // template's members; the member's scope becomes its range.
            Member member = new Member(dimMember.getId(), dimMember.getName(), dimMember.getNumber());
            member.setRange(dimMember.getScope());
            // The view id comes from the dimension's entry in dimemsionViews; with no entry, the
            // Member keeps whatever viewId it starts with.
            Long viewId = dimemsionViews == null ? null : dimemsionViews.get(dimNumber);
            if (viewId != null) {
                member.setViewId(viewId);
            }
            target.add(member);
        }
    }
}
