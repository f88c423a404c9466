package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.AadType;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.formplugin.decompose.utils.BasedataUtil;
import kd.epm.eb.formplugin.decompose.utils.Fn;
import kd.epm.eb.formplugin.report.reportview.dto.FixReportSortDiminfoDto;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport {

    private Log logger = LogFactory.getLog(FixReportProcess.class);

    /**
     * 降序排序
     */
    public void orderByDesc(Object param) {
        Map<String, Object> sortMap = getSortDimnumber(false);
        String sortInfo = this.getPageCache().get(getSortInfoKey());
        // Sorting happens only when the map holds exactly two entries, "dimList" and "areaIndex",
        // both non-empty. Anything else leaves the sort info and view unchanged.
        if (sortMap != null && sortMap.size() == 2) {
            List<String> dimList = (List<String>) sortMap.get("dimList");
            String areaIndex = (String) sortMap.get("areaIndex");
            if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
                List<FixReportSortDiminfoDto> sortDtoList = new ArrayList<>(dimList.size());
                for (int i = 0; i < dimList.size(); i++) {
                    // One entry per sort dimension, in dimList order, with i recording its
                    // position in the sort.
                    FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("1", "0", i, dimList.get(i), false);
                    sortDtoList.add(temp);
                }
                if (StringUtils.isNotEmpty(sortInfo)) {
                    // Sort info is a JSON map keyed by area index. Only this area's list is
                    // replaced, and entries for other areas are kept.
                    Map<String, List<FixReportSortDiminfoDto>> map = (Map<String, List<FixReportSortDiminfoDto>>) SerializationUtils.fromJsonString(sortInfo, Map.class);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
                } else {
                    Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
                }
                // Runs after the cache is written, so the refresh sees the new sort.
                refreshBySortChange();
            }
        }
    }

    /**
     * 打开调整分解记录页面
     */
    public void openAdjuestmementLogPage(Object param) {
        showAdjustTrialPage(true, true);
    }

    /**
     * 弹出调整分解建议页面
     *
     * @param isExecCheck 是否执行调整分解校验
     */
    protected void showAdjustTrialPage(boolean isExecCheck, boolean isRecord) {
        //校验流程
        if (!isRecord && CommonUtils.checkWorkFlowHandler(UserUtils.getUserId(), getView(), this::tip, new Fn().ADJUST_CHECK_MSG.get(13))) {
            return;
        }
        Long modelId = getTemplateModel().getModelId();
        //判断维度视图
        if (!isRecord && CommonUtils.checkDimensionViewIsAllowAdjust(modelId, getSpreadManager().getDimemsionViews(), this::tip, new Fn().ADJUST_CHECK_MSG.get(15))) {
            return;
        }
        QFilter modelFilter = new QFilter("model", "=", modelId);
        FormShowParameter parameter = new FormShowParameter();
        if (isExecCheck) {
            //加上固定的动态维用户
            CommonUtils.loadDynamicDimenData(parameter, modelId, getTemplateBaseInfo());
            //校验是否存在叶子权控（按表格里有单元格）
            loadTableData(parameter, modelFilter, isRecord);
        }
        // Check messages in a non-record view need user confirmation first. The answer comes back
        // through confirmCallBack under "adjustAndDecomposeConfirm".
        if (!checkMap.isEmpty() && isExecCheck && !isRecord) {
            String tipMsg = CommonUtils.dealTipMsg(checkMap, null);
            getView().showConfirm(
                    tipMsg,
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("adjustAndDecomposeConfirm")
            );
        } else {
            // Custom params cached by an earlier step are merged into the page parameter. They are
            // then removed, so they apply to one opening only.
            String cacheParam = this.getPageCache().get("tmp_form_show_parameter");
            boolean recordFlag = false;
            if (StringUtils.isNotBlank(cacheParam)) {
                Map<String, Object> customParams = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(cacheParam);
                recordFlag = CommonUtils.checkRecordFlag(customParams);
                parameter.getCustomParams().putAll(customParams);
                this.getPageCache().remove("tmp_form_show_parameter");
            }
            // A record view with check messages and a record flag shows the messages as a tip and
            // opens no page.
            if (!checkMap.isEmpty() && isRecord && recordFlag) {
                tip(CommonUtils.dealTipMsg(checkMap, CommonUtils.getNoRecordCn()));
                return;
            }
            // When this plugin is embedded, the parent plugin receives the new page's callbacks.
            visitNewPage(parameter, isRecord, this.parentPlugin == null ? this : this.parentPlugin);
        }
    }

    /**
     * 表格预览调整分录表数据
     *
     * @param parameter   传参类
     * @param modelFilter 具体模型
     */
    private void loadTableData(FormShowParameter parameter, QFilter modelFilter, boolean isRecord) {
        // Cleared first so messages from a previous selection do not mix with this run.
        checkMap.clear();
        UserUtils.getUserId();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long modelId = getSpreadManager().getModelobj().getId();
        // Both ids stay 0 when the template has no base info.
        Long bizModelId = 0L;
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            bizModelId = templateBaseInfo.getBizModel();
            datasetId = templateBaseInfo.getDatasetID();
        }
        List<Integer> hashcodeList = AdjustUtil.loadHashcodeList(modelId, bizModelId, datasetId, AadType.ADJUST);
        // Fills the dimension number to member entity and dimension name maps used by the later
        // checks and messages.
        getModelCacheHelper().getModelobj().getDimension().stream().forEach(dimension -> {
            dimenEntityName.put(dimension.getNumber(), dimension.getMemberModel());
            dimenCnName.put(dimension.getNumber(), dimension.getName());
        });
        List<LinkedHashMap<String, Object>> dynamicObjectCollection = new ArrayList<>();
        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();

        List<Map<String, String>> selectedDimensions = new ArrayList<>();
        List<Map<String, String>> selectedDimensionsMulti = new ArrayList<>();

        //校验关联关系
        if (!isRecord && CommonUtils.checkRelationShip(datasetId, getSpreadSelector(), getModelCacheHelper(), this)) {
            return;
        }
        Set<String> rowSet = new LinkedHashSet<>(10);
        Set<String> colSet = new LinkedHashSet<>(10);
        // Every cell of the selection is visited, with both ends inclusive; i is the row and j the
        // column. A 2x3 selection visits 6 cells.
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(i, j);
                indexName = BasedataUtil.loadIndexName(j, i);
                // Each failed check records a message and skips only the current cell; the
                // remaining cells are still processed.
                if(areaInfo == null || areaInfo.getMultiAreaManager() == null) {
                    putCheckResult(new Fn().ADJUST_CHECK_MSG.get(19));
                    continue;
                }
                List<String> rowpartitionDims = areaInfo.getMultiAreaManager().getRowpartitionDims();
                if(rowpartitionDims == null || rowpartitionDims.size() == 0) {
                    putCheckResult(ResManager.loadKDString("缺少行维数据", "FixReportProcess_18", "epm-eb-formplugin"));
                    continue;
                }

                List<String> colpartitionDims = areaInfo.getMultiAreaManager().getColpartitionDims();
                if(colpartitionDims == null || colpartitionDims.size() == 0) {
                    putCheckResult(ResManager.loadKDString("缺少列维数据", "FixReportProcess_17", "epm-eb-formplugin"));
                    continue;
                }

                Map<String, CellDimMember> memsByRow = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
                Map<String, CellDimMember> memsByCol = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
                if(memsByRow == null || memsByCol == null) {
                    putCheckResult(new Fn().ADJUST_CHECK_MSG.get(19));
                    continue;
                }

                //按单元格维度获取数据-缓存
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                //不存在的组织、币别等项目跳过，此处要校验是否所有维度都有
                if(CommonUtils.checkDimDatas(isRecord, modelCacheHelper,
                        bizModelId, datasetId, hashcodeList, dimenData,
                        getPageCache(), trailCache, dimenCnName, dimenEntityName, this::putCheckResult)) {
                    continue;
                }
                //检查维度成员是否是叶子成员
                Map<String, String> dimenDataMulti = new HashMap<>(16);
                // A one-element array lets the helper write the cell value back. It starts at zero
                // when nothing is loaded.
                Object[] value = {BigDecimal.valueOf(0L)};
                if(CommonUtils.checkDimsLeafAndLoadValue(isRecord, modelCacheHelper, datasetId, dimenData, dimenDataMulti, value,
                        leafDimenNames, trailCache, this::putCheckResult, this::checkAllowLeaf, getSpreadManager(), getView())) {
                    continue;
                }

                // Partition dimensions are collected only from cells that passed every check.
                // Linked sets drop duplicates and keep first-seen order.
                rowSet.addAll(rowpartitionDims);
                colSet.addAll(colpartitionDims);


                CommonUtils.dealDefaultValue(dynamicObjectCollection, selectedDimensions, selectedDimensionsMulti, dimenData, dimenDataMulti, value, getDataUnit(), modelCacheHelper);
            }
        }
        Map<String, List<String>> rowAndCol = new HashMap<>();
        CommonUtils.transDimCollectionLowerCase(rowSet, rowAndCol, "rows");
        CommonUtils.transDimCollectionLowerCase(colSet, rowAndCol, "cols");
        // Locks are tried only after all cells are collected and only for non-record views. If
        // locking fails, the parameter is never filled.
        if (!isRecord && CommonUtils.trylocks(modelId, selectedDimensions, this::putCheckResult, this::addLockKey)) {
            return;
        }
        CommonUtils.dealAdjustParameter(getPageCache(), parameter, dynamicObjectCollection, selectedDimensions, selectedDimensionsMulti, rowAndCol, dimenCnName, dimenEntityName, getDataUnit());
    }

    /**
     * 获取当前单元格维度信息（缓存）
     * @param datasetId
     * @param i
     * @param j
     * @return
     */
    public Map<String, String> getDimenDataLocalCache(Long datasetId, int i, int j) {
        Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
        // The cache key is datasetId, the page-view member numbers joined with no separator, then
        // row and column, all joined by "_". For example, dataset 5, page members "A" and "B" and
        // cell (3,4) give "5_AB_3_4". Changing a page member therefore produces a new key.
        String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
        String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));
        Map<String, String> dimenData = (Map) cacheDimenData.get(join);
        // A null or empty cached map counts as a miss, so the cell's dimension data is loaded
        // again and stored.
        if(dimenData == null || dimenData.size() == 0) {
            dimenData = CommonUtils.loadDimenDataByCell(i, j, this);
            cacheDimenData.put(join, dimenData);
        }
        return dimenData;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        logger.info("FixReportProcess.confirmCallBack {}", key);
        if (key.equals("adjustAndDecomposeConfirm")) {
            CommonUtils.checkConfirmCallBack(messageBoxClosedEvent, getPageCache(), this);
            return;
        }
        if ("repeat_confirm".equals(key)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Cancel restores the styles saved before the prompt and drops the pending float
            // members. Yes saves the float members first and then the cell data.
            if (result.getValue() == MessageBoxResult.Cancel.getValue()) {
                String areaStyleListStr = this.getView().getPageCache().get("areaStyleListCacheKey");
                if (StringUtils.isEmpty(areaStyleListStr)) {
                    return;
                }
                List<AreasStyle> areasStyleList = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(areaStyleListStr);
                this.getView().getPageCache().remove("areaStyleListCacheKey");
                spreadContainer.setCellStyle(areasStyleList);
                this.getPageCache().remove("floatMembers");
            } else if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                String floatMembers = this.getPageCache().get("floatMembers");
                if (StringUtils.isNotEmpty(floatMembers)) {
                    List<FloatRows> floatRows = (List<FloatRows>) SerializationUtils.deSerializeFromBase64(floatMembers);
                    saveFloatInfo(floatRows);
                }
                confirmSave();
            }
            return;
        }
        if ("confirmSort".equals(key)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Yes saves the report before refreshing. Any other answer discards the modified flag,
            // so the refresh loses unsaved edits.
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                super.saveReportData();
                refreshSperadView();
            } else {
                setModified(false);
                refreshSperadView();
            }

        }

    }

    private void confirmSave() {
        // Saves the cells cached under "repeat_cells_CacheKey" before the prompt.
        List<BGCell> datas = (List<BGCell>) SerializationUtils
                .deSerializeFromBase64(this.getPageCache().get("repeat_cells_CacheKey"));
        try {
            saveToOlap(datas);
        } catch (Exception e) {
            logger.error(e);
            writeLog(ResManager.loadKDString("报表保存", "FixReportProcess_4", "epm-eb-formplugin"), ResManager.loadKDString("Olap保存失败", "FixReportProcess_7", "epm-eb-formplugin"));
            throw new KDBizException(
                    ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", ThrowableHelper.getMessage(e)));
        }

        refreshSpreadAfterSave();
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin"));
    }

    public void quickAddNew(Object param) {
        // The param must be a map whose "cell" entry is a map with "r", "c" and "v". A missing
        // coordinate or blank value does nothing.
        if (!(param instanceof Map)) {
            return;
        }
        if (!(((Map) param).get("cell") instanceof Map)) {
            return;
        }
        Map cell = (Map) ((Map) param).get("cell");
        Integer r = (Integer) cell.get("r");
        Integer c = (Integer) cell.get("c");
        Object v = cell.get("v");
        if (r == null || c == null || v == null || StringUtils.isEmpty(String.valueOf(v).trim())) {
            return;
        }
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(r, c);
        if(areaInfo == null) return;
        ECell scopeCell = areaInfo.getMultiAreaManager()
                .getScopeCell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
        if (scopeCell == null) return;
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) scopeCell.getUserObject("scope");
        IDimension dimension = dimensionEntry.getDimension();
        String parentNum = dimensionEntry.getDefaultParentNum();

        // Quick add needs both the scope dimension and a default parent number.
        if (dimension == null || parentNum == null) return;

        String dimNumber = dimension.getNumber();
        Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
        Long viewId = DimensionViewServiceHelper.getViewId(
                dimensionViews,
                dimNumber,
                areaInfo.getMultiAreaManager().getAreaIndex()
        );
        FloatPasteInfo floatPasteInfo = new FloatPasteInfo();
        floatPasteInfo.setDimNumber(dimNumber);
        floatPasteInfo.setViewId(viewId);
        // Point takes the column first, then the row.
        floatPasteInfo.setPosition(new Point(c, r).toString());
        floatPasteInfo.setPasteValue(String.valueOf(v));
        floatPasteInfo.setParentNumber(parentNum);

        // 检测存不存在
        int isExist = checkIsExistProperty(v, parentNum, dimNumber);
        floatPasteInfo.setCheckResult(isExist);
        floatPasteInfo.setDeal(1);
        floatPasteInfo.setAreaIndex(areaInfo.getMultiAreaManager().getAreaIndex());
        List<FloatPasteInfo> floatPasteInfos = Lists.newArrayList(floatPasteInfo);
        FloatPasteCheckPlugin floatPasteCheckPlugin = new FloatPasteCheckPlugin();
        floatPasteCheckPlugin.setModelId(getTemplateModel().getModelId());
        floatPasteCheckPlugin.setModelCacheHelper(getModelCacheHelper());
        try {
            FormShowParameter form = createForm(floatPasteInfos);
            this.getView().showForm(form);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * 判断粘贴在树形维度上的数据是否在成员数据中已经存在
     *
     * @param v
     * @param parentNum
     * @return
     */
    private int checkIsExistProperty(Object v, String parentNum, String dimNumber) {
        int isExist = 0;
        if (StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(parentNum)) {
            QFilter qFilter = new QFilter("model", "=", getTemplateModel().getModelId());
            // The longnumber pattern depends on the parent. When the parent is the dimension
            // itself, it matches every member under the dimension, e.g. "D1!%". Otherwise it
            // matches members below that parent, e.g. dimension "D1" and parent "P" give
            // "D1!%P!%".
            QFilter qFilter2 = new QFilter("longnumber", "like", parentNum.equals(dimNumber) ? dimNumber + "!%" : dimNumber + "!%" + parentNum + "!%");
            QFilter and = qFilter.and(qFilter2);
            Map<Object, DynamicObject> epm_userdefinedmembertrees =
                    BusinessDataServiceHelper.loadFromCache("epm_userdefinedmembertree", "propertyvalue,customselected,propertyentry,longnumber,number,name,fullname,model", and.toArray());
            if (epm_userdefinedmembertrees != null && epm_userdefinedmembertrees.size() > 0) {
                for (DynamicObject epm_userdefinedmembertree : epm_userdefinedmembertrees.values()) {
                    String name =null;
                    if(epm_userdefinedmembertree.getLocaleString("name")!=null){
                        name = epm_userdefinedmembertree.getLocaleString("name").getLocaleValue();
                    }
                    // Only the localized display name is compared, and it must equal the pasted
                    // text exactly. The first match sets the result to 1 and stops the loop; no
                    // match leaves it at 0.
                    if (name != null && name.equals(String.valueOf(v))) {
                        isExist = 1;
                        break;
                    }
                }
            }
        }
        return isExist;
    }

    @NotNull
    private FormShowParameter createForm(List<FloatPasteInfo> floatPasteInfos) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId("eb_fixreportpaste");
        form.getOpenStyle().setShowType(ShowType.Floating);
        // The close callback "floatpasteupdate" goes to the parent plugin. Without one, it goes to
        // the first plugin registered on the view.
        IFormPlugin callBackPlugin = this.parentPlugin != null ? this.parentPlugin :
                (IFormPlugin) ((FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class)).getPlugIns().get(0);

        CloseCallBack closeCallBack = new CloseCallBack(callBackPlugin, "floatpasteupdate");
        form.setCloseCallBack(closeCallBack);
        form.setCustomParam("floatPasteInfos", ObjectSerialUtil.toByteSerialized(floatPasteInfos));
        form.setCustomParam("modelid", getModelCacheHelper().getModelobj().getId());
        //动态传入以前构造好的版本信息
        form.setCustomParam("reportVersion", ((IPageCache) this.getView().getService(IPageCache.class)).get("reportVersion"));
        form.setCaption(ResManager.loadKDString("浮动表模糊搜索结果", "FixReportProcess_22", "epm-eb-formplugin"));
        return form;
    }

    /**
     * Recomputes formula cells from the template's data unit and model, plus the current process
     * type, task process and entity.
     */
    protected void replaceFormulaCellValue() {
        ITemplateModel templateModel = getTemplateModel();
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        Long modelId = templateModel.getModelId();
        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(
                this.getSpreadContainer(),
                this.getSpreadManager().getFormulaMap(),
                getProcessType(),
                getTaskProcessId(),
                this.getCurrentEntityNumber(),
                dataUnit,
                modelId);
    }
}
