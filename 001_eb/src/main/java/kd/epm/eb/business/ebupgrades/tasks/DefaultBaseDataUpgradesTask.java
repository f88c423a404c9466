/*
 * Seeds default base data for each model being upgraded: application scenarios, one dimension view
 * per eligible dimension, change-type member settings, a default business model, and a dataset
 * catalog tree holding a default dataset. The steps in execute depend on each other, because
 * scenario ids and view ids returned by earlier steps feed the business model, and the business
 * model stored on the per-model ModelContext is then linked by the dataset. backData copies the
 * change-type member rows before execute changes them, and rollBack deletes the created rows by
 * model and restores those members from that copy. loadData reads any existing business model and
 * dataset into ModelContext, and createDefaultDataSet later reads them back from there. The task
 * keeps no instance state, so all shared state lives in the global UpgradesContext and its
 * ModelContext entries.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.enums.DimensionViewEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ChangeTypeFormulaEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

public class DefaultBaseDataUpgradesTask extends AbstractUpgradesTask {

    /**
     * Change-type member numbers this task changes; backData, changeTypePresetData and rollBack
     * all filter on this list, so editing it changes what is backed up, modified and restored
     * together.
     */
    private static final List<String> changeTypeNumbers = Arrays.asList("CurrentPeriod","EndingBalance",
            "EBChanges","Occupation","Execute");
    /**
     * Physical table names, used only by rollBack for table-level deletes; the other methods work
     * through entity names such as "eb_applicationscenario".
     */
    private static final String ApplicationScenario = "t_eb_applicationscenario";
    private static final String View = "t_eb_dimensionview";
    private static final String BizModel ="t_eb_businessmodel";
    private static final String DataSetCatalog ="t_eb_datasetcatalog";
    private static final String DataSet ="t_eb_dataset";

    @Override
    public void backData() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        QFilter qFilter = new QFilter("fmodelid","in",toUpModelIds);
        qFilter.and("fnumber","in",changeTypeNumbers);
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        // 成员表数据备份
        String table = SysDimensionEnum.ChangeType.getMemberTreetable();
        instance.backupsData(table,qFilter.toString());
    }

    @Override
    public void execute() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        // 场景
        Map<Long,List<Long>> ids = createDefaultApplicationScenario(toUpModelIds);

        // 视图
        Map<Long, Map<Long, Long>> viewMap = createDefaultView(context);

        // 变动类型预置数据
        changeTypePresetData(toUpModelIds, viewMap);

        // 业务模型
        createDefaultBizModel(toUpModelIds, ids,viewMap);

        // 数据集
        createDefaultDataSets(toUpModelIds);
        // After everything is saved, the cached model is evicted and the cube version bumped for
        // every upgraded model, so later reads load the new base data.
        toUpModelIds.forEach(e->{
            ModelCacheContext.removeModel(e);
            CubeUtils.updateCubeVersion(e);
        });
    }


    /**
     * 预置数据，场景
     */
    private Map<Long, List<Long>> createDefaultApplicationScenario(List<Long> toUpModelIds) {
        List<ApplicationScenarioEnum> list = ApplicationScenarioEnum.getAll();
        list.remove(ApplicationScenarioEnum.ROLLBUDGET);
        List<DynamicObject> save = new ArrayList<>(16);
        Map<Long, List<Long>> idMap = new HashMap<>(16);
        for (Long toUpModelId : toUpModelIds) {
            List<Long> ids = new ArrayList<>(16);
            for (ApplicationScenarioEnum applicationScenarioEnum : list) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_applicationscenario");
                long id = GlobalIdUtil.genGlobalLongId();
                dynamicObject.set("id",id);
                dynamicObject.set("number",applicationScenarioEnum.getNumber());
                // The display name is resolved in the current locale from the enum's resource key,
                // falling back to the enum name.
                dynamicObject.set("name", LanguageUtils.getLocaleValue(applicationScenarioEnum.getName(),applicationScenarioEnum.getNameKey().getResourceID(),"epm-eb-common"));
                dynamicObject.set("model",toUpModelId);
                dynamicObject.set("creator", UserUtils.getUserId());
                dynamicObject.set("createtime", TimeServiceHelper.now());
                dynamicObject.set("modifier",UserUtils.getUserId());
                dynamicObject.set("modifytime", TimeServiceHelper.now());
                dynamicObject.set("issyspreset",applicationScenarioEnum.getIsSysPreset());
                dynamicObject.set("description","");
                save.add(dynamicObject);
                ids.add(id);
            }
            idMap.put(toUpModelId,ids);
        }
        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
        return idMap;
    }


    /**
     * 预置视图
     */
    private Map<Long,Map<Long,Long>> createDefaultView(UpgradesContext context) {
        Map<Long,Map<Long,Long>> idModelMap = new HashMap<>(16);
        List<DynamicObject> save = new ArrayList<>(16);
        List<Long> toUpModelIds = context.getToUpModelIds();
        for (Long toUpModelId : toUpModelIds) {
            ModelContext modelInfo = context.getModelInfo(toUpModelId);
            Map<String, String> definedNameMap = new HashMap<>(16);
            Map<String,Long> dimMap = getDimensionIdMap(modelInfo.getModelCache(),definedNameMap);
            // A model with no eligible dimension gets no entry in the returned map, so later
            // lookups for it return null.
            if(dimMap.size() == 0){
                continue;
            }
            Map<Long,Long> idMap = new HashMap<>(16);
            for (Map.Entry<String, Long> dimEntry : dimMap.entrySet()) {
                String number = dimEntry.getKey();
                Long dimId = dimEntry.getValue();
                DimensionViewEnum dimensionViewEnum = DimensionViewEnum.getByDimNumber(number);
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
                long id = GlobalIdUtil.genGlobalLongId();
                dynamicObject.set("id", id);
                dynamicObject.set("number", number);
                // System dimensions take their localized name from DimensionViewEnum; custom
                // dimensions have no enum entry and use the dimension's own name, which
                // getDimensionIdMap collected in definedNameMap.
                dynamicObject.set("name", dimensionViewEnum != null ?
                        LanguageUtils.getLocaleValue(dimensionViewEnum.getName(),dimensionViewEnum.getNameKey().getResourceID(),"epm-eb-common"):definedNameMap.get(number));
                dynamicObject.set("model", toUpModelId);
                dynamicObject.set("dimension", dimId);
                // These fields make each view a top-level leaf: level 1, sequence 1, parent 0 and
                // long number "!" plus the dimension number, so a dimension numbered X gets "!X".
                dynamicObject.set("level",1);
                dynamicObject.set("dseq",1);
                dynamicObject.set("longnumber","!" + number);
                dynamicObject.set("isleaf", true);
                dynamicObject.set("source", 1);
                dynamicObject.set("parent", 0L);
                dynamicObject.set("usage", "0");
                dynamicObject.set("baseview", 0L);
                dynamicObject.set("creater", UserUtils.getUserId());
                dynamicObject.set("createdate", TimeServiceHelper.now());
                dynamicObject.set("modifier",UserUtils.getUserId());
                dynamicObject.set("modifydate", TimeServiceHelper.now());
                dynamicObject.set("description","");
                idMap.put(dimId,id);
                save.add(dynamicObject);
            }
            idModelMap.put(toUpModelId,idMap);
        }
        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
        return idModelMap;
    }

    /**
     * Loads the change-type members of the upgraded models whose number is in changeTypeNumbers,
     * then sets their view and saves them all in one call. CurrentPeriod is also flagged for
     * period distribution. Members with formula data for their number get a new formula entry row
     * bound to the view; the others get the view directly on the member.
     */
    private void changeTypePresetData(List<Long> toUpModelIds, Map<Long, Map<Long, Long>> viewMap) {
        QFBuilder qfBuilder = new QFBuilder("model", "in", toUpModelIds);
        qfBuilder.add("number","in",changeTypeNumbers);
        String select = "id,number,isPeriodDistribution,model.id,dimension.id,view,entryentity_formul,entryentity_formul.formulview,entryentity_formul.formula,entryentity_formul.formulaname";
        // 拿到变动类型成员
        DynamicObject[] members = BusinessDataServiceHelper.load("epm_changetypemembertree", select, qfBuilder.toArray());

        // Caches the view id per model, so the dimension of the first member seen for a model
        // decides the view used for all of that model's members.
        Map<Long, Long> curViewMap = new HashMap<>(16);
        for (DynamicObject member : members) {
            Long modelId = member.getLong("model.id");
            Long dimensionId = member.getLong("dimension.id");
            Long viewId = getViewId(viewMap, curViewMap, modelId, dimensionId);
            String number = member.getString("number");
            if("CurrentPeriod".equals(number)){
                member.set("isPeriodDistribution",true);
            }
            // 计算设置公式
            List<String> formulaData = ChangeTypeFormulaEnum.getFormulaData(number);
            if (formulaData != null){
                DynamicObjectCollection entryentity_formul = member.getDynamicObjectCollection("entryentity_formul");
                DynamicObject object = entryentity_formul.addNew();
                object.set("formulview",viewId);
                object.set("formula",formulaData.get(0));
                object.set("formulaname",formulaData.get(1));
            }else{
                member.set("view",viewId);
            }
        }

        SaveServiceHelper.save(members);
    }

    /**
     * 预置业务模型
     */
    private void createDefaultBizModel(List<Long> toUpModelIds,Map<Long,List<Long>> idsMap, Map<Long,Map<Long,Long>> viewMap) {
        // An empty scenario map, as produced when no models are listed, means there is nothing to
        // create.
        if(idsMap == null || idsMap.size() == 0){
            return;
        }
        UpgradesContext globalContext = getGlobalContext();
        long[] pkIds = DB.genGlobalLongIds(toUpModelIds.size());
        List<DynamicObject> toSave = new ArrayList<>(16);
        for (int i=0;i< toUpModelIds.size();i++) {
            Long toUpModelId = toUpModelIds.get(i);
            List<Long> ids = idsMap.get(toUpModelId);
            ModelContext modelInfo = globalContext.getModelInfo(toUpModelId);
            BizModelEnum bizModelEnum = BizModelEnum.AUNNALBUDGET;
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_businessmodel");
            dynamicObject.set("id",pkIds[i]);
            dynamicObject.set("number",bizModelEnum.getNumber());
            dynamicObject.set("name",LanguageUtils.getLocaleValue(bizModelEnum.getName(),bizModelEnum.getNameKey().getResourceID(),"epm-eb-common"));
            dynamicObject.set("model",toUpModelId);
            dynamicObject.set("creater",UserUtils.getUserId());
            dynamicObject.set("createdate",TimeServiceHelper.now());
            dynamicObject.set("modifier",UserUtils.getUserId());
            dynamicObject.set("modifydate",TimeServiceHelper.now());
            dynamicObject.set("issyspreset",bizModelEnum.getIsSysPreset());
            // 适用场景预置
            DynamicObjectCollection appscenarios = dynamicObject.getDynamicObjectCollection("scenarioentry");
            Map<Long, Long> viewIdMap = viewMap.get(toUpModelId);
            for (Long id : ids) {
                DynamicObject row = appscenarios.addNew();
                // A new object with only its id set is enough to reference the already saved
                // scenario from the entry row.
                DynamicObject appscenario = BusinessDataServiceHelper.newDynamicObject("eb_applicationscenario");
                appscenario.set("id",id);
                row.set("appscenario",appscenario);
            }
            // 维度视图预置
            DynamicObjectCollection viewEntry = dynamicObject.getDynamicObjectCollection("viewentry");
            List<Dimension> dimensions = modelInfo.getModelCache().getDimension();
            for (Dimension dim : dimensions) {
                Long id = dim.getId();
                DynamicObject row = viewEntry.addNew();
                DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
                dimension.set("id",id);
                row.set("dimension",dimension);
                // Dimensions for which createDefaultView made no view (system dimensions without a
                // DimensionViewEnum entry) still get a row, just with no view.
                if(viewIdMap.containsKey(id)){
                    DynamicObject view = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
                    view.set("id",viewIdMap.get(id));
                    row.set("view",view);
                }
            }

            toSave.add(dynamicObject);

            // Built from the unsaved object, which already holds the id, name and number set
            // above.
            modelInfo.setDefaultBusModel(getBaseDataPojo(dynamicObject));
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }


    /**
     * Takes two ids per model from one batch: pkIds[2i] for the root catalog and pkIds[2i+1] for
     * its "default" child. For models [A, B], four ids are drawn; A uses indexes 0 and 1 and B
     * uses 2 and 3. Catalogs are saved before the datasets that reference them are created.
     */
    private void createDefaultDataSets(List<Long> toUpModelIds) {
        Map<Long,Long> idMap = new HashMap<>(16);
        List<DynamicObject> saveCatalog = new ArrayList<>(16);
        long[] pkIds = DB.genGlobalLongIds(toUpModelIds.size() * 2);

        for (int i=0;i<toUpModelIds.size();i++) {
            Long toUpModelId =  toUpModelIds.get(i);

            // 数据集父节点
            Long rootId = pkIds[i * 2];
            String name = ResManager.loadKDString("数据集", "DefaultBaseDataUpgradesTask_0", "epm-eb-formplugin");
            // The root's parent is 0, which makes it the top of the catalog tree.
            saveCatalog.add(createDefaultNode(toUpModelId, rootId,"datasetroot", name, 0L));

            Long defaultCatalog = pkIds[i * 2 + 1];
            // 默认数据集的父节点
            name = ResManager.loadKDString("默认分类", "DefaultBaseDataUpgradesTask_1", "epm-eb-formplugin");
            saveCatalog.add(createDefaultNode(toUpModelId, defaultCatalog,"default", name, rootId));
            idMap.put(toUpModelId,defaultCatalog);
        }
        SaveServiceHelper.save(saveCatalog.toArray(new DynamicObject[0]));
        createDefaultDataSet(toUpModelIds, idMap);
    }

    /**
     * Builds an unsaved catalog node. The root ("datasetroot") gets an empty long name; any other
     * node gets "." followed by its parent id, so a parent 123 gives ".123".
     */
    private DynamicObject createDefaultNode(Long toUpModelId, Long nodeId,String number, String name, Long parent) {
        DynamicObject newGroup =  BusinessDataServiceHelper.newDynamicObject("eb_datasetcatalog");
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        newGroup.set("model",toUpModelId);
        newGroup.set("id",nodeId);
        newGroup.set("number",number);
        newGroup.set("name",name);
        newGroup.set("creator",userId);
        newGroup.set("createtime",now);
        newGroup.set("modifier",userId);
        newGroup.set("modifytime",now);
        newGroup.set("parent",parent);
        if("datasetroot".equals(number)){
            newGroup.set("longname","");
        }else{
            newGroup.set("longname","."+parent.toString());
        }
        return newGroup;
    }

    /**
     * Creates the "default" dataset for each model under its default catalog, listing every model
     * dimension except Account as a dataset dimension. It links the default business model held on
     * ModelContext and stores the new dataset there too; all datasets are saved in one batch.
     */
    private void createDefaultDataSet(List<Long> toUpModelIds, Map<Long,Long> idMap) {
        List<DynamicObject> saveDataSets = new ArrayList<>(16);
        UpgradesContext globalContext = getGlobalContext();
        String name = ResManager.loadKDString("默认数据集", "DefaultBaseDataUpgradesTask_2", "epm-eb-formplugin");
        long[] pkIds = DB.genGlobalLongIds(toUpModelIds.size());
        for (int i = 0; i < toUpModelIds.size(); i++) {
            Long toUpModelId = toUpModelIds.get(i);
            ModelContext modelInfo = globalContext.getModelInfo(toUpModelId);
            BasedataPojo defaultDataset = modelInfo.getDefaultDataset();
            Long catalog = idMap.get(toUpModelId);
            DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
            Long userId = UserUtils.getUserId();
            Date now = TimeServiceHelper.now();

            dataSet.set("model",toUpModelId);
            // A dataset already known to ModelContext, for example one found by loadData, keeps
            // its id; otherwise the pre-generated id for this index is used.
            long pkId = defaultDataset == null ? pkIds[i] : defaultDataset.getId();
            dataSet.set("id",pkId);
            dataSet.set("number","default");
            dataSet.set("name",name);
            dataSet.set("creator",userId);
            dataSet.set("createdate",now);
            dataSet.set("modifier",userId);
            dataSet.set("modifydate",now);
            dataSet.set("catalog",catalog);

            // 默认数据集获取除科目外所有的维度，作为默认维度
            DynamicObjectCollection defaultDim = dataSet.getDynamicObjectCollection("entryentity");
            List<Dimension> dimensions = modelInfo.getModelCache().getDimension();
            for (Dimension dim : dimensions) {
                String dimNumber = dim.getNumber();
                if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                    continue;
                }
                DynamicObject dimRow = defaultDim.addNew();
                dimRow.set("datasetdim",dim.getId());
            }
            dataSet.set("entryentity",defaultDim);

            BasedataPojo defaultBusModel = modelInfo.getDefaultBusModel();
            // Set by createDefaultBizModel earlier in execute or by loadData; when neither
            // supplied one, the dataset is left without a business model.
            if (defaultBusModel != null){
                dataSet.set("businessmodel",defaultBusModel.getId());
            }
            modelInfo.setDefaultDataset(getBaseDataPojo(dataSet));

            saveDataSets.add(dataSet);
        }
        SaveServiceHelper.save(saveDataSets.toArray(new DynamicObject[0]));
    }

    /**
     * Packs id, name and number into a BasedataPojo, the form ModelContext keeps for default
     * business models and datasets.
     */
    private BasedataPojo getBaseDataPojo(DynamicObject dynamicObject ){
        return new BasedataPojo(dynamicObject.getLong("id"),dynamicObject.getString("name"),dynamicObject.getString("number"));
    }

    /**
     * Returns the view for the model from curViewMap if one was already resolved; otherwise it
     * looks up dimensionId in that model's entry of viewMap and caches the result per model, even
     * when the lookup gives null.
     */
    private Long getViewId(Map<Long, Map<Long, Long>> viewMap, Map<Long, Long> curViewMap, Long modelId, Long dimensionId) {
        Long viewId = curViewMap.get(modelId);
        if(viewId == null){
            Map<Long, Long> dimViewMap = viewMap.get(modelId);
            viewId = dimViewMap.get(dimensionId);
            curViewMap.put(modelId,viewId);
        }
        return viewId;
    }

    /**
     * 获取维度ID列表
     */
    private Map<String,Long> getDimensionIdMap(Model model,Map<String,String> definedNameMap) {
        Map<String,Long> dimensionIdMap = new HashMap<>(16);
        List<Dimension> dimensions = model.getDimension();
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(number);
            if(sysDimension == null){
                dimensionIdMap.put(number,dimension.getId());
                definedNameMap.put(number,dimension.getName());
                continue;
            }
            DimensionViewEnum dimensionViewEnum = DimensionViewEnum.getByDimNumber(number);
            if(dimensionViewEnum != null){
                dimensionIdMap.put(number,dimension.getId());
            }
        }
        return dimensionIdMap;
    }

    @Override
    public void rollBack() {
        UpgradesContext globalContext = getGlobalContext();
        List<Long> toUpModelIds = globalContext.getToUpModelIds();
        QFilter qFilter = new QFilter("fmodelid","in",toUpModelIds);
        String filterParam = qFilter.toString();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        instance.delDataWithRefTable(ApplicationScenario, filterParam);
        instance.clearDataEntityCache("eb_applicationscenario");
        instance.delDataWithoutRef(View, filterParam);
        instance.clearDataEntityCache("eb_dimensionview");
        instance.delDataWithRefTable(BizModel, filterParam);
        instance.clearDataEntityCache("eb_businessmodel");
        // The dataset table is filtered on column fmodel, unlike the other tables, which use
        // fmodelid.
        QFilter qf = new QFilter("fmodel","in",toUpModelIds);
        instance.delDataWithRefTable(DataSet, qf.toString());
        instance.clearDataEntityCache("eb_dataset");
        instance.delDataWithRefTable(DataSetCatalog, filterParam);
        instance.clearDataEntityCache("eb_datasetcatalog");
        // 成员表数据回滚
        qFilter.and("fnumber","in",changeTypeNumbers);
        instance.rollDataFromBak(SysDimensionEnum.ChangeType.getMemberTreetable(),qFilter.toString());
        instance.clearDataEntityCache(SysDimensionEnum.ChangeType.getMemberTreemodel());
    }

    @Override
    public void release() {

    }

    @Override
    public void loadData() {
        UpgradesContext globalContext = getGlobalContext();
        List<Long> toUpModelIds = globalContext.getToUpModelIds();
        Map<Long,DynamicObject> modelBizMap = new HashMap<>(16);
        Map<Long,DynamicObject> modelDataSetMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model","in",toUpModelIds);
        queryBaseDataMap("eb_businessmodel",qFilter,modelBizMap);
        queryBaseDataMap("eb_dataset",qFilter,modelDataSetMap);

        for (Long toUpModelId : toUpModelIds) {
            ModelContext modelInfo = globalContext.getModelInfo(toUpModelId);
            // Models that have no business model or dataset make the map return null, and
            // those defaults are then left unset.
            DynamicObject bizModel = modelBizMap.get(toUpModelId);
            if (bizModel != null) {
                modelInfo.setDefaultBusModel(getBaseDataPojo(bizModel));
            }
            DynamicObject dataSet = modelDataSetMap.get(toUpModelId);
            if (dataSet != null) {
                modelInfo.setDefaultDataset(getBaseDataPojo(dataSet));
            }
        }
    }

    /**
     * Queries id, number, name and model for the given entity and maps each row by model id; if a
     * model has several rows, the last one returned replaces the others.
     */
    private void queryBaseDataMap(String treeModel,QFilter qFilter,Map<Long,DynamicObject> modelMap){
        DynamicObjectCollection query = QueryServiceHelper.query(treeModel, "id, number, name, model", new QFilter[]{qFilter});
        query.forEach(e->{
            Long modelId = e.getLong("model");
            modelMap.put(modelId,e);
        });
    }
}
