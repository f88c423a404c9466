/*
 * Drives the member filter step of an analysis-report function editor. It has two entries: a
 * member-range entry, where each row binds one dimension to members picked in a range F7, and a
 * filter-condition entry handled through inherited condition helpers. loadStepData rebuilds the
 * rows from the cached MemberFilter, or seeds one row with the default dimension. click and
 * closedCallBack round-trip a row through the F7 under the "selectRangeMemb" action, and
 * propertyChanged keeps the hidden memberrange and view fields in step with the visible text.
 * While any filter condition exists, the member-range entry is disabled and its add and delete
 * operations are cancelled; checkAndSelectStepData turns both entries back into a MemberFilter
 * plus error text.
 */
package kd.epm.eb.formplugin.analysereport.function;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptFuncUtil;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.ConditionCheckResult;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberInfo;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.analysereport.pojo.functions.steps.StepCheckResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 函数成员过滤步骤
 *
 */
public class MemberFilterStepPlugin extends AbstractStepPlugin implements CellClickListener,ConditionPluginHandler {

    /**
     * Key of the member-range entry; each row carries dimension, rangetype, the memberrange JSON
     * list of MemberInfo, the view id and the memberrangeshow text built from member names.
     */
    private static final String membRangeEntityKey = "membrangeentity";
    /**
     * Key of the filter-condition entry; while it has any row, the member-range entry stays
     * disabled.
     */
    private static final String filterConditionEntityKey = "filterconditionentity";
    /**
     * First dimension accepted by initDimList, kept across calls because it is only set while
     * null; it stays null when no dimension qualifies, and the seeded row in loadStepData then has
     * no dimension.
     */
    private String defaultDimNum;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers clicks on the memberrangeshow field so that click() can open the range F7 for
        // the focused row.
        addClickListeners("memberrangeshow");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    /**
     * 取成员分录引用的维度
     * @return 维度编码集合
     */
    @Override
    protected Set<String> getRefFunctionDimNums() {
        DynamicObjectCollection membRangeRows = getModel().getEntryEntity(membRangeEntityKey);
        // Gathers the dimension of every member-range row into a set, so repeated values collapse
        // to one entry.
        return membRangeRows.stream().map((row)->{return row.getString("dimension");}).collect(Collectors.toSet());
    }

    @Override
    public void loadStepData() {
        // Must run first, because it fills the dimension combo and sets defaultDimNum, which the
        // blank-row branch below reads.
        this.initDimList();
        MemberFilter stepData = (MemberFilter)this.getStepDataFromCache();
        IDataModel dataModel = getModel();
        if(stepData == null){
            int newEntryRow = dataModel.createNewEntryRow(membRangeEntityKey);
            if(this.defaultDimNum != null){
                // 设置一行默认维度
                dataModel.setValue("dimension",this.defaultDimNum,newEntryRow);
            }
        }else {
            List<MemberRange> memberRanges = stepData.getMemberRanges();
            if(memberRanges != null){
                // Creates one row per cached MemberRange, so row index i below lines up with
                // memberRanges.get(i).
                dataModel.batchCreateNewEntryRow(membRangeEntityKey, memberRanges.size());
                DynamicObjectCollection rangRows = dataModel.getEntryEntity(membRangeEntityKey);
                // One builder is reused for every row and emptied with setLength(0) after each
                // row's text is stored.
                StringBuilder sb = new StringBuilder();
                IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                for (int rowIndex = 0; rowIndex < memberRanges.size(); rowIndex++) {
                    MemberRange memberRange = memberRanges.get(rowIndex);
                    DynamicObject row = rangRows.get(rowIndex);
                    row.set("dimension",memberRange.getDimNum());
                    row.set("rangetype",memberRange.getRangeType());

                    // Stores the member list as JSON so checkAndSelectMembRange and
                    // openMemberRangeF7 can parse it back into MemberInfo objects.
                    row.set("memberrange", SerializationUtils.toJsonString(memberRange.getMemberInfoList()));
                    row.set("view",memberRange.getViewId());
                    for (MemberInfo memberInfo : memberRange.getMemberInfoList()) {
                        // rangeVal holds a RangeEnum code as text; Integer.parseInt throws if it
                        // is not numeric.
                        RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(memberInfo.getRangeVal()));
                        // Names come from the model cache, so a member missing from the dimension
                        // stops the whole load with a KDBizException.
                        Member member = modelCacheHelper.getMember(memberRange.getDimNum(), memberInfo.getMembNum());
                        if(member == null){
                            throw new KDBizException("member " + memberInfo.getMembNum() + " not exist");
                        }
                        // Example: member A with ONLY and member B with another range at child
                        // level 2 give "A," then "B的<range name>(2级),", and the trailing comma is
                        // cut below, leaving "A,B的<range name>(2级)".
                        if(rangeByVal == RangeEnum.ONLY){
                            sb.append(member.getName()).append(',');
                        }else {
                            sb.append(member.getName())
                                    .append(ResManager.loadKDString("的", "BgFixTemplateDimSettingPlugin_0",
                                            "epm-eb-formplugin", new Object[0]))
                                    .append(rangeByVal.getName());
                            if(memberInfo.getChildLevel() > 0){
                                sb.append(ResManager.loadResFormat("(%1级)",
                                        "MemberFilterStepPlugin_7",
                                        "epm-eb-formplugin", new Object[]{memberInfo.getChildLevel()}));
                            }
                            sb.append(',');
                        }
                    }
                    // Guards a row whose member list is empty, where there is no trailing comma to
                    // remove.
                    if(sb.length() > 0){
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    row.set("memberrangeshow", sb.toString());
                    sb.setLength(0);
                }
            }
            // Conditions load after the ranges; a non-empty condition list locks the range entry,
            // just as afterAddRow does for newly added condition rows.
            loadConditionData(stepData.getFilterCondition());
            // 成员范围不可编辑
            if(stepData.getFilterCondition().getConditionList().size() >0){
                this.getView().setEnable(false,membRangeEntityKey);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source =  args.getSource();
        // Only entry add and delete operations are checked; every other operation passes through
        // after the base class handles it.
        if(source instanceof NewEntry || source instanceof DeleteEntry){
            // 分录新增/删除前检测
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();
            // Adding a filter condition is refused while the member ranges are incomplete;
            // checkAddFilterCondition only runs the check for the first condition.
            if("newentry".equals(operateKey)){
                String errorInfo = checkAddFilterCondition();
                if(notEmpty(errorInfo)){
                    args.setCancel(true);
                    this.getView().showTipNotification(errorInfo);
                }
            }else if("newentry1".equals(operateKey) || "deleteentry1".equals(operateKey)){
                int conditionRowCount = getModel().getEntryRowCount(filterConditionEntityKey);
                if(conditionRowCount != 0){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请删除'过滤条件'后，再编辑'成员范围'",
                            "MemberFilterStepPlugin_1","epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 新增过滤条件前检测，仅在没有'过滤条件'数据时，新增时检测
     * @return 错误信息，无错误时为null
     */
    private String checkAddFilterCondition(){
        int filterRowCount = getModel().getEntryRowCount(filterConditionEntityKey);
        String result = null;
        // With conditions already present, the ranges were checked when the first condition was
        // added and have been locked since, so null is returned without checking.
        if(filterRowCount == 0){
            StepCheckResult checkResul = new StepCheckResult();
            // check=false keeps partial rows in the result, but every missing dimension or member
            // range still adds error text, which is all this caller uses.
            checkAndSelectMembRange(checkResul,false);
            if(checkResul.hasError()){
                result = checkResul.getErrorInfo();
            }
        }
        return result;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryKey = e.getEntryProp().getName();
        if(filterConditionEntityKey.equals(entryKey)){
            // 添加过滤条件后，成员范围不可编辑
            lockMembRaneEntry(true);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryKey = e.getEntryProp().getName();
        if(filterConditionEntityKey.equals(entryKey)){
            // 删除过滤条件后，成员范围可编辑
            int rowCount = getModel().getEntryRowCount(filterConditionEntityKey);
            // Re-enables the ranges only when no condition rows remain; for example, deleting one
            // of three condition rows keeps them locked.
            lockMembRaneEntry(rowCount != 0);
        }
    }

    private void lockMembRaneEntry(boolean lock){
        // lock=true disables the grid, so the argument is inverted for setEnable.
        this.getView().setEnable(!lock,membRangeEntityKey);
    }

    /**
     * 取维度
     */
    public void initDimList() {

        Function functionObj = getFunctionObj();
        Long busModelId = functionObj.getBusModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(functionObj.getModelId());
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(busModelId);

        ComboEdit combo = (ComboEdit)this.getControl("dimension");
        List<ComboItem> items = new ArrayList(16);

        // Only dimensions in the function dimension group of the current business model are
        // offered, never Account or Metric.
        Set<String> refDimNums = AnalyseRptFuncUtil.getDimNumsOnFuncDimGroup(getBizModelId());
        for(Dimension dimension : dimensionList) {
            if(!SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
                && !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())
                && refDimNums.contains(dimension.getNumber())){
                // List order decides the default: it is the first dimension that passes all three
                // tests.
                if(this.defaultDimNum == null){
                    this.defaultDimNum = dimension.getNumber();
                }
                items.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
            }
        }

        combo.setComboItems(items);
    }

    @Override
    protected String getStepKey() {
        return FunctionStepEnum.MEMBERFILTER.name();
    }

    @Override
    public StepCheckResult checkAndSelectStepData(boolean check) {
        // 检测成员范围
        StepCheckResult checkResult = new StepCheckResult();
        // check=true means strict validation; check=false collects whatever the rows hold.
        MemberFilter memberFilter = this.checkAndSelectMembRange(checkResult,check);
        // In strict mode a range error stops here, so conditions are neither validated nor
        // attached; in lenient mode they are always read.
        if(!checkResult.hasError() || !check){
            // 检测过滤条件
            ConditionCheckResult conditionCheckResult = this.checkAndSelectCondition(check);
            checkResult.addErrorInfo(conditionCheckResult.getErrorInfo());
            // The condition is attached unless strict mode found condition errors, in which case
            // memberFilter carries only the ranges.
            if(!conditionCheckResult.hasError() || !check){
                memberFilter.setFilterCondition(conditionCheckResult.getCondition());
            }
        }
        // Step data is returned even when errors exist, so callers must consult hasError before
        // using it.
        checkResult.setStepData(memberFilter);
        return checkResult;
    }

    private MemberFilter checkAndSelectMembRange(StepCheckResult checkResult,boolean check){
        MemberFilter memberFilter = new MemberFilter();
        DynamicObjectCollection membRangeRows = getModel().getEntryEntity(membRangeEntityKey);
        // No rows at all gives one error and an empty MemberFilter.
        if(membRangeRows.isEmpty()){
            checkResult.addErrorInfo(ResManager.loadKDString("请先添加成员范围",
                    "MemberFilterStepPlugin_6","epm-eb-formplugin", new Object[0]));
        }else {
            // 检测成员范围和维度
            List<MemberRange> memberRanges = memberFilter.getMemberRanges();
            // 1-based row number used in the error messages.
            int rowCount = 0;
            for(DynamicObject row:membRangeRows){
                rowCount++;
                MemberRange memberRange = new MemberRange();
                String memberRangeVal = row.getString("memberrange");
                if(isEmpty(memberRangeVal)){
                    checkResult.addErrorInfo(ResManager.loadResFormat("’成员范围‘分录第%1行’成员范围‘未填",
                            "MemberFilterStepPlugin_2","epm-eb-formplugin", new Object[]{rowCount}));
                    // Strict mode drops the row after logging, so a row missing both fields
                    // reports only this error; lenient mode keeps the row without members or view.
                    if(check)continue;
                }else {
                    List<MemberInfo> memberInfoList = SerializationUtils
                        .fromJsonStringToList(memberRangeVal,MemberInfo.class);
                    memberRange.setMemberInfoList(memberInfoList);
                    memberRange.setViewId(row.getLong("view"));
                }
                memberRange.setRangeType(row.getInt("rangetype"));

                String dimNum = row.getString("dimension");
                if(StringUtils.isEmpty(dimNum)){
                    checkResult.addErrorInfo(ResManager.loadResFormat("’成员范围‘分录第%1行’维度‘未填",
                            "MemberFilterStepPlugin_3","epm-eb-formplugin", new Object[]{rowCount}));
                    // In lenient mode the row is still added without a dimension number, so a row
                    // missing both fields logs two errors.
                    if(check)continue;
                }else {
                    memberRange.setDimNum(dimNum);
                }
                memberRanges.add(memberRange);
            }
        }
        return memberFilter;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if("memberrangeshow".equals(key)){
            // 打开成员范围选择F7
            EntryGrid entryGrid = this.getControl(membRangeEntityKey);
            // The focused row of the member-range grid is taken as the clicked row;
            // dealSelectRangeMemb later writes back to the focused row.
            openMemberRangeF7(entryGrid.getEntryState().getFocusRow());
        }
    }

    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // Does nothing for any field; the F7 is opened from click instead.
        if("memberrangeshow".equals(fieldKey)){
        }
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * 点击成员范围打开F7
     * @param rowIndex 成员范围分录行号
     */
    private void openMemberRangeF7(int rowIndex){
        // 根据分录行来判断当前选择的维度和成员范围
        DynamicObject rowObj = getModel().getEntryRowEntity(membRangeEntityKey,rowIndex);
        String dimensionNum = rowObj.getString("dimension");
        // A dimension is required because the F7 lists the members of one dimension.
        if(StringUtils.isEmpty(dimensionNum)){
            // 未选择维度时
            this.getView().showTipNotification(ResManager.loadKDString("请先选择当前行的维度",
                    "MemberFilterStepPlugin_4","epm-eb-formplugin", new Object[0]));
            return;
        }
        Long modelId= getModelId();
        Long busModelId = getBizModelId();

        Long viewId = rowObj.getLong("view");
        // A row without a saved view falls back to the view that the business model assigns to
        // this dimension.
        if(IDUtils.isNull(viewId)){
            viewId = BusinessModelServiceHelper.getInstance().getViewId(busModelId,dimensionNum,modelId);
        }

        // This action id must match the one tested in closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this,"selectRangeMemb");
        List<QFilter> qFilters = new ArrayList<>(16);
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(closeCallBack);
        param.setqFilters(qFilters);
        param.setSign(dimensionNum);
        param.setEnableView(true);
        param.setBizModelId(busModelId);
        param.setQueryDecompose(true);
        param.setShowLevel(true);

        param.setUserRange(CollectionUtils.asList(
            RangeEnum.ONLY.getIndStr(),
            RangeEnum.LEVEL_EXCLUDE.getIndStr(),
            RangeEnum.LEVEL.getIndStr(),
            RangeEnum.ALL_DETAIL.getIndStr(),
            RangeEnum.ALL_NOTDETAIL.getIndStr(),
            RangeEnum.PEERS_EXCLUDE.getIndStr(),
            RangeEnum.PEERS.getIndStr(),
            RangeEnum.ALL_EXCLUDE.getIndStr(),
            RangeEnum.ALL.getIndStr()
        ));
        // 设置已有的成员范围
        String memberRange = rowObj.getString("memberrange");
        // Existing selections become MemberCondition items so the F7 opens with the current
        // choice; number, range code and child level carry over one for one.
        if(StringUtils.isNotEmpty(memberRange)){
            List<MemberInfo> memberInfoList = SerializationUtils.fromJsonStringToList(memberRange,MemberInfo.class);
            List<MemberCondition> conditionList = new ArrayList<>(16);
            for (MemberInfo memberInfo : memberInfoList) {
                MemberCondition memberCondition = new MemberCondition();
                memberCondition.setNumber(memberInfo.getMembNum());
                memberCondition.setRange(memberInfo.getRangeVal());
                memberCondition.setRangeLevel(memberInfo.getChildLevel());
                conditionList.add(memberCondition);
            }
            param.setCon_list(conditionList);
        }
        CustomF7utils.openCustomF7Range(getModelId(),dimensionNum,viewId,this.getView(),param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if("selectRangeMemb".equals(actionId)){
            // Null return data is ignored by dealSelectRangeMemb.
            dealSelectRangeMemb((DynamicObjectCollection)closedCallBackEvent.getReturnData());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read; it supplies the row index and the old
        // and new values for both handlers.
        ChangeData changeData = e.getChangeSet()[0];
        if("memberrangeshow".equals(name)){
            // 成员范围清除
            dealMembRangeClear(changeData);
        }else if("dimension".equals(name)) {
            // 维度变更
            dealDimensionChange(changeData);
        }
    }

    private void dealDimensionChange(ChangeData changeData){
        String newDimNum = (String)changeData.getNewValue();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection dimRows = dataEntity.getDynamicObjectCollection(membRangeEntityKey);
        int nowRowIndex = changeData.getRowIndex();
        boolean hasSame = false;
        int rowIndex = 0;
        if(StringUtils.isNotEmpty(newDimNum)){
            // Scans every row for the new number, skipping the edited row itself by index.
            for (DynamicObject row : dimRows) {
                // 不可编辑重复的维度
                String dimNum = row.getString("dimension");
                if (newDimNum.equals(dimNum) && rowIndex != nowRowIndex) {
                    hasSame = true;
                    break;
                }
                rowIndex++;
            }
        }
        if(hasSame){
            // Puts the old value back on the row object and refreshes the cell; for example,
            // choosing row 0's dimension while editing row 2 restores row 2's previous dimension.
            DynamicObject rowObj = dimRows.get(nowRowIndex);
            rowObj.set("dimension",changeData.getOldValue());
            this.getView().updateView("dimension",nowRowIndex);
            this.getView().showTipNotification(ResManager.loadKDString("不可重复设置相同的维度",
                    "MemberFilterStepPlugin_5","epm-eb-formplugin", new Object[0]));
        }else {
            // A new unique dimension invalidates the row's members, so the display text is
            // cleared; propertyChanged then routes that change to dealMembRangeClear, which also
            // empties memberrange and view.
            getModel().setValue("memberrangeshow",null,nowRowIndex);
        }
    }

    private void dealMembRangeClear(ChangeData changeData){
        Object newValue = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        // Only a cleared display empties the hidden fields; text set from the F7 leaves them
        // alone.
        if(StringUtils.isEmpty((String)newValue)){
            // 成员范围清除后，memberrange、view字段同步清除
            getModel().setValue("memberrange",null,rowIndex);
            getModel().setValue("view",null,rowIndex);
        }
    }

    private void dealSelectRangeMemb(DynamicObjectCollection backData){
        if(backData != null){
            List<MemberInfo> memberInfoList = new ArrayList<>(16);
            StringBuilder sb = new StringBuilder();
            // Each returned row supplies number, scope (the range code), name and scopelevel; the
            // text uses the same format as loadStepData.
            for(DynamicObject membRow:backData){
                String numb = membRow.getString("number");
                String range = membRow.getString("scope");
                String name = membRow.getString("name");
                int childLevel = membRow.getInt("scopelevel");
                RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(range));
                MemberInfo memberInfo = new MemberInfo(numb,range);
                memberInfo.setChildLevel(childLevel);
                if(rangeByVal == RangeEnum.ONLY){
                    sb.append(name).append(',');
                }else {
                    sb.append(name)
                            .append(ResManager.loadKDString("的", "BgFixTemplateDimSettingPlugin_0",
                                    "epm-eb-formplugin", new Object[0]))
                            .append(rangeByVal.getName());
                    if(childLevel > 0){
                        sb.append(ResManager.loadResFormat("(%1级)",
                                "MemberFilterStepPlugin_7",
                                "epm-eb-formplugin", new Object[]{childLevel}));
                    }
                    sb.append(',');
                }
                memberInfoList.add(memberInfo);
            }
            EntryGrid entryGrid = this.getControl(membRangeEntityKey);
            // Writes to the grid's focused row, which is the row openMemberRangeF7 was opened for
            // if focus has not moved.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            IDataModel dataModel = getModel();
            // An empty selection only clears the display text; clearing memberrange and view then
            // follows through dealMembRangeClear.
            if(sb.length() == 0){
                dataModel.setValue("memberrangeshow",null,focusRow);
            }else {
                // Drops the final comma before storing the text.
                sb.setLength(sb.length() - 1);
                dataModel.setValue("memberrangeshow",sb.toString(),focusRow);
                dataModel.setValue("memberrange",
                        SerializationUtils.toJsonString(memberInfoList),focusRow);
                String dimNum = (String)dataModel.getValue("dimension",focusRow);
                // The view id is read from the page cache under the dimension number followed by
                // "viewId", not from the row.
                String viewId = getPageCache().get(dimNum + "viewId");
                dataModel.setValue("view",IDUtils.toLong(viewId),focusRow);
            }
        }
    }

    /**
     * 过滤条件分组设置
     *
     * @param qFilters 过滤条件
     */
    @Override
    public void addLeftValQFilters(List<QFilter> qFilters) {
        // Delegates to the inherited addDimGroupFilter overload that takes a boolean, appending to
        // the caller's list.
        addDimGroupFilter(qFilters,true);
    }

    /**
     * 值分组设置
     *
     * @param qFilters 过滤条件
     */
    @Override
    public void addRightValQFilters(List<QFilter> qFilters) {
        // Uses the inherited addDimGroupFilter overload that takes an int, passing 3, unlike the
        // boolean form used for the left value.
        addDimGroupFilter(qFilters,3);
    }
}
