/*
 * Runs a data-model import end to end and then starts follow-up work on the imported model. doSave
 * validates the parameters, saves the import through DataModelImportDetail and, when the target
 * model is new, makes the current user its sole model administrator. Unless DataModelCommon says
 * to stop, it records tip messages as error-log rows and refreshes the model cache. It then hands
 * two jobs to EBThreadPoolExecutor: one upgrades examine ranges, repairs leaf flags and builds or
 * updates OLAP cubes, and the other sets up permission-control dimensions and user function
 * permissions. Failures inside those jobs are saved as error-log rows rather than thrown.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildQuote;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelIsLeafUtil;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

public class DataModelImportMain {

    private static Log log = LogFactory.getLog(DataModelImportMain.class);

    /**
     * Returns null when the parameter is missing or fails the check. When isBreakImport is true,
     * the save result comes back before any error logging, cache refresh or background job runs.
     */
    public DataModelImportResult doSave(DataModelImportParam importParam){

        if (importParam == null) {
            return null;
        }

        DataModelUtil.doLog("import_From_before_checkImportParams", log);
        if(!DataModelImportCheck.getInstance().checkImportParams(importParam)){
            return null;
        }

        DataModelUtil.doLog("import_From_before_saveJson", log);
        DataModelImportResult result = this.saveJson(importParam);
        if(DataModelCommon.getInstance().isBreakImport(result, importParam)){
            return result;
        }

        //写入错误日志信息
        logErrInfo(result, importParam);

        DataModelUtil.doLog("import_From_before_save_updateModelCache", log);
        updateModelCache(importParam.getToModelID());

        // SyncProcess and SyncProcessOther each submit their own task, so the result can be
        // returned while that work is still in progress.
        DataModelUtil.doLog("import_From_before_save_SyncProcess", log);
        SyncProcess(result, importParam);

        SyncProcessOther(result, importParam);

        DataModelUtil.doLog("import_From_after_save_OlapCheckService", log);
        return result;
    }

    /**
     * 导入模型权限处理，保证当前操作用户对其有权限
     * @param importParam
     */
    private void modifyPerm(DataModelImportParam importParam) {
        // Joins or opens a transaction. Any Throwable marks it for rollback and is only logged, so
        // the background job that calls this never sees the failure.
        try (TXHandle paramXh = TX.required()) {
            try {
                DataModelUtil.doLog("import_From_prepare_changeModelPerm", log);
                // Only a newly created target model gets its permissions reset for the importing
                // user.
                if (!importParam.isExist()) {
                    List<Long> longs = Collections.singletonList(this.getUserId(importParam));

                    DataModelUtil.doLog("import_From_begin_delPermByUser", log);
                    // The user's existing function permissions on the model are deleted before the
                    // EPM permission service adds them again for the same single user.
                    FunPermissionHelper.delPermByUser(importParam.getToModelID(), longs);

                    DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService","addEPMPermByUsers",
                            new Object[]{importParam.getToModelID(), longs});
                    DataModelUtil.doLog("import_From_after_delPermByUser", log);
                }
            }catch (Throwable e){
                paramXh.markRollback();
                DataModelUtil.doLog(e.getMessage(), log);
            }
        }
    }

    /**
     * Protected so a subclass can change how the import is saved. A new DataModelImportDetail is
     * created on each call.
     */
    protected DataModelImportResult save(DataModelImportParam importParam){
        if (importParam == null) {
            return null;
        }

        DataModelImportDetail DMImport = new DataModelImportDetail();
        return DMImport.importDataLoop(importParam);
    }

    private DataModelImportResult saveJson(DataModelImportParam importParam) {
        if(importParam == null){
            return null;
        }

        DataModelImportResult result = null;
        try{
            DataModelUtil.doLog("import_From_begin_DataModelImportParam", log);
            // Administrator permission is changed only after the save returns without throwing, so
            // a failed import never touches epm_modelperm.
            result = save(importParam);
            DataModelUtil.doLog("import_From_after_DataModelImportParam", log);

            //改变模型权限
            if (!importParam.isExist()) {
                DataModelUtil.doLog("import_From_begin_changeModelPerm", log);
                changeModelPerm(importParam);
                DataModelUtil.doLog("import_From_after_changeModelPerm", log);
            }

        } catch (Throwable e) {
            log.error("模型传输错误:",e);
            DataModelUtil.doLog(e.getMessage()+e.getStackTrace(), log);
            // The caught error is rethrown after logging, so doSave stops and no cache refresh or
            // background job runs.
            throw e;
        } finally {
            // Clears the thread-local cache helper on both success and failure, so its value does
            // not stay on this thread after the call.
            DataModelImportGetNewValue.modelCacheHelperThreadLocal.remove();
        }
        return result;
    }

    /**
     * 改变模型管理员权限
     * @param importParam
     */
    protected void changeModelPerm(DataModelImportParam importParam) {
        // Loads the model's epm_modelperm record or builds a new one with a generated id. The
        // audit fields are then reset to the current user and time, even on an existing record.
        Long modelid = importParam.getToModelID();
        QFilter filter = new QFilter("model", "=", modelid);
        DynamicObject modelPerm = BusinessDataServiceHelper.loadSingle("epm_modelperm", "id,model,username,createtime,modifytime,creator,modifier,modelpermentry,modelpermentry.seq,modelpermentry.etype,modelpermentry.eusers", new QFilter[]{filter});
        if (modelPerm == null) {
            modelPerm = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");
            modelPerm.set("id", DBServiceHelper.genGlobalLongId());
            modelPerm.set("model", modelid);
        }
        Date time = TimeServiceHelper.now();
        modelPerm.set("username", getUserName(importParam));
        modelPerm.set("createtime", time);
        modelPerm.set("modifytime", time);
        modelPerm.set("creator", getUserId(importParam));
        modelPerm.set("modifier", getUserId(importParam));
        DynamicObjectCollection permEntrys = modelPerm.getDynamicObjectCollection("modelpermentry");
        // Every existing entry is removed, leaving one entry (seq 1, type bos_user) for the
        // current user as the only administrator.
        permEntrys.clear();
        DynamicObject permEntry = new DynamicObject(permEntrys.getDynamicObjectType());
        permEntry.set("id", DBServiceHelper.genGlobalLongId());
        permEntry.set("seq", 1);
        permEntry.set("etype", "bos_user");
        permEntry.set("eusers", getUserId(importParam));
        permEntrys.add(permEntry);
        // Saved directly through BusinessDataWriter rather than SaveServiceHelper.
        BusinessDataWriter.save(modelPerm.getDataEntityType(), new Object[]{modelPerm});
    }

    /**
     * 更新模型缓存信息
     */
    private void updateModelCache(Long modelId) {
        //模型缓存刷新
        ModelCacheContext.getOrCreate(modelId,true);
    }

    /**
     * Picks the datasets to build. An EB model yields one dataset built from the model id and its
     * shownumber, a model that needs DML OLAP yields all its datasets, and any other model yields
     * an empty list, so no cube work is done.
     */
    private void syncOlapData(DataModelImportParam importParam) {
        final Long modelId = importParam.getToModelID();

        DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");

        List<Dataset> datasets = new ArrayList<>(10);

        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelObj);
        if(ModelServiceHelper.isEBModel(modelObj)){
            datasets.add(new Dataset(modelId, modelObj.getString("shownumber")));
        }
        else if(ShrekOlapServiceHelper.needDMLOlap(modelObj)){
            datasets = DatasetServiceHelper.getAllDatasets(modelId);
        }
        //维护日志信息
        olapLog(importParam,datasets,modelObj);

        Model model = Model.of(modelObj);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        try {
            for (Dataset dataset: datasets) {
                // Each dataset either gets a new cube or has its existing cube updated, with the
                // same model, cache helper and default Shrek config.
                if (!ShrekOlapServiceHelper.existCube(model, dataset)) {
                    ShrekOlapServiceHelper.createCube(model, dataset, modelCacheHelper, config);
                }
                else {
                    ShrekOlapServiceHelper.updateCube(model, dataset, modelCacheHelper, config);
                }
            }
        }catch(Exception e){
            // Any cube failure is reported as one business exception asking the user to check that
            // views and datasets have detail members. In SyncProcess only this message reaches the
            // error log.
            throw new KDBizException(ResManager.loadKDString("更新或新建cube不成功，请检查视图、数据集下是否有明细成员。", "DataModelImportMain_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void olapLog(DataModelImportParam importParam,List<Dataset> datasets, DynamicObject modelObj){
        DataModelUtil.doLog("import_From_begin_olapLog.", log);

        int size = datasets.size();
        String dataSource;
        // The data-source text covers three cases: no model object, no datasource value, or the
        // datasource id.
        if(modelObj == null) {
            dataSource = " modelObj is null ";
        }else if(modelObj.get("datasource") == null){
            dataSource = " modelObj.get(datasource) is null ";
        }else{
            dataSource = modelObj.get("datasource.id").toString();
        }
        // Builds a header such as "olapLog:" plus file name, "_", model id, "_", "has" or "new",
        // "_", data source and the dataset count, and then one "id || number" line per dataset.
        String logInfoHead = (StringUtils.join(new Serializable[] {
                "olapLog:", importParam.getFileName(),    "_", importParam.getToModelID(),"_",
                importParam.isExist()?"has":"new", "_" , dataSource, " _ dataset.size :",size ," || "
        }));

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(logInfoHead);

        for (Dataset ds: datasets) {
            logBuilder.append(StringUtils.join(new Serializable[] {
                    ds.getId(),
                    " || ",
                    ds.getNumber(),
                    "\n"
            }));
        }

        DataModelUtil.doLog(logBuilder.toString(), log);
    }


    /**
     * Ignores its parameter and returns the session user. It is protected so a subclass can supply
     * another user for the permission steps.
     */
    protected Long getUserId(DataModelImportParam importParam) {
        return UserUtils.getUserId();
    }

    /**
     * Like getUserId, the parameter is unused and the session user's name is returned.
     */
    protected String getUserName(DataModelImportParam importParam) {
        return UserUtils.getUserName();
    }


    protected void SyncProcess(DataModelImportResult result,DataModelImportParam importParam){
        // The steps run one after another inside a single try block, so the first exception skips
        // all later steps and only its message is stored through doErrLog.
        EBThreadPoolExecutor.executeOnce(() -> {
            try{
                //规则范围数据升级
                DataModelUtil.doLog("import_From_before_save_upgradeExamineRangeData", log);
                ExamineServiceHelper.getInstance().upgradeExamineRangeData(importParam.getToModelID());

                //维护叶子节点状态
                DataModelUtil.doLog("import_From_before_save_repairDimMemberLeafStatus", log);
                DataModelIsLeafUtil.repairDimMemberLeafStatus(importParam.getToModelID(), true);

                DataModelUtil.doLog("import_From_before_save_syncOlapData", log);

                // Runs after leaf status has been repaired for the model, and before the cube
                // version update that follows it.
                syncOlapData(importParam);

                DataModelUtil.doLog("import_From_before_save_OlapCheckService", log);
                CubeUtils.updateCubeVersion(importParam.getToModelID());

                //模型数据联查处理
                DMSpecialFeildQuote.getInstance().doQuoteAfterModelImport(result, importParam);

                //判断是不是需要做语言适配
                DispatchServiceHelper.invokeBizService("epm", "eb", "LanguageUpgradeService", "beforeExecuteSqlWithResult",
                        new Object[]{null, null, null, null});
                DataModelUtil.doLog("LanguageUpgradeService executed", log);
            }catch (Exception e){
                doErrLog(importParam, e.getMessage());
            }
        }, "DataModelImportMain.SyncProcess");
    }

    protected void SyncProcessOther(DataModelImportResult result,DataModelImportParam importParam){
        // Sets up permission-control dimension data first, then resets user permissions for a new
        // model. An exception is stored through doErrLog, although modifyPerm already swallows its
        // own errors.
        EBThreadPoolExecutor.executeOnce(() -> {
            try{
                //权限管控维度数据
                DataModelUtil.doLog("import_From_before_prePermControlDim", log);
                PermControlDimUtil.prePermControlDim(importParam.getToModelID());

                DataModelUtil.doLog("import_From_before_modifyPerm", log);
                modifyPerm(importParam);
            }catch (Exception e){
                doErrLog(importParam, e.getMessage());
            }
        }, "DataModelImportMain.SyncProcessOther");
    }

    /**
     * Saves one error-log row with type and name "Exception". If that save fails too, the failure
     * only goes to the text log.
     */
    private void doErrLog(DataModelImportParam importParam, String ExceptionString){
        try{
            DynamicObject object = DataModelUtil.createErrLog(importParam, "Exception","Exception", ExceptionString);
            SaveServiceHelper.save(new DynamicObject[] {object});
        }catch (Exception e1){
            DataModelUtil.doLog("import_From_SyncProcessOther"+e1.getMessage(),log);
        }
    }

    /**
     * For each tip an error-log row is built with "metename"/"basedata", and all rows are saved in
     * a single batch. Three tips give a three-element array. With null or empty tips nothing is
     * saved and the tips are left unchanged.
     */
    private void logErrInfo(DataModelImportResult result,DataModelImportParam importParam){
        Set<Object> tipInfos = result.getTipInfos();
        if(tipInfos != null && tipInfos.size() >0){

            DynamicObject[] needSaves = new DynamicObject[tipInfos.size()];
            int i = 0;
            for(Object tipInfo: tipInfos){
                DynamicObject object = DataModelUtil.createErrLog(importParam, "metename", "basedata", tipInfo.toString());
                needSaves[i] = object;
                i = i + 1;
            }
            SaveServiceHelper.save(needSaves);
            // The current set is emptied and then replaced by the mandatory tips, so only those
            // tips stay on the returned result.
            result.getTipInfos().clear();
            result.setTipInfos(result.getTipInfosMust());
        }
    }
}
