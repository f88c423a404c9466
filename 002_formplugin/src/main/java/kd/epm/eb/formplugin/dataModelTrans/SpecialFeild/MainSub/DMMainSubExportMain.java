/*
 * Builds the main/sub model export payload for one target model and returns it together with a
 * validation result. loadDataModelExport copies the settings of a LoadDataModelExportParam into a
 * DataModelExportParam. It can add business-model and dataset ids through supplementBizmodelParam,
 * and for partial export types it swaps the filter map for one made by
 * DMMainSubExportJsonService.reDimFilter before that service builds the JSON. The shared
 * DataModelGlobalVar state is cleared when the method ends, whether it returns or throws.
 * setImportParams marks the matching import parameters as main/sub.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Entity.ModelParam;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportMain;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelGlobalVar;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;

public class DMMainSubExportMain extends DataModelExportMain{
    /**
     * Main/sub model description handed to each DMMainSubExportJsonService that
     * loadDataModelExport creates.
     */
    private MainSubModelPoJo modelEntity;

    public DMMainSubExportMain(MainSubModelPoJo modelEntity){
        this.modelEntity = modelEntity;
    }

    /**
     * Input bundle for loadDataModelExport, which reads its values once at the start of the call.
     */
    public static class LoadDataModelExportParam{
        /**
         * Cache of the model being exported; its model object supplies the id and number written
         * into the export parameters.
         */
        private IModelCacheHelper targetModelCacheHelper;
        /**
         * Keyed by form id, each value holds the record ids to include; it becomes the export
         * filter unless a partial export recomputes it.
         */
        private Map<String, Set<Long>> filterMap;
        private OutputTypeEnum transType;
        private boolean isSubModelSync;//是否是子模型同步
        private boolean isSyncSpecialFilter;//是否进行特殊过滤
        private Date syncDate;//同步日期
        private boolean isNeedLoadViewMember = false;//是否需要下载视图信息

        public IModelCacheHelper getTargetModelCacheHelper() {
            return targetModelCacheHelper;
        }

        public void setTargetModelCacheHelper(IModelCacheHelper targetModelCacheHelper) {
            this.targetModelCacheHelper = targetModelCacheHelper;
        }

        public Map<String, Set<Long>> getFilterMap() {
            return filterMap;
        }

        public void setFilterMap(Map<String, Set<Long>> filterMap) {
            this.filterMap = filterMap;
        }

        public OutputTypeEnum getTransType() {
            return transType;
        }

        public void setTransType(OutputTypeEnum transType) {
            this.transType = transType;
        }

        public boolean isSubModelSync() {
            return isSubModelSync;
        }

        public void setSubModelSync(boolean subModelSync) {
            isSubModelSync = subModelSync;
        }

        public boolean isSyncSpecialFilter() {
            return isSyncSpecialFilter;
        }

        public void setSyncSpecialFilter(boolean syncSpecialFilter) {
            isSyncSpecialFilter = syncSpecialFilter;
        }

        public Date getSyncDate() {
            return syncDate;
        }

        public void setSyncDate(Date syncDate) {
            this.syncDate = syncDate;
        }

        public boolean isNeedLoadViewMember() {
            return isNeedLoadViewMember;
        }

        public void setNeedLoadViewMember(boolean needLoadViewMember) {
            isNeedLoadViewMember = needLoadViewMember;
        }
    }

    /**
     * Returns a map with two entries: "data" holds the exported JSON and "result" holds what
     * checkDataValiad reports for that JSON. During a sub-model sync any exception propagates
     * unchanged. Otherwise it is wrapped in a KDBizException whose error code carries the original
     * message.
     */
    public Map<String,Object> loadDataModelExport(LoadDataModelExportParam loadDataModelExportParam){
        IModelCacheHelper modelCacheHelper = loadDataModelExportParam.getTargetModelCacheHelper();
        Map<String, Set<Long>> filterMap = loadDataModelExportParam.getFilterMap();
        OutputTypeEnum transType = loadDataModelExportParam.getTransType();
        boolean isSubModelSync = loadDataModelExportParam.isSubModelSync();
        boolean isSyncSpecialFilter = loadDataModelExportParam.isSyncSpecialFilter();
        Date syncDate = loadDataModelExportParam.getSyncDate();
        try {
            Model model = modelCacheHelper.getModelobj();

            DataModelExportParam dmParam = new DataModelExportParam();
            dmParam.setModelid(model.getId());
            dmParam.setFilterMaps(filterMap);
            dmParam.setModelNumber(model.getNumber());
            // Validation inside the param is off; the explicit checkDataValiad call further down
            // produces the result returned to the caller.
            dmParam.setCheckDataValiad(false);
            dmParam.setExportType(transType);
            dmParam.getMainSubExportParam().setSubModelSync(isSubModelSync);
            dmParam.getMainSubExportParam().setSyncSpecialFilter(isSyncSpecialFilter);
            dmParam.getMainSubExportParam().setSyncDate(syncDate);

            // Must run after setExportType and setFilterMaps, because it reads both of them from
            // dmParam.
            supplementBizmodelParam(dmParam, modelCacheHelper);

            DMMainSubExportJsonService dataTransObj = new DMMainSubExportJsonService(modelEntity);
            //部分模型获取数据的逻辑，过滤这几个条件
            boolean isRedim = false;
            // For partial exports the filter map is recomputed by reDimFilter, and the viewmember
            // entry is then copied back from the caller's map. For example, a caller filter of
            // viewmember {1,2} is still {1,2} after the swap, whatever reDimFilter produced for
            // that key.
            if (transType.isPartial()){
                Map<String, Set<Long>> redimFilterMap = dataTransObj.reDimFilter(dmParam);
                
                redimFilterMap.put(DataModelTransEnum.viewmember.getFormID(),filterMap.get(DataModelTransEnum.viewmember.getFormID()));
                dmParam.setFilterMaps(redimFilterMap);

                isRedim = false;
            }

            // Builds the JSON from dmParam with its final filter map and optional ModelParam.
            JSONObject json = dataTransObj.getJsonObject(dmParam, isRedim);

            DataModelImportResult result = this.checkDataValiad(dmParam, json);

            // Holds only the two entries "data" and "result".
            Map<String,Object> resultMap = new HashMap<>(5);
            resultMap.put("data", json);
            resultMap.put("result", result);
            return resultMap;
        } catch (Exception e) {
            if(isSubModelSync){
                throw e;
            }else{
                throw new KDBizException(e, new ErrorCode("DataModelExportMain-loadDataModelExport:", e.getMessage()));
            }
        }finally {
            // Runs on success and on failure, so global values from this export are not left
            // behind for a later one.
            DataModelGlobalVar.clear();
        }
    }

    /**
     * 从业务模型补齐模型信息
     * @param dmParam
     */
    private void supplementBizmodelParam(DataModelExportParam dmParam, IModelCacheHelper modelCacheHelper){
        // Only export types flagged as special filter get a ModelParam. The same early return
        // applies when the filter map is null or its bizmodel set is null or empty, and dmParam
        // then keeps whatever ModelParam it already had.
        boolean specialFilter = dmParam.getExportType().isSpecialFilter();
        if (!specialFilter){
            return;
        }

        Map<String, Set<Long>> filterMaps = dmParam.getFilterMaps();
        if (filterMaps == null){
            return;
        }
        Set<Long> bizmodelSet = filterMaps.get(DataModelTransEnum.bizmodel.getFormID());
        if (bizmodelSet == null || bizmodelSet.size() == 0){
            return;
        }
        // Example: model 10 with bizmodels {5,6} yields models {"10"}, bizmodels {"5","6"} and the
        // ids of datasets of model 10 whose business model is 5 or 6. All are strings that
        // DMMainSubExportSpecialFilter joins into SQL in-lists.
        Long modelId = modelCacheHelper.getModelobj().getId();
        ModelParam modelParam = new ModelParam();
        modelParam.setModels(Collections.singleton(modelId.toString()));
        Set<Long> datasets = this.loadDatasetIdsByBizmodel(modelId, bizmodelSet);
        modelParam.setBizmodels(bizmodelSet.stream()
                .map(Object::toString).collect(Collectors.toSet()));
        modelParam.setDatasets(datasets.stream()
                .map(Object::toString).collect(Collectors.toSet()));
        dmParam.setModelParam(modelParam);
    }

    /**
     * Queries the dataset form for ids of rows that belong to the given model and to any of the
     * given business models. No match yields an empty set, which later makes dataset filters "1 !=
     * 1".
     */
    private Set<Long> loadDatasetIdsByBizmodel(Long modelId, Set<Long> bizmodels){
        QFilter qFilter = new QFilter("businessmodel","in", bizmodels);
        qFilter.and(new QFilter("model","=",modelId));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(DataModelTransEnum.dataset.getFormID(),"id",qFilter.toArray());
        return dynamicObjects.stream().map(dynamic->{
            return dynamic.getLong("id");
        }).collect(Collectors.toSet());
    }

    @Override
    protected void setImportParams(DataModelImportParam dmParam) {
        // Marks the import parameters as a main/sub model import.
        dmParam.getMainSubImportParam().setMainSubModel(true);
    }
}
