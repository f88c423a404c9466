/*
 * Turns a selection of contiguous cells in one spreadsheet row into a drill-through template model
 * by editing the ITemplateModel given to the constructor. Callers chain the steps:
 * getTemplateModel checks the selection, resets the partitions, narrows the dimension views and
 * turns each selected column into a column partition. transforRowDimIntoPageDim then turns the
 * row's dimensions into page dimensions and records their default members. initPageDimFilter
 * refills the Entity page members from the F7 control's filters, and collect and getDefaultMember
 * hand back the results. The order matters, because column partitions and page members are
 * resolved through the views that initDimensionViews leaves in getDimemsionViews.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;

public class DrillThroughHelper {

    private SpreadSelector spreadSelector;
    private IEbSpreadManager ebSpreadManager;
    private ITemplateModel templateModel;
    private IModelCacheHelper modelCacheHelper;
    /**
     * Maps a dimension number to the member number of that dimension in the selected row. Only
     * transforRowDimIntoPageDim fills it.
     */
    private Map<String, String> defaultMember = new HashMap<>(16);

    public DrillThroughHelper(SpreadSelector spreadSelector, IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        this.spreadSelector = spreadSelector;
        this.ebSpreadManager = ebSpreadManager;
        this.templateModel = templateModel;
        // The cache is keyed by the template's model id and is used for every dimension and member
        // name lookup here.
        this.modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
    }

    /**
     * Runs the first build step and returns this so the later steps can be chained.
     */
    public DrillThroughHelper getTemplateModel() {

        // Several columns are allowed but only one row. For example, row 5, columns 3 to 6 passes,
        // while rows 5 to 6 throws.
        if (this.spreadSelector == null || spreadSelector.getStartRow() != spreadSelector.getEndRow()) {
            throw new KDBizException(ResManager.loadKDString("请选择同一行的连续单元格。", "DrillThroughHelper_0", "epm-eb-formplugin", new Object[0]));
        }

        // Only the start cell is compared with the value area start of sheet 0, so a selection
        // that begins above or left of the value area is rejected.
        if (spreadSelector.getStartRow() < ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart()
                || spreadSelector.getStartCol() < ebSpreadManager.getEbook().getSheet(0).getValueAreaColStart()) {
            throw new KDBizException(ResManager.loadKDString("请选择有效数值的单元格。", "DrillThroughHelper_1", "epm-eb-formplugin", new Object[0]));
        }

        // Clearing comes first so that collectSelectColdims appends to empty column partition
        // lists.
        clearPartition();
        initDimensionViews();
        collectSelectColdims();

        return this;
    }

    /**
     * 根据下钻选中单元格的列分区，获取对应的维度视图，清除其他的维度视图
     */
    private void initDimensionViews() {
        if (this.templateModel == null || this.templateModel.getDimemsionViews() == null) {
            return;
        }
        // All removals and puts below go to the map that getDimemsionViews returned.
        Map<String, Long> tempDimViews = this.templateModel.getDimemsionViews();
        Map<String, Long> partDimViews = new HashMap<>(16);
        // Partition-specific view keys have the form dimension number, underscore, partition, as
        // built in the loops below. They are picked out by the _r or _c substring. Other keys are
        // left untouched apart from the final putAll.
        Set<String> rowPartViewKeys = tempDimViews.keySet().stream().filter(e -> e.contains("_r")).collect(Collectors.toSet());
        Set<String> colPartViewKeys = tempDimViews.keySet().stream().filter(e -> e.contains("_c")).collect(Collectors.toSet());
        String dimNumber = null;
        String partNum = null;
        String partViewKey = null;
        if (rowPartViewKeys.size() > 0) {
            // Only the start row is consulted, since the selection is confined to one row.
            Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(spreadSelector.getStartRow());
            Set<String> selectedRowPartViewKeys = null;
            if (rowdims != null && rowdims.size() > 0) {
                for (Map.Entry<String, CellDimMember> entry : rowdims.entrySet()) {
                    partViewKey = entry.getKey() + "_" + entry.getValue().getPartition();
                    if (tempDimViews.containsKey(partViewKey)) {
                        // partDimViews is shared by the row and column passes. A dimension that
                        // resolves to two different view ids anywhere in the selection throws,
                        // while the same id found twice is accepted.
                        if (partDimViews.get(entry.getKey()) != null && !partDimViews.get(entry.getKey()).equals(tempDimViews.get(partViewKey))) {
                            throw new KDBizException(ResManager.loadKDString("所选区域含多个维度视图。", "FixDrillThroughHelper_3", "epm-eb-formplugin", new Object[0]));
                        }
                        partDimViews.put(entry.getKey(), tempDimViews.get(partViewKey));
                    }
                }
            }
            // Every row-partition key is removed, matched or not. Matched views come back only
            // through putAll, under the plain dimension number.
            rowPartViewKeys.forEach(e -> {
                tempDimViews.remove(e);
            });
        }

        if (colPartViewKeys.size() > 0) {
            int col = spreadSelector.getStartCol();
            int maxcol = spreadSelector.getEndCol();
            // Every selected column is checked, so two columns in partitions that give the same
            // dimension different views raise the conflict error.
            for (; col <= maxcol; col++) {
                Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);

                if (coldims != null && coldims.size() > 0) {
                    for (Map.Entry<String, CellDimMember> entry : coldims.entrySet()) {
                        partViewKey = entry.getKey() + "_" + entry.getValue().getPartition();
                        if (tempDimViews.containsKey(partViewKey)) {
                            if (partDimViews.get(entry.getKey()) != null && !partDimViews.get(entry.getKey()).equals(tempDimViews.get(partViewKey))) {
                                throw new KDBizException(ResManager.loadKDString("所选区域含多个维度视图。", "FixDrillThroughHelper_3", "epm-eb-formplugin", new Object[0]));
                            }
                            partDimViews.put(entry.getKey(), tempDimViews.get(partViewKey));
                        }
                    }
                }
            }
            colPartViewKeys.forEach(e -> {
                tempDimViews.remove(e);
            });
        }
        // Each matched view is stored under its plain dimension number and replaces any earlier
        // view for that dimension. For example, if the row's Entity cell is in partition p and
        // Entity_p maps to 7, the map ends with Entity mapped to 7 and no Entity_p key.
        tempDimViews.putAll(partDimViews);
    }

    /**
     * 把所选择列单元格中包含列维度转化成列分区
     */
    private void collectSelectColdims() {
        int col = spreadSelector.getStartCol();
        int maxcol = spreadSelector.getEndCol();
        // Each selected column that has column dimensions adds one new partition, so three such
        // columns add three.
        for (; col <= maxcol; col++) {
            Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);

            if (coldims != null && coldims.size() > 0) {
                RowColPartition colPartition = new RowColPartition();

                for (Map.Entry<String, CellDimMember> coldimentry : coldims.entrySet()) {
                    // A metric member is named through a lookup that takes no view. Each metric
                    // entry calls setMetricDimMmebers with a one-element list.
                    if (coldimentry.getValue() instanceof MetricCellDimMember) {
                        MetricCellDimMember metricCellDimMember = (MetricCellDimMember) coldimentry.getValue();
                        Member member_temp = modelCacheHelper.getMember(coldimentry.getKey(), coldimentry.getValue().getDimMemberNumber());
                        IMetricDimMmeber metricDimMember = new DefaultMetricDimMmeber();
                        metricDimMember.setName(member_temp.getName());
                        metricDimMember.setNumber(metricCellDimMember.getDimMemberNumber());
                        metricDimMember.setDecimalnum(metricCellDimMember.getDecimalnum());
                        metricDimMember.setSign(metricCellDimMember.getSign());
                        colPartition.setMetricDimMmebers(Lists.newArrayList(metricDimMember));
                        continue;
                    }

                    // The member is resolved through the view initDimensionViews left for this
                    // dimension. If it cannot be resolved there, the dimension is left out of this
                    // column's partition.
                    Member member = modelCacheHelper.getMember(coldimentry.getKey(), templateModel.getDimemsionViews().get(coldimentry.getKey()), coldimentry.getValue().getDimMemberNumber());
                    if (member != null) {
                        IRowColDimensionEntry colDimensionEntry = new DefaultRowColDimensionEntry();
                        IDimension dimension = new DefaultDimension();
                        dimension.setNumber(coldimentry.getKey());
                        dimension.setName(modelCacheHelper.getDimension(coldimentry.getKey()).getName());
                        colDimensionEntry.setDimension(dimension);

                        IDimensionMember dimensionMember = new DefaultDimMember();
                        dimensionMember.setNumber(coldimentry.getValue().getDimMemberNumber());
                        dimensionMember.setName(member.getName());
                        // Scope 10 is the value set on every member this class builds.
                        dimensionMember.setScope(10);
                        colDimensionEntry.addOneMember(dimensionMember);

                        colPartition.addOneRowColDimensionEntry(colDimensionEntry);
                    }
                }

                // The partition is added to the list that clearPartition just replaced.
                this.templateModel.getPartitionSetting().getColPartition().add(colPartition);
            }
        }
    }

    /**
     * Returns the manager's column dimensions only for the DYNAMIC template type. For any other
     * type, including EBFIX, or when the model or manager is null, it returns null.
     */
    private Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        if (templateModel != null && ebSpreadManager != null) {
            int templateType = this.templateModel.getTemplateBaseInfo().getTemplatetype();
            if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(String.valueOf(templateType))) {
                return ebSpreadManager.getColpartitionDimMemsByCol(col);
            }
            if (BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(templateType))) {

            }
        }
        return null;
    }

    /**
     * 清除分区
     */
    private void clearPartition() {
        // The start position is reset to A1, and both partition lists are replaced with new empty
        // lists.
        this.templateModel.getPartitionSetting().getPartitionInfo().setStartposition("A1");
        this.templateModel.getPartitionSetting().setRowPartition(new ArrayList<>(16));
        this.templateModel.getPartitionSetting().setColPartition(new ArrayList<>(16));
    }

    /**
     * 把所选择列单元格中包含的行信息转化成页维度信息
     */
    public DrillThroughHelper transforRowDimIntoPageDim() {
        Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(spreadSelector.getStartRow());
        for (Map.Entry<String, CellDimMember> rowdimentry : rowdims.entrySet()) {
            // A metric cell becomes the row partition instead of a page dimension.
            if (rowdimentry.getValue() instanceof MetricCellDimMember) {
                addMetricIntoRowPartition((MetricCellDimMember) rowdimentry.getValue());
                continue;
            }

            IPageDimensionEntry pageDimEntry = new DefaultPageDimensionEntry();
            Dimension dimension_temp = modelCacheHelper.getDimension(rowdimentry.getKey());
            IDimension dimension = new DefaultDimension();
            dimension.setName(dimension_temp.getName());
            dimension.setNumber(dimension_temp.getNumber());

            pageDimEntry.setDimension(dimension);

            // The page dimension offers every member the spread manager records for this dimension
            // that resolves in the dimension's view. The row's own member is kept separately as
            // the default.
            Set<String> memnums = ebSpreadManager.getAlldimensionWithMembers().get(dimension.getNumber());
            for (String memnum : memnums) {
                Member member_temp = this.modelCacheHelper.
                        getMember(rowdimentry.getKey(), templateModel.getDimemsionViews().get(rowdimentry.getKey()), memnum);
                if (member_temp != null) {
                    IDimensionMember dimensionMember = new DefaultDimMember();
                    dimensionMember.setScope(10);
                    dimensionMember.setName(member_temp.getName());
                    dimensionMember.setNumber(member_temp.getNumber());

                    pageDimEntry.addOneMember(dimensionMember);
                }
            }

            templateModel.getPagemembentry().add(pageDimEntry);
            // For example, if the row's Entity cell holds member E01, defaultMember gets Entity
            // mapped to E01.
            defaultMember.put(dimension.getNumber(), rowdimentry.getValue().getDimMemberNumber());
        }
        return this;
    }

    private void addMetricIntoRowPartition(MetricCellDimMember value) {
        RowColPartition rowpartition = new RowColPartition();
        IMetricDimMmeber metricDimMmeber = new DefaultMetricDimMmeber();
        metricDimMmeber.setNumber(value.getDimMemberNumber());
        metricDimMmeber.setSign(value.getSign());
        metricDimMmeber.setDecimalnum(value.getDecimalnum());
        metricDimMmeber.setScope(10);
        // The metric name is looked up in the Metric system dimension without a view.
        metricDimMmeber.setName(modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), value.getDimMemberNumber()).getName());

        rowpartition.setMetricDimMmebers(Lists.newArrayList(metricDimMmeber));
        // The row partition list is replaced by a one-element list, so with several metric cells
        // the last one handled is kept.
        templateModel.getPartitionSetting().setRowPartition(Lists.newArrayList(rowpartition));
    }

    public DrillThroughHelper initPageDimFilter(IFormView view) {
        // The cached map goes from F7 control key to dimension number. A null result becomes an
        // empty map, which leaves every page entry unchanged.
        String f7serial = view.getService(IPageCache.class).get("f7_mapping_cache");
        Map<String, String> dim_f7Key = (Map) ObjectSerialUtil.deSerializedBytes(f7serial);
        if (dim_f7Key == null) {
            dim_f7Key = new HashMap<>(16);
        }

        for (IPageDimensionEntry iPageDimensionEntry : templateModel.getPagemembentry()) {
            String dimnumber = iPageDimensionEntry.getDimension().getNumber();
            // Only the Entity page dimension is rebuilt. Its members become every
            // epm_entitymembertree row that matches the F7 control's filters, and with no filters
            // no conditions are passed to the query.
            if ("Entity".equals(dimnumber)) {
                String f7key = getF7KeyByDimNumber(dim_f7Key, dimnumber);
                if (StringUtils.isNotEmpty(f7key)) {
                    // The members are cleared as soon as an F7 key is found, even if the control
                    // lookup then returns null.
                    iPageDimensionEntry.setMembers(new ArrayList<>(16));
                    BasedataEdit basedataEdit = view.getControl(f7key);
                    if (basedataEdit != null) {
                        List<QFilter> qfilters = basedataEdit.getQFilters();
                        if (qfilters == null) {
                            qfilters = new ArrayList<>(0);
                        }
                        // try-with-resources closes the DataSet even if reading a row throws.
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                                "epm_entitymembertree", "name, number",
                                qfilters.toArray(new QFilter[0]), null)) {
                            while (dataSet.hasNext()) {
                                Row row = dataSet.next();
                                IDimensionMember dimensionMember = new DefaultDimMember();
                                dimensionMember.setName(row.getString("name"));
                                dimensionMember.setNumber(row.getString("number"));
                                dimensionMember.setScope(10);
                                iPageDimensionEntry.addOneMember(dimensionMember);
                            }
                        }
                    }
                }
            }
        }

        return this;
    }

    /**
     * A reverse lookup that returns the first key whose value equals the dimension number, or null
     * when none does. If several keys share that value, the map's iteration order decides which is
     * returned.
     */
    private String getF7KeyByDimNumber(Map<String, String> dim_f7Key, String dimnumber) {

        for (Map.Entry<String, String> stringStringEntry : dim_f7Key.entrySet()) {
            if (stringStringEntry.getValue().equals(dimnumber)) {
                return stringStringEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns the same model instance that the earlier steps edited.
     */
    public ITemplateModel collect() {
        return this.templateModel;
    }

    public Map<String, String> getDefaultMember() {
        return defaultMember;
    }
}
