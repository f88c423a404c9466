/*
 * Runs a report form that queries the permissions of users or user groups against a chosen model,
 * optionally narrowed by business model, dimensions, members and permission item.
 * afterCreateNewData reads the opener's parameters (formType, userType, userId) to prefill the
 * filter fields, then stores formType in the page cache, and every later handler reads that cached
 * value to switch between the "manage" and "member" variants. F7 events restrict what each picker
 * may offer, and property changes clear the dependent fields in the chain model, business model,
 * dimension, member. The member picker keeps the last chosen IDs in the page cache so reopening it
 * preselects them. verifyQuery rejects queries missing required fields, and beforeQuery passes
 * formType and userType to the report's data side as custom parameters.
 */
package kd.epm.eb.formplugin.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.utils.PermQueryReportUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class UserPermQueryFormPlugin extends AbstractReportFormPlugin
        implements BeforeF7SelectListener, SearchListener {

    /**
     * Keys of the filter fields; the same strings serve as model property names, control keys and
     * keys inside saved filter scheme JSON.
     */
    private static final String SELECT_MODEL = "selectmodel";
    private static final String SELECT_BIZCTRL_MODEL = "selectbizctrlmodel";
    private static final String SELECT_DIMENSION = "selectdimension";
    private static final String SELECT_MEMBER = "selectmember";
    private static final String SELECT_USER = "selectuser";
    private static final String SELECT_PERM_ITEM = "selectpermitem";
    /**
     * User type value "1" selects individual users and "2" selects user groups; every branch in
     * this class that shows, hides or requires the user or group field uses this pairing.
     */
    private static final String SELECT_USER_TYPE = "selectusertype";
    private static final String SELECT_USER_GROUP = "selectusergroup";
    private static final String MODEL="model";
    private static final String ID="id";
    /**
     * Action id given to the member picker's CloseCallBack and matched again in closedCallBack.
     */
    private static final String  MEMBER_CALL_BACK="memberCallBack";
    /**
     * Page cache key holding the JSON list of member IDs from the last picker return; memberClick
     * reads it to preselect members.
     */
    private static final String CACHE_MEMBER = "cache-member-ids";




    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list){
        super.setSortAndFilter(list);
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // formType is cached by afterCreateNewData; it is null when the form was opened without
        // custom parameters.
        String formType = this.getPageCache().get("formType");
        Map<String, Object> map = new HashMap<>(1);
        map.put("formType",formType);
        String userType = (String)this.getModel().getValue(SELECT_USER_TYPE);
        Long modelId = this.getModelId();
        //所选用户中有当前体系的管理员时给出提示
        if (StringUtils.equals("1",userType)){
            // Each entry of the multi-select user field wraps the actual bos_user object under
            // "fbasedataid". A user is named in the tip when getLimitedModelListByUser returns the
            // currently selected model for that user.
            DynamicObjectCollection users = (DynamicObjectCollection)this.getModel().getValue(SELECT_USER);
            StringBuilder userTip = new StringBuilder();
            for (DynamicObject user : users) {
                DynamicObject bos_user = (DynamicObject) user.get("fbasedataid");
                String userId = bos_user.getString("id");
                Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(null, userId);
                if (modelIds.contains(modelId)){
                    userTip.append(bos_user.getString("name")).append(",");
                }
            }
            // The trailing comma is removed before formatting, so "A,B," becomes "A,B". The tip
            // only warns, and the query still runs.
            if (StringUtils.isNotEmpty(userTip)){
                String tips = ResManager.loadResFormat("用户%1是当前所选体系的管理员",
                        "UserPermQueryFormPlugin_10",
                        "eb-epm-formplugin",
                        userTip.deleteCharAt(userTip.length() - 1));
                this.getView().showTipNotification(tips);
            }

        }
        // The custom parameters must be set before super.beforeQuery so the report's data side
        // receives both formType and userType.
        map.put("userType",userType);
        queryParam.setCustomParam(map);
        super.beforeQuery(queryParam);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //隐藏配置报表
        this.getView().setVisible(false, "configurereport");
        //设置用户组不可见和业务模型不可见
        this.getView().setVisible(false, "selectusergroup", "selectbizctrlmodel");
        //用户选择
        this.getView().setVisible(true, SELECT_USER, SELECT_MEMBER);

        // Without custom parameters no prefill happens, formType is not cached, and only the saved
        // scheme list is filtered.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams!=null){
            String formType = (String) customParams.get("formType");
            boolean isManagePermForm = StringUtils.equals("manage", formType);
            //获取用户选择的体系和业务模型
            UserSelectModel selectModel = UserSelectUtil.getUserSelect4PermForm(this.getView(),
                    MODEL, !isManagePermForm, true);
            String userType = (String)customParams.get("userType");
            // String.valueOf turns a missing userId into "null", which is why that text is checked
            // as well as emptiness. Any missing id leaves userId at 0, and the branches below
            // treat 0 as "no preselected user or group".
            String userIdStr = String.valueOf(customParams.get("userId"));
            long userId = 0L;
            if(StringUtils.isNotEmpty(userIdStr) && !StringUtils.equals("null",userIdStr)){
                userId = Long.parseLong(userIdStr);
            }
            // The multi-select user and group fields are given values as an array of IDs, so the
            // single id is wrapped.
            Long[] ids = new Long[]{userId};
            //设置体系
            Long model = selectModel.getModel();
            //为空/0都视为无
            if (model !=null && model != 0L){
                this.getModel().setValue(SELECT_MODEL,model);
                boolean bgmdModel = PermQueryReportUtil.isBGMDModel(model);
                // Only non-manage forms on BG or BGMD models get a business model: the one from
                // the user's earlier selection, or else the default from setDefaultBizModel. The
                // field is made visible only for BGMD models.
                if (! isManagePermForm && (bgmdModel || PermQueryReportUtil.isBGModel(model))){
                    if (selectModel.getBizModelId() == null || selectModel.getBizModelId()==0L){
                        setDefaultBizModel(model);
                    }else{
                        this.getModel().setValue(SELECT_BIZCTRL_MODEL,selectModel.getBizModelId());
                    }
                    if (bgmdModel){
                        this.getView().setVisible(true,SELECT_BIZCTRL_MODEL);
                    }
                }
            }
            // The manage form has no business model or permission item. The opener's user or group
            // is preselected, with the matching user type and field visibility.
            if (isManagePermForm){
                this.getView().setVisible(false, SELECT_BIZCTRL_MODEL, SELECT_PERM_ITEM);
                if("bos_usergroup".equals(userType) && userId != 0L ){
                    this.getModel().setValue(SELECT_USER_TYPE,"2");
                    this.getView().setVisible(false,SELECT_USER);
                    this.getView().setVisible(true,SELECT_USER_GROUP);
                    this.getModel().setValue(SELECT_USER_GROUP, ids);
                }else if("bos_user".equals(userType) && userId != 0L){
                    this.getModel().setValue(SELECT_USER_TYPE,"1");
                    this.getView().setVisible(true,SELECT_USER);
                    this.getView().setVisible(false,SELECT_USER_GROUP);
                    this.getModel().setValue(SELECT_USER, ids);
                }
            }else{
                this.getModel().setValue(SELECT_MODEL,model);
                // On other forms the opener's user or group is applied only when the model is
                // among ModelUtil.getModelIds for this view. Otherwise the query is locked to the
                // current user.
                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(),true);
                if (modelIds.contains(model)){
                    if("bos_usergroup".equals(userType) && userId != 0L ){
                        this.getModel().setValue(SELECT_USER_TYPE,"2");
                        this.getView().setVisible(false,SELECT_USER);
                        this.getView().setVisible(true,SELECT_USER_GROUP);
                        this.getModel().setValue(SELECT_USER_GROUP, ids);
                    }else if("bos_user".equals(userType) && userId != 0L){
                        this.getModel().setValue(SELECT_USER_TYPE,"1");
                        this.getView().setVisible(true,SELECT_USER);
                        this.getView().setVisible(false,SELECT_USER_GROUP);
                        this.getModel().setValue(SELECT_USER, ids);
                    }
                }else{
                    setCurrentUserQuery();
                }
            }
            // Cached before filterFilterScheme runs because doFilterScheme reads formType from the
            // page cache.
            this.getPageCache().put("formType",formType);
        }
        filterFilterScheme();
    }

    /**
     * 过滤条件，过滤方案
     */
    private void filterFilterScheme(){
        // Loads the saved filter schemes of this form's entity, drops those rejected by
        // doFilterScheme, and hands the rest to the "reportfilterap" filter control.
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(this.getView().getEntityId());
        List<FilterScheme> schemeList = filterModel.getSchemeList();
        ReportFilter reportFilter = getControl("reportfilterap");
        schemeList.removeIf(this::doFilterScheme);
        reportFilter.setSchemeList(schemeList);
    }

    /**
     * 过滤掉不符合条件的过滤条件
     */
    private boolean doFilterScheme(FilterScheme next) {
        // The scheme JSON nests its field values as a second JSON string under "custfilters", so
        // it is parsed twice.
        String schemeJson = next.getScheme();
        Map<String, Object> filterMap = SerializationUtils.fromJsonString(schemeJson, HashMap.class);
        String cusFilters = (String) filterMap.get("custfilters");
        Map<String, Object> scheme = SerializationUtils.fromJsonString(cusFilters, HashMap.class);
        // Only the presence of a business model value matters here: the manage form hides schemes
        // that have one, and the other forms hide schemes that lack one.
        Object selectbizctrlmodel = scheme.get(SELECT_BIZCTRL_MODEL);
        String formType = this.getPageCache().get("formType");
        boolean isManagePermForm = StringUtils.equals("manage", formType);
        //管理员界面，且存在业务模型，不显示
        //用户界面，且不存在业务模型，不显示
        boolean needRemove;
        if(isManagePermForm){
            needRemove = selectbizctrlmodel != null;
        }else{
            needRemove = selectbizctrlmodel == null;
        }
        if (needRemove){
            return true;
        }
        //其他：没有选择模型维护权限的不显示
        Object selectmodel = scheme.get("selectmodel_id");
        Set<Long> permModel = getPermModel(isManagePermForm);
        return !permModel.contains(IDUtils.toLong(selectmodel));
    }


    private void setCurrentUserQuery() {
        //用户固定为当前用户，且不可修改
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_user", "id,number,name", new QFilter("id", "=", UserUtils.getUserId()).toArray());
        Long[] ids = new Long[] {user.getLong("id")};
        this.getModel().setValue(SELECT_USER, ids);
        this.getModel().setValue(SELECT_USER_TYPE,"1");
        this.getView().setEnable(false, SELECT_USER);
        this.getModel().setValue(SELECT_USER_GROUP, null);
        this.getView().setVisible(false, SELECT_USER_GROUP, SELECT_USER_TYPE);
        this.getView().setVisible(true,SELECT_USER);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All five basedata filter fields route their F7 events to beforeF7Select. The member
        // field opens its own picker through a click listener, and the filter control's search
        // listener is this class.
        BasedataEdit model = (BasedataEdit)this.getView().getControl(SELECT_MODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit bizModel = (BasedataEdit)this.getView().getControl(SELECT_BIZCTRL_MODEL);
        bizModel.addBeforeF7SelectListener(this);
        BasedataEdit dimension = (BasedataEdit)this.getView().getControl(SELECT_DIMENSION);
        dimension.addBeforeF7SelectListener(this);
        BasedataEdit user = (BasedataEdit)this.getView().getControl(SELECT_USER);
        BasedataEdit userGroup = (BasedataEdit)this.getView().getControl(SELECT_USER_GROUP);
        user.addBeforeF7SelectListener(this);
        userGroup.addBeforeF7SelectListener(this);

        this.addClickListeners(SELECT_MEMBER);
        this.addItemClickListeners("toolbarap");
        ReportFilter reportFilter = (ReportFilter)this.getControl("reportfilterap");
        reportFilter.addSearchListener(this);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection user = filterInfo.getDynamicObjectCollection(SELECT_USER);
        DynamicObject model = filterInfo.getDynamicObject(SELECT_MODEL);
        DynamicObject bizModel = filterInfo.getDynamicObject(SELECT_BIZCTRL_MODEL);
        String permItem = filterInfo.getString(SELECT_PERM_ITEM);
        String userType = filterInfo.getString(SELECT_USER_TYPE);
        DynamicObjectCollection userGroup = filterInfo.getDynamicObjectCollection(SELECT_USER_GROUP);
        String formType = this.getPageCache().get("formType");

        // Collects the labels of missing required fields joined by "、". Only whether the list is
        // empty decides the result; the notification shown is a fixed message.
        StringBuilder params = new StringBuilder();

        if(StringUtils.isEmpty(userType)){
            String msg = ResManager.loadKDString("用户类型", "UserPermQueryFormPlugin_11", "eb-epm-formplugin");
            params.append(msg).append("、");
        }
        // The user list is required only for user type "1" and the group list only for type "2".
        if(StringUtils.equals("1",userType) && CollectionUtils.isEmpty(user)){
            params.append(getType(SELECT_USER)).append("、");
        }

        if(StringUtils.equals("2",userType) && CollectionUtils.isEmpty(userGroup)){
            params.append(getType(SELECT_USER_GROUP)).append("、");
        }

        if(model==null){
            String msg = ResManager.loadKDString("体系", "UserPermQueryFormPlugin_4", "eb-epm-formplugin");
            params.append(msg).append("、");
        }

        // The business model is required only for BGMD models outside the manage form, matching
        // where afterCreateNewData and modelChange show that field.
        if((bizModel==null) && PermQueryReportUtil.isBGMDModel(this.getModelId()) &&
                !StringUtils.equals("manage",formType)){
            String msg = ResManager.loadKDString("业务模型", "UserPermQueryFormPlugin_5", "eb-epm-formplugin");
            params.append(msg).append("、");
        }

        // The permission item is required everywhere except the manage form, where
        // afterCreateNewData hides it.
        if(StringUtils.isEmpty(permItem) && !StringUtils.equals("manage",formType)){
            String msg = ResManager.loadKDString("权限项", "UserPermQueryFormPlugin_6", "eb-epm-formplugin");
            params.append(msg).append("、");
        }
        if(StringUtils.isNotEmpty(String.valueOf(params))){
            this.getView().showTipNotification(ResManager.loadKDString("请检查必填项是否为空。", "UserPermQueryFormPlugin_12", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {

        // Every registered basedata field is handled by the key of its property.
        String name = beforeF7SelectEvent.getProperty().getName();
        setFilter(beforeF7SelectEvent, name);
    }

    private void setFilter(final BeforeF7SelectEvent beforeF7SelectEvent, final String name) {
        String sourceMethod = beforeF7SelectEvent.getSourceMethod();
        BasedataEdit control = (BasedataEdit)this.getControl(name);
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // Starts from the control's existing QFilters so the conditions added below combine with
        // them. The list is installed on the picker at the end in every case, including cancelled
        // ones.
        List<QFilter> qFilterList = control.getQFilters();
        if (qFilterList==null){
            qFilterList = new ArrayList<>(10);
        }
        String formType = this.getPageCache().get("formType");
        DynamicObject model = (DynamicObject)this.getModel().getValue(SELECT_MODEL);
        switch(name){
            case SELECT_MODEL:
                boolean onlyManage = StringUtils.equals("manage", formType);
                // The manage form offers only the models from ModelUtil.getModelIds. Other forms
                // also offer models on which the current user has given permissions.
                Set<Long> modelIds = getPermModel(onlyManage);
                QFilter idFilter = new QFilter(ID,"in", modelIds);
                qFilterList.add(idFilter);
                //声明不需要添加默认权限过滤
                beforeF7SelectEvent.getFormShowParameter().getCustomParams().put("noNeedDefaultQFilter", "true");
                break;
            case SELECT_BIZCTRL_MODEL:
                if (model == null){
                    // When the value comes from setItemByNumber (typed or filled by number), the
                    // pick is cancelled silently without a tip.
                    if (!StringUtils.equals("setItemByNumber", sourceMethod)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择体系再选择业务模型。", "UserPermQueryFormPlugin_1", "epm-eb-formplugin"));
                    }
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                QFilter qFilter = new QFilter(MODEL, "=", model.getLong(ID));
                qFilterList.add(qFilter);
                break;
            case SELECT_DIMENSION:
                DynamicObject bizModel = (DynamicObject)this.getModel().getValue(SELECT_BIZCTRL_MODEL);
                if (model ==null ){
                    if (!StringUtils.equals("setItemByNumber", sourceMethod)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择体系再选择维度。", "UserPermQueryFormPlugin_2", "epm-eb-formplugin"));
                    }
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                // The manage form excludes the dimensions in noCheckDimsOnManPerm, and for BG
                // models also the internal company dimension.
                if (StringUtils.equals("manage",formType)){
                    //去除不需要检查的维度
                    QFilter filter = new QFilter("number", "not in", DimMembPermHelper.noCheckDimsOnManPerm);
                    if (PermQueryReportUtil.isBGModel(this.getModelId())){
                        filter.and(new QFilter("number", "!=", SysDimensionEnum.InternalCompany.getNumber()));
                    }
                    qFilterList.add(filter);
                }else if (StringUtils.equals("member",formType)){
                    //只能选择被权限控制的维度
                    List<Long> ids = DimMembPermUtil.getPermControlDim(this.getModelId()).stream().map(BaseCache::getId).collect(Collectors.toList());
                    if (bizModel != null){
                        //再按业务模型的维度过滤
                        List<Dimension> dimensions = PermQueryReportUtil.getDimensionListByBizModel(bizModel.getLong(ID));
                        if (CollectionUtils.isNotEmpty(dimensions)){
                            ids.retainAll(dimensions.stream().map(Dimension::getId).collect(Collectors.toList()));
                        }
                    }
                    QFilter filter = new QFilter(ID, "in", ids);
                    qFilterList.add(filter);
                }
                // Whatever the form type, dimensions are always limited to the selected model.
                QFilter qFilter1 = new QFilter(MODEL, "=", model.getLong(ID));
                qFilterList.add(qFilter1);
                break;
            case SELECT_USER:
            case SELECT_USER_GROUP:
                // The pick is cancelled when checkModel reports that the member form has no model
                // yet.
                beforeF7SelectEvent.setCancel(checkModel(name, formType));
                break;
            default:
        }
        formShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * 获取有权限的体系
     * @param onlyManage 是否仅管理员
     */
    private Set<Long> getPermModel(boolean onlyManage) {
        // The base set comes from ModelUtil.getModelIds. When onlyManage is false, models on which
        // the current user has given permissions are added to that same set.
        Set<Long> modelIds = ModelUtil.getModelIds(this.getView(),true);
        if (!onlyManage){
            modelIds.addAll(MembPermRecordUtil.getModelIdsOnGivePerm(getCurrentUserId()));
        }
        return modelIds;
    }

    private boolean checkModel(String key, String formType) {
        // Only the member form demands a model before a user or group can be picked. getModelId
        // returns 0 for an empty model field, and the method returns true so that the caller
        // cancels the F7.
        if ("member".equals(formType)) {
            Long id = getModelId();
            if (id==0L){
                if (SELECT_USER.equals(key))
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系再选择用户。", "UserPermQueryFormPlugin_13", "epm-eb-formplugin"));
                else if (SELECT_USER_GROUP.equals(key))
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系再选择用户组。", "UserPermQueryFormPlugin_14", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Each case resets the fields that depend on the changed one, so no stale business model,
        // dimension or member selection survives a change higher in the chain.
        switch (name) {
            case SELECT_MODEL:
                //切换体系时，相应的业务模型也需要改变
                modelChange();
                break;
            case SELECT_BIZCTRL_MODEL:
                //切换业务模型时，关联的维度切换
                bizModelChange();
                break;
            case SELECT_DIMENSION:
                dimensionChange();
                break;
            case SELECT_USER_TYPE:
                userTypeChange();
                break;
            default:

        }
    }

    private void userTypeChange() {
        String value = (String)this.getModel().getValue(SELECT_USER_TYPE);
        // A cleared user type only shows a tip and leaves the current visibility of the user and
        // group fields as it was.
        if (StringUtils.isEmpty(value)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择用户类型。", "UserPermQueryFormPlugin_9", "epm-eb-formplugin"));
        }else if(StringUtils.equals("1",value)){
            this.getView().setVisible(true, SELECT_USER);
            this.getView().setVisible(false, SELECT_USER_GROUP);
        }else if(StringUtils.equals("2",value)){
            this.getView().setVisible(false, SELECT_USER);
            this.getView().setVisible(true, SELECT_USER_GROUP);
        }
    }

    private void bizModelChange() {
        DynamicObject bizModel = (DynamicObject)this.getModel().getValue(SELECT_BIZCTRL_MODEL);
        DynamicObject model = (DynamicObject)this.getModel().getValue(SELECT_MODEL);
        BasedataEdit dimension = (BasedataEdit)this.getControl(SELECT_DIMENSION);
        String formType = this.getPageCache().get("formType");
        // The dimension picker filter is rebuilt for the new business model. The dimension
        // selection is cleared in every case so dimensions of another business model cannot
        // remain.
        if (bizModel !=null ){
            PermQueryReportUtil.setDimensionFilter(dimension,model.getLong(ID),bizModel, formType);
        }
        this.getModel().setValue(SELECT_DIMENSION, null);
    }

    private void modelChange() {
        DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(SELECT_MODEL);
        String formType = this.getPageCache().get("formType");
        if (dynamicObject != null){
            boolean isBGMDModel = PermQueryReportUtil.isBGMDModel(this.getModelId());
            //切换体系的时候，需要设置业务模型字段相应的可见性
            BasedataEdit bizModel = (BasedataEdit)this.getControl(SELECT_BIZCTRL_MODEL);
            // Both pickers are re-filtered for the new model: business models belonging to it, and
            // dimensions with no business model yet.
            PermQueryReportUtil.setBizModelFilter(bizModel,dynamicObject.getLong(ID));

            PermQueryReportUtil.setDimensionFilter((BasedataEdit)this.getControl(SELECT_DIMENSION),dynamicObject.getLong(ID),null,formType);
            // The business model field is shown only for BGMD models on the member form.
            boolean showBizModel = isBGMDModel && StringUtils.equals("member", formType);
            this.getView().setVisible(showBizModel, SELECT_BIZCTRL_MODEL);

            //权限明细界面
            if ("member".equals(formType)){
                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(),true);
                if (!modelIds.contains(dynamicObject.getLong(ID))){
                    //没有权限，用户固定为当前用户
                    setCurrentUserQuery();
                }else {
                    this.getView().setEnable(true, SELECT_USER);
                    //设置用户类型字段可见
                    this.getView().setVisible(true, SELECT_USER_TYPE);
                }
            }
        }
        // Dependent fields are reset even when the model was cleared. On the member form a BG
        // model then gets its default business model, and the dimension selection is emptied last.
        this.getModel().setValue(SELECT_BIZCTRL_MODEL, null);
        if ("member".equals(formType)){
            setDefaultBizModel(this.getModelId());
        }
        this.getModel().setValue(SELECT_DIMENSION, null);
    }



    private void setDefaultBizModel(long modelId) {
        boolean isBGModel = PermQueryReportUtil.isBGModel(modelId);
        // Only BG models get a default: an eb_businessmodel whose model is modelId. When none is
        // found, the field is set to null.
        if (isBGModel){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
                    "eb_businessmodel", "id,number,name", new QFilter[] {new QFilter(MODEL, "=", modelId)});
            this.getModel().setValue(SELECT_BIZCTRL_MODEL,dynamicObject);
        }
    }


    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // The member field has no F7 of its own; a click opens the dimension member picker.
        if (SELECT_MEMBER.equals(key)){
            memberClick();
        }

    }

    private void memberClick() {
        DynamicObjectCollection dimensions = (DynamicObjectCollection)this.getModel().getValue(SELECT_DIMENSION);
        // The picker opens only when exactly one dimension is chosen. With none a tip is shown,
        // and with several nothing happens; dimensionChange hides the field in that case.
        if (dimensions.size() == 1){
            DynamicObject dynamicObject = dimensions.get(0);
            // The dimension number comes from the basedata object under "fbasedataid" and selects
            // the dimension tree for the picker.
            String number = ((DynamicObject)dynamicObject.get("fbasedataid")).getString("number");
            CloseCallBack closeCallBack = new CloseCallBack(this, MEMBER_CALL_BACK);
            Long modelId = this.getModelId();
            Long busModelId = getBizModel();
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId,number), ListSelectedRow.class.getName());


            // With a business model the picker uses that model's view for this dimension, when one
            // exists. For the Account dimension it is also limited to the business model's
            // datasets.
            if (IDUtils.isNotNull(busModelId)){
                Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(busModelId, number);
                if (IDUtils.isNotNull(viewId)){//业务视图ID
                    f7Param.setViewId(viewId);
                }
                if (kd.epm.eb.common.enums.SysDimensionEnum.Account.getNumber().equals(number)) {
                    f7Param.setDatasetIds(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(busModelId));
                }
            }
            // Reopening the picker preselects the IDs saved by the last memberCallBack.
            String selectIds = this.getPageCache().get(CACHE_MEMBER);
            if (StringUtils.isNotEmpty(selectIds)){
                f7Param.setSelectIds(SerializationUtils.fromJsonString(selectIds, LinkedHashSet.class));
            }
            String formType = this.getPageCache().get("formType");
            boolean isMember = "member".equals(formType);
            // Analysis members are shown only on the member form. The picker is opened with
            // permission checking and tree cutting both turned off.
            f7Param.setShowAnalyseMember(isMember);
            f7Param.setVerifyPermission(false);
            f7Param.setCutTree(false);
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        }else if (dimensions.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个维度再选择维度成员。", "UserPermQueryFormPlugin_7", "epm-eb-formplugin"));
        }
    }

    private Long getCurrentUserId() {
        return UserUtils.getUserId();
    }

    private Long getBizModel(){
        // Returns 0 rather than null when no business model is selected.
        DynamicObject bizModel = (DynamicObject)getModel().getValue(SELECT_BIZCTRL_MODEL);
        if (bizModel != null){
            return bizModel.getLong(ID);
        }
        return 0L;
    }

    private Long getModelId(){
        // Returns 0 rather than null when no model is selected; checkModel and several filters
        // rely on this.
        DynamicObject model = (DynamicObject)getModel().getValue(SELECT_MODEL);
        if (model != null){
            return model.getLong(ID);
        }
        return 0L;
    }

    private void dimensionChange() {
        DynamicObjectCollection dimensions = (DynamicObjectCollection)this.getModel().getValue(SELECT_DIMENSION);
        //只有一个维度或者没有选择维度才显示 选择成员
        this.getView().setVisible(dimensions.isEmpty() ||dimensions.size()==1 , SELECT_MEMBER);
        // A change of dimensions always empties the member text.
        this.getModel().setValue(SELECT_MEMBER,null);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (MEMBER_CALL_BACK.equals(actionId)){
            // Only non-null return data from the member picker is applied.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (returnData!=null){
                this.memberCallBack(returnData);
            }
        }
    }

    private void memberCallBack(ListSelectedRowCollection returnData) {
        List<String> numbers = new ArrayList<>(returnData.size());
        List<Long> ids = new ArrayList<>(returnData.size());
        // Numbers are joined with commas for display, so "A01" and "A02" show as "A01,A02". The
        // IDs are cached as JSON for preselection.
        for (ListSelectedRow data : returnData) {
            String number =data.getNumber();
            numbers.add(number);
            ids.add((Long) data.getPrimaryKeyValue());
        }
        // An empty return leaves the displayed member text unchanged, but the cache is still
        // overwritten with an empty list.
        if (CollectionUtils.isNotEmpty(numbers)){
            this.getModel().setValue(SELECT_MEMBER, StringUtils.join(numbers,","));
        }
        this.getPageCache().put(CACHE_MEMBER, SerializationUtils.toJsonString(ids));
    }




    private String getType(String key) {
        // Returns the localized label of the user or group field, or null for any other key.
        if (SELECT_USER.equals(key)){
            return ResManager.loadKDString("用户", "UserPermQueryFormPlugin_3", "eb-epm-formplugin");
        }else if (SELECT_USER_GROUP.equals(key)){
            return ResManager.loadKDString("用户组", "UserPermQueryFormPlugin_8", "eb-epm-formplugin");
        }
        return null;
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme){
       super.afterSetModelValue(scheme);
       // When a saved scheme is applied, the user or group field is shown again according to the
       // scheme's user type.
       String userType  = scheme.getString(SELECT_USER_TYPE);
       setVisible(userType);
    }

    private void setVisible(String userType) {
        if(StringUtils.equals("1",userType)){
            this.getView().setVisible(true,SELECT_USER);
            this.getView().setVisible(false,SELECT_USER_GROUP);
        }else if(StringUtils.equals("2",userType)){
            this.getView().setVisible(false,SELECT_USER);
            this.getView().setVisible(true,SELECT_USER_GROUP);
        }
    }

    @Override
    public void search(SearchEvent searchEvent) {
        // Expands the filter panel whenever a search is run.
        ReportFilter  reportFilter = (ReportFilter) this.getControl("reportfilterap");
        reportFilter.setCollapse(false);
    }
}
