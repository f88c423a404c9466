/*
 * Restricts a list page to the budget models the current user is permitted to see, and optionally
 * narrows it further by role-based data rules. During filter-container setup it loads the
 * permitted epm_model records and fills the model common-filter column with them. It also picks a
 * default entry and caches the model ids in modelIdSet. setFilter later turns that set into an
 * "in" condition on the model id key, or passes the main-org filter through instead. Problems
 * found during setup are kept in strErrInfo and shown when data is bound. Subclasses adapt the
 * filter keys, cache key, data-rule switch and reset map by overriding the protected getters.
 */
package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

public class filterContainerModelListPlugin extends MainSubAbstractListPlugin {


    /**
     * Common-filter column whose field name equals getModelFilterKey(); stays null when the page
     * lacks that column, and then no combo items or default are set.
     */
    private CommonFilterColumn modeNameFilterCol;

    /**
     * Filled during filter setup and shown by beforeBindData; a later assignment replaces an
     * earlier one, so the no-permitted-model message wins over the missing-column message.
     */
    protected String strErrInfo=null;
    /**
     * Permitted model ids; an empty set counts as not loaded, so getPermModelSet and setFilter
     * query again whenever it is empty.
     */
    protected Set<Long> modelIdSet =null;//按模型过滤
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The message is only shown; binding in the superclass has already run and is not stopped.
        if(strErrInfo!=null && strErrInfo.length()>0){
            this.getView().showErrorNotification(strErrInfo);
            return;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();

        List<FilterColumn> filterColumnList = filterContainerInitEvent.getCommonFilterColumns();

        modelFilterContainerInit(filterColumnList);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Maps a common-filter field name to the custom-filter fields that must be dropped when
        // that common filter is searched; the default is empty, so this handler normally returns
        // here.
        Map<String, List<String>> resetContainerFilterMap = getResetContainerFilterMap();
        if (resetContainerFilterMap == null ||resetContainerFilterMap.size()==0){
            return;
        }
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null){
            // Expects the current common filter to carry a "FieldName" list with at least one
            // entry.
            String fieldName = currentCommonFilter.get("FieldName").get(0).toString();
            List<String> fields = resetContainerFilterMap.get(fieldName);
            if (fields == null || fields.size()==0){
                return;
            }
            for (String field :
                    fields) {
                Object busModelValue = args.getFilterValue(field);
                if (busModelValue != null){
                    // Example: with map {"modelid.name": ["f1"]} and a search on the model filter
                    // while f1 has a value, every custom filter whose first FieldName is "f1" is
                    // removed from the list held in args, in place.
                    List<Map> customfilters = (List) args.getFilterValues().get("customfilter");
                    customfilters.removeIf(t-> ((List) t.get("FieldName")).get(0) !=null && field.equals(((List) t.get("FieldName")).get(0)));
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // F7 pickers on either model key only offer ids from the permitted set.
        if (args.getFieldName().equals(getModelIDFilterKey()) || args.getFieldName().equals(getModelFilterKey())) {
            args.getQfilters().add(new QFilter("id", "in", getPermModelSet()));
        }
        super.filterContainerBeforeF7Select(args);
    }

    private Set<Long> getPermModelSet() {
        // Loads lazily; the result is kept on the instance for later calls.
        if (modelIdSet == null || modelIdSet.size() == 0) {
            DynamicObject[] modelList = queryHasPremModel();
            modelIdSet = getPermModelIdSet(modelList);
        }
        return modelIdSet;

    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
    }

    /**
     * Returns the first column whose field name matches exactly, or null when none does.
     */
    private CommonFilterColumn getFilterCol(String FilterColName, List<FilterColumn> filterColumnList){
        for(FilterColumn filterColumn: filterColumnList){
            if(filterColumn.getFieldName().equals(FilterColName)) {
                return (CommonFilterColumn) filterColumn;
            }
        }
        return null;
    }

    private void modelFilterContainerInit(List<FilterColumn> filterColumnList) {

        String modelFilterKey = getModelFilterKey();
        modeNameFilterCol = getFilterCol(modelFilterKey,filterColumnList);
        if (modeNameFilterCol == null) {
            // Records a localized message naming the missing key; setup continues so the permitted
            // ids are still loaded.
            strErrInfo = ResManager.loadResFormat("常用过滤中没有名称为%1的过滤项，请查看对应页面的常用过滤项。",
                    "filterContainerModelListPlugin_0",  "epm-eb-formplugin",
                    new Object[] {modelFilterKey});
        }

        // Always queries again here, even if modelIdSet was already filled.
        DynamicObject[] modelList = queryHasPremModel();

        this.modelIdSet = getPermModelIdSet(modelList);

        if(modelList.length == 0){
            strErrInfo=ResManager.loadKDString("没有有权限的体系，请分配或新建体系。", "filterContainerModelListPlugin_1",
                    "epm-eb-formplugin", new Object[0]);
        }

        // Runs even with no models, which leaves the column with an empty combo list and no
        // default.
        setFilterContainer(modelList, modeNameFilterCol);
    }

    private void setFilterContainer(DynamicObject[] dynamicObjects,CommonFilterColumn filterCol) {
        if (filterCol == null) {
            return;
        }
        // Records with a null primary key are skipped; a record with id 42 and no name gets the
        // caption "id:42".
        Map<Object,String> idAndName= new HashMap<>(16);
        List<Long> idList =new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Object id = dynamicObject.getPkValue();
            if(id!=null) {
                // The primary key is cast to Long, so model ids must be Long values.
                idList.add((Long) id);
                String name = dynamicObject.getLocaleString("name").getLocaleValue();
                if (name == null) {
                    name = "id:" + id;
                }
                idAndName.put(id,name);
            }
        }

        List<ComboItem> combos = new ArrayList<>(16);
        // Combo items keep the order in which the models were loaded; each value is the id as a
        // string.
        setCombos(idList, combos,idAndName);
        filterCol.setComboItems(combos);
        setFilterContainerDefaultValue(filterCol);
    }

    private void setCombos(List<Long> filterId, List<ComboItem> combos,
                           Map<Object,String> idAndName) {
        for (Long id : filterId) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(idAndName.get(id)));
            item.setValue(String.valueOf(id));
            combos.add(item);
        }
    }

    private void setFilterContainerDefaultValue(CommonFilterColumn filterCol){
        List<ComboItem> comboItems = filterCol.getComboItems();
        boolean isMulti =filterCol.isMulti(); //是否多值 ，是多值不选默认值

        // A default is set only for a single-value column on a page where isPandectView is true,
        // and only when there is at least one item.
        if (!isMulti && isPandectView() && comboItems != null && comboItems.size()>0){
            // When UserSelectUtil yields a valid id for the "model" key, that id is cached under
            // getModelCacheKey() and becomes the default; otherwise the first combo item is used.
            Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),
                    "model",false);
            if(IDUtils.isNotNull(modelId)){
                //自动跳转，常用过滤重写
                this.getPageCache().put(getModelCacheKey(), modelId.toString());
                filterCol.setDefaultValue(modelId.toString());
            }else {
                filterCol.setDefaultValue(comboItems.get(0).getValue());
            }
        }
    }


    /**
     * Page-cache key for the auto-selected model; subclasses may rename it.
     */
    protected String getModelCacheKey(){
        return "modelId";
    }

    /**
     * Reads the "jc" custom parameter: "2" turns default selection off, while any other value,
     * including an absent one, keeps it on.
     */
    private boolean isPandectView() {
        Object currentPageType = this.getView().getFormShowParameter().getCustomParam("jc");
        if("2".equals(currentPageType)) {
            return false;
        }
        return true;
    }
    /**
     * 查询符合权限的model
     * @return 模型集合
     */
    protected DynamicObject[] queryHasPremModel() {
        // Only id and name are loaded; the conditions that decide which models count as permitted
        // come from ModelUtil.
        String selectField = "id,name";
        List<QFilter> qFilters = ModelUtil.getModelFilter(this.getView());
        return BusinessDataServiceHelper.load("epm_model", selectField, qFilters.toArray(new QFilter[0]));
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        final QFilter mainOrgQFilter = e.getMainOrgQFilter(); //组织

        // 模型过滤
        if(mainOrgQFilter==null){
            // Fills the set when it is still empty, as in getPermModelSet.
            if(this.modelIdSet==null||this.modelIdSet.size()==0){
                DynamicObject[]  modelList=queryHasPremModel();
                this.modelIdSet = getPermModelIdSet(modelList);
            }

            // With no permitted models, the list is restricted to an empty model set.
            if( this.modelIdSet==null ||this.modelIdSet.size()==0){
                // An "in" on an empty set matches no row, so the list shows nothing rather than
                // all models.
                e.getQFilters().add(new QFilter(getModelIDFilterKey(), "in", new HashSet<Long>(0)));
                return;
            }

            QFilter filter =new QFilter(getModelIDFilterKey(), "in", this.modelIdSet);
            e.getQFilters().add(filter);
        }else{
            // When a main-org filter exists it is added instead of the model condition, so no
            // model restriction is added in this case.
            e.getQFilters().add(mainOrgQFilter);
        }


        if(checkDataRulePerm()){//数据权限控制
            // Sets the event's data-permission filters to an empty list before the role-based
            // filter below is added to the ordinary filters.
            e.setDataPermQFilters(new ArrayList<>(16));

            QFilter dataPermQFilter = getDataPermQFilter_old();
            if(dataPermQFilter != null) {
                e.getQFilters().add(dataPermQFilter);
            }
        }

    }


    /**
     * <h1>数据权限控制
     * @return true-根据数据权限筛选
     */
    protected Boolean checkDataRulePerm() {
        // Off by default; subclasses return true to enable the role data-rule filter in setFilter.
        return false;//数据权限控制
    }

    /**
     * Field path used for "in"/"not in" conditions on model ids.
     */
    protected String getModelIDFilterKey(){
        return "modelid.id";
    }

    /**
     * Field name of the model column in the common filter container.
     */
    protected String getModelFilterKey(){
        return "modelid.name";
    }



        /**
     * 有权限的体系id
     * @return 模型集合
     */

    protected Set<Long> getPermModelIdSet(DynamicObject[] dyModel) {
        // Collects the non-null primary keys of the given models; duplicates collapse in the set.
        Set<Long> modelSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : dyModel) {
            Object id = dynamicObject.getPkValue();
            if(id!=null){
                modelSet.add((Long) id);
            }
        }
        return modelSet;
    }


    protected QFilter getDataPermQFilter_old(){
        // Role id to the set of model ids the user holds that role on; with no such roles no data
        // filter is applied.
        Map<String, Set<Long>> roleModelMap = getRoleModelMap();

        if(roleModelMap.size()==0){
            return null;
        }

        IFormView view = getView();
        if (view instanceof ListView) {
            String entityId = ((ListView) view).getBillFormId();
            //先看是否有这个类型的数据权限方案
            QFilter qFilter = new QFilter("role.id", "in", roleModelMap.keySet());
            qFilter.and( new QFilter("datapermid.entitytypelist.entitytype", "=", entityId));
            // The business app is converted to its app id through AppMetadataCache before it is
            // compared.
            String bizAppId = AppMetadataCache.getAppInfo(getBizAppId()).getId();
            qFilter.and( new QFilter("datapermid.entitytypelist.bizapp", "=", bizAppId));
            DynamicObjectCollection query = QueryServiceHelper.query("perm_roledataperm", "datapermid, role.id", new QFilter[]{qFilter});
            if (query.size() == 0) {
                return null;
            }

            List<QFilter> dataQFilters = new ArrayList<>(16);
            Set<Long> allModels=new HashSet<>(16);
            for(DynamicObject dynamicObject :query){
                // Rule JSON of this scheme for the entity and app, or null when none is stored.
                String datapermFilterJson = queryDataPermDetailById(dynamicObject.getString("datapermid"), entityId, bizAppId);
                Set<Long> modelIds = roleModelMap.get(dynamicObject.getString("role.id"));//获取角色和模型关系
                // The role's models join allModels even when its rule turns out empty and is
                // skipped below, so they leave the "not in" branch without getting a rule branch
                // of their own.
                allModels.addAll(modelIds);
                QFilter modelQFilter = new QFilter(getModelIDFilterKey(), "in", modelIds);
                QFilter dataQFilter = PermCommonUtil
                        .getQFilterFromFilterGridJsonStr(EntityMetadataCache.getDataEntityType(entityId), datapermFilterJson);
                // An empty "in" rule would restrict nothing useful, so that scheme is skipped.
                if (checkIsEmpty(dataQFilter)) {
                    continue;
                }
                dataQFilter = changeOtherSchemeValue(dataQFilter);

                dataQFilters.add(dataQFilter.and(modelQFilter));
            }

            // Result is: model not in allModels OR (rule1 AND model in roles1) OR ...; e.g. role A
            // on models {1,2} with rule r gives "model not in {1,2} OR (r AND model in {1,2})", so
            // models without a role keep all rows.
            QFilter modelFilter =new QFilter(getModelIDFilterKey(), "not in", allModels);
            dataQFilters.forEach(modelFilter::or);
            return modelFilter;
        }
        return null;
    }

    /**
     * 数据权限里的值可能是显示名称，转换成值
     */
    private QFilter changeOtherSchemeValue(QFilter dataQFilter) {
        // Splits a path such as "org.name" into ["org", "name"]; a plain field or an ".id" path is
        // returned unchanged, nested conditions included.
        String property = dataQFilter.getProperty();
        String[] split = property.split("\\.");
        if (split.length <= 1) {//基础字段
            return dataQFilter;
        }
        if ("id".equals(split[1])) {
            return dataQFilter;
        }
        // Resolves the entity that owns the property: a generic bos_list view is mapped to its
        // bill form id.
        IFormView view = getView();
        String source = view.getEntityId();
        if(view instanceof ListView && "bos_list".equals(source)) {
            source = ((ListView) view).getBillFormId();
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(source);
        DynamicProperty dynamicProperty = dataEntityType.getProperty(split[0]);

        List<Long> pkIds = new ArrayList<>(16);
        QFilter qFilter;
        // For a base-data field, the rest of the path is queried on the referenced entity; e.g.
        // "org.name = X" becomes "org.id in [ids of rows named X]", and an empty id list when none
        // match.
        if (dynamicProperty instanceof BasedataProp) {//基础资料
            BasedataProp basedataProp = (BasedataProp) dynamicProperty;
            String baseEntityId = basedataProp.getBaseEntityId();
            QFilter qf = new QFilter(property.replaceFirst(split[0] + ".", ""), dataQFilter.getCP(), dataQFilter.getValue());
            DynamicObjectCollection query = QueryServiceHelper.query(baseEntityId, "id", new QFilter[]{qf});
            query.forEach(
                    e -> pkIds.add(e.getLong("id"))
            );
            qFilter = new QFilter(split[0] + ".id", "in", pkIds);
        } else {
            // Other properties keep their condition; the copy has no nests, which are added back
            // below.
            qFilter = new QFilter(property, dataQFilter.getCP(), dataQFilter.getValue());
        }
        // Each nested condition is converted the same way, recursively, and rejoined with its
        // original and/or.
        List<QFilter.QFilterNest> nests = dataQFilter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            QFilter afterChange = changeOtherSchemeValue(filter);
            if (nest.isAnd()) {
                qFilter.and(afterChange);
            } else {
                qFilter.or(afterChange);
            }
        }
        return qFilter;
    }


    /**
     * Only "in" conditions can count as empty: a null or blank-string value, or an empty list or
     * set; any other operator returns false.
     */
    private boolean checkIsEmpty(QFilter dataQFilter) {
        String cp = dataQFilter.getCP();
        if ("in".equals(cp)) {
            Object value = dataQFilter.getValue();
            if (value == null || "".equals(value.toString())) {
                return true;
            }
            if (value instanceof List) { //用来判断范围的值是否为空，有可能存在空白字符''
                List<Object> values = (List) value;
                return values.size() == 0;
            }
            if (value instanceof Set) { //用来判断范围的值是否为空，有可能存在空白字符''
                Set<Object> values = (Set) value;
                return values.size() == 0;
            }
        }
        return false;
    }

    /**
     * 根据角色的数据控制抽取跟模型进行合并（有些角色控制的是体系，导致多体系也看不了数据）
     */
    private QFilter getDataPermQFilter_new() {
        // Builds the same shape of filter as getDataPermQFilter_old, but reads each role's rules
        // through PermissionServiceHelper instead of querying scheme records.
        Map<String, Set<Long>> roleModelMap = getRoleModelMap();

        if(roleModelMap.size()==0){
            return null;
        }

        IFormView view = getView();

        if (view instanceof ListView) {
            String entityId = ((ListView) view).getBillFormId();

            List<QFilter> dataQFilters = new ArrayList<>(16);
            Set<Long> allModels=new HashSet<>(16);
            String bizAppId = getBizAppId();
            // The app id compared with each rule entry comes from AppMetadataCache, not the raw
            // business app id.
            String appId = AppMetadataCache.getAppInfo(bizAppId).getId();
            for(Map.Entry<String, Set<Long>> roleModelEntry:roleModelMap.entrySet()){
                String roleId = roleModelEntry.getKey();
                Set<Long> modelIds = roleModelEntry.getValue();

                // As in the old variant, models are collected even for roles that yield no rule.
                allModels.addAll(modelIds);
                QFilter modelQFilter = new QFilter(getModelIDFilterKey(), "in", modelIds);

                //获取数据权限方案
                DataRulesInfo dataRulesInfo = PermissionServiceHelper.queryRoleDatatRules(roleId);
                if(dataRulesInfo==null){
                    continue;
                }
                List<DataRulesInfo.DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
                if(entryInfos ==null){
                    continue;
                }
                for(DataRulesInfo.DataRulesEntryInfo entryInfo:entryInfos){
                    if(!appId.equals(entryInfo.getAppId())){
                        continue;
                    }
                    // Entries for other apps or other entities are skipped, since one scheme can
                    // cover several entities.
                    if(!entityId.equals(entryInfo.getEntityNum())){ //数据权限方案存在一个方案管多个实体模型
                        continue;
                    }
                    DataRuleInfo dataRule = entryInfo.getDataRule();
                    List<DataRuleInfo.PermItemsDataRule> permItemsDataRules = dataRule.getPermItemsDataRule();
                    if(permItemsDataRules==null){
                        continue;
                    }
                    for(DataRuleInfo.PermItemsDataRule permItemsDataRule:permItemsDataRules){
                        String permItemId = permItemsDataRule.getPermItemId();
                        // Only the permission item with this fixed id is used, and only its first
                        // occurrence per entry because of the break below.
                        if(!"47150e89000000ac".equals(permItemId)){
                            continue;
                        }
                        DataRuleInfo dataRule_filter = permItemsDataRule.getDataRule();
                        FilterCondition rule = dataRule_filter.getRule();

                        QFilter dataQFilter = PermCommonUtil
                                .getQFilterFromFilterCondition(EntityMetadataCache.getDataEntityType(entityId), rule);
                        dataQFilters.add(dataQFilter.and(modelQFilter));
                        break;
                    }
                }
            }

            // Joined as: model not in allModels OR each (rule AND model in that role's models).
            QFilter modelFilter =new QFilter(getModelIDFilterKey(), "not in", allModels);
            dataQFilters.forEach(modelFilter::or);
            return modelFilter;
        }
        return null;
    }



    private Map<String, Set<Long>> getRoleModelMap(){

        // Role id to model ids, built from the current user's role assignments.
        Map<String, Set<Long>> roleModelMap = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder();

        // Reads the user's role rows whose dimension type is epm_model with the include-suborg
        // flag at 0 or 1; forgid is read as the model id, and the user id is passed as a bound
        // parameter.
        sql.append("select froleid, forgid "
                + "from t_perm_userrole where  fdimtype = 'epm_model' and fisincludesuborg in('0','1') "
                + "and fuserid = ?", new Object[]{this.getUserId()});

        // When main orgs are selected, forgid is also limited to those ids; an empty selection
        // adds no limit.
        List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
        if(selectedMainOrgIds.size()!=0){
            sql.append(" and ", new Object[0]);
            sql.appendIn("forgid", selectedMainOrgIds.toArray());
        }

        // The data set is closed by try-with-resources even if reading fails.
        try (DataSet ds = DB.queryDataSet("queryRole", DBRoute.of("sys"), sql)) {
            Row row = null;
            while (ds.hasNext()) {
                row = ds.next();
                String roleId = row.getString("froleid");
                // Rows sharing a role merge into one set, so a repeated model id appears once.
                Set<Long> modelIds = roleModelMap.computeIfAbsent(roleId, k -> new HashSet<>(16));
                modelIds.add(row.getLong("forgid"));
            }
        }


        return roleModelMap;
    }

    /**
     * 明细过滤
     *
     * @param dataPermId 方案id
     * @param entityId   实体id
     * @param appId      应用id
     * @return 过滤
     */
    private String queryDataPermDetailById(String dataPermId, String entityId, String appId) {
        // Builds an "entity@app" key to match against each entry of the loaded scheme.
        String entityKey=entityId+"@"+appId;

        DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm"
                , "entitytypelist.entitytype, entitytypelist.bizapp, entitytypelist.rule"
                , new QFilter[]{
                        new QFilter("id", "=", dataPermId),
                        new QFilter("entitytypelist.entitytype", "=", entityId),
                        new QFilter("entitytypelist.bizapp", "=", appId)});

        // Returns null when no scheme with this id has an entry for the entity and app.
        if (arrDataPerm == null || arrDataPerm.length == 0 || arrDataPerm[0] == null) {
            return null;
        }
        DynamicObject dataPerm = arrDataPerm[0];
        DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");
        if (dataPermEntry == null || dataPermEntry.size() == 0) {
            return null;
        }
        // Returns the rule JSON of the first entry whose entitytype.id and bizapp.id form the same
        // key, or null when none match.
        for (DynamicObject dataPermEntryRow : dataPermEntry) {
            String entityNumFromDB = dataPermEntryRow.getString("entitytype.id");
            String appIdFromDB = dataPermEntryRow.getString("bizapp.id");
            String entityKeyFromDB=entityNumFromDB+"@"+appIdFromDB;

            if (entityKeyFromDB.equals(entityKey)) {
                return dataPermEntryRow.getString("rule");
            }
        }

        return null;
    }


    /**
     * Default: no fields to reset; override to drop custom filters when a given common filter is
     * searched.
     */
    protected Map<String, List<String>> getResetContainerFilterMap() {
        return new HashMap<>(16);
    }

}
