/*
 * Stores and checks data-source records of one form entity, turning its DynamicObject rows into
 * QingAnalysisDS beans through transToModel and back through packageDynamicObject. The save and
 * delete methods run the framework save and delete helpers inside a required transaction, and copy
 * reuses load-convert-save to make a new record. publishCheck loads a record, uses the DsDataModel
 * that transToModel parsed from its JSON data, runs checkFieldIsComplete and then counts the rows
 * the configuration would produce. Any problem is shown as a tip on the caller's view and null is
 * returned. The single shared instance holds no mutable state.
 */
package kd.epm.eb.business.qinganalysis;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.qinganalysis.processor.DataProviderProcessor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class QingAnalysisDSService {

    private static final Log log = LogFactory.getLog(QingAnalysisDSQuery.class);
    /**
     * Entity key used by every load, query, save and delete in this class.
     */
    private static final String ENTITY_NAME = "eb_qinganalysisds";

    /**
     * Holder class: the JVM creates the instance on the first getInstance call, and class
     * initialization makes that creation thread-safe without locking.
     */
    private static class InnerClass {
        private static final QingAnalysisDSService instance = new QingAnalysisDSService();
    }

    public static QingAnalysisDSService getInstance() {
        return InnerClass.instance;
    }

    private QingAnalysisDSService() {

    }

    public QingAnalysisDS load(Long id) {
        // A missing id gives null here, which is turned into a business exception, so callers
        // never get a null model.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("数据不存在。", "QingAnalysisDSService_1", "epm-eb-business", new Object[0]));
        }
        return transToModel(dynamicObject);
    }


    /**
     * Returns only id and status columns. Ids with no record are simply absent from the result,
     * and an empty list matches nothing.
     */
    public DynamicObjectCollection queryStatus(List<Long> ids) {
        String selectFields = "id, status";
        QFilter qFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
    }

    public long save(QingAnalysisDS model) {
        // The DynamicObject is built, and for an existing id loaded, before the transaction opens.
        // A missing record therefore fails without any rollback.
        DynamicObject dynamicObject = this.packageDynamicObject(model);
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // For a new record the id was generated in packageDynamicObject and set on the object, so
        // it can be read back after the transaction closes.
        return dynamicObject.getLong("id");
    }

    public void delete(List<Long> ids) {
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Sets the same status, current user and timestamp on every listed record and saves them in
     * one call, outside an explicit transaction. Ids that load nothing are skipped silently.
     */
    public void updateStatus(QingAnalysisDSConstants.Status status, List<Long> pkIds) {
        final long currUserId = RequestContext.get().getCurrUserId();
        final Date now = TimeServiceHelper.now();
        // Only the four fields to be changed are loaded, which keeps the objects light for this
        // partial save.
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME, "id,status,modifier,modifydate", new QFilter[]{ new QFilter("id", "in", pkIds) });
        for (DynamicObject obj : objs) {
            obj.set("status", status.getValue());
            obj.set("modifier", currUserId);
            obj.set("modifydate", now);
        }
        SaveServiceHelper.save(objs);
    }


    public long copy(Long id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("数据不存在。", "QingAnalysisDSService_1", "epm-eb-business", new Object[0]));
        }
        QingAnalysisDS model = transToModel(dynamicObject);
        QingAnalysisDS newModel = new QingAnalysisDS();
        try {
            // Bean properties are copied from the loaded model, including the parsed data string,
            // fields and dataset. Reflection errors are logged and rethrown as business
            // exceptions.
            BeanUtils.copyProperties(newModel, model);
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        RequestContext requestContext = RequestContext.get();
        Date now = TimeServiceHelper.now();
        String name = model.getName();
        // Caps the copied name before the suffix is added. For example, a 60-character name is cut
        // to 46 characters and then gets "copy", giving 50. A name of 10 characters becomes 14.
        if(name.length() > 46){
            name = name.substring(0,46);
        }
        name = name + "copy";
        // The id is reset so the copy does not reuse the source id. packageDynamicObject branches
        // on it through IDUtils.isNull.
        newModel.setId(0L);
        newModel.setName(name);
        newModel.setNumber("QingAnalysisDS-" + System.currentTimeMillis());
        // Copies always start in the SAVE status and take the current user and time as creator and
        // modifier, whatever the source had.
        newModel.setStatus(QingAnalysisDSConstants.Status.SAVE.getValue());
        newModel.setCreatorId(requestContext.getCurrUserId());
        newModel.setCreateTime(now);
        newModel.setModifierId(requestContext.getCurrUserId());
        newModel.setModifyTime(now);
        return save(newModel);
    }

    /**
     * Tells whether another record of the same model already has the given value in the given
     * field. For example, with pkId 0 or null every record counts, and with pkId 7 record 7 itself
     * is ignored, as when a record is being edited.
     */
    public boolean exist(Long modelId,String field,String expectStr,Long pkId) {
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter(field, "=", expectStr);
        if (pkId != null && pkId != 0) {
            qf2.and(new QFilter("id", "!=", pkId));
        }
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qf1, qf2});
    }

    /**
     * Needs the model, bizmodel, dataset and modifier references to be loaded. A null reference
     * fails when its id is read.
     */
    public QingAnalysisDS transToModel(DynamicObject dynamicObject) {
        QingAnalysisDS model = new QingAnalysisDS();
        model.setId(dynamicObject.getLong("id"));
        model.setNumber(dynamicObject.getString("number"));
        model.setName(dynamicObject.getString("name"));
        model.setStatus(dynamicObject.getString("status"));
        model.setModelId(dynamicObject.getDynamicObject("model").getLong("id"));
        model.setBizModelId(dynamicObject.getDynamicObject("bizmodel").getLong("id"));
        model.setDataset(dynamicObject.getDynamicObject("dataset").getLong("id"));
        model.setTextField(dynamicObject.getString("textfield"));
        model.setValueField(dynamicObject.getString("valuefield"));
        model.setData(dynamicObject.getString("data"));
        model.setFilterEmpty(dynamicObject.getBoolean("filterempty"));
        model.setModifierId(dynamicObject.getDynamicObject("modifier").getLong("id"));
        model.setModifyTime(dynamicObject.getDate("modifydate"));
        // The JSON in data is parsed into the data model only when non-blank. For a blank value
        // the data model is left as the bean sets it, which publishCheck treats as unconfigured
        // when null.
        if(StringUtils.isNotBlank(model.getData())){
            model.setDataModel(JSON.parseObject(model.getData(), DsDataModel.class));
        }
        return model;
    }

    private DynamicObject packageDynamicObject(QingAnalysisDS model) {
        Long id = model.getId();
        DynamicObject dynamicObject;
        // New records get a fresh global id and creator fields. Existing records are reloaded so
        // the fields not set below keep their stored values.
        if (IDUtils.isNull(id)) {
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("creater", model.getCreatorId());
            dynamicObject.set("createdate", model.getCreateTime());
            dynamicObject.set("status", model.getStatus());
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        // Raised when an existing id no longer loads, for example after another user deleted the
        // record.
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("数据源不存在，保存失败。", "QingAnalysisDSService_0", "epm-eb-business", new Object[0]));
        }
        dynamicObject.set("id", id);
        dynamicObject.set("number", model.getNumber());
        dynamicObject.set("name", model.getName());
        dynamicObject.set("status", model.getStatus());
        dynamicObject.set("model", model.getModelId());
        dynamicObject.set("bizmodel", model.getBizModelId());
        dynamicObject.set("dataset", model.getDataset());
        dynamicObject.set("textfield", model.getTextField());
        dynamicObject.set("valuefield", model.getValueField());
        dynamicObject.set("data", model.getData());
        dynamicObject.set("filterempty", model.getFilterEmpty());
        dynamicObject.set("modifier", model.getModifierId());
        // The modify date is taken from the modify time of the model.
        dynamicObject.set("modifydate", model.getModifyTime());

        return dynamicObject;
    }

    /**
     * Returns the data model only when every check passes and the row count is within range.
     */
    public DsDataModel publishCheck(long id, IFormView view) {
        QingAnalysisDS qingAnalysisDS = load(id);
        DsDataModel dataModel = qingAnalysisDS.getDataModel();
        // If the record has no parsed data, a tip is shown and nothing is checked.
        if (dataModel == null) {
            view.showTipNotification(ResManager.loadKDString("请配置数值字段。", "QingAnalysisDSService_4", "epm-eb-business", new Object[0]));
            return null;
        }
        // The field check runs first, so the row count is only run against a complete
        // configuration.
        dataModel = checkFieldIsComplete(qingAnalysisDS.getModelId(),dataModel, view);
        if (dataModel != null) {
            try {
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(qingAnalysisDS.getModelId());
                DataProviderProcessor processor = new DataProviderProcessor(qingAnalysisDS);
                // The zero arguments and null are passed as they stand. Only the total count of
                // this query is used here.
                QingAnalysisDSQuery qingAnalysisDSQuery = new QingAnalysisDSQuery(dataModel, modelCache, null, processor, 0, 0);
                long totalCount = qingAnalysisDSQuery.getTotalCount();
                // The limit comes from a JVM system property and defaults to 5000000. A count of
                // 5000001 with the default is rejected, while exactly 5000000 passes.
                final String maxDataCount = System.getProperty("qing_analysis_ds_max_data_count", "5000000");
                if(totalCount > Integer.parseInt(maxDataCount)){
                    view.showTipNotification(ResManager.loadResFormat( "数据量超过%1，请缩小文本字段配置的范围。", "QingAnalysisDSService_8", "epm-eb-business", new Object[]{maxDataCount} ));
                    return null;
                }
                // A zero count is rejected with a tip saying the budget-period members of the text
                // fields must be detail members.
                if(totalCount == 0L){
                    view.showTipNotification(ResManager.loadResFormat( "文本字段的预算期间需配置明细成员。", "QingAnalysisDSService_8", "epm-eb-business", new Object[]{maxDataCount} ));
                    return null;
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                final String maxDataCount = System.getProperty("qing_analysis_ds_max_data_count", "5000000");
                view.showTipNotification(ResManager.loadResFormat( "数据量超过%1，请缩小文本字段配置的范围。", "QingAnalysisDSService_8", "epm-eb-business", new Object[]{maxDataCount} ));
                return null;
            }
        }
        return dataModel;
    }


    /**
     * Runs the checks in a fixed order and stops at the first failure, showing one tip and
     * returning null. On success it returns the same model.
     */
    public DsDataModel checkFieldIsComplete(long modelId,DsDataModel dataModel, IFormView view) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        //排出数据集合为空时隐藏维度没有分配成员
        List<DimensionDto> hideFields = dataModel.getHideFields();
        // Each hidden field must have at least one member. The tip names the dimension, looked up
        // by number in the model cache.
        for(DimensionDto d:hideFields){
            if (CollectionUtils.isEmpty(d.getMembers())) {
                Dimension dimension = modelCache.getDimension(d.getDimNumber());
                view.showTipNotification(ResManager.loadResFormat("请指定%1维度成员。","QingAnalysisDSService_2","epm-eb-business", new Object[]{dimension.getName()}));
                return null;
            }
        }

        //排除所有数据为空时过滤维度没有成员
        List<DimensionDto> textFields = dataModel.getTextFields();
        for(DimensionDto d:textFields){
            if (CollectionUtils.isEmpty(d.getMembers())) {
                Dimension dimension = modelCache.getDimension(d.getDimNumber());
                view.showTipNotification(ResManager.loadResFormat("请指定%1维度成员。","QingAnalysisDSService_2","epm-eb-business",new Object[]{dimension.getName()}));
                return null;
            }
        }

        //判断数值字段是否配置齐全
        List<String> valueFields = dataModel.getValueFields();
        // Value fields must name at least one dimension, and at least one value-field
        // configuration must exist.
        if(CollectionUtils.isEmpty(valueFields)){
            view.showTipNotification(ResManager.loadKDString("组成数值字段维度至少有一个维度。", "QingAnalysisDSService_3", "epm-eb-business", new Object[0]));
            return null;
        }
        List<ValueFieldConfigDto> dtoList = dataModel.getValueFieldConf();
        if (CollectionUtils.isEmpty(dtoList)) {
            view.showTipNotification(ResManager.loadKDString("请配置数值字段。", "QingAnalysisDSService_4", "epm-eb-business", new Object[0]));
            return null;
        }
        // Only the first configuration is checked. Its dimension count must equal the number of
        // value fields.
        ValueFieldConfigDto configDto = dtoList.get(0);
        if(configDto.getDims().size() != valueFields.size() ){
            view.showTipNotification(ResManager.loadKDString("请配置数值字段。", "QingAnalysisDSService_4", "epm-eb-business", new Object[0]));
            return null;
        }
        // Each configured dimension must be one of the value fields and have members. For example,
        // value fields [A, B] with dims [A, C] pass the size check but fail on C.
        for(DimensionDto dto:configDto.getDims()){
            if(valueFields.contains(dto.getDimNumber()) && !CollectionUtils.isEmpty(dto.getMembers())){
                continue;
            }
            view.showTipNotification(ResManager.loadKDString("请完善数值字段的配置。", "QingAnalysisDSService_5", "epm-eb-business", new Object[0]));
            return null;
        }
        return dataModel;
    }


}
