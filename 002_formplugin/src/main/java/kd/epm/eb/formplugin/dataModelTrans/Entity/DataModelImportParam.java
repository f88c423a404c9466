/*
 * Carries the settings of one data model import: source and target model ids, the file to read,
 * SQL batch size, stop and skip behaviour on bad rows, and optionally an already parsed JSON
 * object plus main/sub table settings. The constructor fixes only isExist and importType, and
 * every other field keeps its initial value until a setter replaces it. DataModelExportMain builds
 * one in check-only mode, passing type "3", the exported model as both source and target, and the
 * model JSON in memory.
 */
package kd.epm.eb.formplugin.dataModelTrans.Entity;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubImportParam;

public class DataModelImportParam {

    /**
     * 是否只校验数据有效性
     */
    private boolean onlyCheckDataValiad = false;

    /**
     * 是否是引用模型
     */
    private boolean isExist;

    /**
     * 导入类型  3 导出为json参与数据初始化校验
     */
    private String importType;
    /**
     * 导入SQL批量大小
     */
    private int sqlBatch = 6000;
    /**
     * 导入失败是否停止
     */
    private boolean isBreakImport = true;
    /**
     * 是否跳过脏数据
     */
    private boolean isSkipErrData = false ;

    /**
     * 模型的编码
     */
    private String toModelNumber;

    /**
     * 文件的下载路径
     */
    private String fileUrl;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 导出模型ID
     */
    private Long fromModelID;

    /**
     * Starts at 150 and is only read and written through getAttachmentsize and setAttachmentsize.
     */
    private int attachmentsize = 150;

    /**
     * Defaults to true, and setUseSync is the only way to turn it off.
     */
    private boolean useSync = true;

    /**
     * 当前导入模型Id
     */
    private Long toModelID;

    /**
     * 维表数据源ID
     */
    private Long datasourceId;



    /**
     * Null until set; the export check fills it with the model JSON it has just built and sets
     * fileUrl to null.
     */
    private JSONObject jsonAllObject = null;

    /**
     * Created eagerly, so getMainSubImportParam returns a usable object unless
     * setMainSubImportParam is given null.
     */
    private DMMainSubImportParam mainSubImportParam = new DMMainSubImportParam();

    /**
     * Only isExist and importType come from the caller; e.g. new DataModelImportParam(false, "3")
     * still has sqlBatch 6000 and isBreakImport true until they are changed.
     */
    public DataModelImportParam(boolean isExist, String importType){
        this.isExist = isExist ;
        this.importType = importType ;
    }

    public DMMainSubImportParam getMainSubImportParam() {
        return mainSubImportParam;
    }

    public int getAttachmentsize() {
        return attachmentsize;
    }

    public void setAttachmentsize(int attachmentsize) {
        this.attachmentsize = attachmentsize;
    }

    public void setMainSubImportParam(DMMainSubImportParam mainSubImportParam) {
        this.mainSubImportParam = mainSubImportParam;
    }

    public boolean isOnlyCheckDataValiad() {
        return onlyCheckDataValiad;
    }

    public void setOnlyCheckDataValiad(boolean onlyCheckDataValiad) {
        this.onlyCheckDataValiad = onlyCheckDataValiad;
    }

    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean exist) {
        isExist = exist;
    }

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public int getSqlBatch() {
        return sqlBatch;
    }

    /**
     * Replaces the default of 6000; the export check sets 8888.
     */
    public void setSqlBatch(int sqlBatch) {
        this.sqlBatch = sqlBatch;
    }

    public boolean isBreakImport() {
        return isBreakImport;
    }

    /**
     * Defaults to true; the export check keeps it true while also setting skipErrData to true.
     */
    public void setBreakImport(boolean breakImport) {
        isBreakImport = breakImport;
    }

    public boolean isSkipErrData() {
        return isSkipErrData;
    }

    public void setSkipErrData(boolean skipErrData) {
        isSkipErrData = skipErrData;
    }

    public String getToModelNumber() {
        return toModelNumber;
    }

    public void setToModelNumber(String toModelNumber) {
        this.toModelNumber = toModelNumber;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFromModelID() {
        return fromModelID;
    }

    public void setFromModelID(Long fromModelID) {
        this.fromModelID = fromModelID;
    }

    public Long getToModelID() {
        return toModelID;
    }

    public void setToModelID(Long toModelID) {
        this.toModelID = toModelID;
    }

    public Long getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(Long datasourceId) {
        this.datasourceId = datasourceId;
    }

    public JSONObject getJsonAllObject() {
        return jsonAllObject;
    }

    public void setJsonAllObject(JSONObject jsonAllObject) {
        this.jsonAllObject = jsonAllObject;
    }

    public boolean isUseSync() {
        return useSync;
    }

    public void setUseSync(boolean useSync) {
        this.useSync = useSync;
    }
}
