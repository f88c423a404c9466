/*
 * Drives the display-settings step of an analysis-report function: an entry of display fields
 * (source, type, chosen field, title, column location), a table-or-string show mode,
 * page-dimension parameter F7s and variable-value rows. loadStepData fills the form from cached
 * step data, or seeds one row per member-filter dimension when nothing is cached.
 * checkAndSelectStepData reads the form back into a ShowLayout. Field edits and row deletions call
 * updateFieldShow, which recomputes the referenced page dimensions (kept in the page cache under
 * "refDimInfo"), rebuilds the variable rows, clears stale preview results and rebuilds the preview
 * grid's columns. The "show" toolbar item validates the form, executes the function with the
 * chosen page members and variable values, and writes the result into the preview table or preview
 * string.
 */
package kd.epm.eb.formplugin.analysereport.function;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptFuncUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptTmpUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptVarExecUtil;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.DynamicCreate.CreateItemApHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.FieldSourceEnum;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionShowType;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionStrResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionTableResult;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.StepCheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.analysereport.VarValSettingHandler;

/**
 * Also serves as the VarValSettingHandler for this step: getVarValUserRecord and getDimVarInfo
 * give the handler the recorded variable choices and the dimension-group variable data for the
 * current function.
 */
public class ShowLayoutStepPlugin extends AbstractStepPlugin implements VarValSettingHandler {
    /**
     * Upper bound for the default location given to a new field row in afterAddRow; for example, a
     * row added at index 12 gets location 9, so the preview grid stays within columns 0 to 9.
     */
    private static final int maxLocationIndex = 9;

    /**
     * Key of the display-field entry; every field_* constant below names a column of this entry.
     */
    private static final String fieldSetEntryKey = "entryentity";
    private static final String field_fieldsource = "fieldsource";
    private static final String field_location = "location";
    private static final String field_showfieldval = "showfieldval";
    private static final String field_showfield = "showfield";
    private static final String field_fieldtype = "fieldtype";
    private static final String field_fieldtitle = "fieldtitle";


    //页面维参数基础资料键
    private static final Set<String> baseDataKeys = Sets.newHashSet("account", "budgetperiod", "metric", "currency",
            "entity", "datatype", "version", "audittrail", "changetype", "internalcompany",
            "userdim1", "userdim2", "userdim3", "userdim4", "userdim5", "userdim6", "userdim7", "userdim8", "userdim9");




    /**
     * Wires up the "showfield" and "varvaltext" click targets and the advanced toolbar. It also
     * adds an F7 listener for each page-dimension base-data key, so beforeF7Select can restrict
     * each of them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("showfield", "varvaltext");
        addItemClickListeners("advcontoolbarap");
        baseDataKeys.forEach(key -> addF7SelectListener(this, key));

    }



    /**
     * Dispatches on the clicked control key. "showfield" opens the field picker for the current
     * row; "varvaltext" opens the variable-value picker with this plugin as the handler.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("showfield".equals(key)) {
            //显示字段
            openFieldSelectForm();
        } else if ("varvaltext".equals(key)) {
            //变量设置
            openVarValSelForm(this);
        }

    }


    /**
     * After the default handling, page-dimension F7s get restricted to the business model's
     * dimension members.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        //添加页面维限制
        addPageDimMembFilter(beforeF7SelectEvent);
    }

    /**
     * Only keys in baseDataKeys are switched; F7s of any other field pass through unchanged.
     */
    private void addPageDimMembFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        if (baseDataKeys.contains(f7Key)){
            switchDimNewF7(beforeF7SelectEvent,getBizModelId(),null,true);
        }
    }

    /**
     * Resolves a page-dimension control key to the dimension number cached by updateParamF7. For
     * example, if "userdim1" was mapped to a custom dimension, that dimension's number is
     * returned. Keys with no cached mapping fall back to the superclass.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        Map<String, Pair<String, String>> refDimInfo = getOrCacheRefDimInfo(null);
        Pair<String,String> numAndName = refDimInfo.get(controlKey);
        if (numAndName != null){
            return numAndName.p1;
        }else{
            return super.getCurrentDimNumber(controlKey);
        }
    }

    /**
     * Chooses the list to pick from by the current row's field type: a dimension group opens
     * eb_dimcombinationentity and a condition opens eb_judgecondition. Every other type, such as
     * text or dimension, returns without opening anything. The list is single-select, and its
     * result comes back through closedCallBack under "fieldSelect".
     */
    private void openFieldSelectForm() {
        int index = getModel().getEntryCurrentRowIndex(fieldSetEntryKey);
        String fieldType = (String) getModel().getValue(field_fieldtype, index);
        String entityType;
        if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)) {
            //展示维度组
            entityType = "eb_dimcombinationentity";
        } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldType)) {
            //展示条件
            entityType = "eb_judgecondition";
        } else {
            return;
        }

        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityType, true);
        //设置过滤条件
        List<QFilter> fieldFilter = getFieldFilter();
        listShowParameter.getListFilterParameter().getQFilters().addAll(fieldFilter);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "fieldSelect"));
        getView().showForm(listShowParameter);
    }

    /**
     * Filters come only from addDimGroupFilter; the list is built locally so callers can append to
     * it.
     */
    private List<QFilter> getFieldFilter() {
        List<QFilter> filters = new ArrayList<>(16);
        addDimGroupFilter(filters,true);
        return filters;
    }

    /**
     * Callbacks with empty return data are ignored, so cancelling a picker leaves the row
     * unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("fieldSelect".equals(actionId) && notEmpty(returnData)) {
            dealFieldBackShow((ListSelectedRowCollection) returnData);
        } else if ("VarValSel".equals(actionId) && notEmpty(returnData)) {
            //变量选择返回
            fillBackVarVal((ListSelectedRowCollection) returnData);
        }
    }

    /**
     * Only the first selected row is used. Its name goes to "showfield" and its primary key to
     * "showfieldval" on the entry's current row. Because both writes go through setValue,
     * propertyChanged then copies the name into the title and, for the id, runs the full refresh
     * with the page-dimension check.
     */
    private void dealFieldBackShow(ListSelectedRowCollection rows) {
        if (rows.isEmpty()) {
            return;
        }
        ListSelectedRow selectedRow = rows.get(0);
        String name = selectedRow.getName();
        Object id = selectedRow.getPrimaryKeyValue();
        int rowIndex = getModel().getEntryCurrentRowIndex(fieldSetEntryKey);
        getModel().setValue(field_showfield, name, rowIndex);
        getModel().setValue(field_showfieldval, id, rowIndex);
    }

    /**
     * Only the first change in the change set is examined. A show-way switch refreshes the fill
     * controls and the columns. A changed display name syncs the title. A changed type clears the
     * field. A changed field id also re-derives page dimensions and variable rows, while title and
     * location edits only rebuild the columns. dealPropChange runs for every property.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if ("showway".equals(name)) {
            updateFillWayShow(false);
            updateFieldShow(false);
        } else if (field_showfield.equals(name)) {
            dealFieldShowChange(changeData);
        } else if (field_fieldtype.equals(name)) {
            dealFieldTypeChange(changeData);
        } else if (field_showfieldval.equals(name)) {
            updateFieldShow(true);
        }else if (field_fieldtitle.equals(name) || field_location.equals(name)){
            updateFieldShow(false);
        }
        dealPropChange(e);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    /**
     * Clearing "showfield" through setValue cascades into dealFieldShowChange, which blanks the
     * title and the stored id. The field picker is disabled for text rows, since
     * checkAndSelectStepData does not require a shown field for text rows.
     */
    private void dealFieldTypeChange(ChangeData changeData) {
       getModel().setValue(field_showfield,null,changeData.getRowIndex());
        String newVal = (String) changeData.getNewValue();
        getView().setEnable(!FieldTypeEnum.TEXT.getValue().equals(newVal),changeData.getRowIndex(),field_showfield);
    }

    /**
     * The title is written straight onto the row object rather than through setValue, so the
     * fieldtitle branch of propertyChanged does not fire; updateView is therefore needed to show
     * it. An emptied name also clears the stored id, which triggers the refresh with the
     * page-dimension check.
     */
    public void dealFieldShowChange(ChangeData changeData) {
        Object newFieldShow = changeData.getNewValue();
          getModel().getEntryRowEntity(fieldSetEntryKey,changeData.getRowIndex()).set(field_fieldtitle,newFieldShow);
          getView().updateView(field_fieldtitle,changeData.getRowIndex());
          if (isEmpty(newFieldShow)){
              getModel().setValue(field_showfieldval,null,changeData.getRowIndex());
          }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    /**
     * Table mode shows "fillway", the "showtable" preview and the title column, while string mode
     * shows "fillwaytext" and "showstring". With isInit true only visibility is toggled.
     * Otherwise, switching to table copies each row's display name into its title, clears the fill
     * text and deletes the preview rows. Switching to string blanks the titles, clears the preview
     * string and sets the fill text to a fixed default separator.
     */
    private void updateFillWayShow(boolean isInit) {
        String showWay = (String) getValue("showway", null);
        boolean isShowTable = FunctionShowType.TABLE.getVal().equals(showWay);
        getView().setVisible(isShowTable, "fillway");
        getView().setVisible(!isShowTable, "fillwaytext");
        getView().setVisible(isShowTable, "showtable");
        getView().setVisible(!isShowTable, "showstring");
        getView().setVisible(isShowTable,field_fieldtitle);
        if (!isInit){
            batUpdateTitleCol(!isShowTable);
            if (isShowTable) {
                //自定义->表格，设置文本为空,填充方式默认值，清空结果
                getModel().setValue("fillwaytext", null);
                getModel().deleteEntryData("showtable");
            } else {
                getModel().setValue("showstring", null);
                getModel().setValue("fillwaytext", "、");
            }
        }
    }

    /**
     * Count serves as a mutable row index inside the lambda, because a local int cannot be changed
     * there. It keeps updateView aligned with the row being rewritten: 0 for the first row, 1 for
     * the second, and so on.
     */
    private void batUpdateTitleCol(boolean clean) {
        DynamicObjectCollection rows = getModel().getEntryEntity(fieldSetEntryKey);
        if (rows.size() > 0){
            Count count = new Count();
            rows.forEach(row ->{
                if (clean){
                    row.set(field_fieldtitle,null);
                }else{
                    row.set(field_fieldtitle,row.get(field_showfield));
                }
                getView().updateView(field_fieldtitle,count.getCount());
                count.addOne();
            });
        }
    }


    /**
     * Only the "show" item is handled here; the superclass receives every item first.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("show".equals(itemKey)) {
            //展示效果
            updateDataShow();
        }
    }

    /**
     * Preview run. Validated step data is trimmed to at most 10 shown items (for example 50
     * becomes 10) and to at most 10 columns in table mode or 6 otherwise (8 fields in string mode
     * keep the first 6). Missing page-dimension members are added to the same error list as the
     * step errors, so all of them are shown in one notification before anything executes.
     */
    private void updateDataShow() {
        Function functionObj = getFunctionObj();
        // Validation runs on the stored field ids (selectFieldShow false), the same form the saved
        // step data uses.
        StepCheckResult checkResult = checkAndSelectStepData(true, false);
        ShowLayout stepData = (ShowLayout) checkResult.getStepData();
        stepData.setShowAmount(Math.min(10, stepData.getShowAmount()));
        //校验列信息
        List<FieldLayout> fieldLayoutList = stepData.getFieldLayoutList();
        int maxColSize = FunctionShowType.TABLE.getVal().equals(stepData.getShowWay()) ? 10 : 6;
        if (maxColSize < fieldLayoutList.size()) {
            //只保留最大列数
            fieldLayoutList = fieldLayoutList.subList(0, maxColSize);
            stepData.setFieldLayoutList(fieldLayoutList);
        }
        functionObj.setStepData(stepData);
        //页面维限制
        Map<String, Pair<String, String>> refDimInfo = getOrCacheRefDimInfo(null);
        // Keyed by dimension number with the member number as value, unlike the step data's page
        // members, which hold member ids.
        Map<String, String> pageDimMembers = new HashMap<>(refDimInfo.size());
        if (refDimInfo.size() > 0) {
            for (Map.Entry<String, Pair<String, String>> entry : refDimInfo.entrySet()) {
                String key = entry.getKey();
                Pair<String, String> dimInfo = entry.getValue();
                String memberNum = (String) getValue(key, "number");
                if (isEmpty(memberNum)) {
                    checkResult.addErrorInfo(ResManager.loadResFormat("页面维’%1‘未填", "ShowLayoutStepPlugin_4", "epm-eb-formplugin", dimInfo.p2));
                } else {
                    pageDimMembers.put(dimInfo.p1, memberNum);
                }
            }
        }
        if (checkResult.hasError()) {
            getView().showTipNotification(checkResult.getErrorInfo());
            return;
        }

        // A variable row without a chosen value blocks the preview. Rows are reported 1-based; for
        // example, empty rows at indexes 0 and 2 produce "1,3".
        DynamicObjectCollection entryRows = getModel().getEntryEntity("varentryentity");
        List<String> emptyRowIndex = new ArrayList<>(entryRows.size());
        for (int index = 0; index < entryRows.size(); index++) {
            if (isEmpty(entryRows.get(index).getLong("varvalid"))) {
                emptyRowIndex.add(String.valueOf(index + 1));
            }
        }
        if (emptyRowIndex.size() > 0) {
            getView().showTipNotification(ResManager.loadResFormat("行[%1]的变量值未设置", "AnalyseReportEditPlugin_1"
                    , "epm-eb-formplugin", String.join(",", emptyRowIndex)));
            return;
        }
        //变量设置
        Map<String, String> memberVarValInfo = AnalyseReportUtil.getInstance().parseVarInfo(entryRows, getModelId());
        // The model id is set on the function object just before execution.
        functionObj.setModelId(getModelId());
        //试算
        FunctionResult functionResult = AnalyseRptVarExecUtil.executeFunction4Show(functionObj, pageDimMembers, memberVarValInfo);
        // A table result fills the preview grid and a string result fills "showstring". Any other
        // result type leaves both previews unchanged.
        if (functionResult instanceof FunctionTableResult) {
            List<String[]> tableRows = ((FunctionTableResult) functionResult).getTableRows();
            updateEntryData(tableRows);
        } else if (functionResult instanceof FunctionStrResult) {
            getModel().setValue("showstring", ((FunctionStrResult) functionResult).getShowStr());
        }
    }

    /**
     * At init the cached step data is preferred; otherwise, or when nothing is cached, the form is
     * read without validation. With checkRefDim the page-dimension F7s and variable rows are
     * recomputed from the current step data. If either changed, earlier preview results are
     * cleared because they were produced with different parameters. The grid columns are rebuilt
     * in every case.
     */
    private void updateFieldShow(boolean checkRefDim, boolean isInit) {
        ShowLayout stepData = null;
        if (isInit) {
            stepData = (ShowLayout) getStepDataFromCache();
        }
        if (stepData == null) {
            StepCheckResult checkResult = checkAndSelectStepData(false, false);
            stepData = (ShowLayout) checkResult.getStepData();
        }
        if (checkRefDim) {
            //更新页面限制显示
            Function functionObj = getFunctionObj();
            functionObj.setStepData(stepData);
            boolean refDimChanged = updateParamF7(functionObj);

            //显示变量值设置
            boolean varEntryChanged = updateVarEntry(stepData, isInit);
            //清空结果
            if (refDimChanged || varEntryChanged) {
                getModel().setValue("showstring", null);
                getModel().deleteEntryData("showtable");
            }
        }
        //更新显示字段
        updateEntryCol(stepData);
    }

    /**
     * Non-init variant; the step data is always read from the current form.
     */
    private void updateFieldShow(boolean checkRefDim) {
        updateFieldShow(checkRefDim, false);
    }

    /**
     * String mode needs no grid columns. At most the first 10 fields are laid out, grouped by
     * location. For example, fields at locations 0, 2 and 2 give {0:[a], 2:[b, c]} with
     * maxLocation 2. Columns 0 to 2 are then built: column 1 gets an empty caption and column 2
     * gets the titles of b and c joined.
     */
    private void updateEntryCol(ShowLayout stepData) {
        boolean showTable = FunctionShowType.TABLE.getVal().equals(stepData.getShowWay());
        if (!showTable) {
            return;
        }
        List<FieldLayout> fieldLayoutList = stepData.getFieldLayoutList();
        int maxColSize = 10;
        if (maxColSize < fieldLayoutList.size()) {
            fieldLayoutList = fieldLayoutList.subList(0, maxColSize);
        }
        //按列整理
        Map<Integer, List<FieldLayout>> sortedField = new HashMap<>(fieldLayoutList.size());
        int maxLocation = 0;
        for (FieldLayout fieldLayout : fieldLayoutList) {
            if (maxLocation < fieldLayout.getLocation()) {
                maxLocation = fieldLayout.getLocation();
            }
            List<FieldLayout> fieldLayouts = sortedField.computeIfAbsent(fieldLayout.getLocation(), key -> new LinkedList<>());
            fieldLayouts.add(fieldLayout);
        }

        updateEntryCol(sortedField, maxLocation);
    }

    /**
     * Builds the "showtable" entry layout with one locked text column per location from 0 to
     * maxColIndex inclusive, keyed "entrycol<i>" with field "entrycolfield<i>". The client is told
     * to recreate its grid columns from this layout. These keys are the ones getDataIndex maps to
     * row positions.
     */
    private void updateEntryCol(Map<Integer, List<FieldLayout>> sortedField, int maxColIndex) {
        EntryAp entryAp = CreateItemApHelper.createEntryAp("showtable");
        entryAp.setOrderAndFilter(1);
        entryAp.setLock("new,edit,view");
        for (int index = 0; index <= maxColIndex; index++) {
            //按位置显示列名
            List<FieldLayout> fieldLayouts = sortedField.get(index);
            // Several fields sharing one location are merged into a single caption with no
            // separator; a location that no field uses yields an empty caption.
            String val = fieldLayouts == null ? "" : fieldLayouts.stream().map(FieldLayout::getTitle).collect(Collectors.joining());
            EntryFieldAp entryFieldAp = ApplyTemplateUtils.createEntryFieldAp("entrycol" + index, val);
            TextField textField = CreateItemApHelper.createTextFiled("entrycolfield" + index);
            entryFieldAp.setField(textField);
            entryAp.getItems().add(entryFieldAp);
        }

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> control = entryAp.createControl();
        clientViewProxy.preInvokeControlMethod(entryAp.getKey(), "createGridColumns", new Object[]{control});
    }

    /**
     * 更新条件返回行，变量值设置行
     *
     * @param showLayout
     * @param isInit
     * @return true 有更新
     */
    private boolean updateVarEntry(ShowLayout showLayout, boolean isInit) {
        // Outside init, the current variable selections are written into the given ShowLayout
        // before the rows are rebuilt. At init this step is skipped, so the cached step data is
        // not overwritten by an empty form.
        if (!isInit) {
            saveVarValInfo(showLayout);
        }

        // The variable panel is collapsed when the rebuild leaves no variable rows and expanded
        // otherwise.
        boolean changed = initVarEntry(getModelId());
        Container container = (Container) getControl("varparampanel");
        if (getModel().getEntryRowCount("varentryentity") == 0) {
            container.setCollapse(true);
        } else {
            container.setCollapse(false);
        }
        return changed;
    }

    /**
     * 用户变量值设置情况
     *
     * @return key:varId,value:varValId
     */
    @Override
    public Map<Long, Long> getVarValUserRecord() {
        // Read from the cached step data, not from the rows currently on the form.
        ShowLayout showLayout = (ShowLayout) getStepDataFromCache();
        return showLayout.getMemberVarValMap();
    }

    /**
     * 更新参数限制F7
     *
     * @return true 参数有更新
     */
    private boolean updateParamF7(Function functionObj) {
        // Maps each referenced dimension to a page-dimension control. Preset dimensions use their
        // lower-cased number as the key (for example "Entity" becomes "entity"). Custom dimensions
        // take "userdim1", "userdim2" and onward in the order visited. Dimensions the model cache
        // cannot find are skipped. Controls are reconfigured only when the mapping differs from
        // the cached one.
        Set<String> refDimNums = getRefParamDimNums(functionObj);
        List<String> hideKeys = new ArrayList<>(refDimNums.size());

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Map<String, Pair<String, String>> refDimNumMapKey = new HashMap<>(16);
        // Starts at 1 so the first custom dimension gets "userdim1". It is a Count object rather
        // than an int so the lambda can advance it.
        Count customDimCount = new Count(1);
        //存在维度，key:控件标识，value:维度编码与名称
        refDimNums.forEach(dimNum -> {
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            if (dimension != null) {
                Pair<String, String> dimNumAndName = new Pair<>(dimNum, dimension.getName());
                if (dimension.isPreset()) {
                    refDimNumMapKey.put(dimNum.toLowerCase(), dimNumAndName);
                } else {
                    refDimNumMapKey.put("userdim" + customDimCount.getCount(), dimNumAndName);
                    customDimCount.addOne();
                }
            }
        });
        Container container = (Container) getControl("dimparampanel");
        // The panel collapses only when no dimension is referenced at all, even if some referenced
        // ones were not found in the model cache.
        container.setCollapse(refDimNums.isEmpty());

        Map<String, Pair<String, String>> oldRefDimInfo = getOrCacheRefDimInfo(null);
        //key:控件简码、value：维度编码、维度名称
        if (checkRefDimChanged(refDimNumMapKey, oldRefDimInfo)) {
            // Before controls are reassigned, the members already chosen are saved by dimension
            // number. A dimension that moves to another control keeps its member. For example, if
            // D1 moves from "userdim1" to "userdim2", "userdim2" receives D1's member, and
            // "userdim1", now D2, gets whatever was chosen for D2, or null.
            Map<String, DynamicObject> selMembers = new HashMap<>(oldRefDimInfo.size());
            IDataModel dataModel = getModel();
            oldRefDimInfo.forEach((key, dimInfo) -> {
                DynamicObject member = (DynamicObject) dataModel.getValue(key);
                if (member != null) {
                    selMembers.put(dimInfo.p1, member);
                }
            });
            // Each base-data key is either relabelled with its dimension's name and refilled, or
            // hidden and cleared, so no control keeps a member of a dimension it no longer
            // represents.
            baseDataKeys.forEach(key -> {
                Pair<String, String> dimInfo = refDimNumMapKey.get(key);
                if (dimInfo != null) {
                    BasedataEdit f7Ctrl = (BasedataEdit) getControl(key);
                    if (f7Ctrl != null) {
                        f7Ctrl.setCaption(new LocaleString(dimInfo.p2));
                    }
                    dataModel.setValue(key, selMembers.get(dimInfo.p1));
                } else {
                    hideKeys.add(key);
                    dataModel.setValue(key, null);
                }
            });
            if (refDimNumMapKey.size() > 0) {
                getView().setVisible(true, refDimNumMapKey.keySet().toArray(new String[0]));
            }
            if (hideKeys.size() > 0) {
                getView().setVisible(false, hideKeys.toArray(new String[0]));
            }
            // The new mapping is written to the page cache, which getCurrentDimNumber,
            // updateDataShow and checkAndSelectStepData later read.
            getOrCacheRefDimInfo(refDimNumMapKey);
            return true;
        }
        return false;
    }

    /**
     * Restores saved page members by dimension number onto the controls of the current mapping; a
     * dimension without a saved member sets its control to null. Nothing happens when no step data
     * was cached.
     */
    private void fillBackPageDimMemberVal(Map<String, Pair<String, String>> refDimNumMapKey, ShowLayout showLayout) {
        if (showLayout != null) {
            Map<String, Long> pageDimMembers = showLayout.getPageDimMembers();
            IDataModel dataModel = getModel();
            refDimNumMapKey.forEach((key, dimInfo) -> {
                dataModel.setValue(key, pageDimMembers.get(dimInfo.p1));
            });
        }
    }


    /**
     * Reports a change when the sizes differ or an old key now maps to a different dimension
     * number. Names are not compared, so a dimension renamed under the same key is treated as
     * unchanged.
     */
    private boolean checkRefDimChanged(Map<String, Pair<String, String>> newRefDimInfo, Map<String, Pair<String, String>> oldRefDimInfo) {
        boolean result = false;
        if (oldRefDimInfo.size() != newRefDimInfo.size()) {
            return true;
        }
        for (Map.Entry<String, Pair<String, String>> entry : oldRefDimInfo.entrySet()) {
            Pair<String, String> numAndName = newRefDimInfo.get(entry.getKey());
            Pair<String, String> numAndName1 = entry.getValue();
            if ((numAndName == null && numAndName1 != null) ||
                    (numAndName != null && numAndName1 == null)
                    || (numAndName != null && !StringUtils.equals(numAndName.p1, numAndName1.p1))) {
                result = true;
                break;
            }
        }
        return result;
    }


    /**
     * With null, reads the mapping from the page cache, returning a new empty map when none was
     * stored. With a map, stores it Base64-serialized and returns that same map. Either way
     * callers get a mapping from control key to the dimension number and name pair.
     */
    @SuppressWarnings(value = {"unchecked", "unused"})
    private Map<String, Pair<String, String>> getOrCacheRefDimInfo(Map<String, Pair<String, String>> refDimInfo) {

        if (refDimInfo == null) {
            //从缓存获取
            String cacheStr = getPageCache().get("refDimInfo");
            if (cacheStr == null) {
                refDimInfo = new HashMap<>(16);
            } else {
                refDimInfo = (Map<String, Pair<String, String>>) SerializationUtils.deSerializeFromBase64(cacheStr);
            }
        } else {
            getPageCache().put("refDimInfo", SerializationUtils.serializeToBase64(refDimInfo));
        }
        return refDimInfo;
    }


    /**
     * 维度成员与变量值对应关系
     *
     * @param functionObj
     * @return
     */
    private Map<Long, Set<Long>> getDimVarInfo(Function functionObj) {
        // Collects references from every step of the function. Referenced condition ids are
        // expanded to their dimension groups, and those are merged with the directly referenced
        // groups; the merge is skipped when that set is null.
        VarQuoteInfo varQuoteInfo = new VarQuoteInfo();
        varQuoteInfo.setModelId(getModelId());
        functionObj.getStepDataContainer().getStepData().values().forEach(stepData -> stepData.selectQuote(varQuoteInfo));
        Set<Object> refConditionIds = new HashSet<>(varQuoteInfo.getRefConditionIds());
        Set<Long> refDimGroupIds = AnalyseRptTmpUtil.getInstance().getRefDimGroupIds(refConditionIds, 3);
        Set<Long> dimGroupIds = new HashSet<>(refDimGroupIds);
        if (varQuoteInfo.getRefDimGroupIds() != null) {
            dimGroupIds.addAll(varQuoteInfo.getRefDimGroupIds());
        }
        return AnalyseReportUtil.getInstance().getDimGroupVarInfos(dimGroupIds);
    }

    /**
     * Gathers references the same way as getDimVarInfo, then derives the page-parameter dimensions
     * from the referenced conditions and dimension groups.
     */
    private Set<String> getRefParamDimNums(Function functionObj) {
        VarQuoteInfo varQuoteInfo = new VarQuoteInfo();
        varQuoteInfo.setModelId(getModelId());
        functionObj.getStepDataContainer().getStepData().values().forEach(stepData -> stepData.selectQuote(varQuoteInfo));
        RefDimColInfo refDimColInfo = new RefDimColInfo();
        AnalyseReportUtil.getInstance().selRefDimNumsOnCondition(refDimColInfo, varQuoteInfo.getRefConditionIds());
        AnalyseReportUtil.getInstance().selRefDimNumsOnDimGroup(refDimColInfo, varQuoteInfo.getRefDimGroupIds());
        return refDimColInfo.getRefParamDims();
    }

    /**
     * The first element of rowValues is not added as data; it only sets the column count passed to
     * getDataIndex. Each later element becomes one grid row of rk, seq, id, pid, its values, then
     * four empty maps. With two data rows, rk/seq are 0/1 and 1/2. All rows go to the client as a
     * single unpaged block.
     */
    private void updateEntryData(List<String[]> rowValues) {
        List<List<Object>> allRowVal = new ArrayList<>(rowValues.size());
        int colCount = rowValues.get(0) == null ? 0 : rowValues.get(0).length;
        if (rowValues.size() >= 2) {
            //从第二行开始添加数据
            for (int index = 1; index < rowValues.size(); index++) {
                int rowIndex = index - 1;
                List<Object> rowData = new ArrayList<>(16);
                rowData.add(rowIndex);
                rowData.add(rowIndex + 1);
                //id
                rowData.add(null);
                //pid
                rowData.add(null);
                for (String val : rowValues.get(index)) {
                    rowData.add(val);
                }
                //添加
                rowData.add(new HashMap<>(1));
                rowData.add(new HashMap<>(1));
                rowData.add(new HashMap<>(1));
                rowData.add(new HashMap<>(1));
                allRowVal.add(rowData);
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rowcount", allRowVal.size());
        data.put("rows", allRowVal);
        data.put("pagerows", 20);
        data.put("pageindex", 1);
        data.put("isSplitPage", false);
        data.put("phide", true);
        data.put("pagecount", 0);
        data.put("datacount", allRowVal.size());
        data.put("dataindex", getDataIndex(colCount));
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty("showtable", "data", data);
    }

    /**
     * Positions rk 0, seq 1, id 2 and pid 3, then entrycol0 through entrycol<maxColCount>
     * inclusive from 4, followed by l, s, vi and cprop. For example, maxColCount 2 puts entrycol0
     * to entrycol2 at 4 to 6, l at 7, s at 8, vi at 9 and cprop at 10.
     */
    public Map<String, Integer> getDataIndex(int maxColCount) {
        Map<String, Integer> dataIndex = new HashMap<>(16);
        dataIndex.put("rk", 0);
        dataIndex.put("seq", 1);
        dataIndex.put("id", 2);
        dataIndex.put("pid", 3);
        int i = 4;
        for (int index = 0; index <= maxColCount; index++) {
            dataIndex.put("entrycol" + index, i);
            i += 1;
        }
        dataIndex.put("l", i);
        dataIndex.put("s", i + 1);
        dataIndex.put("vi", i + 2);
        dataIndex.put("cprop", i + 3);
        return dataIndex;
    }

    @Override
    public void loadStepData() {
        //加载本步骤参数值，当本步骤未配置，默认添加所有筛选维
        ShowLayout showLayout = (ShowLayout) getStepDataFromCache();
        if (showLayout != null) {
            // Header values come from the cached step data. Row values below are set directly on
            // the row objects rather than through setValue, so the propertyChanged branches do not
            // run while loading.
            getModel().setValue("showcount", showLayout.getShowAmount());
            getModel().setValue("showway", showLayout.getShowWay());
            getModel().setValue("fillway", showLayout.getFillWay());
            //显示列设置
            List<FieldLayout> fieldLayoutList = showLayout.getFieldLayoutList();
            if (notEmpty(fieldLayoutList)) {
                getModel().batchCreateNewEntryRow(fieldSetEntryKey, fieldLayoutList.size());
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(fieldSetEntryKey);
                IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                int index = 0;
                for (FieldLayout fieldLayout : fieldLayoutList) {
                    DynamicObject row = entryEntity.get(index);
                    row.set(field_fieldsource, fieldLayout.getFieldSource());
                    row.set(field_fieldtype, fieldLayout.getFieldType());
                    row.set("pretext", fieldLayout.getPreText());
                    row.set("backtext", fieldLayout.getBackText());
                    row.set(field_location,fieldLayout.getLocation());
                    row.set(field_fieldtitle,fieldLayout.getTitle());

                    String showField = fieldLayout.getShowField();
                    if (notEmpty(showField)) {
                        row.set(field_showfieldval, showField);
                        // The display name is looked up from the stored id. If no name is found,
                        // the row keeps the id while "showfield" stays empty.
                        String fieldName = AnalyseRptFuncUtil.getShowFieldName(fieldLayout.getFieldType(), showField, modelCacheHelper);
                        if (fieldName != null){
                            row.set(field_showfield, fieldName);
                        }
                    }
                    row.set("fieldsource", fieldLayout.getFieldSource());
                    // Function-return rows lock both type and field, and text rows lock the field,
                    // matching the rules applied when a row's type is edited.
                    if (FieldSourceEnum.FUNCTIONBACK.getValue().equals(fieldLayout.getFieldSource())){
                        //函数返回
                        getView().setEnable(false,index,field_fieldtype,field_showfield);
                    }
                    if (FieldTypeEnum.TEXT.getValue().equals(fieldLayout.getFieldType())){
                        //文本类型
                        getView().setEnable(false,index,field_showfield);
                    }
                    index++;
                }
            }
        } else {
            //默认添加所属筛选维
            Function functionObj = getFunctionObj();
            // With no cached step data, each member-range dimension of the member-filter step
            // becomes a locked function-return dimension row whose location is its sequence (0, 1,
            // 2 and so on). An unknown dimension aborts loading with KDBizException. Without a
            // member-filter step the entry is left as it is.
            MemberFilter memberFilterStepData = (MemberFilter) functionObj.getStepData(FunctionStepEnum.MEMBERFILTER.name());
            if (memberFilterStepData != null) {
                List<MemberRange> memberRanges = memberFilterStepData.getMemberRanges();
                DynamicObjectCollection entryRows = getModel().getEntryEntity(fieldSetEntryKey);
                // The entry is emptied first so the seeded rows are the only ones.
                entryRows.clear();
                IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                int seq = 0;
                for (MemberRange memberRange : memberRanges) {
                    Dimension dimension = modelCacheHelper.getDimension(memberRange.getDimNum());
                    if (dimension == null) {
                        throw new KDBizException(ResManager.loadResFormat("获取维度%1失败", "ShowLayoutStepPlugin_1", "epm-eb-formplugin", memberRange.getDimNum()));
                    }
                    DynamicObject row = entryRows.addNew();
                    row.set(field_fieldsource, FieldSourceEnum.FUNCTIONBACK.getValue());
                    row.set("location",seq);
                    row.set(field_showfieldval, dimension.getNumber());
                    row.set(field_showfield, dimension.getName());
                    row.set(field_fieldtype, FieldTypeEnum.DIMMENSION.getValue());
                    row.set(field_fieldtitle,dimension.getName());
                    getView().setEnable(false,seq,field_fieldtype,field_showfield);
                    seq++;
                }
            }
        }

        // Order matters here. Visibility is set first, then page dimensions and variable rows are
        // derived from the rows above, and the saved page members are written last so they land on
        // the controls of the freshly cached mapping.
        updateFillWayShow(true);
        //显示变量设置
        updateFieldShow(true, true);
        //填充页面维度参数限制
        fillBackPageDimMemberVal(getOrCacheRefDimInfo(null), showLayout);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
       // Blocks deletion of rows generated from the function's result.
       checkDelFieldRow(e);
    }

    /**
     * New field rows default their location to their row index, capped at maxLocationIndex; for
     * example, index 3 gets 3 and index 15 gets 9. The value is set on the row object, so
     * updateView is needed to display it.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (fieldSetEntryKey.equals(e.getEntryProp().getName())){
            //新行位置默认取行号，不超过最大位置
            for (RowDataEntity dataEntity : e.getRowDataEntities()) {
                DynamicObject rowObj = dataEntity.getDataEntity();
                int location = Math.min(dataEntity.getRowIndex(), maxLocationIndex);
                rowObj.set(field_location,location);
                getView().updateView(field_location,dataEntity.getRowIndex());
            }
        }

    }

    /**
     * Removing a field row can change which dimensions and variables are referenced, so the full
     * refresh with the page-dimension check runs.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if (fieldSetEntryKey.equals(e.getEntryProp().getName())){
            //刷新显示字段
            updateFieldShow(true);
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
    }

    /**
     * If any selected row is a function-return row, the entire delete is cancelled, not just that
     * row. One notification is shown for each such row.
     */
    private void checkDelFieldRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if (fieldSetEntryKey.equals(entryName)){
            int[] rowIndexs = e.getRowIndexs();
            DynamicObjectCollection entryRows = getModel().getEntryEntity(fieldSetEntryKey);
            for (int index : rowIndexs) {
                DynamicObject row = entryRows.get(index);
                if (FieldSourceEnum.FUNCTIONBACK.getValue().equals(row.getString(field_fieldsource))){
                    e.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("不可删除函数返回行","ShowLayoutStepPlugin_2","epm-eb-formplugin"));
                }
            }
        }
    }

    @Override
    protected String getStepKey() {
        // Identifies this step's data as the SHOWSETTING entry among the function's steps.
        return FunctionStepEnum.SHOWSETTING.name();
    }

    @Override
    public StepCheckResult checkAndSelectStepData(boolean check) {
        return checkAndSelectStepData(check, false);

    }

    /**
     * @param check           是否校验
     * @param selectFieldShow 是否获取“显示字段”显示值,true-是
     * @return
     */
    private StepCheckResult checkAndSelectStepData(boolean check, boolean selectFieldShow) {
        // Builds a fresh ShowLayout from the header values and from every field row, in row order.
        // A row that is not text and has no shown field adds an error naming its 1-based row
        // number. Errors are only collected, so the caller decides whether to block. Page members
        // are taken as ids from the cached mapping, and the variable selections are copied in
        // last.
        StepCheckResult checkResult = new StepCheckResult();
        ShowLayout showLayout = new ShowLayout();
        showLayout.setShowAmount((Integer) getValue("showcount", null));
        showLayout.setShowWay((String) getValue("showway", null));
        showLayout.setFillWay((String) getValue("fillway", null));
        showLayout.setFillWayText((String) getValue("fillwaytext", null));

        DynamicObjectCollection fieldLayouts = getModel().getDataEntity(true).getDynamicObjectCollection(fieldSetEntryKey);
        int rowIndex = 1;
        for (DynamicObject row : fieldLayouts) {
            FieldLayout fieldLayout = new FieldLayout();
            fieldLayout.setFieldSource(row.getString(field_fieldsource));
            fieldLayout.setFieldType(row.getString(field_fieldtype));
            fieldLayout.setPreText(row.getString("pretext"));
            // selectFieldShow true records the display name, and false records the stored id that
            // is persisted and executed.
            if (selectFieldShow) {
                fieldLayout.setShowField(row.getString(field_showfield));
            } else {
                fieldLayout.setShowField(row.getString(field_showfieldval));
            }
            fieldLayout.setBackText(row.getString("backtext"));
            fieldLayout.setLocation(row.getInt(field_location));
            fieldLayout.setTitle(row.getString(field_fieldtitle));
            if (isEmpty(fieldLayout.getShowField()) && !FieldTypeEnum.TEXT.getValue().equals(fieldLayout.getFieldType())) {
                checkResult.addErrorInfo(ResManager.loadResFormat("分录第%1行’显示字段‘未填", "ShowLayoutStepPlugin_3", "epm-eb-formplugin", rowIndex));
            }
            showLayout.getFieldLayoutList().add(fieldLayout);
            rowIndex += 1;
        }
        //参数限制
        Map<String, Pair<String, String>> refDimInfo = getOrCacheRefDimInfo(null);
        // The map is cleared and refilled so only dimensions in the current mapping with a chosen
        // member are kept, keyed by dimension number.
        Map<String, Long> pageDimMembers = showLayout.getPageDimMembers();
        pageDimMembers.clear();
        refDimInfo.forEach((key, dimInfo) -> {
            Long memberId = (Long) getValue(key, "id");
            if (notEmpty(memberId)) {
                pageDimMembers.put(dimInfo.p1, memberId);
            }
        });
        saveVarValInfo(showLayout);
        checkResult.setStepData(showLayout);
        return checkResult;
    }

    /**
     * The map is rebuilt from the handler's current selections. Clearing it first drops earlier
     * choices, and entries whose value id is 0 (no value chosen) are left out.
     */
    private void saveVarValInfo(ShowLayout showLayout) {
        if (showLayout == null) {
            return;
        }
        Map<String, List<MemberVarValObj>> selValInfo = selValInfo();
        Map<Long, Long> memberVarValMap = showLayout.getMemberVarValMap();
        memberVarValMap.clear();
        selValInfo.values().forEach(varInfoList -> {
            varInfoList.forEach(varValInfo -> {
                if (varValInfo.getVarValId() != 0) {
                    memberVarValMap.put(varValInfo.getVarId(), varValInfo.getVarValId());
                }
            });
        });
    }



    @Override
    public Map<Long,Set<Long>> getDimVarInfo(){
         return  getDimVarInfo(getFunctionObj());
    }

    @Override
    public Long getBizModelId() {
        return super.getBizModelId();
    }
}
