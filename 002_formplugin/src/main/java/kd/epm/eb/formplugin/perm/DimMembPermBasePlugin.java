/*
 * Drives a permission form that grants dimension-member rights to users and user groups: the user
 * picks a model, possibly a business control range, a dimension and one user row, and the member
 * entry then shows that target's stored permission record. The last applied model, user, dimension
 * and range are serialized into the page cache, so each request reads them back rather than
 * trusting the current field values. Each switch of one of these conditions goes through
 * dealConditionChange, which first offers to save unsaved edits and then runs the matching handler
 * and reloads the member entry. Saving builds a PermSaveArgs, runs a fixed chain of checkers and
 * only then writes the record. Excel export fills a classpath template with the selected users and
 * members. Many protected methods are empty or return fixed values so that subclasses can supply
 * the form type, the permission columns and extra filtering.
 */
package kd.epm.eb.formplugin.perm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.MainRecordSqlBuilder;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermConditionType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermCopyFormParam;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.permission.pojo.ShowConfirmInfo;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.permission.pojo.UserInfoOnPage;
import kd.epm.eb.common.permission.policyUtils.BaseConditionCheck;
import kd.epm.eb.common.permission.policyUtils.DataChangedCheck;
import kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck;
import kd.epm.eb.common.permission.policyUtils.ModifiedCheck;
import kd.epm.eb.common.permission.policyUtils.NoManagerCheck;
import kd.epm.eb.common.permission.policyUtils.SamePermRecordCheck;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Base plugin for the member permission forms; subclasses override getFormType, isManageForm,
 * getPermTypeList, getBizCtrlRangeId, getMemberFilter and the empty hooks to turn it into a
 * concrete manage or data permission page.
 */
public class DimMembPermBasePlugin extends AbstractFormPlugin implements BeforeF7SelectListener,RowClickEventListener,
        HyperLinkClickListener,SelectRowsEventListener {

    /**
     * Key of the entry grid holding one row per member with its permission checkboxes; rows carry
     * "id" (the saved detail entry id), "membid", "membnum" and "membname".
     */
    private static final String membentryentity="memberentry";

    private  static final String dimentryentity="dimentryentity";
    /**
     * Key of the entry grid listing target users and user groups; each row has "etype" (the entity
     * type of the picked object) and "eusers" (the picked user or group).
     */
    private  static final String userentry="userentry";

    /**
     * Page-cache keys for the last applied model, user, dimension and business control range;
     * values are written only through getOrSetLastCondition, which Base64-serializes them.
     */
    protected static final String lastModelCache="lastModelCache";
    protected static final String lastUserCache="lastUserCache";
    protected static final String lastDimCache="lastDimCache";
    protected static final String lastBCRCache="lastBCRCache";

    /**
     * Field key of the business control range selector, used when filling its default and when
     * exporting or importing data permissions.
     */
    private static final String bizCtrlRange_key="bizctrlrange";
    private static final String dimListKey="dimensioncombo";
    private static final String modelKey="model";
    /**
     * Suppression flag read by needResponseChange: null means propertyChanged reacts, the string
     * "false" means a programmatic setValue is in progress and the event must be ignored; it lives
     * on this plugin instance, not in the page cache.
     */
    private String dealPropChanged =null;

    private static final Log log= LogFactory.getLog(DimMembPermBasePlugin.class);

    //增加文件导入工具类
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();

    /**
     * Listens to row selection on the user grid so that choosing another user row reaches
     * selectRowsChange and, through it, the condition-change flow.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid=this.getControl(userentry);
        entryGrid.addSelectRowsListener(this);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks from the main bar and both advanced-container bars all end up in
        // itemClick, which dispatches on the item key.
        this.addItemClickListeners("toolbar_main","advcontoolbarap","advcontoolbarap1");

        this.addClickListeners("selectmember","delmember");

        // Lets beforeF7Select narrow the model picker to models the current user may work on.
        this.addF7SelectListener(this, "model");
    }

    /**
     * A new page restores the user's saved model and range choices, which also fills the dimension
     * list and the member entry.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initUserSelect();
    }

    /**
     * Reads the stored choice for this form type (the third argument is true on data forms) and
     * applies it; callConditionHandle is used directly because nothing on a fresh page can need
     * saving yet.
     */
    private void initUserSelect() {
        UserSelectModel selectModel=UserSelectUtil.getUserSelect4PermForm(this.getView(), "model",!isManageForm(),false);
        Long model=selectModel.getModel();
        Long bizModelId=selectModel.getBizModelId();
        // Setting the model runs dealModelChange, which resets user, range and dimension caches
        // and selects the first dimension; the range must therefore be applied after the model,
        // not before.
        if(notEmpty(model)){

            this.getModel().setValue("model",model);
            this.callConditionHandle(PermConditionType.MODEL);
        }
        // The range is only restored on forms where needCheckBCR holds, that is data forms on a
        // BGMD model or a new-EB form.
        if(needCheckBCR()&&notEmpty(bizModelId)){
            this.getModel().setValue(bizCtrlRange_key,bizModelId);
            this.callConditionHandle(PermConditionType.BIZCTRLRANGE);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        ((Control)evt.getSource()).getKey();
    }

    /**
     * Asks for confirmation before removing member rows; the "DelPermRecord" answer comes back
     * through confirmCallBack, which calls delPermRecordRow only on Yes.
     */
    private void handDelPermRecord(){

        EntryGrid entryGrid=this.getControl(membentryentity);
        int [] selectRows=entryGrid.getSelectRows();
        if(selectRows.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要移除的行","DimMembPermBasePlugin_11","epm-eb-formplugin", new Object[0]));
        }else {
            this.getView().showConfirm(ResManager.loadResFormat("是否删除选中的%1行?","DimMembPermBasePlugin_12","epm-eb-formplugin", new Object[]{selectRows.length}), MessageBoxOptions.YesNo,new ConfirmCallBackListener("DelPermRecord",this));
        }
    }

    /**
     * Removes the selected member rows and remembers them so the next save can delete the stored
     * detail entries.
     */
    private void delPermRecordRow(){
        EntryGrid entryGrid=this.getControl(membentryentity);
        int [] selectRows=entryGrid.getSelectRows();
        DynamicObjectCollection membs=this.getModel().getEntryEntity(membentryentity);
        // Reads the map of already deleted rows from the page cache (entry id to member id) so
        // deletions from several clicks accumulate until a save clears them.
        Map<Long,Long> delRows=getOrCacheDelRows(null);
        for(int index:selectRows){
            DynamicObject row=membs.get(index);
            if(row!=null){
                delRows.put(row.getLong("id"),row.getLong("membid"));
            }
        }
        // The map must be written back before the rows disappear from the model, because after
        // deleteEntryRows the indexes no longer point at these rows.
        getOrCacheDelRows(delRows);
        // Marking the record changed makes later condition switches and closing ask whether to
        // save.
        this.getModel().deleteEntryRows(membentryentity,selectRows);
        markRecordChanged(true);
    }

    /**
     * Doubles as getter and setter: null reads the "DelRowsInfo" cache entry (or an empty map when
     * absent), a non-null map is serialized and stored and then returned unchanged.
     */
    protected Map<Long,Long> getOrCacheDelRows(Map<Long,Long> deledRows){
        if(deledRows==null){
            String cacheStr=this.getPageCache().get("DelRowsInfo");
            if(notEmpty(cacheStr)){
                deledRows=(Map<Long,Long>)SerializationUtils.deSerializeFromBase64(cacheStr);
            }else {
                deledRows=new HashMap<>(16);
            }
        }else {
            this.getPageCache().put("DelRowsInfo",SerializationUtils.serializeToBase64(deledRows));
        }
        return deledRows;
    }


    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        e.getProperty();
    }

    /**
     * Reacts to model and dimension field edits by starting the condition-change flow, then lets
     * subclasses handle other fields through dealPropChanged.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Skipped while selectDim or rollbackCondition write fields themselves, otherwise those
        // writes would start a second save prompt or reload.
        if(!needResponseChange()){
            return;
        }

        String propName=e.getProperty().getName();
        if("model".equals(propName)){
            this.dealConditionChange(PermConditionType.MODEL);
        }else if(propName.equals(dimListKey)){
            this.dealConditionChange(PermConditionType.DIMENSION);
        }
        // Called for every property that passes the suppression check, including model and
        // dimension, after their condition handling has been started.
        dealPropChanged(e);
    }

    /**
     * Hook for subclasses to react to further field changes; empty here.
     */
    protected void dealPropChanged(PropertyChangedArgs e){

    }

    /**
     * Only the model picker is filtered; other F7 fields keep their default behaviour.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //选择对象F7过滤
        String proName = beforeF7SelectEvent.getProperty().getName();
        if("model".equals(proName)){ //过滤模型

            filterModelList(beforeF7SelectEvent);
        }
    }


    /**
     * 体系F7过滤
     * @param beforeF7SelectEvent
     */
    private void filterModelList(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Builds two filters, one limiting models to the current application and one to the ids
        // from getFilterModelIds, and tells the picker to skip its default filter.
        IFormView view = this.getView();
        List<QFilter> modelQFilters=new ArrayList<>(2);
        QFilter qApp = ModelUtil.getModelQfilterByApp(view);
        Set<Long> filterModelIds=this.getFilterModelIds();
        QFilter qIds= new QFilter("id", "in",filterModelIds);

        modelQFilters.add(qApp);
        modelQFilters.add(qIds);
        beforeF7SelectEvent.getCustomQFilters().addAll(modelQFilters);
        // With this flag the picker relies solely on the custom filters added above.
        beforeF7SelectEvent.getFormShowParameter().getCustomParams().put("noNeedDefaultQFilter","true");
    }

    /**
     * Model ids offered in the model picker; subclasses may narrow this further.
     */
    protected Set<Long> getFilterModelIds(){
        return ModelUtil.getModelIds(this.getView(), true);
    }

    /**
     * Business control range ids of the given model on which the current user may grant
     * permissions.
     */
    protected Set<Long>   getBCRIdsOnGivePerm(Long modelId){
        Long personId= this.getUserId();
        return MembPermRecordUtil.getBCRIdsOnGivePerm(modelId,personId);
    }



    /**
     * Adds a "not in" filter to the user or group picker so that already listed rows of the same
     * type, model managers and, for users, the current user cannot be picked again.
     */
    private void addUserAndGroupFilter(String userType,ListShowParameter listShowParameter){
        DynamicObjectCollection userEntries=this.getModel().getEntryEntity(userentry);
        List<Long> selectedIds=new ArrayList<>(16);
        if(userEntries!=null&&!userEntries.isEmpty()){
            userEntries.forEach(u->{
                if(u!=null&&userType.equals(u.getString("etype"))){
                    selectedIds.add(getUserIdOnEntryRow(u));
                }
            });
        }
        // For the user picker the logged-in user is excluded as well, so nobody can add themselves
        // as a target.
        if("bos_user".equals(userType)){
            selectedIds.add(UserUtils.getUserId());
        }
        // Managers of the last applied model are added to the exclusion list for both the user and
        // the group picker.
        Set<Long> managers=ModelServiceHelper.getManagersByModel(this.getLastModelId());
        selectedIds.addAll(managers);
        // The filter is only added when there is something to exclude, since an empty "not in"
        // list would be pointless.
        if(!selectedIds.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", selectedIds));
        }
    }

    /**
     * Only selection changes in the user grid count as a user switch; selection in the member grid
     * is ignored here.
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        EntryGrid entryGrid=(EntryGrid)evt.getSource();
        String entryKey=entryGrid.getEntryKey();
        if(entryKey.equals(userentry)){
            this.dealConditionChange(PermConditionType.USERCHAHNGE);
        }
    }


    /**
     * True when a model is chosen, the cached user can still be found in the user grid and a
     * dimension is selected; only then is the member entry loaded.
     */
    protected boolean selectedAllCondition(){
        Long modelId=this.getModelId();
        Long lastUserId=getLastUserId();
        UserInfoOnPage currentTargetPersonId=getLastUserInfo();
        String currentDimNum=getCurrentDimNum();
        // A non-empty cached user id with no matching row means the row was removed, so the user
        // is warned but the check simply fails.
        if(notEmpty(lastUserId)&&isEmpty(currentTargetPersonId)){
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的用户/用户组信息已过时，请检查是否已被删除。","DimMembPermBasePlugin_13","epm-eb-formplugin", new Object[0]));
        }

        // Example: model 0 returns false at once; model 42 with a found user row and dimension
        // "Entity" returns true.
        return modelId.longValue()!=0&&currentTargetPersonId!=null&&!isEmptyStr(currentDimNum);
    }

    /**
     * Returns the id of the model field, or 0L when it is empty, so callers can compare against 0
     * without null checks.
     */
    @Override
    public Long getModelId() {
       Long modelId=(Long)  this.getValue("model", "id");
       if(isEmpty(modelId)){
           return 0L;
       }
        return modelId;
    }

    /**
     * A user switch only needs the new focus user cached; the reload itself happens in
     * checkAndInitMembEntry afterwards.
     */
    protected void dealUserChange(){
        cacheCurrentUser();
    }

    /**
     * Stores the user on the grid's focus row as the last applied user, or 0L when no row has
     * focus.
     */
    protected void cacheCurrentUser(){
        Pair<Long,Integer> userRowInfo=getNowFocusUser();
        getOrCacheLastFocusUser(userRowInfo.p1);
    }

    /**
     * Returns the user id and row index of the focused user row; with no focus the pair is (0L,
     * -1).
     */
    protected Pair<Long,Integer> getNowFocusUser(){
        EntryGrid entryGrid=this.getControl(userentry);
        int focusRow=entryGrid.getEntryState().getFocusRow();
        if(focusRow<0){
            return new Pair<>(0L,-1);
        }else {
            DynamicObject entryRowEntity=this.getModel().getEntryRowEntity(userentry,focusRow);
            return new Pair(getUserIdOnEntryRow(entryRowEntity),focusRow);
        }
    }

    /**
     * Reads the id of the user or group referenced by the row's "eusers" field.
     */
    protected Long getUserIdOnEntryRow(DynamicObject entryRowEntity){
        return entryRowEntity.getLong("eusers.id");
    }



    /**
     * Fills the member entry from the stored permission record of the last applied model, range,
     * dimension and user, then records when this load happened.
     */
    private void initPermRecorEntry(){

        UserInfoOnPage userInfo=getLastUserInfo();
        DimMembPermRecord permRecord=getPermRecord(userInfo);
        // A missing record or one without detail lines leaves the entry empty; only the load time
        // is cached.
        if(permRecord!=null&&!permRecord.getDetailRecords().isEmpty()){

            // Hook for subclasses to drop detail lines before they are shown.
            filterMembPermRecord(permRecord,userInfo);

            Map<Long, DimMembPermDetailRecord> permDetailRecords=permRecord.getDetailRecords();
            String currentDimNum=getCurrentDimNum();
            IModelCacheHelper modelCacheHelper=getIModelCacheHelper();
            IDataModel dataModel=getModel();
            List<DimMembPermType> permTypeList=getPermTypeList();
            // Detail lines are shown in ascending seq order, so the grid order matches the saved
            // order.
            List<DimMembPermDetailRecord> permRecords=permDetailRecords.values().stream()
                    .sorted(Comparator.comparing(record -> record.getSeq())).collect(Collectors.toList());
            DynamicObjectCollection entryEntity= dataModel.getEntryEntity(membentryentity);
            for(DimMembPermDetailRecord detailRecord:permRecords){

                // Lines whose member no longer exists in the model cache are skipped, so deleted
                // members never appear as empty rows.
                Member member=modelCacheHelper.getMember(currentDimNum,detailRecord.getMemberId());
                if(member==null){
                    continue;
                }
                DynamicObject row=entryEntity.addNew();
                row.set("membnum",member.getNumber());
                row.set("membname",member.getName());
                row.set("membid",member.getId());
                row.set("id",detailRecord.getEntryId());
                // Each permission type decodes its own bit from the stored byte; with the empty
                // list returned by the base getPermTypeList no checkbox is set.
                byte permVal=detailRecord.getPermVal();
                for(DimMembPermType permType:permTypeList){
                    if(permType.hasPerm(permVal)){
                        row.set(permType.getBoxKey(),Boolean.TRUE);
                    }else {
                        row.set(permType.getBoxKey(),Boolean.FALSE);
                    }
                }
            }
            // The entry cache update and the view refresh are both needed because rows were added
            // directly to the collection rather than through the model's row API.
            this.getModel().updateEntryCache(entryEntity);
            this.getView().updateView(membentryentity);
        }
        // The load time is kept in the page cache and handed to ModifiedCheck at save, so it is
        // refreshed even when no record was found.
        getOrCachePermInitTime(TimeServiceHelper.now());
    }

    /**
     * Hook letting subclasses filter detail lines for the given user before display; does nothing
     * here.
     */
    protected void filterMembPermRecord(DimMembPermRecord permRecord,UserInfoOnPage userInfo){

    }

    /**
     * Sets or clears the "recordChanged" page-cache flag; presence of the key, not its value, is
     * what hasRecordChanged tests.
     */
    protected void markRecordChanged(boolean changed){
        if(changed){
            this.getPageCache().put("recordChanged","true");
        }else {
            this.getPageCache().remove("recordChanged");
        }
    }

    protected boolean hasRecordChanged(){
        return this.getPageCache().get("recordChanged")!=null;
    }

    /**
     *  获得最后一次选择的用户信息
     * @return
     *
     */
    private UserInfoOnPage getLastUserInfo(){

        // Finds the user grid row whose "eusers" id matches the cached focus user and builds a
        // UserInfoOnPage with its row index; returns null when no row matches.
        Long lastFocusUser=this.getLastUserId();
        UserInfoOnPage userInfo=null;
        if(lastFocusUser!=null){
            DynamicObjectCollection entryRows=this.getModel().getEntryEntity(userentry);
            // The index counts every row, including rows without a user, so it stays a valid grid
            // position for rollbackCondition.
            int index=0;
            for(DynamicObject row:entryRows){
                DynamicObject user = row.getDynamicObject("eusers");
                if(user!=null){
                    if(lastFocusUser.equals(user.getLong("id"))){
                        String userType = row.getString("etype");
                        boolean isUserGroup ="bos_usergroup".equals(userType);
                        userInfo = new UserInfoOnPage(user.getLong("id"), user.getString("number"), user.getString("name"),isUserGroup,index);
                        break;
                    }
                }
                index++;
            }

        }
        return userInfo;
    }

    /**
     * Loads the stored main record using the cached conditions rather than the live fields,
     * choosing the MANAGER group on manage forms and DATA otherwise.
     */
    protected DimMembPermRecord getPermRecord(UserInfo userInfo){
        Long modelId=getLastModelId();
        String currentDimNum=getLastDimNum();
        Long bizCtrlRangeId=getLastBCRId();
        boolean isManagerForm=isManageForm();
        Dimension dimension=ModelCacheContext.getOrCreate(modelId).getDimension(currentDimNum);

        // The dimension is resolved by number through the model cache; its id, not its number,
        // identifies the record.
        DimMembPermRecord permRecord=MembPermRecordUtil.getMainPermRecord(modelId,bizCtrlRangeId,
                    dimension.getId(),userInfo.getId(),isManagerForm? PermGroupEnum.MANAGER:PermGroupEnum.DATA);
        return permRecord;
    }

    /**
     * Live value of the dimension combo, which may differ from the cached last dimension while a
     * switch is pending.
     */
    protected String getCurrentDimNum(){

        return  (String)this.getValue(dimListKey,null);
    }


    /**
     * False when no model is chosen, otherwise asks ModelServiceHelper whether the model is BGMD.
     */
    public boolean currentModelIsBGMD(){
        Long currentModelId=getCurrentModelId();
        return !currentModelId.equals(0L)&&ModelServiceHelper.isBGMDModel(currentModelId);
    }

    /**
     * Business control ranges matter only on data forms, and only for BGMD models or new-EB forms.
     */
    protected boolean needCheckBCR(){
        return !isManageForm()&&(currentModelIsBGMD()||isNewEbForm());
    }


    /**
     * 加载体系下的维度
     */
    protected void updateDimList(boolean setDefault){
            //加载维度
        List<DimensionInfo> dimListToShow=getDimListToShow();
        // Rebuilds the dimension combo items from getDimListToShow, using the dimension number as
        // the item value.
        ComboEdit comboEdit=(ComboEdit)getControl(dimListKey);
        List<ComboItem> items=new ArrayList<>(dimListToShow.size());
        for(DimensionInfo dimensionInfo:dimListToShow){
            items.add(new ComboItem(new LocaleString(dimensionInfo.getName()),dimensionInfo.getNumber()));
        }
        comboEdit.setComboItems(items);
        // With setDefault and at least one dimension, the first one is selected and the dimension
        // change is applied, which also reloads the member entry.
        if(setDefault&&dimListToShow.size()>0){
            selectDim(dimListToShow.get(0).getNumber());
            handleConditionChanged(PermConditionType.DIMENSION);
        }else {
            // Otherwise the combo is cleared and the cached dimension becomes an empty string.
            selectDim(null);
        }
    }

    /**
     * Writes the dimension field without triggering propertyChanged and caches the number, using
     * an empty string for null because a null argument would read the cache instead of writing it.
     */
    protected void selectDim(String dimNum){
        // The flag must be reset right after setValue; leaving it set would make every later edit
        // on the form be ignored.
        setNoNeedResponseChange(true);
        this.getModel().setValue(dimListKey,dimNum);
        setNoNeedResponseChange(false);
        getOrCacheLastDimNum(dimNum==null?"":dimNum);
    }



    /**
     * Applies a new model: both entries are cleared and the user and range caches reset to 0L
     * before the dimension list is rebuilt.
     */
    protected void dealModelChange(){
        this.cleanUserEntry();
        this.cleanMembEntry();
        getOrCacheLastModel(this.getModelId());
        // Resetting to 0L rather than null matters, since null would only read the old value back.
        getOrCacheLastFocusUser(0L);
        getOrCacheLastBCRId(0L);

        // The new-EB mark must be set before updateDimList, because getDimListToShow reads
        // isNewEbForm to hide the internal company dimension.
        this.update4NewEb();

        // Selecting the first dimension here also triggers the member entry reload.
        this.updateDimList(true);
        // Stores the model and range as the user's last choice for the next time the form opens.
        UserSelectUtil.saveUserSelectWhenBizModelChange(this.getView(),getLastModelId(),getLastBCRId());
    }

    /**
     * Records whether the chosen model is a new-EB model; the mark is later read through
     * isNewEbForm.
     */
    protected void update4NewEb(){
        Long modelId = getModelId();

        boolean newEbModel = NewEbAppUtil.isNewEbModel(modelId);
        markNewEbForm(newEbModel);

    }

    /**
     * Read-only accessors for the cached conditions; each passes null so nothing is written, and
     * returns the default when the cache is empty.
     */
    protected Long getLastUserId(){
        return getOrCacheLastFocusUser(null);
    }

    protected Long getLastModelId(){
        return getOrCacheLastModel(null);
    }

    protected String getLastDimNum(){
        return getOrCacheLastDimNum(null);
    }

    protected Long getLastBCRId(){
        return getOrCacheLastBCRId( null);
    }

    /**
     * Writers and readers for each cached condition; Long values default to 0L and the dimension
     * to an empty string.
     */
    protected Long getOrCacheLastBCRId(Long bizCtrlRangeId){
        return getOrSetLastCondition(lastBCRCache,bizCtrlRangeId,0L);
    }

    protected Long getOrCacheLastFocusUser(Long userId){
        return getOrSetLastCondition(lastUserCache,userId,0L);
    }

    protected Long getOrCacheLastModel(Long modelId){
        return getOrSetLastCondition(lastModelCache,modelId,0L);
    }

    protected String getOrCacheLastDimNum(String dimNumber){
        return getOrSetLastCondition(lastDimCache,dimNumber,"");
    }


    /**
     * Removes all user rows from the model.
     */
    protected void cleanUserEntry(){
        this.getModel().deleteEntryData(userentry);
    }

    /**
     * Removes all member rows; any unsaved checkbox edits are lost.
     */
    protected void cleanMembEntry(){
       this.getModel().deleteEntryData(membentryentity);
    }



    /**
     * Shared tail of every condition change: clear the member entry, reload it when all conditions
     * are set, and clear the changed flag since the grid now matches storage.
     */
    protected void checkAndInitMembEntry(){

        this.cleanMembEntry();
        if(this.selectedAllCondition()){
            this.initPermRecorEntry();
        }
        // Cleared even when nothing was loaded, because the cleared grid no longer holds unsaved
        // edits.
        markRecordChanged(false);
    }


    /**
     * 返回要展示给当前形态的维度列表
     * @return
     */
    protected List<DimensionInfo> getDimListToShow(){
        List<DimensionInfo> dimList = new ArrayList<>(16);
        Long modelId = getModelId();
        // No model yields an empty list, so the dimension combo ends up without items.
        if (!modelId.equals(0L)) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            Long bizCtrlRangeId = getBizCtrlRangeId();
            List<Dimension> dimensionList;
            // Manage forms and EB-built models show every dimension; other data forms only show
            // dimensions of the business model, which the base getBizCtrlRangeId reports as 0L.
            if(isManageForm()||modelCacheHelper.getModelobj().isModelByEB()){
                dimensionList=modelCacheHelper.getDimensionList();
            }else {
                dimensionList=modelCacheHelper.getDimensionListByBusModel(bizCtrlRangeId);
            }
            boolean isNewEb=isNewEbForm();
            for (Dimension dim : dimensionList) {
                String dimNum=dim.getNumber();
                // Process and Scenario are never offered; InternalCompany is hidden only on new-EB
                // forms.
                if(SysDimensionEnum.Process.getNumber().equals(dimNum)||
                        SysDimensionEnum.Scenario.getNumber().equals(dimNum)||
                        (isNewEb&& SysDimensionEnum.InternalCompany.getNumber().equals(dimNum))
                ){
                    continue;
                }
                DimensionInfo dimensionInfo = new DimensionInfo(dim.getId(), dimNum, dim.getName());
                dimList.add(dimensionInfo);
            }
        }

        return dimList;
    }

    /**
     * Switches suppression on or off; see the field comment for the meaning of null and "false".
     */
    protected void setNoNeedResponseChange(boolean noNeed){
       if(noNeed){
           dealPropChanged="false";
        }else {
           dealPropChanged=null;
        }
    }

    /**
     * True when no programmatic write is in progress.
     */
    protected boolean needResponseChange(){
        return dealPropChanged==null;
    }

    /**
     * Permission types shown as checkbox columns; the base returns an empty list, so subclasses
     * must override it to show or save any rights.
     */
    protected List<DimMembPermType> getPermTypeList(){
        return new ArrayList<>(16);
    }

    /**
     * Dispatches toolbar items; unknown keys fall through the switch without action.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey=evt.getItemKey();
        switch (itemKey) {
            case "baritem_save":
                this.handleSaveData(null);
                break;

            case "adduser" :    //加用户
                showUserOrGroupForm("bos_user", "addBaseUser");
                break;

            case "addusergroup":   //加用户组
                showUserOrGroupForm("bos_usergroup", "addBaseUserGroup");
                break;

            case "deluser" :    //删用户
                dealDelUser();
                break;
            case "btn_showpermsearch":
                showMembPermSearchForm();
                break;

            case "btn_permcopy":
                showPermCopy();
                break;

            case "selectmember":
                dealAddDimMemb();
                break;

            case "delmember":
                this.handDelPermRecord();
                break;

            case "import":
                showImportForm();
                break;

            case "export":
                exportExcel();
                break;

            case "btn_reflesh":
                this.dealConditionChange(PermConditionType.REFLESH);
                break;

            // Rebuilding old permission records is destructive, so it only runs after the user
            // answers Yes in confirmCallBack.
            case "updatetest":
                this.getView().showConfirm(ResManager.loadKDString("将重新升级旧权限记录，是否继续？","DimMembPermBasePlugin_23","epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,new ConfirmCallBackListener("updateOldPerm",this));
                break;
            case "baritem_close":
                this.handleClose();
                break;
        }
    }


    /**
     * Closing with unsaved edits and a valid target user asks first; the "close" answer closes
     * only on Yes.
     */
    private void handleClose(){

        if(this.hasRecordChanged()&&canSave()){
            this.getView().showConfirm(ResManager.loadKDString("权限值已发生修改，是否继续退出？","DimMembPermBasePlugin_15","epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,new ConfirmCallBackListener("close",this));
        }else {
            this.getView().close();
        }
    }



    /**
     * Deletes the main permission records of every model found in the old permission table and
     * re-runs the upgrade service to rebuild them.
     */
    private void updateOldPerm(){
        List<Long> modelIds;
        MainRecordSqlBuilder sqlBuilder=new MainRecordSqlBuilder();

        // Model ids come from a distinct query over the old table, so models without old records
        // keep their current records.
        modelIds=getAllModelIdOnOldPerm();
        sqlBuilder.setModelsFilter(modelIds);

        Set<Long> mainIds=MembPermRecordUtil.getMainIds(sqlBuilder);
        // Existing main records of those models are deleted first so the upgrade does not create
        // duplicates.
        MembPermRecordUtil.delPermRecord(null,mainIds);
        UpdateRecordHelper.delRecord("DimMembPermUpdateServiceImpl");
        // Clearing the upgrade record for this service lets it run again; the four empty strings
        // are its call arguments.
        UpgradeResult result=(UpgradeResult) DispatchServiceHelper.invokeBizService("epm", "eb","DimMembPermUpdateService","beforeExecuteSqlWithResult",new Object[]{"","","",""});
        // A null result is reported as success, the same as an explicit success flag.
        if(result==null||result.isSuccess()){
            this.getView().showSuccessNotification(ResManager.loadKDString("升级成功","DimMembPermBasePlugin_24","epm-eb-formplugin", new Object[0]));
        }else {
            CommonServiceHelper.handleLog(log,"updateOldPerm",result.getErrorInfo());
            this.getView().showSuccessNotification(ResManager.loadKDString("升级失败","DimMembPermBasePlugin_25","epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Collects each distinct model id present in the old permission table.
     */
    private  List<Long>  getAllModelIdOnOldPerm(){
        List<Long> modelIds=new LinkedList<>();
        // The DataSet is closed by try-with-resources, releasing the query even if reading a row
        // throws.
        try(DataSet dataSet=  DB.queryDataSet("getAllModelIdOnOldPerm", BgBaseConstant.epm,"select distinct  fmodel  from t_eb_dataperm")){
            for(Row row:dataSet){
                modelIds.add(row.getLong("fmodel"));
            }
        }
        return modelIds;
    }


    /**
     * Needs at least one selected user row; removal only starts when the selection includes the
     * currently cached user.
     */
    private void dealDelUser(){
        EntryGrid userEntity= this.getControl(userentry);
        int [] rowIndexs=userEntity.getEntryState().getSelectedRows();
        if(rowIndexs.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要删除的行","EbDataPermPlugin_1","epm-eb-formplugin", new Object[0]));
        }else {
            Long lastUserId=getLastUserId();
            boolean contains=false;
            // Stops at the first selected row that holds the cached user; other selected rows do
            // not matter.
            for(int index:rowIndexs){
                DynamicObject userRow=this.getModel().getEntryRowEntity(userentry,index);
                Long userId=getUserIdOnEntryRow(userRow);
                if(lastUserId.equals(userId)){
                   contains=true;
                   break;
                }
            }
            // When the cached user is not in the selection, nothing further is done here.
            if(contains){
                dealConditionChange(PermConditionType.UESRDEL);
            }
        }
    }


    /**
     * Opens a multi-select member picker for the current dimension after checking that a
     * dimension, a user and a still-existing user row are present; the choice returns under
     * "dimMembSelect".
     */
    private void dealAddDimMemb(){

        String currentDimNum=getCurrentDimNum();
        if(isEmptyStr(currentDimNum)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度","DimMembPermBasePlugin_16","epm-eb-formplugin", new Object[0]));
            return;
        }
        Long lastUserId=getLastUserId();
        if(isEmpty(lastUserId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择用户/用户组","DimMembPermBasePlugin_17","epm-eb-formplugin", new Object[0]));
            return;
        }
        // The cached user id can outlive its row, so the row is looked up again before opening the
        // picker.
        UserInfoOnPage lastUserInfo=getLastUserInfo();
        if(lastUserInfo==null){
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的用户/用户组信息已过时，请检查是否已被删除。","DimMembPermBasePlugin_13","epm-eb-formplugin", new Object[0]));
            return;
        }
        List<String> memberFilter=this.getMemberFilter(currentDimNum);
        CloseCallBack closeCallBack=new CloseCallBack(this,"dimMembSelect");

        Long modelId=this.getModelId();
        Long busModelId=this.getBizCtrlRangeId();

        MemberF7Parameter f7Param= NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId,currentDimNum), ListSelectedRow.class.getName());
        // Scopes the picker to the business model when one is set.
        if (IDUtils.isNotNull(busModelId)) {
            f7Param.setBusModelId(busModelId);
            // Account members are further limited to the data sets of that business model.
            if(SysDimensionEnum.Account.getNumber().equals(currentDimNum)){

                f7Param.setDatasetIds(BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId()));
            }
        }
        // The view id is looked up even when no business model is set; the helper decides what a 0
        // id yields.
        f7Param.setViewId(DatasetServiceHelper.getViewIdByBusModelIdOfDim(busModelId,currentDimNum));


        // Permission verification in the picker is off, since this form assigns rights and must
        // see members the granter may not use.
        f7Param.setVerifyPermission(false);
        // Analysis members are offered only on data forms, not on the manage form.
        f7Param.setShowAnalyseMember(!this.isManageForm());
        if (memberFilter != null) {
            f7Param.addCustomFilter(new QFilter("number", "in", memberFilter));
        }
        // Root members can be picked and the tree is shown uncut.
        f7Param.setCanSelectRoot(true);
        f7Param.setCutTree(false);
        NewF7Utils.openF7(getView(), f7Param,closeCallBack);

    }

    /**
     * Optional list of member numbers the picker is limited to; null, as here, means no limit.
     */
    protected List<String> getMemberFilter(String currentDimNum){
        return null;
    }


    /**
     * Opens the permission copy dialog with the cached user as the source, after checking for a
     * model, model root rights of the current user, a source user and its grid row.
     */
    private void showPermCopy(){
        Long modelId=this.getModelId();
        Long targetUId=getLastUserId();
        if(isEmpty(modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系","DimMembPermBasePlugin_18","epm-eb-formplugin", new Object[0]));
            return;
        }
        // Only users with root permission on the model may copy permissions.
        if(!ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(),modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("非体系管理员，不可进行权限复制","DimMembPermBasePlugin_19","epm-eb-formplugin", new Object[0]));
            return;
        }
        if(isEmpty(targetUId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源用户/用户组","DimMembPermBasePlugin_20","epm-eb-formplugin", new Object[0]));
            return;
        }
        UserInfoOnPage lastUserInfo=getLastUserInfo();
        if(lastUserInfo==null){
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的用户/用户组信息已过时，请检查是否已被删除。","DimMembPermBasePlugin_13","epm-eb-formplugin", new Object[0]));
            return;
        }
        PermGroupEnum permGroupEnum=this.isManageForm()?PermGroupEnum.MANAGER:PermGroupEnum.DATA;
        FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.setFormId("eb_dimensionpermcopy");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadResFormat("维度成员%1权限复制","DimMembPermBasePlugin_21","epm-eb-formplugin",new Object[]{permGroupEnum.getName()}));
        PermCopyFormParam formParam=new PermCopyFormParam();
        formParam.setPermGroup(permGroupEnum);
        formParam.setModelId(modelId);
        formParam.setSourceUserId(targetUId);
        // The dialog receives the permission group, model, source user and whether the model is an
        // old EB model as one JSON string.
        formParam.setEbModel(ModelServiceHelper.isOldEbModel(modelId));
        formShowParameter.setCustomParam("sourceInfo", SerializationUtils.toJsonString(formParam));
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"permCopy"));
        this.getView().showForm(formShowParameter);

    }


    /**
     * Opens the permission report in a new tab with the form type and, when a user row is
     * selected, its type and id.
     */
    private void showMembPermSearchForm(){

        ReportShowParameter reportShowParameter=new ReportShowParameter();
        Map<String, Object> paramMap=new HashMap<>(16);
        String formType=getFormType();
        paramMap.put("formType",formType);

        EntryGrid entryGrid=this.getControl(userentry);
        int [] selectRows=entryGrid.getSelectRows();
        DynamicObjectCollection entryRows= this.getModel().getEntryEntity(userentry);
        // Each selected row overwrites the same keys, so with several selected rows the last one
        // is sent.
        for(int selectRow:selectRows){
            DynamicObject dynamicObject=entryRows.get(selectRow);
            DynamicObject user=dynamicObject.getDynamicObject("eusers");

            if(user!=null){
                String userType=dynamicObject.getString("etype");
                paramMap.put("userType",userType);
                paramMap.put("userId",user.getLong("id"));
            }
        }

        String caption= ResManager.loadKDString("维度管理权限查询", "DimMembPermBasePlugin_3","epm-eb-formplugin", new Object[0]);
        if("member".equals(formType)){
            caption=ResManager.loadKDString("成员数据权限查询", "DimMembPermBasePlugin_4","epm-eb-formplugin", new Object[0]);
        }
        reportShowParameter.setCaption(caption);
        reportShowParameter.setCustomParams(paramMap);
        reportShowParameter.setFormId("eb_userpermreport");
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(reportShowParameter);
    }


    /**
     * Opens the user or group list picker with a selection filter; a model must be chosen first
     * because the filter needs its managers.
     */
    private void showUserOrGroupForm(String entityType,String callBackKey){
       if(!checkModel()){
            return;
        }

        ListShowParameter listShowParameter=ShowFormHelper.createShowListForm(entityType,true);
        addUserAndGroupFilter(entityType,listShowParameter);
        listShowParameter.setCloseCallBack(new CloseCallBack(this,callBackKey));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Shows a tip and returns false when no model is chosen.
     */
    protected boolean   checkModel(){
        Long modelId=this.getModelId();
        if(modelId.longValue()==0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "EbDataPermPlugin_3", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    public  Long getCurrentModelId(){
      return  this.getModelId();
    }


    /**
     * Generic read-or-write on the page cache: a null condition reads and deserializes the value
     * under key, returning defaultVal when absent; a non-null condition is serialized, stored and
     * returned. Example: getOrCacheLastModel(null) on a new page returns 0L, and
     * getOrCacheLastModel(42L) stores 42 and returns it.
     */
    protected <T> T getOrSetLastCondition(String key,T contition,T defaultVal){
        if(contition==null){

            String cacheStr=this.getPageCache().get(key);
            if(!isEmptyStr(cacheStr)){
                contition=(T)SerializationUtils.deSerializeFromBase64(cacheStr);
            }else {
                contition=defaultVal;
            }
        }else {
            this.getPageCache().put(key,SerializationUtils.serializeToBase64(contition));
        }
      return contition;
    }

    /**
     * Business control range id used for dimension lists and the member picker; 0L here,
     * subclasses return the live value.
     */
    protected Long getBizCtrlRangeId(){
        return 0L;
    }

    /**
     * Routes returned data from child forms by the action id set when they were opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey=closedCallBackEvent.getActionId();
        Object backData=closedCallBackEvent.getReturnData();
        // A closed dialog without return data, such as a cancelled picker, is ignored.
        if(backData==null){
            return;
        }
        switch (actionKey){

            case "addBaseUser":
                showBackUsers("bos_user",backData);
                break;

            case "addBaseUserGroup":
                showBackUsers("bos_usergroup",backData);
                break;

            case "permCopy":
                afterCopyPerm(backData);
                break;
            case "dimMembSelect":
                addDimMember(backData);
                break;
            case "dataImport":
                showDataImportTips(backData);
                break;
        }
    }

    /**
     * 导入成功
     * @param backData
     */
    private void showDataImportTips(Object backData) {
        //导入成功提示信息
        String msg = ResManager.loadKDString("导入成功。", "DimMembPermBasePlugin_10", "epm-eb-formplugin");
        // The import form returns either its success text or an error text; only an exact match
        // with the localized success message counts as success.
        if (StringUtils.equals(msg, String.valueOf(backData))) {
            this.getView().showSuccessNotification(msg);
        } else {
            this.getView().showTipNotification(String.valueOf(backData));
        }
        //刷新分录，有修改时先询问是否保存
        this.dealConditionChange(PermConditionType.REFLESH);
    }

    /**
     * Appends picked members to the member entry, skipping members already present and reporting
     * when some were skipped.
     */
    private void addDimMember(Object backData){
        ListSelectedRowCollection selectedRows=(ListSelectedRowCollection)backData;
        IDataModel dataModel=this.getModel();
        // Values are written in init mode so the setValue calls below do not fire propertyChanged
        // for each cell; endInit is needed on every path, hence the early call before returning.
        dataModel.beginInit();
        int backRowCount=selectedRows.size();
        // An empty return leaves the grid unchanged.
        if(backRowCount==0){
            dataModel.endInit();
            return;
        }
        DynamicObjectCollection existRows=dataModel.getEntryEntity(membentryentity);
        Set<Long> existMembIds=new HashSet<>(existRows.size());
        existRows.forEach(row->{existMembIds.add(row.getLong("membid"));});
        // Duplicates are checked only against rows already in the grid, using the picked primary
        // key as member id.
        selectedRows.removeIf(backRow->existMembIds.contains(backRow.getPrimaryKeyValue()));

        int rowCount=selectedRows.size();

        if(rowCount>0){
            // New rows are created in one batch and filled in the order the picker returned them.
            int[] newRowIndexs=dataModel.batchCreateNewEntryRow(membentryentity,rowCount);
            int count=0;
            for(int index:newRowIndexs){
                ListSelectedRow selectedRow=selectedRows.get(count++);
                if(selectedRow==null){
                    continue;
                }
                dataModel.setValue("membnum",selectedRow.getNumber(),index);
                dataModel.setValue("membname",selectedRow.getName(),index);
                dataModel.setValue("membid",selectedRow.getPrimaryKeyValue(),index);
            }
            markRecordChanged(true);
        }

        dataModel.endInit();
        this.getView().updateView(membentryentity);
        // Example: 5 members picked, 2 already listed, so 3 rows are added and, since 5 differs
        // from 3, the duplicate message is shown.
        if(backRowCount!=rowCount){
            this.getView().showMessage(ResManager.loadKDString("维度成员存在重复选择记录，已经跳过","DimMembPermBasePlugin_14","epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * 显示选择回来的用户
     * @param userType
     * @param backData
     */
    private void showBackUsers(String  userType,Object backData){
       // Adds one user row per picked user or group, all with the same entity type.
       ListSelectedRowCollection selectedRows=(ListSelectedRowCollection)backData;
       List<Object> selectIds=new ArrayList<>(16);
       selectedRows.forEach(row->{
           selectIds.add(row.getPrimaryKeyValue());
       });
        IDataModel dataModel= this.getModel();
        DynamicObjectCollection userRows= dataModel.getEntryEntity(userentry);
        int counts=userRows.size();
        // A single row without a type is treated as a blank row and removed, so new rows start at
        // index 0.
        if(counts==1){
            if(userRows.get(0).getString("etype")==null){
                dataModel.deleteEntryData(userentry);
                counts=0;
            }
        }

        dataModel.batchCreateNewEntryRow(userentry,selectIds.size());

        // Rows are filled from index counts onward; example: 2 existing rows and 3 picks fill rows
        // 2, 3 and 4 with picks 0, 1 and 2.
        for(int i=counts;i<counts+selectIds.size();i++){
            this.getModel().setValue("etype",userType,i);
            this.getModel().setValue("eusers",selectIds.get(i-counts),i);
        }

        //当用户行为0，新增的用户选择第一行，并执行行切换
        if(counts<=0&&selectIds.size()>0){
            // When the grid was empty before, the first new row is selected and a user switch is
            // run so its permissions load at once.
            EntryGrid userEntry=(EntryGrid)this.getControl(userentry);
            userEntry.selectRows(0,true);
            dealConditionChange(PermConditionType.USERCHAHNGE);
        }
    }

    /**
     * Any non-empty return from the copy dialog is shown as a successful copy.
     */
    private void afterCopyPerm(Object backData){
        if(notEmpty(backData)){
            this.getView().showSuccessNotification(ResManager.loadKDString("权限复制成功","EbDataPermPlugin_30","epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * Form type string sent to the report and import forms and compared when exporting; subclasses
     * override it.
     */
    public String getFormType() {//权限类型
        return "manager";
    }


    /**
     * True here, so the base behaves as the manage form; subclasses return false for data
     * permission forms.
     */
    protected  boolean isManageForm(){
        return true;
    }


    /**
     * Saves the current member entry: checks run first and save plus post-save steps run only if
     * none cancelled. The returned args let callers see whether saving was cancelled and whether a
     * pending condition switch must be rolled back.
     */
    public PermSaveArgs handleSaveData(String callBackKey){
        PermSaveArgs permSaveArgs=new PermSaveArgs();
        permSaveArgs.setCallBackKey(callBackKey);
        this.checkBeforeSave(permSaveArgs);
        if(!permSaveArgs.isCancel()){
            this.savePerm(permSaveArgs);
            this.afterSave(permSaveArgs);
        }
        return permSaveArgs;
    }


    /**
     * Hook for preparing data before saving; empty here.
     */
    protected void preDataBeforeSave(PermSaveArgs args){

    }

    /**
     * Fills the args with the cached conditions, then runs the checkers in order and stops at the
     * first failing one.
     */
    protected void checkBeforeSave(PermSaveArgs args){

        selectBaseCondition(args);

        List<IMembPermSaveCheck> checktorList= getChecktorList();
        // Order matters: base conditions, then manager rules, data change, concurrent modification
        // and finally same-record checks.
        for(IMembPermSaveCheck checktor:checktorList){
            if(!checktor.check(args,this.getView(),this.getModel())){
                args.setCancel(true);
                // Error messages take priority over confirmations; only the first message of
                // either list is shown.
                if(args.getCheckErrorMsg().size()>0){
                    this.getView().showTipNotification(args.getCheckErrorMsg().get(0));
                }else if(args.getConfirmMsg().size()>0){
                    ShowConfirmInfo showConfirmInfo=args.getConfirmMsg().get(0);
                    this.getView().showConfirm(showConfirmInfo.getMessage(), MessageBoxOptions.YesNo,new ConfirmCallBackListener(showConfirmInfo.getCallBackKey(),this));
                }
                // A checker may ask for a follow-up action, which subclasses handle in
                // dealCallBackAfterCheck.
                if(args.getCallBackActionKey()!=null){
                    this.dealCallBackAfterCheck(args.getCallBackActionKey());
                }
                // Later checkers are not run once one has failed.
                return;
            }
        }
    }

    /**
     * Hook run when a failing checker sets a callback action key; empty here.
     */
    protected void dealCallBackAfterCheck(String actionKey){

    }

    /**
     * Copies the cached conditions, not the live fields, into the args so the save targets what
     * the grid was loaded for.
     */
    protected void selectBaseCondition(PermSaveArgs args){
        Long bizCtrlRangeId=getLastBCRId();
        String currentDimNum=getLastDimNum();
        Long modelId=getLastModelId();
        Long targetPersonId=getLastUserId();
        args.setModelId(modelId);
        args.setDimNum(currentDimNum);
        args.setTargetUserId(targetPersonId);
        args.setBizCtrlRangeId(bizCtrlRangeId);
        args.setCurrentUserId(UserUtils.getUserId());
        args.setManagerForm(this.isManageForm());
        // Pending deleted rows travel with the args so their stored entries can be removed by the
        // save.
        args.setDeledRowsInfo(getOrCacheDelRows(null));
    }

    /**
     * Builds a fresh checker list on each save, giving them the changed flag, the cached load time
     * and the permission types.
     */
    protected List<IMembPermSaveCheck> getChecktorList(){
        List<IMembPermSaveCheck> checkList=new ArrayList<>();
        checkList.add(new BaseConditionCheck());
        checkList.add(new NoManagerCheck());
        checkList.add(new DataChangedCheck(this.hasRecordChanged()));
        checkList.add(new ModifiedCheck(getOrCachePermInitTime(null)));
        checkList.add(new SamePermRecordCheck(getPermTypeList()));
        return checkList;
    }



    /**
     * Read-or-write of the entry load time, stored as epoch milliseconds; on read with nothing
     * cached it returns the current time without storing it.
     */
    private Date getOrCachePermInitTime(Date initTime){
        if(initTime==null){
            String cacheStr=this.getPageCache().get("permInitTime");
            if(isEmptyStr(cacheStr)){
                initTime=TimeServiceHelper.now();
            }else {
                initTime=new Date(Long.parseLong(cacheStr));
            }
        }else {
            this.getPageCache().put("permInitTime",String.valueOf(initTime.getTime()));
        }
        return initTime;
    }


    /**
     * Writes the record prepared in the args for the cached user; nothing is written when that
     * user's row is gone.
     */
    private void savePerm(PermSaveArgs args){
        UserInfoOnPage currentUserInfo=getLastUserInfo();
        if(currentUserInfo==null){
           return;
        }

        DimMembPermRecord toSavePermRecrod=args.getToSavePermRecrod();
        // Subclasses may merge data from the previously stored record before writing.
        fillOldRecord(args,toSavePermRecrod,currentUserInfo);

        Set<Long> refBizCtrlRangeIds=args.getRefBizCtrlRangeIds();
        Set<Long> refMainRecoredIds=args.getRefMainRecordIds();
        // The referenced main record ids and range ids from the args are passed along, together
        // with whether the target is a group.
        MembPermRecordUtil.savePermRecord(refMainRecoredIds,refBizCtrlRangeIds,currentUserInfo.getId(),currentUserInfo.isUserGroup(),toSavePermRecrod);


    }

    /**
     * Hook for filling the record to save from the old one; empty here.
     */
    protected void fillOldRecord(PermSaveArgs args,DimMembPermRecord toSavePermRecrod,UserInfoOnPage currentUserInfo){

    }


    /**
     * Success is announced only when the checkers left no error messages.
     */
    protected void afterSave(PermSaveArgs args){

        if(args.getCheckErrorMsg().isEmpty()){
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EbDataPermPlugin_9", "epm-eb-formplugin", new Object[0]));
        }
        markRecordChanged(false);
        this.getOrCachePermInitTime(TimeServiceHelper.now());
        // After saving, the edited state is reset: changed flag cleared, load time renewed and the
        // deleted-row map emptied.
        this.getOrCacheDelRows(new HashMap<>(16));
    }


    /**
     * Routes confirmation answers by callback key; prefixed keys carry the pending condition type
     * after the underscore.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackKey =messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result=messageBoxClosedEvent.getResult();
        boolean yes=messageBoxClosedEvent.getResult()== MessageBoxResult.Yes;
        // Prefixed keys are handled for both Yes and No, because No must still apply the pending
        // condition.
        if(callBackKey.startsWith("saveForConditionChanged_")){
            this.dealConditionChangeCallBack(callBackKey,result);
        }else if("DelPermRecord".equals(callBackKey)&&yes){
            this.delPermRecordRow();
        }else if(callBackKey.startsWith("overwriteToSave_")){
            this.handleOverWriteToSave(yes,callBackKey);
        }else if("close".equals(callBackKey)&&yes){
            this.getView().close();
        }else if("showImportForm".equals(callBackKey)){
            if(yes){
                this.handleSaveData(null);
            }else {
                this.handleConditionChanged(PermConditionType.REFLESH);
            }
        }else if("updateOldPerm".equals(callBackKey)&&yes){
            this.updateOldPerm();
        }
    }

    /**
     * Handles the overwrite confirmation: on Yes the load time is set to now and the save is
     * retried; any condition named in the key suffix is then applied whatever the answer.
     */
    private void  handleOverWriteToSave(boolean isContinue,String callBackKey){
        callBackKey=callBackKey.replace("overwriteToSave_","");
        if(isContinue){
            this.getOrCachePermInitTime(TimeServiceHelper.now());
            this.handleSaveData(null);
        }
        PermConditionType conditionType=PermConditionType.getConditionType(callBackKey);
        if(conditionType!=null){
            this.handleConditionChanged(conditionType);
        }
    }


    /**
     * Completes a condition switch after the save prompt: Yes saves first, No discards edits by
     * reloading.
     */
    private void dealConditionChangeCallBack(String callBackKey,MessageBoxResult result){
        String conditionKey=callBackKey.replace("saveForConditionChanged_","");
        PermConditionType conditionType=PermConditionType.getConditionType(conditionKey);
        if(conditionType!=null){

            PermSaveArgs permSaveArgs=null;
            // The condition key is passed as the save callback key so checkers can carry it into
            // later confirmations.
            if(result== MessageBoxResult.Yes){
                permSaveArgs=handleSaveData(conditionKey);
            }
            // A cancelled save leaves the condition as it was and, if asked, puts the field back;
            // a successful save or a No answer applies the new condition.
            if(permSaveArgs!=null&&permSaveArgs.isCancel()){
                if(permSaveArgs.isRollbackCondition()){
                    this.rollbackCondition(conditionType);
                }
            }else {
                this.handleConditionChanged(conditionType);
            }
        }
    }

    /**
     * Writes the cached value back into the changed field or grid without triggering
     * propertyChanged again.
     */
    protected void rollbackCondition(PermConditionType conditionType){
        setNoNeedResponseChange(true);
        switch (conditionType){
            case MODEL:
                Long lastModelId=getLastModelId();
                this.getModel().setValue(modelKey,lastModelId);
                break;

            case USERCHAHNGE:
                UserInfoOnPage lastUserInfo=getLastUserInfo();
                if(lastUserInfo!=null){
                    EntryGrid entryGrid=this.getControl(userentry);
                    entryGrid.selectRows(lastUserInfo.getRowIndex());
                }
                break;

            case DIMENSION:
                String lastDimNum=getLastDimNum();
                this.getModel().setValue(dimListKey,lastDimNum);
                break;
        }
        // Suppression ends after the switch so later edits are handled normally.
        setNoNeedResponseChange(false);
    }


    /**
     * Entry point for every condition switch; with unsaved edits and a valid target user it asks
     * first and defers to dealConditionChangeCallBack, otherwise it applies the switch at once.
     */
    protected void dealConditionChange(PermConditionType conditionType){

        boolean peamChanged= hasRecordChanged();
        if(peamChanged&&canSave()){
            this.getView().showConfirm(ResManager.loadKDString("权限值已发生修改，是否保存？","DimMembPermBasePlugin_22","epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,new ConfirmCallBackListener("saveForConditionChanged_"+conditionType,this));
        }else {
            this.handleConditionChanged(conditionType);
        }
    }

    /**
     * Saving needs the cached user to still have a row in the user grid.
     */
    protected boolean canSave(){
        UserInfoOnPage lastUserInfo=getLastUserInfo();
        return lastUserInfo!=null;
    }


    /**
     * Runs the condition-specific handler and then reloads the member entry for the new
     * conditions.
     */
    protected void handleConditionChanged(PermConditionType conditionType){
        callConditionHandle(conditionType);
        checkAndInitMembEntry();
    }

    /**
     * REFLESH has no handler, so a refresh only reloads the member entry.
     */
    protected void callConditionHandle(PermConditionType conditionType){
        switch (conditionType){

            case MODEL:
                dealModelChange();
                break;

            case USERCHAHNGE:
                dealUserChange();
                break;

            case UESRDEL:
                dealRemoveUserRow();
                break;

            case DIMENSION:
                dealDimensionChange();
                break;
        }
    }

    /**
     * Deletes the focused user row, moves the selection one row up when possible and caches
     * whatever row is then focused.
     */
    private void dealRemoveUserRow(){
        EntryGrid entryGrid=this.getControl(userentry);
        int selectRow=entryGrid.getEntryState().getFocusRow();
        this.getModel().deleteEntryRow(userentry,selectRow);

        // When row 0 was removed no row is selected, so the cached user may become 0L.
        if(selectRow>0){
            entryGrid.selectRows(selectRow-1);
        }
        // Caching after the deletion keeps the cached user in step with the grid.
        cacheCurrentUser();
    }



    /**
     * Caches the dimension now in the combo, storing an empty string for null so the call writes
     * instead of reads.
     */
    protected void dealDimensionChange(){
        String currentDimNum=getCurrentDimNum();
        if (currentDimNum==null){
            currentDimNum="";
        }
        this.getOrCacheLastDimNum(currentDimNum);
    }

    /**
     * Returns false so the base form does not apply its own model check to this page.
     */
    @Override
    public boolean isCheckModel(){
        return false;
    }

    /**
     * Offers to save unsaved edits before importing; otherwise opens the import form at once.
     */
    private void showImportForm(){
        boolean peamChanged= hasRecordChanged();
        if(peamChanged&&canSave()){
            this.getView().showConfirm(ResManager.loadKDString("权限值已发生修改，是否保存？","DimMembPermBasePlugin_22","epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,new ConfirmCallBackListener("showImportForm",this));
        }else {
            doShowImportForm();
        }
    }

    /**
     * Opens the import dialog prefilled with the model, form type, chosen dimension, the selected
     * users and, on data forms, the business model; its result returns as "dataImport".
     */
    private void doShowImportForm(){
        FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.setFormId("eb_dimperm_import");
        Map<String, Object> paramMap=new HashMap<>(16);
        Long modelId=this.getModelId();
        if(modelId.longValue()!=0){
            paramMap.put(modelKey,this.getModelId());
        }
        // 设置权限类型
        String formType=getFormType();
        paramMap.put("formType",formType);
        // 设置选择的维度
        Object dimensioncombo = this.getModel().getValue(dimListKey);
        // The dimension is sent as its string value, which is the dimension number.
        if (dimensioncombo != null) {
            paramMap.put("dimensions", String.valueOf(dimensioncombo));
        }
        //设置选择的用户/用户组信息
        EntryGrid entryGrid = this.getControl(userentry);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(userentry);
        List<UserInfo> userInfoList = new ArrayList<>(entryRows.size());
        // Only selected user rows that reference a user or group are passed, serialized as a
        // Base64 list.
        for(int selectRow:selectRows){
            DynamicObject dynamicObject=entryRows.get(selectRow);
            DynamicObject user=dynamicObject.getDynamicObject("eusers");

            if(user!=null){
                String userType = dynamicObject.getString("etype");
                boolean isUserGroup = "bos_usergroup".equals(userType);
                UserInfo userInfo = new UserInfo(user.getLong("id"), user.getString("number"), user.getString("name"),isUserGroup);
                userInfoList.add(userInfo);
            }
        }
        if (!userInfoList.isEmpty()){
            paramMap.put("userInfoList",SerializationUtils.serializeToBase64(userInfoList));
        }

        String caption = null;
        // The caption stays null for form types other than "manage" and "member".
        if ("manage".equals(formType)) {   //维度管理权限
            caption = ResManager.loadKDString("维度管理权限引入", "DimMembPermBasePlugin_1","epm-eb-formplugin", new Object[0]);
        } else if ("member".equals(formType)) {
            //设置选择的业务模型
            DynamicObject bizModel = (DynamicObject) this.getModel().getValue(bizCtrlRange_key);
            if (bizModel != null) {
                paramMap.put("bizModel",bizModel.getLong("id"));
            }
            caption = ResManager.loadKDString("成员数据权限引入", "DimMembPermBasePlugin_2","epm-eb-formplugin", new Object[0]);
        }

        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParams(paramMap);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "dataImport"));
        this.getView().showForm(formShowParameter);
    }


    /**
     * Exports the selected member rows, or all rows when none are selected, into an Excel template
     * and offers it for download.
     */
    public void exportExcel(){

        EntryGrid entryGrid=this.getControl(membentryentity);
        int [] selectRows = entryGrid.getSelectRows();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(membentryentity);
        if(CollectionUtils.isEmpty(entryEntity)){
            this.getView().showTipNotification(ResManager.loadKDString("当前无可导出的数据", "DimMembPermBasePlugin_5","epm-eb-formplugin", new Object[0]));
            return ;
        }

       // Keyed by member id in grid order; a member listed twice keeps only its later rights.
       Map<Long,Map<String,Boolean>> dataMap=new LinkedHashMap<>(entryEntity.size());
       // Selected rows take priority over exporting the whole entry.
       if(selectRows.length>0){

           for (int selectRow : selectRows) {
               DynamicObject dynamicObject = entryEntity.get(selectRow);
               long id = dynamicObject.getLong("membid");
               Map<String, Boolean> permMap;

               // The manage form exports one flag; other forms export the inherit, read, write and
               // give flags.
               if ("manage".equals(getFormType())) {
                   permMap = new HashMap<>(1);
                   permMap.put("manage", Boolean.parseBoolean(dynamicObject.getString(DimMembPermType.MANAGER.getBoxKey())));
               } else {
                   permMap = new HashMap<>(4);
                   permMap.put("extends", (Boolean) dynamicObject.get(DimMembPermType.DATAPERMEXTENDS.getBoxKey()));
                   permMap.put("read", (Boolean) dynamicObject.get(DimMembPermType.READ.getBoxKey()));
                   permMap.put("write", (Boolean) dynamicObject.get(DimMembPermType.WRITE.getBoxKey()));
                   permMap.put("give", (Boolean) dynamicObject.get(DimMembPermType.GIVE.getBoxKey()));
               }
               dataMap.put(id, permMap);
           }
       }else {
           for (DynamicObject dynamicObject:entryEntity){
               long id=dynamicObject.getLong("membid");
               Map<String, Boolean> permMap;

               if("manage".equals(getFormType())){
                   permMap=new HashMap<>(1);
                   permMap.put("manage",Boolean.parseBoolean(dynamicObject.getString(DimMembPermType.MANAGER.getBoxKey())));
               }else {
                   permMap=new HashMap<>(4);
                   permMap.put("extends",(Boolean)dynamicObject.get(DimMembPermType.DATAPERMEXTENDS.getBoxKey()));
                   permMap.put("read",(Boolean)dynamicObject.get(DimMembPermType.READ.getBoxKey()));
                   permMap.put("write",(Boolean)dynamicObject.get(DimMembPermType.WRITE.getBoxKey()));
                   permMap.put("give",(Boolean)dynamicObject.get(DimMembPermType.GIVE.getBoxKey()));
               }
               dataMap.put(id,permMap);
           }
       }

       // A missing template yields null and nothing is downloaded.
       XSSFWorkbook sheets = fillPermInfo(dataMap);

       // IO errors while writing the workbook are rethrown as a system error.
       if(sheets!=null){
           try {
               InputStream inputStream = xssToInputSteam(sheets);
               downloadExportFile(inputStream);
           } catch (IOException e) {
               throw new KDException(e, BosErrorCode.systemError);
           }
       }

    }

    /**
     * Loads the template for the form type from the classpath, writes the localized headers and
     * fills in the data.
     */
    private XSSFWorkbook fillPermInfo(Map<Long,Map<String,Boolean>> dataMap) {

        String formType = getFormType();
        String path = "dimperm/memberdata_template.xlsx";
        if ("manage".equals(formType)) {
            path = "dimperm/dimensionmanage_template.xlsx";
        }
        // The template stream is closed by try-with-resources once the workbook has been read.
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(path)) {
            XSSFWorkbook workbook;
            if (inputStream != null) {
                XSSFWorkbook sheets = new XSSFWorkbook(inputStream);
                transSheetName(sheets,formType);
                workbook = doFillPermInfo(sheets,dataMap);
            } else {
                // Without a template, null is returned.
                workbook = null;
            }
            return workbook;
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Writes localized labels into the template's header area: row 0 holds the model label and the
     * Y, N and blank legend in columns 6 to 8, row 4 the column titles.
     */
    private void transSheetName(XSSFWorkbook sheets,String formType) {
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        //设置模型域
        XSSFRow modelRow = getOrCreateRow(sheetAt, 0);
        XSSFCell model = getOrCreateCell(modelRow, 0);
        model.setCellValue(getLocalName(modelKey));
        XSSFCell hintsPerm = getOrCreateCell(modelRow, 6);
        hintsPerm.setCellValue(String.format("Y:%s",ResManager.loadKDString("有权","DimMembPermImportPlugin_46", "epm-eb-formplugin")));
        XSSFCell noPerm = getOrCreateCell(modelRow, 7);
        noPerm.setCellValue(String.format("N:%s",ResManager.loadKDString("无权","DimMembPermImportPlugin_47", "epm-eb-formplugin")));
        XSSFCell nullPerm = getOrCreateCell(modelRow, 8);
        nullPerm.setCellValue(ResManager.loadKDString("空:不处理","DimMembPermImportPlugin_48", "epm-eb-formplugin"));
        //设置用户类型域
        XSSFRow titleRow = getOrCreateRow(sheetAt, 4);
        XSSFCell userType = getOrCreateCell(titleRow, 0);
        userType.setCellValue(getLocalName("userType"));
        XSSFCell userNumber = getOrCreateCell(titleRow, 1);
        userNumber.setCellValue(getLocalName("userNumber"));
        XSSFCell userName = getOrCreateCell(titleRow, 2);
        userName.setCellValue(ResManager.loadKDString("名称", "DimMembPermImportPlugin_49", "epm-eb-formplugin"));
        //设置维度域
        XSSFCell dimensionNumber = getOrCreateCell(titleRow, 3);
        dimensionNumber.setCellValue(getLocalName("dimensionNumber"));
        XSSFCell dimensionName = getOrCreateCell(titleRow, 4);
        dimensionName.setCellValue(ResManager.loadKDString("维度名称", "DimMembPermImportPlugin_50", "epm-eb-formplugin"));
        //设置成员域
        XSSFCell memberNumber = getOrCreateCell(titleRow, 5);
        memberNumber.setCellValue(getLocalName("memberNumber"));
        XSSFCell memberName = getOrCreateCell(titleRow, 6);
        memberName.setCellValue(ResManager.loadKDString("维度成员名称", "DimMembPermImportPlugin_51", "epm-eb-formplugin"));
        // Data forms add business model and dimension rows and four rights columns (7 to 10); the
        // manage form adds a single manage column at 7.
        if ("member".equals(formType)) {   //成员数据权限
            //设置业务模型域
            XSSFRow bizModelRow = getOrCreateRow(sheetAt, 1);
            XSSFCell bizModel = getOrCreateCell(bizModelRow, 0);
            bizModel.setCellValue(getLocalName("bizModel"));
            //设置维度选择域
            XSSFRow dimSelectRow = getOrCreateRow(sheetAt, 2);
            XSSFCell dimSelect = getOrCreateCell(dimSelectRow, 0);
            dimSelect.setCellValue(getLocalName("dimension"));
            fileImportUtils.setCellTips(dimSelect, ResManager.loadKDString("多个维度之间用英文逗号隔开", "DimMembPermImportPlugin_52", "epm-eb-formplugin"));
            //设置权限类型域
            XSSFCell permInclude = getOrCreateCell(titleRow, 7);
            permInclude.setCellValue(getLocalName("include"));
            XSSFCell read = getOrCreateCell(titleRow, 8);
            read.setCellValue(DimMembPermType.READ.getName());
            XSSFCell write = getOrCreateCell(titleRow, 9);
            write.setCellValue(DimMembPermType.WRITE.getName());
            XSSFCell give = getOrCreateCell(titleRow, 10);
            give.setCellValue(DimMembPermType.GIVE.getName());
        } else if ("manage".equals(formType)) {   //维度管理权限
            //设置管理权限域
            XSSFCell manage = getOrCreateCell(titleRow, 7);
            manage.setCellValue(DimMembPermType.MANAGER.getName());
        }

    }

    /**
     * 在excel中填充权限数据（用户、维度、成员、权限值）
     * @param sheets
     * @param dataMap
     * @return
     */
    private XSSFWorkbook doFillPermInfo(XSSFWorkbook sheets,Map<Long,Map<String,Boolean>> dataMap){

        // Fills the template: model number and name in row 0, business model and dimension on data
        // forms, then one data row per selected user and exported member starting at row 5.
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        //模型域
        XSSFRow modelRow = getOrCreateRow(sheetAt, 0);
        // Model number and name come from the model field's "shownumber" and localized name.
        getOrCreateCell(modelRow, 1).setCellValue((String) getValue(modelKey, "shownumber"));
        getOrCreateCell(modelRow, 2).setCellValue(((OrmLocaleValue) getValue(modelKey, "name")).getLocaleValue());

        //维度、业务模型、维度选择域
        String formType = getFormType();
        Object dimension = this.getModel().getValue(dimListKey);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Dimension helperDimension = modelCacheHelper.getDimension(String.valueOf(dimension));
        if("member".equals(formType)){   //成员数据权限
            XSSFRow bizModelRow = getOrCreateRow(sheetAt, 1);
            XSSFRow dimMemberRow = getOrCreateRow(sheetAt,2);
            //设置业务模型
            if(currentModelIsBGMD()) {
                // The business model row is filled for BGMD models and hidden otherwise.
                getOrCreateCell(bizModelRow, 1).setCellValue((String) getValue(bizCtrlRange_key, "number"));
                getOrCreateCell(bizModelRow, 2).setCellValue(((OrmLocaleValue) getValue(bizCtrlRange_key, "name")).getLocaleValue());
            } else {
                bizModelRow.setZeroHeight(true);
            }
            getOrCreateCell(dimMemberRow, 1).setCellValue(String.valueOf(dimension));
            getOrCreateCell(dimMemberRow, 2).setCellValue(helperDimension.getName());
        }

        //设置用户域
        EntryGrid entryGrid = this.getControl(userentry);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(userentry);
        // Row 5 is the first data row, right below the title row 4.
        int index = 5;
        // Only selected user rows are exported; with none selected the sheet has headers only.
        // Example: 2 users and 3 members give data rows 5 to 10.
        for (int selectRow : selectRows) {
            DynamicObject entryRow = entryRows.get(selectRow);

            for (Map.Entry<Long, Map<String, Boolean>> mapEntry : dataMap.entrySet()) {
                XSSFRow row = getOrCreateRow(sheetAt, index);
                getOrCreateCell(row, 0).setCellValue("");
                String userType = entryRow.getString("etype");
                boolean isUserGroup = "bos_usergroup".equals(userType);
                String type = isUserGroup ? ResManager.loadKDString("用户组", "DimMembPermBasePlugin_6","epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("用户", "DimMembPermBasePlugin_7","epm-eb-formplugin", new Object[0]);
                getOrCreateCell(row, 0).setCellValue(type);

                getOrCreateCell(row, 1).setCellValue(entryRow.getString("eusers.number"));
                getOrCreateCell(row, 2).setCellValue(entryRow.getString("eusers.name"));
                getOrCreateCell(row, 3).setCellValue(String.valueOf(dimension));
                getOrCreateCell(row, 4).setCellValue(helperDimension.getName());
                //成员数据填充
                Long key = mapEntry.getKey();
                Map<String, Boolean> value = mapEntry.getValue();
                // The member is looked up by id in the dimension's cache.
                Member member = helperDimension.getMember(key);
                getOrCreateCell(row, 5).setCellValue(member.getNumber());
                getOrCreateCell(row, 6).setCellValue(member.getName());
                // The rights columns follow the form type; for other form types only columns 0 to
                // 6 are written.
                if ("manage".equals(formType)) {   //维度管理权限
                    getOrCreateCell(row, 7).setCellValue(translateToString(value.get("manage")));
                } else if ("member".equals(formType)) {   //成员数据权限
                    getOrCreateCell(row, 7).setCellValue(translateToString(value.get("extends")));
                    getOrCreateCell(row, 8).setCellValue(translateToString(value.get("read")));
                    getOrCreateCell(row, 9).setCellValue(translateToString(value.get("write")));
                    getOrCreateCell(row, 10).setCellValue(translateToString(value.get("give")));
                }
                index++;
            }
        }

        return sheets;
    }


    /**
     * Maps TRUE to "Y", FALSE to "N" and null to null, matching the template legend where blank
     * means no change.
     */
    private String translateToString(Boolean perm){
        if(Boolean.TRUE.equals(perm)){
            return "Y";
        }
        if(Boolean.FALSE.equals(perm)){
            return "N";
        }
        return null;
    }


    /**
     * Writes the whole workbook into memory and returns a stream over those bytes.
     */
    private InputStream xssToInputSteam(XSSFWorkbook sheets)throws IOException{

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        sheets.write(bos);
        byte[] bytes = bos.toByteArray();
        return  new ByteArrayInputStream(bytes);
    }


    /**
     * Stores the file in the temporary file cache under a localized name and tells the client to
     * download it from the returned URL.
     */
    private void downloadExportFile(InputStream inputStream){
        //保存文件到临时文件夹，并获取url用于前端下载文件
        String formType = getFormType();
        String fileName = "";
        if("manage".equals(formType)){   //维度管理权限
            fileName = ResManager.loadKDString("维度管理权限导出信息.xlsx", "DimMembPermBasePlugin_8","epm-eb-formplugin", new Object[0]);
        }else if("member".equals(formType)){   //成员数据权限
            fileName = ResManager.loadKDString("成员数据权限导出信息.xlsx", "DimMembPermBasePlugin_9","epm-eb-formplugin", new Object[0]);
        }
        // 10000 is the retention argument of saveAsUrl.
        String url=CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
        // The stream is closed after the cache has read it; a close failure is rethrown as a
        // system error.
        if(inputStream!=null){
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }

    /**
     * Returns the existing cell at index or creates it, so template formatting is kept where a
     * cell exists.
     */
    private XSSFCell getOrCreateCell(XSSFRow row, int index) {
        XSSFCell cell = row.getCell(index);	// 尝试获取已存在的Cell
        if (cell != null) {
            return cell;
        }
        return row.createCell(index);	// 如果Cell不存在，则创建它
    }

    /**
     * Returns the existing row or creates it, keeping template rows intact.
     */
    private XSSFRow getOrCreateRow(XSSFSheet sheet, int index) {
        XSSFRow row = sheet.getRow(index);	// 尝试获取已存在的Row
        if (row != null) {
            return row;
        }
        return sheet.createRow(index);	// 如果Row不存在，则创建它
    }

    /**
     * Maps a field key to its localized header label; unknown keys give an empty string.
     */
    private String getLocalName(String key) {
        String localName = StringUtils.EMPTY;
        switch (key) {
            case "model":     //体系
                localName = ResManager.loadKDString("体系*", "DimMembPermImportPlugin_29","epm-eb-formplugin", new Object[0]);
                break;
            case "bizModel":     //业务模型
                localName = ResManager.loadKDString("业务模型*", "DimMembPermImportPlugin_30","epm-eb-formplugin", new Object[0]);
                break;
            case "dimension":     //维度选择
                localName = ResManager.loadKDString("授权维度*", "DimMembPermImportPlugin_31","epm-eb-formplugin", new Object[0]);
                break;
            case "user":
                localName = ResManager.loadKDString("用户", "DimMembPermImportPlugin_32","epm-eb-formplugin", new Object[0]);
                break;
            case "userGroup":
                localName = ResManager.loadKDString("用户组","DimMembPermImportPlugin_33", "epm-eb-formplugin");
                break;
            case "userType":
                localName = ResManager.loadKDString("用户类型*", "DimMembPermImportPlugin_34","epm-eb-formplugin", new Object[0]);
                break;
            case "userNumber":
                localName = ResManager.loadKDString("编码*", "DimMembPermImportPlugin_38","epm-eb-formplugin", new Object[0]);
                break;
            case "dimensionNumber":
                localName = ResManager.loadKDString("维度编码*", "DimMembPermImportPlugin_39","epm-eb-formplugin", new Object[0]);
                break;
            case "memberNumber":
                localName = ResManager.loadKDString("维度成员编码*", "DimMembPermImportPlugin_40","epm-eb-formplugin", new Object[0]);
                break;
            case "include":
                localName = ResManager.loadKDString("包含下级", "DimMembPermImportPlugin_41","epm-eb-formplugin", new Object[0]);
                break;
        }
        return localName;
    }


}
