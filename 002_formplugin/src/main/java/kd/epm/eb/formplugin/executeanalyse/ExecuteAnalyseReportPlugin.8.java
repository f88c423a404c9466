package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

    private void selectShareUsers(){
        List<String> errInfo = new ArrayList<>(16);
        getQueryDimRange(errInfo, null);
        // The error list is only used to detect that no analysis condition is chosen; its contents
        // are never shown.
        if(errInfo.size() != 0){
            getView().showTipNotification(ResManager.loadKDString("不能分享空报表，请选择分析条件", "ExecuteAnalyseReportPlugin_20", "epm-eb-formplugin"));
            return;
        }
        Map<String, String> cardMap = new HashMap<>(3);
        DynamicObject scheme = getCurScheme(null);
        cardMap.put("reportName", scheme.getString("name"));
        cardMap.put("datasetId", String.valueOf(getDataSetId()));
        cardMap.put("reportId", scheme.getString("id"));
        cardMap.put("reportType", "execute");
        // The card data is cached because the user picker is a separate form. shareRecord reads it
        // back in the close callback keyed "share".
        getPageCache().put("shareCache", SerializationUtils.toJsonString(cardMap));


        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // The current user is excluded from the receivers list.
        qFilters.add(new QFilter("id", "!=", getUserId()));

        listShowParameter.setCloseCallBack(new CloseCallBack(this, "share"));
        getView().showForm(listShowParameter);
    }

    private void shareRecord(ClosedCallBackEvent evt){
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        // A null result means the picker was closed without a selection, so nothing is sent.
        if(returnData==null){
            return;
        }
        List<Long> receivers = new ArrayList<>(returnData.size());
        for(ListSelectedRow selectedRow : returnData){
            Long userId = (Long) selectedRow.getPrimaryKeyValue();
            receivers.add(userId);
        }
        Map<String, List<Long>> queryDimRange = getQueryDimRange();
        // Total bounds and the scheme id are added to the dimension range so that receivers can
        // rebuild the same view from dataJson.
        addTotalInfos(queryDimRange);
        addSchemeId(queryDimRange);
        String dataJson = SerializationUtils.toJsonString(queryDimRange);
        String shareCache = getPageCache().get("shareCache");
        Map<String, String> shareMap = (Map<String, String>) SerializationUtils.fromJsonString(shareCache, HashMap.class);
        Long reportId = Long.valueOf(shareMap.get("reportId"));
        String reportType = shareMap.get("reportType");
        Long msgId = ReportShareHelper.sendMessageToReceivers(receivers, reportId, reportType, dataJson, getModelId(), getDataSetId());
        // A message id of 0 is treated as a failed send; the share record is saved only when
        // sending succeeds.
        if(msgId != 0L){
            getView().showSuccessNotification(ResManager.loadKDString("分享成功。", "ExecuteAnalyseReportPlugin_21", "epm-eb-formplugin"));
            // The trace id is copied into the pool thread so the background save logs under the
            // same request trace.
            String traceId = RequestContext.getOrCreate().getTraceId();
            EpmThreadPools.CommPools.execute(()->{
                RequestContext.getOrCreate().setTraceId(traceId);
                ReportShareHelper.saveReportShare(receivers, msgId, getModelId(), shareCache, dataJson);
            });
        }else{
            getView().showErrorNotification(ResManager.loadKDString("分享失败。", "ExecuteAnalyseReportPlugin_22", "epm-eb-formplugin"));
        }
    }

    private void addTotalInfos(Map<String, List<Long>> queryDimRange) {
        Object amountRange = getModel().getValue("amountrange");
        // Range bounds are shared only when totals apply and the amount range switch is on; an
        // unset value counts as off.
        if(showTotal() && Convert.toBool(amountRange, false)){
            Long preId = getBaseDataId("range_pre");
            if (preId != null) {
                queryDimRange.put("range_pre", Collections.singletonList(preId));
            }
            Long afterId = getBaseDataId("range_after");
            if (afterId != null) {
                queryDimRange.put("range_after", Collections.singletonList(afterId));
            }
        }
    }

    private Long getBaseDataId(String property) {
        Object value = getModel().getValue(property);
        // Any value that is not a base-data object, including null, yields null, and the key is
        // left out.
        if(value instanceof DynamicObject){
            return ((DynamicObject) value).getLong("id");
        }
        return null;
    }

    private boolean checkSchemeExist(){
        return QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{new QFilter("id", "=", getSchemeId())});
    }

    /**
     * A true result means the operation is stopped because a tip page was opened. "close" is never
     * blocked, so a deleted or unshared report can still be closed.
     */
    private boolean check(String itemKey){
        if("close".equals(itemKey)){
            return false;
        }
        if(!checkSchemeExist()){
            openTipPage(null);
            return true;
        }
        if(!checkShared()){
            openTipPage(ResManager.loadKDString("该执行分析表已被取消分享", "ExecuteAnalyseReportPlugin_23", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 检查分享是否被取消
     */
    private boolean checkShared(){
        // The cancelled-share check applies only when the form was opened from a share, which is
        // marked by the presence of the isFormEnjoy custom parameter.
        if(!isFormEnjoy()){
            return true;
        }
        return ReportShareHelper.checkSingleEnjoyed(getSchemeId());
    }

    private boolean isFormEnjoy(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object isFormEnjoy = formShowParameter.getCustomParam("isFormEnjoy");
        return isFormEnjoy != null;
    }

    /**
     * 打开提示页面
     * @param tipInfo 提示信息
     */
    private void openTipPage(String tipInfo){
        // A null message selects the default text for a deleted scheme.
        if(tipInfo == null){
            tipInfo = ResManager.loadKDString("执行分析表对应的方案已被删除", "ExecuteAnalyseReportPlugin_24", "epm-eb-formplugin");
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
        ExecuteAnalyseUtil.getInstance().openTipPage(tipInfo, this.getView(), closeCallBack);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        SchemeDimension schemeDimension = getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        // Only the first column dimension is tracked for column member changes.
        Dimension dimension = colDimensions.get(0);
        // Only the first entry of the change set is used.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if(name.startsWith("panel_")){
            if (name.equals("panel_" + dimension.getNumber().toLowerCase())) {

                if(newValue instanceof DynamicObjectCollection){
                    DynamicObjectCollection members = (DynamicObjectCollection) newValue;
                    List<Member> memberList = new ArrayList<>(16);
                    for (DynamicObject member : members) {
                        Member colMember = Member.loadFromDynamicObject(member.getDynamicObject("fbasedataid"));
                        // Only the first 100 members are kept for the column cache, while the loop
                        // still walks and loads every selected member.
                        if(memberList.size()<100){
                            memberList.add(colMember);
                        }
                    }
                    // The changed column members are staged under a "_change" key. They are
                    // promoted to "colMembers" only when a search request arrives, so editing the
                    // panel alone does not alter the grid being shown.
                    getPageCache().put("colMembers_change", SerializationUtils.serializeToBase64(memberList));
                    // Dropping the cached column key map forces it to be rebuilt from the new
                    // column members.
                    getPageCache().remove("curColKeyMap");
                }
            }

            // The total panel is offered only when the period dimension is on the columns and the
            // selected periods fall within one year. The range is then preset from the year's
            // first period to the top member returned for that selection.
            if ("panel_budgetperiod".equals(name) && isPeriodCol()) {
                String singleYearMaxMember = getSingleYearMaxMember();
                if(singleYearMaxMember == null){
                    // Clearing amountrange together with both range fields keeps stale bounds out
                    // of the scheme filter and out of shared data.
                    getModel().setValue("amountrange", false);
                    getModel().setValue("range_pre", null);
                    getModel().setValue("range_after", null);
                    getView().setVisible(false, "totalpanel");
                }else{
                    getModel().setValue("amountrange", true);
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                    String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                    List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper
                            .getMember(periodNumber, singleYearMaxMember, RangeEnum.ALL_DETAIL.getIndex());
                    kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
                    if(maxMember == null){
                        throw new KDBizException(ResManager.loadKDString("获取最上层成员失败","ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
                    }
                    String maxMemberNumber = maxMember.getNumber();
                    // substring(0, maxMemberNumber.length()-2)是去掉最后两位，再加上01就行
                    String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
                    kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper
                            .getMember(periodNumber, minMemberNumber);
                    if (minMember == null) {
                        throw new KDBizException(
                                ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25",
                                        "epm-eb-formplugin", minMemberNumber));
                    }
                    getModel().setValue("range_pre", minMember.getId());
                    getModel().setValue("range_after", maxMember.getId());
                    getView().setVisible(true, "totalpanel");
                }
            }
            // This runs for every panel change, including the period change above. Panel names are
            // mapped to filter keys, so the saved JSON uses filter keys rather than control names.
            updateSchemeFilterJson(name, newValue, true);
        }else if(name.startsWith("range_")){
            updateSchemeFilterJson(name, newValue, false);
        }else if ("amountrange".equals(name)) {
            if(Convert.toBool(newValue, false)){
                // As with the column members, the total flag is staged and only promoted to
                // "needTotal" by a search request.
                getPageCache().put("needTotal_change", "true");
            }else{
                getPageCache().remove("needTotal_change");
            }
            getPageCache().remove("curColKeyMap");
            updateSchemeFilterJson(name, newValue, false);
        }
    }

    /**
     * 更新Json中的数据
     */
    private void updateSchemeFilterJson(String name, Object newValue, boolean isDim){
        String filterKey = name;
        if(isDim){
            // A panel name that has no mapping yields a null key here.
            Map<String, String> queryParam = getDynamicKeyMapping().getPanelKeyMapping();
            filterKey = queryParam.get(name);
        }
        // This throws if the model value is null; an empty string starts a fresh map.
        String schemeFilterJson = getModel().getValue("schemefilter_tag").toString();
        Map<String, List<Long>> queryRange;
        if(StringUtils.isNotEmpty(schemeFilterJson)) {
            queryRange = (Map<String, List<Long>>) SerializationUtils.fromJsonString(schemeFilterJson, Map.class);
        }else{
            queryRange = new HashMap<>(16);
        }
        List<Long> members = new ArrayList<>(16);
        // Booleans are stored as 1 or 0, so the filter map can keep the type List<Long> for every
        // entry.
        if(newValue instanceof Boolean){
            members.add(Convert.toBool(newValue, false) ? 1L : 0L);
        }else if(newValue instanceof DynamicObjectCollection){
            DynamicObjectCollection memberDyns = (DynamicObjectCollection) newValue;
            memberDyns.forEach(e -> members.add(e.getLong("fbasedataid.id")));
        }else if(newValue instanceof DynamicObject){
            DynamicObject member = (DynamicObject) newValue;
            members.add(member.getLong("id"));
        }
        // An empty selection leaves the previous entry for this key in place rather than removing
        // it.
        if(members.size() != 0) {
            queryRange.put(filterKey, members);
        }
        getModel().setValue("schemefilter_tag", SerializationUtils.toJsonString(queryRange));
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        String schemeFilter = scheme.getString("schemefilter_tag");
        if(StringUtils.isEmpty(schemeFilter)){
            return;
        }
        Map<String, List<Long>> queryRange = (Map<String, List<Long>>) SerializationUtils.fromJsonString(schemeFilter, Map.class);
        setSavedMembers(queryRange, null);
        setSchemeFilterJson(queryRange, null);
        // The isReset flag is consumed once here. The query is then re-run along the last path
        // item, either from the initial query parameters for the default path or by replaying the
        // clicked item.
        if(getPageCache().get("isReset") != null){
            getPageCache().remove("isReset");
            List<PathItem> pathItems = getPathItems();
            int size = pathItems.size();
            if(size != 0){
                AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(),
                        (Set) getCache("amountPeriods", HashSet.class),
                        (Map) getCache("maxMonthMap", HashMap.class),
                        getRowDimKeys(), getPageIndex(), isShowEmpty());
                PathItem pathItem = pathItems.get(size - 1);
                if(isDefaultPathItem(pathItem)){
                    queryParameter.setQueryParam((Map) getCache("initQueryParam", HashMap.class));
                    initRows(null, queryParameter, null, 0, true, false);
                    updateDefaultPathPanel();
                }else{
                    clickPathItem(queryParameter, pathItem);
                }
            }
        }
    }

    private boolean isDefaultPathItem(PathItem pathItem) {
        return ExecuteAnalyseUtil.getInstance().isDefaultPathItem(pathItem.getKey());
    }

    private Boolean showTotal(){
        return showTotal(null);
    }

    private Boolean showTotal(FilterInfo filter){
        return isPeriodCol() && getSingleYearMaxMember(filter) != null;
    }

    private Boolean isPeriodCol(){
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        SchemeDimension schemeDimension = getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        return getDimension(colDimensions, periodNumber) != null;
    }

    private String getSingleYearMaxMember(){
        return getSingleYearMaxMember(null);
    }

    private String getSingleYearMaxMember(FilterInfo filter){
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(SysDimensionEnum.BudgetPeriod.getNumber(), queryParam);
        if(filter == null) {
            Object memberObj = this.getModel().getValue(controlKey);
            if (memberObj instanceof DynamicObjectCollection) {
                DynamicObjectCollection members = (DynamicObjectCollection) memberObj;
                String yearNumber = null;
                String periodNumber = null;
                // The loop accepts a selection only when every member shares the same year prefix
                // before the first dot; any second year returns null. A member with no period part
                // resets the period to null, so the whole year is used. Otherwise comparePeriod
                // reduces the two periods to one.
                for (DynamicObject member : members) {
                    String number = member.getString("fbasedataid.number");
                    String[] split = number.split("\\.");
                    if (yearNumber == null) {
                        yearNumber = split[0];
                        if (split.length > 1) {
                            periodNumber = split[1];
                        }
                    } else {
                        if (!yearNumber.equals(split[0])) {
                            return null;
                        }
                        if (split.length == 1) {
                            periodNumber = null;
                        } else {
                            periodNumber = ExecuteAnalyseUtil.getInstance().comparePeriod(periodNumber, split[1]);
                        }
                    }
                }
                String budgetPeriodNumber;
                // Example: members 2023.M03 and 2023.M05 give "2023." plus whatever comparePeriod
                // returns. Members 2023 and 2023.M05 give "2023".
                if (periodNumber == null) {
                    budgetPeriodNumber = yearNumber;
                } else {
                    budgetPeriodNumber = yearNumber + "." + periodNumber;
                }
                return budgetPeriodNumber;
            } else if (memberObj instanceof DynamicObject) {
                return ((DynamicObject) memberObj).getString("number");
            }
        }else{
            FilterItemInfo filterItem = filter.getFilterItem(controlKey);
            List<Long> memberList = (List<Long>) filterItem.getValue();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            // Only the first selected member id is looked up; an empty list throws here.
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), memberList.get(0));
            if(member !=null){
                return member.getNumber();
            }
        }
        return null;
    }

    private Dimension getPeriodDimension(List<Dimension> colDimensions){
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        return getDimension(colDimensions, periodNumber);
    }

    @Override
    public void initialize() {
        super.initialize();
        dealQueryString();
    }

    private void dealQueryString(){
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if(StringUtils.isEmpty(queryString)){
            return;
        }
        // The action is taken from the text after "&ac=". Any other shape of query string,
        // including more than one "&ac=", is ignored.
        String[] split = queryString.split("&ac=");
        if(split.length != 2){
            return;
        }
        IPageCache pageCache = getView().getPageCache();
        // A search promotes the staged column and total changes. When no staged total flag exists,
        // "needTotal" is removed so totals turn off.
        if("search".equals(split[1])){
            String colMembers_change = pageCache.get("colMembers_change");
            if (StringUtils.isNotEmpty(colMembers_change)) {
                pageCache.put("colMembers", colMembers_change);
            }

            String needTotal_change = pageCache.get("needTotal_change");
            if(StringUtils.isNotEmpty(needTotal_change)){
                pageCache.put("needTotal", needTotal_change);
            }else{
                pageCache.remove("needTotal");
            }
        }else if("loadScheme".equals(split[1])) {
            pageCache.put("loadScheme", "true");
        }
    }

    private boolean isFilterSchemeLoadOp(){
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if(StringUtils.isEmpty(queryString)){
            return false;
        }
        String[] split = queryString.split("&ac=");
        if(split.length != 2){
            return false;
        }
        return "reset".equals(split[1]);
    }

    @Override
    public String getBizAppId() {
        String bizAppId = super.getBizAppId();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return bizAppId;
        } else {
            String entityId = parentView.getEntityId();
            // Inside a workflow form (entity ids starting with "wf_"), the app id is derived from
            // the model rather than from the form.
            if (entityId.startsWith("wf_")) {
                Long modelId = this.getModelId();
                return this.getRealAppId(modelId);
            }
        }
        return bizAppId;
    }
    public String getRealAppId(Long modelId) {
        if (NewEbAppUtil.isNewEbModel(modelId)) {
            return ApplicationTypeEnum.BG.getAppnum();
        }
        return ApplicationTypeEnum.BGM.getAppnum();
    }

    public boolean notCheckPermInWorkFlow() {
        return false;
    }

    private void updateBtnShow(String btnKey, String emptyTypeShow) {
        Map<String,Object> language = new HashMap<>();
        Map<String,Object> param = new HashMap<>();
        // Only the Simplified Chinese caption is set in the metadata update.
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), emptyTypeShow);
        param.put("text",language);
        this.getView().updateControlMetadata(btnKey,param);
    }

}
