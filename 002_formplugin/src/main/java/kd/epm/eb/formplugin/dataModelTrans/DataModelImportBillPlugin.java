/*
 * Drives importing a budget model from uploaded JSON files on a dialog form. afterUpload and
 * afterRemove keep the attachment list in the page cache. The confirm button's click handler reads
 * each file through doImportRepare, which validates the file and caches the source model id,
 * target model id and existence flag, then asks for confirmation. confirmCallBack and doImport
 * rebuild the import parameters from those cache keys and run the save, then either close the form
 * or open a detail page. The page cache is the only state carried between these events, so the
 * steps must run in this order: upload, click, confirm.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportMain;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 数据模型引入单据插件
 */

public class DataModelImportBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * Entries written by doImport are logged under the category of the DataModelImportMain class,
     * not this plugin.
     */
    private static Log log = LogFactory.getLog(DataModelImportMain.class);

    //附件面板
    private static final String KEY_ATTACHMENTPANEL = "attachment";

    //预算体系字段
    private static final String MODEL_KEY = "model";

    //控件 是否遇到错误中断引入
    private static final String CONTR_ISBREAKIMPORT = "isbreakimport";

    //单选项目

    private static final String RADIOAP_IMPORT = "import";


    //项目已存在预算体系
    private static final String HAS_MODEL_IMPORT = "20";

    //项目不存在预算体系
    private static final String NO_MODEL_IMPORT = "10";

  //项目已存在预算体系，覆盖引入
    private static final String OVERRIDE_IMPORT = "1";

    //项目已存在预算体系，增量引入
    private static final String ADD_IMPORT = "2";

    //引入方式控件
    private static final String IMPORT_TYPE="importtype";

    //数据源引入
    private static final String NEW_IMPORT = "3";

    /**
     * Page cache key holding the import type chosen in click, so that confirmCallBack can read it
     * back when the dialog is answered.
     */
    private static final String IMPORT_TYPE_CACHE_KEY = "importCacheKey";

    /**
     * Working copy of the uploaded attachment entries; click and afterRemove reload it from the
     * "urls" cache entry before use, so the cache is what carries the list between events.
     */
    private List<Object> urls;

    //按钮-确定按钮
    private static final String BTN_SURE = "btnsure";


    /**
     * Wires this plugin as the upload listener of the attachment panel, the click listener of the
     * confirm button and the F7 listener of the model field; without this, afterUpload,
     * afterRemove, click and beforeF7Select would never fire.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        AttachmentPanel attachmentPanel = getView().getControl(KEY_ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);
        this.addClickListeners(BTN_SURE);

        BasedataEdit dataEdit = (BasedataEdit) this.getControl(MODEL_KEY);
        dataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (MODEL_KEY.equals(key) && getControl(MODEL_KEY) != null) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL_KEY)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("level", "=", 0));
            qFilterList.addAll(getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * Builds the model filters for a view: the app-based filter is always added, and an id
     * restriction is added only when the view has a parent. A parent of epm_user_assignperm uses
     * ModelServiceHelper's limited list; any other parent uses MemberPermHelper's list.
     */
    public static List<QFilter> getModelFilter(IFormView view){
        QFilter qf = ModelUtil.getModelQfilterByApp(view);
        List<QFilter> modelQFilters = new ArrayList<>();
        modelQFilters.add(qf);
        if (view.getParentView() != null) {
            // 加权限控制，如果是从 权限维护页面打开的
            if ("epm_user_assignperm".equals(view.getParentView().getEntityId())) {
                Set<Long> ids = ModelServiceHelper.getLimitedModelListByUser(null);
                modelQFilters.add(new QFilter("id", "in", ids));

            } else {
                String source = view.getEntityId();
                if (view instanceof ListView && "bos_list".equals(source)) {
                    source = ((ListView) view).getBillFormId();
                } else if (view instanceof ListView && "bos_templatetreelist".equals(source)) {
                    source = ((ListView) view).getBillFormId();
                } else if (view instanceof ListView && "bos_treelist".equals(source)) {
                    source = ((ListView) view).getBillFormId();
                }
                QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
                modelQFilters.add(superid);
            }
        }
        return modelQFilters;
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"model","flexpanelap3"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt){
        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (BTN_SURE.equals(control.getKey())){
            // Any radio value other than "20", such as "10", keeps the data-source import type
            // "3".
            String importType = NEW_IMPORT;
            String value = (String)getModel().getValue(RADIOAP_IMPORT);
            if (HAS_MODEL_IMPORT.equals(value) ) {
                Object model = getModel().getValue("model");
                if (model == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择预算体系", "DataModelImportBillPlugin_10", "epm-eb-formplugin",new Object[0]));
                    return;
                }
                // For an existing model, the import type comes from the importtype field, for
                // example "1" to override or "2" to add incrementally.
                importType = (String)getModel().getValue(IMPORT_TYPE);
            }

            if(this.getPageCache().get("urls")==null){
                this.getView().showTipNotification(ResManager.loadKDString("请上传文件", "DataModelImportBillPlugin_0", "epm-eb-formplugin",new Object[0]));
                return;
            }
            urls = (List<Object>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("urls"));

            if (urls != null && !urls.isEmpty()) {
                // Cached once for all files, because confirmCallBack reads the type from here and
                // not from the form.
                getPageCache().put(IMPORT_TYPE_CACHE_KEY, importType);
                // Invalid entries are skipped after a tip. For each valid file, fileUrl and
                // fileName overwrite the cache, so the values read at confirm time are those of
                // the last file the loop reached.
                for(Object fileUrl : urls){
                    if (!checkImportFile(fileUrl))
                    {
                        continue;
                    }
                    String fileUrlstr = (String)((Map)fileUrl).get("url");
                    getPageCache().put("fileUrl", fileUrlstr);
                    Map<String, Object> data = (Map)fileUrl;
                    String fileName = ((Map)fileUrl).get("name").toString();
                    getPageCache().put("fileName", fileName);
                    // Errors are rewrapped as KDBizException: a message containing "syntax error"
                    // becomes a file-format message, "file is too large" is passed on as is, and
                    // anything else carries its message plus the stack trace text.
                    try {
                        doImportRepare(fileUrlstr, importType);
                    }catch (Exception e){
                        String message = e.getMessage();
                        if(message != null && message.contains("syntax error")){
                            throw new KDBizException(ResManager.loadKDString("文件格式不对。", "DataModelImportBillPlugin_0", "epm-eb-formplugin",new Object[0]));
                        }
                        else if(message != null && message.contains("file is too large")){
                            throw new KDBizException("file is too large");
                        }
                        else{
                            throw new KDBizException(e.getMessage() + DataModelCommon.getInstance().getStackTraceStr(e));
                        }
                    }

                }
            }
            else {
                this.getView().showTipNotification(ResManager.loadKDString("请上传文件", "DataModelImportBillPlugin_0", "epm-eb-formplugin",new Object[0]));
            }
        }
    }

    /**
     * Accepts an attachment entry only when its "name" is non-blank and ends with ".json". The
     * suffix check is case-sensitive, so "model.JSON" is rejected with a tip.
     */
    private boolean checkImportFile(Object fileUrl){
        Map<String, Object> data = (Map)fileUrl;
        String fileName = data.get("name").toString();
        if (StringUtils.isBlank(fileName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传文件", "DataModelImportBillPlugin_0", "epm-eb-formplugin",new Object[0]));
            return false;
        }

        if (!fileName.endsWith(".json")) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持的文件格式，请上传json文件", "DataModelImportBillPlugin_1", "epm-eb-formplugin",new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Compares dimension codes in the file with those of the target model and returns an empty
     * string when nothing conflicts. File map {A→X} against DB {A→Y} lists code A; file {B→Y}
     * against DB {A→Y} lists short code Y. Any conflict makes the result end with the "not
     * allowed" sentence.
     */
    private String checkImportData(JSONObject jsonObj, Long modelID){
        StringBuilder sb = new StringBuilder();
        //获取待引入维度的编码及简码的map
        Map<String, String> dimMap = new HashMap<>(16);
        JSONObject dimObj = (JSONObject)jsonObj.get("epm_dimension");
        if (dimObj != null){
            JSONArray jsonArray = dimObj.getJSONArray("t_eb_dimension");
            for(Object js : jsonArray){
                JSONObject jsonobj = (JSONObject)js;
                // Skips null rows, empty rows and rows carrying a "fathertable" key, so only plain
                // dimension rows are compared.
                if (null == jsonobj || jsonobj.size() <= 0 || jsonobj.containsKey("fathertable")) {
                    continue;
                }
                // If the file repeats an FNUMBER, the later row's short number replaces the
                // earlier one.
                dimMap.put(jsonobj.getString("FNUMBER"), jsonobj.getString("FSHORTNUMBER"));
            }
        }

        //检查数据库中是否存在map中简码
        Map<String, String> dimMapfromDB = getDimMapfromDB(modelID);
        StringBuilder sbNumber = new StringBuilder();
        StringBuilder sbShortNumber = new StringBuilder();

        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            String dbValue = dimMapfromDB.get(entry.getKey());
            //存在编码，但简码不同；编码在目标就不存在的简码检查
            if (dbValue != null && !dbValue.equals(entry.getValue())) {
                sbNumber.append(entry.getKey()).append(',');
            } else if (null == dbValue && dimMapfromDB.containsValue(entry.getValue())) {
                //不存在编码，但有相同的简码
                sbShortNumber.append(entry.getValue()).append(',');
            }
        }

        // The substring drops the trailing comma, turning "A,B," into "A,B".
        if (StringUtils.isNotEmpty(sbNumber.toString())) {
            sb.append(ResManager.loadResFormat("导入体系和目标体系都存在编码%1的维度，但简码不同，",
                "DataModelImportBillPlugin_7", "epm-eb-formplugin",new Object[]{sbNumber.substring(0, sbNumber.length() - 1)}));
        }
        if (StringUtils.isNotEmpty(sbShortNumber.toString())) {
            sb.append(ResManager.loadResFormat("导入体系和目标体系都存在简码%1的维度，但编码不同，",
                "DataModelImportBillPlugin_8", "epm-eb-formplugin",new Object[]{sbShortNumber.substring(0, sbShortNumber.length() - 1)}));
        }
        // The closing sentence is added only when a conflict was found, so callers can test the
        // result for emptiness.
        if (StringUtils.isNotEmpty(sb.toString())) {
            sb.append(ResManager.loadKDString("不允许导入。", "DataModelImportBillPlugin_9", "epm-eb-formplugin",new Object[0]));
        }
        return sb.toString();
    }

    /**
     * Reads every dimension of the given model as number → short number; when numbers repeat, the
     * last row queried wins.
     */
    private Map<String, String> getDimMapfromDB(Long modelID){
        Map<String, String> dimMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelID);
        DynamicObjectCollection list = QueryServiceHelper.query("epm_dimension", "id,number,shortnumber", qFilter.toArray());
        for (DynamicObject dim : list) {
            dimMap.put(dim.getString("number"), dim.getString("shortnumber"));
        }

        return dimMap;
    }

    /**
     * Used in test mode: the parsed JSON is passed to DataModelCommon.downloadJsonFile and the
     * returned url is sent to the client as a download action, and no import happens.
     */
    private void downLoadEncryFile(JSONObject jsonObj){
        String url = DataModelCommon.getInstance().downloadJsonFile(jsonObj, "test");
        DataModelFormCommon.getClientViewProxy(getView()).addAction("download", url);
    }

    /**
     * Reads one file and prepares its import. It returns early with no dialog in test mode, when
     * the file has no epm_model, or when the model type does not match the app. Otherwise it
     * caches frommodelid, tomodelid and isExist and shows a "covermodel" confirmation; doImport
     * runs only after that dialog.
     */
    private void doImportRepare(String fileUrl, String importType){
        boolean isExist = false;
        Long selectModelId = getModelId();

        // These parameters serve only to read the file within the attachment size limit;
        // getImportParam builds the ones used for saving.
        DataModelImportParam importParam = new DataModelImportParam(false, OVERRIDE_IMPORT);
        importParam.setFileUrl(fileUrl);
        importParam.setAttachmentsize(getAttachmentSize());
        JSONObject jsonObj = DataModelReadJsonFile.getInstance().readJsonFile(importParam, null);

        if ((Boolean)this.getModel().getValue("test")) {
            downLoadEncryFile(jsonObj);
            return;
        }

        Map<String,String> fromModelIDNumber = getModelIDFromJson(jsonObj);
        if (fromModelIDNumber == null || fromModelIDNumber.size() == 0){
            return;
        }
        boolean isNewEb = isNewEbForm();
        String modelType = fromModelIDNumber.get("MODELTYPE");
        // A new-EB form accepts only BG model types, and any other form accepts only BGMD;
        // anything else stops with a tip.
        if ((isNewEb && !ApplicationTypeEnum.BG.getIndex().equals(modelType))
            || (!isNewEb && !ApplicationTypeEnum.BGMD.getIndex().equals(modelType))) {
            getView().showTipNotification(ResManager.loadKDString("导入的体系类型与当前应用不匹配", "", "", new Object[0]));
            return;
        }
        String fromModelID = fromModelIDNumber.get("FID");
        String fromModelNumber = fromModelIDNumber.get("FNUMBER");
        getPageCache().put("frommodelid", fromModelID);
        getPageCache().put("frommodelid", fromModelID);
        // The existing-model branch runs only when a target model is chosen and the type is "1" or
        // "2". Type "3", or a model id of 0, falls to the create branch.
        if ((selectModelId > 0L) && (OVERRIDE_IMPORT.equals(importType) || ADD_IMPORT.equals(importType))) {
            isExist = true;
            getPageCache().put("isExist", "1");
            getPageCache().put("tomodelid", selectModelId.toString());
            // Dimension code conflicts with the target model abort before any confirmation is
            // shown.
            String returnStr = checkImportData(jsonObj, selectModelId);
            jsonObj = null;
            if (StringUtils.isNotEmpty(returnStr)) {
                getView().showTipNotification(returnStr);
                return;
            }

            String msg="";
            if (OVERRIDE_IMPORT.equals(importType)) {
                msg = ResManager.loadKDString("是否覆盖导入到目标体系?", "DataModelImportBillPlugin_12", "epm-eb-formplugin",new Object[0]);
            } else {
                msg = ResManager.loadKDString("是否增量导入到目标体系?", "DataModelImportBillPlugin_2", "epm-eb-formplugin",new Object[0]);
            }
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("covermodel", this));
        } else {
            jsonObj = null;
            // The source model is looked up by number, name and type; a result of 0 is taken to
            // mean no such model exists.
            String toModelID = isExistAndModelID(fromModelNumber, fromModelIDNumber.get("name"), fromModelIDNumber.get("MODELTYPE")).toString();
            isExist = !toModelID.equalsIgnoreCase("0");
            getPageCache().put("isExist", isExist ? "1" : "0");
            // A model that does not exist yet is created under the source file's own model id.
            if (toModelID.equalsIgnoreCase("0"))
                toModelID = fromModelID;
            getPageCache().put("tomodelid", toModelID);
            if (isExist) {
                getView().showTipNotification(ResManager.loadKDString("导入失败，系统中已存在相同编码或名称的体系。", "DataModelImportBillPlugin_3", "epm-eb-formplugin",new Object[0]));
            } else {
                getView().showConfirm(ResManager.loadResFormat("导入的体系%1不存在，是否创建?", "DataModelImportBillPlugin_5", "epm-eb-formplugin",new Object[]{fromModelNumber}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("covermodel", this));
            }
        }
    }

    @Override
    public Long getModelId(){
        long modelId = 0L;
        DynamicObject model = (DynamicObject)getModel().getValue(MODEL_KEY);
        if (model != null) {
            modelId =  model.getLong("id");
        }

        return modelId;
    }

    /**
     * Rebuilds the save parameters from the cache written by click and doImportRepare, so it must
     * run after both. isExist is true only for the cached string "1".
     */
    private DataModelImportParam getImportParam(long datasourceId, String importType){
        String fileUrl = getPageCache().get("fileUrl");
        //是否觉得覆盖还是增量导入
        Boolean isExist = getPageCache().get("isExist").equals("1");
        String fromModelID = getPageCache().get("frommodelid");
        String toModelID = getPageCache().get("tomodelid");

        DataModelImportParam ImportParam = new DataModelImportParam(isExist, importType);
        ImportParam.setFromModelID(StringUtils.isEmpty(fromModelID) ? null : Long.valueOf(fromModelID));
        ImportParam.setToModelID(StringUtils.isEmpty(toModelID) ? null : Long.valueOf(toModelID));
        ImportParam.setDatasourceId(datasourceId);
        ImportParam.setFileUrl(fileUrl);
        ImportParam.setExist(isExist);
        // The name records existence and time: for an existing model, "budget.json" becomes
        // "budget.json_0_" followed by the current time in yyyy-MM-dd HH:mm:ss.
        ImportParam.setFileName(getPageCache().get("fileName") + (isExist ? "_0_" : "_1_") + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // The break flag is the negation of the isbreakimport checkbox, so ticking it gives
        // setBreakImport(false).
        ImportParam.setBreakImport(!((Boolean)this.getModel().getValue(CONTR_ISBREAKIMPORT)));
        ImportParam.setSkipErrData((Boolean)this.getModel().getValue("isskiperrdata"));
        ImportParam.setSqlBatch(getSqlBatch());
        ImportParam.setAttachmentsize(getAttachmentSize());
        ImportParam.setUseSync((Boolean) this.getModel().getValue("usesync"));
        return ImportParam;
    }

    /**
     * Reads the SQL batch size, for example "500" gives 500. A null field or a value that is not
     * all digits, such as "abc" or "-5", falls back to 8000.
     */
    private int getSqlBatch(){
        String sqlBatch = (this.getModel().getValue("sqlbatch") == null) ? "8000" : this.getModel().getValue("sqlbatch").toString();
        if(StringUtils.isNumeric(sqlBatch)){
            return Integer.parseInt(sqlBatch);
        }
        return 8000;
    }

    /**
     * Same rule for the attachment size limit: all-digit input is parsed, and a null or
     * non-numeric value falls back to 150.
     */
    private int getAttachmentSize(){
        String attachmentsize = (this.getModel().getValue("attachmentsize") == null) ? "150" : this.getModel().getValue("attachmentsize").toString();
        if(StringUtils.isNumeric(attachmentsize)){
            return Integer.parseInt(attachmentsize);
        }
        return 150;
    }

    /**
     * Cuts the cached name at ".json" and appends "_has" or "_new" and the target model number.
     * "budget.json_0_…" becomes "budget_has_" plus the number. The ".json" is always found here
     * because checkImportFile rejects other names.
     */
    private String getLogFileName(DataModelImportParam ImportParam){
        String fileName = ImportParam.getFileName().substring(0, ImportParam.getFileName().indexOf(".json"));
        fileName = fileName + (ImportParam.isExist() ? "_has" : "_new");
        return fileName + "_" + ImportParam.getToModelNumber();
    }

    private void doLogToFile(DataModelImportResult result, String logFileName){
        // Writes the tip messages and the SQL of the result to files named after logFileName.
        DataModelFormCommon.logTipInfoToFile(result, logFileName, getView());
        DataModelFormCommon.logSqlToFile(result, logFileName, getView());
    }

    /**
     * Runs the save with parameters taken from the cache and writes the logs. It then stops if the
     * result calls for a break, closes with success if nothing was added or updated, and otherwise
     * opens the detail page.
     */
    private void doImport(long datasourceId, String importType){
        DataModelImportParam ImportParam = getImportParam(datasourceId, importType);
        DataModelImportResult result = new DataModelImportMain().doSave(ImportParam);
        DataModelUtil.doLog("after_saveJson:", log);

        Map<String, Integer> addMap = result.getAddMap();
        Map<String, Integer> updateMap = result.getUpdateMap();
        doLogToFile(result, getLogFileName(ImportParam));
        if(DataModelCommon.getInstance().isBreakImport(result, ImportParam)){
            DataModelUtil.doLog("after_saveJson_isBreakImport: ture", log);
            //中断引入
            return;
        }
        else{
            DataModelUtil.doLog("after_saveJson_BreakImport:", log);
        }
        // Empty add and update counts are treated as a finished import, so the parent gets the
        // success text and this form closes.
        if (addMap.size()==0&&updateMap.size()==0){
        //导入成功
            DataModelUtil.doLog("after_saveJson_saveOk:", log);
            getView().returnDataToParent(ResManager.loadKDString("引入成功", "DataModelImportBillPlugin_6", "epm-eb-formplugin",new Object[0]));
            getView().close();
            return;
        }
        else{
            //导入完毕
            Map<String, Map<String, Integer>> map = new HashMap<>(16);
            map.put("add", addMap);
            map.put("update", updateMap);
            if(isNewEbForm()) {
                Set<String> newEbIgnoreTables = DataModelTransEnum.getNewEbIgnoreTable();
                // The ignored tables are removed after both maps were put into map, and because
                // map holds the same map objects, the detail page does not see them.
                newEbIgnoreTables.forEach(item ->{
                    addMap.remove(item);
                    updateMap.remove(item);
                });
            }
            DataModelUtil.doLog("after_saveJson_showDetailPage:", log);
            showDetailPage(map);
        }
    }

    /**
     * Opens eb_importdetail modally, passing the count map as a Base64 "detail" parameter and a
     * newEbForm flag for new-EB apps; closing it triggers the "closeDetail" callback.
     */
    private void showDetailPage(Map<String, Map<String, Integer>> map){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_importdetail");
        DataModelUtil.doLog("after_saveJson_showDetailPage_map:" + SerializationUtils.toJsonString(map), log);
        formShowParameter.setCustomParam("detail", SerializationUtils.serializeToBase64(map));
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (NewEbAppUtil.isNewEbApp(getView())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        formShowParameter.setCaption(ResManager.loadKDString("数据模型引入", "DataModelImportBillPlugin_13", "epm-eb-formplugin",new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeDetail");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if ("closeDetail".equals(key)){
            getView().returnDataToParent(ResManager.loadKDString("引入成功", "DataModelImportBillPlugin_6", "epm-eb-formplugin",new Object[0]));
            getView().close();
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("covermodel".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String type = this.getPageCache().get(IMPORT_TYPE_CACHE_KEY);
            if (StringUtils.isEmpty(type)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择导入方式", "DataModelImportBillPlugin_11", "epm-eb-formplugin",new Object[0]));
                return;
            }
            long datasourceId = 0L;
            if (NEW_IMPORT.equals(type)){
                Object datasource = getModel().getValue("datasource");
                if (datasource == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据源", "DataModelImportBillPlugin_14", "epm-eb-formplugin",new Object[0]));
                    return;
                }
                datasourceId = ((DynamicObject)datasource).getLong("id");
            }
            doImport(datasourceId, type);

        }
    }

    //区分预算表和我们普通的页面
    @Override
    public boolean isCheckModel() {
        return false;
    }

    /**
     * The check loop only raises tips. Every entry of this upload is stored, and the list replaces
     * any earlier cached one; click checks each file again and skips the invalid ones.
     */
    public void afterUpload(UploadEvent evt) {
        Object[] fileUrls = evt.getUrls();
        for(Object fileUrl : fileUrls){
            if (!checkImportFile(fileUrl))
            {
                continue;
            }
        }
        urls = new ArrayList(16);
        Collections.addAll(urls, evt.getUrls());
        getPageCache().put("urls", ObjectSerialUtil.toByteSerialized(urls));

    }

    @Override
    public void afterRemove(UploadEvent evt) {
        this.urls = (List<Object>)ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("urls"));
        Object removedUrl=null;
        for (Object o : evt.getUrls()) {
            for (Object url : urls) {
              if (((Map) o).get("url").equals(((Map) url).get("url"))) {
                removedUrl = url;
                break;
              }
            }
            if (removedUrl != null) {
            break;
             }
        }
        this.urls.remove(removedUrl);
        this.getPageCache().put("urls", ObjectSerialUtil.toByteSerialized(urls));
    }

    /**
     * Delegates the lookup of an existing model to DataModelCommon.
     */
    private Long isExistAndModelID(String fromModeNumber, String fromModelName, String modelType){
        return DataModelCommon.getInstance().isExistAndModelID(fromModeNumber, fromModelName, modelType);
    }

    /**
     * Extracts the source model's id, display number, type and name from the epm_model block. A
     * missing block shows an error and returns null, which makes doImportRepare stop.
     */
    private Map<String, String> getModelIDFromJson(JSONObject jsonObj){
        Map<String, String> returnMap = new HashMap<>(16);
        JSONObject modelObj = jsonObj.getJSONObject("epm_model");
        if(modelObj == null){
            this.getView().showErrorNotification(ResManager.loadKDString("不支持的json文件格式，请上传正确的json文件", "DataModelImportBillPlugin_1", "epm-eb-formplugin",new Object[0]));
            return null;
        }
        JSONObject jsonobj = null;
        // With two or more t_eb_model rows the second row is used, otherwise the first; for
        // example, three rows give row index 1.
        int count = modelObj.getJSONArray("t_eb_model").size();
        if(count > 1){
            jsonobj = (JSONObject)modelObj.getJSONArray("t_eb_model").get(1);
        }
        else{
            jsonobj = (JSONObject)modelObj.getJSONArray("t_eb_model").get(0);
        }
        returnMap.put("FID", jsonobj.getString("FID"));
        returnMap.put("FNUMBER", jsonobj.getString("FSHOWNUMBER"));
        returnMap.put("MODELTYPE",jsonobj.getString("FREPORTTYPE"));

        // The name is taken from the second row of t_eb_model_l, or from the first row when it is the only one.
        JSONArray nameRows = modelObj.getJSONArray("t_eb_model_l");
        jsonobj = (JSONObject)nameRows.get(nameRows.size() > 1 ? 1 : 0);
        returnMap.put("name", jsonobj.getString("FNAME"));

        return returnMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("import".equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = (String)changeData.getNewValue();
            if(HAS_MODEL_IMPORT.equals(newValue)){
                this.getView().setVisible(Boolean.TRUE, new String[]{"model","flexpanelap3"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"datasource"});
            }
            else{
                this.getView().setVisible(Boolean.FALSE, new String[]{"model","flexpanelap3"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"datasource"});
            }
        }
    }

}
