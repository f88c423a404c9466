package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.reportview.dto.FixReportSortDiminfoDto;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Report-view plugin for fixed-layout reports. It refreshes header display values, opens member
 * F7s, runs period distribution and manages sorting. Sort settings live in the page cache as JSON
 * under getSortInfoKey(), keyed by area index.
 */
public class FixReportProcess extends AbstractReportPlugin implements
    BeforeF7SelectListener, ITemplateModelSupport {

    /**
     * 模板定义
     */
    protected ITemplateModel templateModel = null;

    private Log logger = LogFactory.getLog(FixReportProcess.class);

    /**
     * 更新维度属性显示名称
     */
    public void resetDimPropertyName() {
        try {
            ITemplateModel templateModel = getTemplateModel();
            // 1. 更新模板中属性列的值
            for (int i = 0; i < templateModel.getAreaRanges().size(); i++) {
                IMultiAreaSetting multiAreaSetting = (IMultiAreaSetting) templateModel.getAreaRanges().get(i);
                // Relies on the spread manager's area managers being in the same order as the
                // template's area ranges, since both lists are read with the same index i.
                MultiAreaManager areaManager = (MultiAreaManager) getSpreadManager().getMultiAreaManager().get(i);
                Map<String, List<PropertyObj>> newPropertyMap = TemplateHelper.reloadHeadDimensionPropertys(templateModel.getModelId(),
                        multiAreaSetting.getDimPropertys());
                multiAreaSetting.setDimPropertys(newPropertyMap);
                List<List<ECell>> ecellLists = areaManager.getData().getDataSheet().getTable();
                if (ecellLists != null && ecellLists.size() != 0) {
                    List<ECell> updateECells = DimPropertyHelper.getUpdatePropertyCells(ecellLists, templateModel.getModelId(),
                            getMemberDisplayType());
                    if (!updateECells.isEmpty()) {
                        // The start point is stored as a "row:col" offset relative to the area
                        // range start. For example, x_start 2, y_start 5 and "1:3" give Point(3,
                        // 8). A malformed string throws here and ends up in the catch below.
                        String[] startPointSplit = areaManager.getStartpoint().split(":");
                        Point startPoint = new Point(areaManager.getAreaRange().getX_start() + Integer.parseInt(startPointSplit[0]),
                                areaManager.getAreaRange().getY_start() + Integer.parseInt(startPointSplit[1]));
                        updateECells = FixTemplateProcessHelper.getRealECells(updateECells, startPoint);
                        // 更新Spread中的数据
                        ISpreadContainer spreadContainer = getspreadContainer();
                        spreadContainer.updateCellValue2(updateECells);
                    }
                }
            }
            // 2. 更新模板缓存
            cacheTemplateModel();
        } catch (Exception e) {
            // Every failure is reduced to a tip. The exception is neither logged nor rethrown, and
            // the template cache keeps its previous state.
            getView().showTipNotification(ResManager.loadKDString("维度属性值更新失败！", "FixReportProcess_15", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 通过单元格获取维度->成员的隐射，包括行列的维度成员
     *
     * @param row
     * @param col
     * @return map(key：维度编码， value：成员编码)
     */
    @Override
    public Map<String, String> getMemberMapByCell(int row, int col) {
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        // A negative relative row or column means the cell lies outside an area's data part, so no
        // coordinate is returned.
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return allDimMap;
        }
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
        /**
         * 获取行维度成员
         */
        Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        if (rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }
        /**
         * 获取列维度成员
         */
        Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
        if (colMems != null) {
            dimMemberMap.putAll(colMems);
        }
        // 获取页签维度成员
        Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
        if (pageViewDimMemberMap != null) {
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                // Page-view dimensions are put after the row and column members, so they overwrite
                // any same-named row or column entry.
                dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
            }
        }
        // The cell must resolve one member for each template row/col dimension. Otherwise an empty
        // map is returned rather than a partial coordinate.
        if (dimMemberMap.size() != getTemplateModel().getRowcolDims().size()) {
            return allDimMap;
        }
        // A CellDimMember that is null is mapped to "" because Collectors.toMap throws on null
        // values. Duplicate keys cannot occur because the source is already a map.
        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(
                key -> key.getKey(), value -> {
                    CellDimMember value1 = value.getValue();
                    if (value1 == null)
                        return "";
                    return value1.getDimMemberNumber();
                }
        ));
        Map<String, Set<String>> allDimMems = areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();
        for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
            String curDim = dimMem.getKey();
            if (rowColDimMap.containsKey(curDim)) {
                allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
            } else {
                String curMem = "";
                if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                    // A dimension that is not on rows, columns or the page takes the first member
                    // in its set's iteration order. It gets "" if the set is empty or null.
                    curMem = (String) dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(), curMem);
            }

        }
        /**
         * 根据数据集对维度进行排序
         */
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
        List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());

        // The final key order follows the dataset's dimension list, not the insertion order of
        // allDimMap.
        Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);

        return result;

    }

    /**
     * 自定义F7，多选状态回填维度成员
     *
     * @param formView         视图
     * @param dimNumber        维度编码
     * @param qFilters         过滤条件
     * @param seletedIds       选中的成员id
     * @param closeCallBack    回调函数
     * @param filters          维度成员的范围过滤
     * @param viewId           维度view的id
     * @param isOnlyLeaf       是否仅能选择叶子节点
     */
    public void mulCustomF7(IFormView formView, String dimNumber, List<QFilter> qFilters, Set<Long> seletedIds, CloseCallBack closeCallBack, List<String> filters, Long viewId, boolean isOnlyLeaf) {
        Long modelId = getTemplateModel().getTemplateBaseInfo().getModelID();
        Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        Long dataModelId = getTemplateModel().getTemplateBaseInfo().getBizModel();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId
                , NewF7Utils.getDimension(modelId, dimNumber)
                , ListSelectedRow.class.getName());
        f7Param.setDatasetId(dataSetId);
        // When the template has no business model, the one bound to the dataset is used.
        if (IDUtils.isNull(dataModelId)) {
            dataModelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(dataSetId);
        }
        f7Param.setBusModelId(dataModelId);
        f7Param.setSelectIds(seletedIds);
        f7Param.setViewId(viewId);
        f7Param.setOnlySelLeaf(isOnlyLeaf);
        // 维度成员范围过滤
        f7Param.setSelectRangeIds(NewF7Utils.transMemberNumber(dimNumber, filters, getModelCacheHelper()));
        if (qFilters != null) {
            f7Param.addCustomFilter(qFilters);
        }
        // backFloatF7Scopes receives f7Param and the selection and decides whether the F7 opens at
        // all. A false result means nothing is shown.
        boolean isOpenF7 = backFloatF7Scopes(dimNumber, f7Param, seletedIds);
        if (isOpenF7) {
            NewF7Utils.openF7(formView, f7Param, closeCallBack);
        }
    }

    /**
     * 重新生成spread每行每列显示的维度成员
     *
     * @param memberDisplayType
     */
    @Override
    public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {
        FixSpreadManager spreadManager = (FixSpreadManager) getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        List<ECell> eCells = new LinkedList<>();
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            // 仅处理 floatonWhere 为 0 的区域
            if (multiAreaManager.getFloatonWhere() == 0) {
                //获取数据区域起始坐标
                MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
                int rowStart = valueArea.getRow_start();
                int colStart = valueArea.getCol_start();
                List<String> rowDims = multiAreaManager.getRowpartitionDims();
                List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
                //获取维度->列号索引的映射
                Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowpartitionDims(), multiAreaManager.getDimPropertys());
                int index = 0;
                for (int i = 0; i < rowDims.size(); i++) {
                    String dimNumber = rowDims.get(i);
                    // 获取维度在行维度成员集合中的索引
                    int colPos = rowDimIndex.get(dimNumber);
                    // 遍历每行维度成员集合，获取到对应的cell
                    index = 0;
                    for (List<CellDimMember> oneRowDimMembers : rowDimMems) {
                        if (oneRowDimMembers == null) {
                            index++;
                            continue;
                        }
                        CellDimMember cellDimMember = oneRowDimMembers.get(colPos);
                        if (cellDimMember == null) {
                            index++;
                            continue;
                        }
                        String memNumber = cellDimMember.getDimMemberNumber();
                        ECell c = new ECell();
                        c.setRowAndCol(rowStart + index, colStart + colPos);
                        Member member = modelCacheHelper.getMember(dimNumber, memNumber);
                        // NUMBER display writes the number even when the member is not in the
                        // cache. For the other types a missing member leaves the cell without a
                        // value, but the cell is still added.
                        if (MemberDisplayTypeEnum.NUMBER.getIndex() == memberDisplayType) {
                            c.setValue(memNumber);
                        } else if (member != null) {
                            // A blank simple name falls back to the full name.
                            String simpleName = StringUtils.isBlank(member.getSimpleName()) ? member.getName() : member.getSimpleName();
                            if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == memberDisplayType) {
                                c.setValue(member.getName() + ":" + cellDimMember.getDimMemberNumber());
                            } else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == memberDisplayType) {
                                c.setValue(simpleName + ":" + cellDimMember.getDimMemberNumber());
                            } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == memberDisplayType) {
                                c.setValue(simpleName);
                            } else {
                                c.setValue(member.getName());
                            }
                        }
                        eCells.add(c);
                        index++;
                    }
                }
            }
        }
        // The spread is updated in a single call, and only when some cell was built.
        if (eCells.size() > 0) {
            getspreadContainer().updateCellValue2(eCells);
        }
    }

    /**
     * 期间分摊展开-平均分摊
     *
     * @param args
     */
    @Override
    public void periodDistributionAverage(Object args) {
        // The base handling runs first, then the distribution with its own checks.
        super.periodDistributionAverage(args);
        this.periodDistribution(PeriodDistributionCommand.TypeEnum.average);
    }

    /**
     * 期间分摊展开-比例分摊
     *
     * @param args
     */
    @Override
    public void periodDistributionRate(Object args) {
        super.periodDistributionRate(args);
        this.periodDistribution(PeriodDistributionCommand.TypeEnum.rate);
    }

    /**
     * 期间分摊展开
     *
     * @param averageOrRate
     */
    private void periodDistribution(PeriodDistributionCommand.TypeEnum averageOrRate) {
        // A closed task is rejected before the unsaved-changes check, so this error wins when both
        // apply.
        if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong( getPageCache().get("current_task")))) {
            getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "CommitCommand_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Distribution runs on saved data only, so pending edits must be saved first.
        if (this.isModified()) {
            getView().showErrorNotification(ResManager.loadKDString("执行期间分解前请先保存。", "PeriodDistributionCommand_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        new PeriodDistributionCommand(averageOrRate).execute(this);
    }

    /**
     * 插行
     *
     * @param param
     */
    public void insertFloatRows(Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_insertfloatrows");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback goes to the parent plugin when there is one, otherwise to the first
        // plugin registered on the view. That plugin must handle the "insertFloatRows" action.
        IFormPlugin callBackPlugin = this.parentPlugin != null ? this.parentPlugin :
                (IFormPlugin) ((FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class)).getPlugIns().get(0);
        formShowParameter.setCloseCallBack(new CloseCallBack(callBackPlugin, "insertFloatRows"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 调整
     *
     * @param param
     */
    public void openAdjustmementPage(Object param) {
        try {
            this.showAdjustTrialPage(true, false);
        } catch (Exception exp) {
            // Locks collected in dLockList are released before rethrowing, so a failed page open
            // does not keep them held.
            CommonUtils.unlock(this.dLockList);
            this.logger.error("FixReportProcess.openAdjustmementPage error:", exp);
            throw new KDException(exp, BosErrorCode.systemError, new Object[]{exp.getMessage()});
        }
    }

    /**
     * 升序排序
     *
     * @param param
     */
    public void orderByAsc(Object param) {
        Map<String, Object> sortMap = getSortDimnumber(false);
        String sortInfo = (String) this.getPageCache().get(this.getSortInfoKey());
        // getSortDimnumber returns either null or a map with exactly areaIndex and dimList. The
        // dimList may still be empty, which is checked next.
        if (sortMap != null && sortMap.size() == 2) {
            List<String> dimList = (List) sortMap.get("dimList");
            String areaIndex = (String) sortMap.get("areaIndex");
            if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
                List<FixReportSortDiminfoDto> sortDtoList = new ArrayList(dimList.size());

                for (int i = 0; i < dimList.size(); ++i) {
                    // Each dimension gets an ascending, non-custom entry whose index keeps the
                    // selection order.
                    FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("0", "0", i, (String) dimList.get(i), false);
                    sortDtoList.add(temp);
                }

                Map<String, List<FixReportSortDiminfoDto>> map;
                // Only this area's entry is replaced. Sort settings already cached for other areas
                // are kept.
                if (StringUtils.isNotEmpty(sortInfo)) {
                    map = (Map) SerializationUtils.fromJsonString(sortInfo, Map.class);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(this.getSortInfoKey(), SerializationUtils.toJsonString(map));
                } else {
                    map = new HashMap(16);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(this.getSortInfoKey(), SerializationUtils.toJsonString(map));
                }

                this.refreshBySortChange();
            }
        }

    }

    /**
     * 根据选中单元格获取区域索引和待排序的维度
     */
    private Map<String, Object> getSortDimnumber(boolean isCustom) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        AreaInfo areaInfo = null;
        if (spreadSelector != null && this.getSpreadManager() != null) {
            areaInfo = this.getSpreadManager().getAreaInfoByRowCol(spreadSelector.getStartRow(), spreadSelector.getStartCol());
            // Returns null when the first selected cell is outside any area's data part.
            if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
                return null;
            }
            List<String> sortDimnumberList = new ArrayList(16);
            MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
            int rowPropetyCount = 0;
            int colPropetyCount = 0;
            Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowpartitionDims(), multiAreaManager.getDimPropertys());
            Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColpartitionDims(), multiAreaManager.getDimPropertys());
            // Property columns or rows widen the header part, so they are added to the dimension
            // count in the bounds checks below.
            if (multiAreaManager != null && multiAreaManager.getDimPropertys() != null) {
                rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
                colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
            }

            if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0) {
                // For floatonWhere 0 the selection must start inside the row-header columns, which
                // are the dimensions plus their property columns.
                if (areaInfo.getRelativecol() < areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount) {
                    // Custom sort offers every row dimension, whatever the selection covers.
                    if (isCustom) {
                        sortDimnumberList.addAll(rowDimIndex.keySet());
                    } else {
                        // Each selected column with an existing cell contributes the dimension at
                        // that position. An inverted selection gives a negative count and adds
                        // nothing.
                        int selectColCount = spreadSelector.getEndCol() - spreadSelector.getStartCol();
                        if (selectColCount >= 0) {
                            for (int i = 0; i <= selectColCount; ++i) {
                                ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol() + i);
                                if (cell != null) {
                                    String dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol() + i);
                                    sortDimnumberList.add(dimnumber);
                                }
                            }
                        }
                    }
                }
            } else if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1 && areaInfo.getRelativerow() < areaInfo.getMultiAreaManager().getColpartitionDims().size() + colPropetyCount) {
                if (isCustom) {
                    sortDimnumberList.addAll(colDimIndex.keySet());
                } else {
                    int selectrowCount = spreadSelector.getEndRow() - spreadSelector.getStartRow();
                    if (selectrowCount >= 0) {
                        for (int i = 0; i <= selectrowCount; ++i) {
                            ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow() + i, areaInfo.getRelativecol());
                            if (cell != null) {
                                String dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow() + i);
                                sortDimnumberList.add(dimnumber);
                            }
                        }
                    }
                }
            }

            // The map is returned even when no dimension was found, so callers must check dimList.
            Map<String, Object> sortMap = new HashMap(2);
            sortMap.put("areaIndex", areaInfo.getMultiAreaManager().getAreaIndex());
            sortMap.put("dimList", sortDimnumberList);
            return sortMap;
        } else {
            return null;
        }
    }

    /**
     * 排序
     *
     * @param param
     */
    public void orderByCustom(Object param) {
        Map<String, Object> sortMap = this.getSortDimnumber(true);
        if (sortMap != null && sortMap.size() == 2) {
            FormShowParameter form = new FormShowParameter();
            form.setFormId("eb_report_customsort");
            form.getOpenStyle().setShowType(ShowType.Floating);
            IFormPlugin callBackPlugin = this.parentPlugin != null ? this.parentPlugin :
                    (IFormPlugin) ((FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class)).getPlugIns().get(0);
            CloseCallBack closeCallBack = new CloseCallBack(callBackPlugin, "customSort");
            form.setCloseCallBack(closeCallBack);
            String historyInfo = (String) this.getPageCache().get(this.getSortInfoKey());
            if (StringUtils.isNotEmpty(historyInfo)) {
                Map<String, List<Map<String, Object>>> sortInfoMap = (Map) SerializationUtils.fromJsonString(historyInfo, Map.class);
                // History is looked up by the selected area's index.
                List<Map<String, Object>> sortInfo = (List) sortInfoMap.get(sortMap.get("areaIndex"));
                if (CollectionUtils.isNotEmpty(sortInfo)) {
                    List<Map<String, Object>> temp = new ArrayList(sortInfo.size());

                    for (Map<String, Object> map : sortInfo) {
                        // Only entries flagged custom are passed back to the dialog. Ascending
                        // entries written by orderByAsc are dropped.
                        if (map.containsKey("custom") && (Boolean) map.get("custom")) {
                            temp.add(map);
                        }
                    }

                    if (temp.size() > 0) {
                        // Sorted by the stored index, which is cast to Integer, so the dialog
                        // shows the previous custom order.
                        temp.sort((a, b) -> {
                            return Integer.compare((Integer) a.get("index"), (Integer) b.get("index"));
                        });
                        form.setCustomParam("historyInfo", SerializationUtils.toJsonString(temp));
                    }
                }
            }

            // The dialog gets the area index and the candidate dimensions. Its result returns
            // through the "customSort" callback on the same plugin that insertFloatRows uses.
            form.setCustomParam("sortMap", SerializationUtils.toJsonString(sortMap));
            form.setCustomParam("modelid", this.getTemplateModel().getModelId());
            form.setCaption(ResManager.loadKDString("排序设置", "FixReportProcess_32", "epm-eb-formplugin", new Object[0]));
            this.getView().showForm(form);
        }

    }

}
