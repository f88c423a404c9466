/*
 * Data-permission form for dimensions and members that adds a business control range F7 selector
 * to the base permission page. Changing the model clears the range and shows it only for BGMD
 * models. Changing the range caches it as the last range, clears the member entries, reloads the
 * dimensions and saves the user's selection. For users without root permission on the model, the
 * dimensions, members and selectable ranges are narrowed to those the user may give. On save, the
 * user's old detail records that the page dropped without deleting them are merged back in.
 * Checking write on a row also checks read, and a modal dimension-setting form returns dimension
 * numbers that refresh the list.
 */
package kd.epm.eb.formplugin.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermConditionType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.permission.pojo.UserInfoOnPage;
import kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck;
import kd.epm.eb.common.permission.policyUtils.LevelBreakCheck;
import kd.epm.eb.common.permission.policyUtils.PermDimCheck;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 维度&成员数据权限插件
 */
public class DimMembDataPermPlugin extends DimMembPermBasePlugin {
    /**
     * Key of the range F7 field, matched in dealPropChanged and beforeF7Select and written by
     * rollbackCondition and cleanBizCtrlRange.
     */
    private final static String bizCtrlRange_key = "bizctrlrange";
    /**
     * Action id carried by the dimension-setting form's close callback; closedCallBack acts only
     * on this id.
     */
    private final static String PermDimSetting_back = "PermDimSetting_back";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7SelectListener(this, bizCtrlRange_key);
    }

    @Override
    protected boolean selectedAllCondition() {
        boolean allSelected = super.selectedAllCondition();
        // When the base conditions are all met and the range is required, a range id of 0 counts
        // as not selected and turns the result false.
        if ( allSelected && needCheckBCR()){
            Long currentBusModelId = getBizCtrlRangeId();
            allSelected = currentBusModelId != 0l;
        }
        return allSelected;
    }

    @Override
    public void dealPropChanged(PropertyChangedArgs e) {
        super.dealPropChanged(e);
        String propName = e.getProperty().getName();
        if( bizCtrlRange_key.equals(propName)){
            dealConditionChange(PermConditionType.BIZCTRLRANGE);
        } else if (propName.endsWith("_box") ){
            dealPermValChange(e);
        }
    }

    @Override
    protected List<IMembPermSaveCheck> getChecktorList()  {
        List<IMembPermSaveCheck> checktorList = super.getChecktorList();
        // PermDimCheck goes to the front of the base checkers, and LevelBreakCheck for GIVE is
        // appended at the end.
        checktorList.add(0, new PermDimCheck());

        // 防止权限越界,归属维度校验
        checktorList.add(new LevelBreakCheck(DimMembPermType.GIVE));
        return checktorList;
    }

    private void dealPermValChange(PropertyChangedArgs propArgs) {
        String propName = propArgs.getProperty().getName();
        // Only the first change in the set is read, and its new value is unboxed as a boolean, so
        // the checkbox must carry a non-null Boolean.
        ChangeData changeData = propArgs.getChangeSet()[0];
        boolean newPerm = (boolean) changeData.getNewValue();
        int index = changeData.getRowIndex();

        boolean cancel = false;
        // Example: unchecking read on a row that still has write puts read back to true and sets
        // cancel, so the record is not marked changed; checking write also checks read, and that
        // change is marked.
        if( DimMembPermType.READ.getBoxKey().equals(propName) && !newPerm ){
            // 取消查看权限时，若当前有写权限，则保留查看权限
            boolean writePerm = (boolean) this.getModel().getValue(DimMembPermType.WRITE.getBoxKey(), index);
            if( writePerm ){
                setHasReadPerm(index);
                cancel = true;
            }
        }
        else if( DimMembPermType.WRITE.getBoxKey().equals(propName) && newPerm ){
            setHasReadPerm(index);
        }

        if( !cancel )
            markRecordChanged(true);
    }

    private void setHasReadPerm(int rowIndex) {
        // The flag brackets the programmatic write, the same pattern rollbackCondition and
        // cleanBizCtrlRange use, so the write is not treated as a user edit.
        setNoNeedResponseChange(true);
        this.getModel().setValue(DimMembPermType.READ.getBoxKey(), true, rowIndex);
        setNoNeedResponseChange(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        switch (f7Key) {
            case bizCtrlRange_key:
                b4SelectBCR(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    private void b4SelectBCR(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The range F7 is cancelled when checkModel fails; otherwise the range filters are
        // appended to the list's existing filters.
        if( !checkModel() )
            beforeF7SelectEvent.setCancel(true);
        else{
            ListShowParameter fShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            fShowParameter.getListFilterParameter().getQFilters().addAll( getBizCtrlRanegFilter());
        }
    }

    private List<QFilter> getBizCtrlRanegFilter() {
        Long modelId = getModelId();
        // Ranges are always limited to the current model; users who are not model managers are
        // further limited to range ids they hold give permission on.
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        if( !ModelServiceHelper.isModelManager(modelId) ){
            //基于当前用户已分配的查看权限过滤 场景
            qb.add("id", "in", getBCRIdsOnGivePerm(modelId));
        }
        return qb.toList();
    }

    @Override
    protected void rollbackCondition(PermConditionType conditionType) {
        // Restores the range field to the cached last range id without letting the restore trigger
        // change handling again.
        setNoNeedResponseChange(true);
        switch (conditionType) {
            case BIZCTRLRANGE:
                Long lastBCRId = getLastBCRId();
                this.getModel().setValue(bizCtrlRange_key, lastBCRId);
                break;
            default:
                break;
        }
        setNoNeedResponseChange(false);
    }

    protected void dealBizCtrlRangeChange(){
        // The new id is cached before the user selection is saved, so getLastBCRId already returns
        // it on the last line.
        Long bizCtrlRangeId = getBizCtrlRangeId();
        getOrCacheLastBCRId(bizCtrlRangeId);
        cleanMembEntry();
        updateDimList(true);
        UserSelectUtil.saveUserSelectWhenBizModelChange(getView(), getLastModelId(), getLastBCRId());
    }

    @Override
    protected void dealCallBackAfterCheck(String actionKey) {
        super.dealCallBackAfterCheck(actionKey);
        // After the PermDimCheck prompt returns, the entries are cleared and the dimensions
        // reloaded, and the record is marked unchanged because nothing unsaved remains.
        if( PermDimCheck.class.getSimpleName().equals(actionKey) ){
            cleanMembEntry();
            updateDimList(true);
            markRecordChanged(false);
        }
    }

    @Override
    protected List<DimensionInfo> getDimListToShow() {
        List<DimensionInfo> dimListToShow = super.getDimListToShow();
        if( dimListToShow.size() > 0 ){
            Long bizCtrlRangeId = getBizCtrlRangeId();
            Long modelId = getModelId();
            Long userId = getUserId();
            // When the range is required but none is chosen (id 0), no dimension is shown at all.
            if( needCheckBCR() && bizCtrlRangeId == 0l ){
                // 加减模式时，未选择基方不加载维度
                dimListToShow.clear();
            }
            else if( !ModelServiceHelper.isUserHasRootPermByModel(userId,modelId) ){
                // Users without root permission keep only the dimensions whose ids they hold give
                // permission on for this model and range.
                Set<Long> dimIdsOnGivePerm = MembPermRecordUtil.getDimIdsOnGivePerm(userId, modelId, bizCtrlRangeId);
                dimListToShow.removeIf( dim -> !dimIdsOnGivePerm.contains(dim.getId()) );
            }

            // 维度参与程度权限过滤
            if( dimListToShow.size() > 0 ){
                // The remaining dimensions are then cut to those whose numbers appear among the
                // model's permission-control dimensions.
                List<Dimension> permControlDim = PermControlDimUtil.getPermControlDim(modelId);
                Set<String> dimNums = permControlDim.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                dimListToShow.removeIf( dim -> !dimNums.contains(dim.getNumber()) );
            }
        }

        return dimListToShow;
    }

    @Override
    protected List<String> getMemberFilter(String currentDimNum) {
        // Null is returned when the dimension is not in the model cache or the user has root
        // permission on the model; otherwise the result is the member numbers the user may give.
        List<String> result = null;
        Long modelId = getModelId();
        Long bizCtrlRangeId = getBizCtrlRangeId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension( currentDimNum );
        if( null != dimension && !ModelServiceHelper.isUserHasRootPermByModel(getUserId(), modelId) ){
            // 不是管理员，对维度成员做过滤
            Set<String> membNums = MembPermRecordUtil.getMembIdsOnGivePerm(getUserId(), modelId, bizCtrlRangeId, dimension.getId(),true);
            result = new ArrayList<>(membNums);
        }
        return result;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the dimension-setting callback with non-null return data refreshes the list.
        if( PermDimSetting_back.equals(actionId) && returnData != null){
            upDimListAfterPermDimSet(returnData);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    @Override
    protected void filterMembPermRecord(DimMembPermRecord permRecord, UserInfoOnPage userInfo) {
        Long modelId = permRecord.getModelId();
        Long userId = getUserId();
        if( !ModelServiceHelper.isUserHasRootPermByModel(userId, modelId) ){
            // Filtering uses the last cached range, so it matches the range the record was loaded
            // under.
            Long lastBCRId = getLastBCRId();
            Set<Long> membIdsOnGivePerm = MembPermRecordUtil.getMembIdsOnGivePerm(userId, modelId, lastBCRId, permRecord.getDimensionId(),false);
            // A null set leaves the record unfiltered; otherwise every detail entry whose member
            // id is not in the set is removed through the iterator, which avoids a
            // concurrent-modification error.
            if( membIdsOnGivePerm != null ){
                //BGMD下，加减权权限后，给其他人的权限里要排除【基数】,避免超权
                Iterator<Map.Entry<Long, DimMembPermDetailRecord>> iterator = permRecord.getDetailRecords().entrySet().iterator();
                while ( iterator.hasNext() ){
                    if( !membIdsOnGivePerm.contains(iterator.next().getKey()) )
                        iterator.remove();
                }
            }
        }
    }

    @Override
    protected void fillOldRecord(PermSaveArgs args, DimMembPermRecord toSavePermRecrod, UserInfoOnPage currentUserInfo){
        // Root users save exactly what the page holds; other users see only the members they may
        // give, so their hidden old records have to be carried over.
        if( !ModelServiceHelper.isUserHasRootPermByModel( args.getCurrentUserId(), args.getModelId()) ) {
            // 只有 非root用户保存才需要补充记录
            Map<Long, Long> delRows = getOrCacheDelRows(null);
            DimMembPermRecord permRecord = getPermRecord(currentUserInfo);
            if( permRecord != null && !permRecord.getDetailRecords().isEmpty() ){
                Set<Long> deledMembIds = new HashSet<>(delRows.values());
                Map<Long, DimMembPermDetailRecord> newDetailRecords = toSavePermRecrod.getDetailRecords();
                // Seq numbering for re-added records continues from the current size of the new
                // record map and advances by one for each record added.
                Count seq = new Count(newDetailRecords.size());
                Map<Long, DimMembPermDetailRecord> oldDetailRecords = permRecord.getDetailRecords();
                oldDetailRecords.forEach( (membId, record) ->{
                    // An old record is re-added only when its member is neither already in the new
                    // map nor among the deleted members.
                    if( !newDetailRecords.containsKey(membId) && !deledMembIds.contains(membId)){
                        record.setSeq(seq.getCount());
                        newDetailRecords.put(membId, record);
                        seq.addOne();
                    }
                });
            }
        }
    }

    private void upDimListAfterPermDimSet(Object returnData) {
        // The selected dimension number is read before updateDimList rebuilds the list.
        String lastDimNum = getLastDimNum();
        updateDimList(false );

        // The return data is a JSON string deserialized into a set of dimension numbers.
        Set<String> newPermDimList = SerializationUtils.fromJsonString( (String)returnData, HashSet.class);
        // A dimension that is still a permission dimension is selected again; a selected dimension
        // that has dropped out triggers a dimension condition change and a tip naming it.
        if( newPermDimList.contains(lastDimNum) ){
            selectDim(lastDimNum);
        }
        else if( notEmpty(lastDimNum)){
            // 已选中维度不可编辑，控制离开视图，提示用户
            handleConditionChanged(PermConditionType.DIMENSION);
            getView().showTipNotification(ResManager.loadResFormat("维度【%1】已不属于权限维度。", "DimMembDataPermPlugin_1", "epm-eb-formplugin", new Object[]{lastDimNum}));
        }
    }

    @Override
    protected Long getBizCtrlRangeId() {
        // The range id is taken from the "id" of the F7 value and converted to Long.
        Object busModelId = this.getValue(bizCtrlRange_key, "id");
        return ConvertUtils.toLong(busModelId);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_permdimsetting":
                showPermDimSetting();
                break;
            default:
                break;
        }
    }

    private void showPermDimSetting() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_permdimsetting");
        formShowParameter.getOpenStyle().setShowType( ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PermDimSetting_back));
        Long modelId = getModelId();
        // The modal form opens only when a model is chosen; otherwise the user is asked to pick
        // one first.
        if( notEmpty(modelId) ){
            formShowParameter.setCustomParam("modelId",modelId);
            this.getView().showForm(formShowParameter);
        }
        else{
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimMembPermBasePlugin_18", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    protected boolean isManageForm() {
        return false;
    }

    @Override
    protected void callConditionHandle(PermConditionType conditionType) {
        super.callConditionHandle(conditionType);
        switch (conditionType) {
            case BIZCTRLRANGE:
                dealBizCtrlRangeChange();
                break;
            default:
                break;
        }
    }

    @Override
    protected void dealModelChange() {
        // The range is cleared before the base class handles the model change, and the range field
        // is visible only when the current model is BGMD.
        cleanBizCtrlRange();
        this.getView().setVisible( currentModelIsBGMD(),bizCtrlRange_key);
        super.dealModelChange();
    }

    private void cleanBizCtrlRange() {
        setNoNeedResponseChange(true);
        this.getModel().setValue(bizCtrlRange_key,null);
        setNoNeedResponseChange(false);
    }

    @Override
    protected Set<Long> getFilterModelIds() {
        // Adds to the base set of selectable models every model on which the user holds give
        // permission.
        Set<Long> filterModelIds = super.getFilterModelIds();
        Set<Long> modelIdsOnGivePerm = MembPermRecordUtil.getModelIdsOnGivePerm(getUserId());
        filterModelIds.addAll(modelIdsOnGivePerm);
        return filterModelIds;
    }

    @Override
    public List<DimMembPermType> getPermTypeList() {
        return DimMembPermType.getPermTypeListByGroup(PermGroupEnum.DATA);
    }

    @Override
    public String getFormType() {
        return "member";
    }

    @Override
    protected void update4NewEb() {
        super.update4NewEb();
        // On a new-EB form, the range field is filled with its default range.
        if( isNewEbForm() )
            setBgDefaultBCR(bizCtrlRange_key, true);
    }
}
