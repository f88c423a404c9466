package kd.epm.eb.formplugin.billimpexp.handler;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.billimpexp.BaseDataCell;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.ImportContext;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 导入校本的拓展点，key为实体标识，走服务端类型动态创建的流程。
 */
public class AbstractBillImportHandler extends AbstractBasePlugIn {

    /**
     * Set by the import flow before the addErrorLog helpers are used; those helpers read it
     * without a null check.
     */
    private ImportContext importContext;

    //- Column-begin
    /**
     * 加载导入列定义
     *
     * @param colConfig
     */
    public void addBillColsInfo(BillColGroup colConfig) {
        // do nothing
    }
    //- Column-end

    //- read-begin

    /**
     * 完成一行的读取，及表头信息读取
     *
     * @param row        读取的下行对象
     * @param rowIndex   当前行索引
     * @param billSeq    当前行属于第几张单据
     * @param billObj    当前行对应的单据对象
     */
    public void afterReadRow(Row row, int rowIndex, int billSeq, DynamicObject billObj) {

    }

    /**
     * 完成一张单据的读取时触发（调用时，主要是可以获取当前单据对应的excel行及状态）
     *
     * @param billSeq
     * @param billObj
     */
    public void afterReadOneBill(int billSeq, DynamicObject billObj) {
    }

    /**
     * 完成一行分组的基础分录及子分录的填充
     *
     * @param rowIndex    零基准
     * @param row         当前行对应的excel对象
     * @param colGroup    当前分组
     * @param billSeq     当前单据序号
     * @param rowObj      当前分组填充到的行对应的entryrow对象
     */
    public void afterReadOneGroupBase(int rowIndex, Row row, BillColGroup colGroup, int billSeq, DynamicObject rowObj) {
    }
    //- read-end

    /**
     * 基础资料查询时修改过滤条件的钩子
     *
     * @param qFilterList
     */
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
    }

    /**
     * 如果参照基础资料不存在，是直接给单据实体赋值，但是实体编码已经是原主实体的编码了。
     * 状态为true时，基础资料已经处理完毕，不会再读取回写基础资料表，false需要读取回写
     *
     * @param baseDataCells
     * @param colKey
     * @param numbMapId
     * @param numberProp
     * @param errorBillSeqs
     * @return
     */
    public boolean fillBackBaseDataInfo(List<BaseDataCell> baseDataCells, String colKey,
                                        Map<String, Set<Long>> numbMapId,
                                        String numberProp, Set<Integer> errorBillSeqs) {
        // Returning false means the caller still reads and writes back the base data itself;
        // return true only when the handler has fully handled these cells.
        return false;
    }

    /**
     * No-op default; subclasses override it to keep the view, params and entity key for later
     * callbacks.
     */
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        // do nothing
    }

    public void setImportContext(ImportContext importContext) {
        this.importContext = importContext;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    //- SaveData-begin

    /**
     * 保存前组装编辑号)
     *
     * @param billObjs
     * @param book
     * @param args
     */
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, Map<String, Object> args) {
        // do nothing
    }

    /**
     * 保存前组装编辑号后
     *
     * @param dynamicObjects
     */
    public void finishSaveData(Map<Integer, DynamicObject> dynamicObjects) {
        // do nothing
    }

    /**
     * 保存后回调
     *
     * @param dynamicObjects
     */
    public void afterSaveData(Map<Integer, DynamicObject> dynamicObjects) {
        // do nothing
    }

    //- SaveData-end

    //- other-begin
    /**
     * 下载导入文件的时候触发
     *
     * @param workbook
     * @param colConfig
     */
    public void afterBuildBillTemplate(Workbook workbook, BillColGroup colConfig) {
        // do nothing
    }

    /**
     * 完成后记录操作日志
     *
     * @param entityKey
     * @param sussSize      成功导入的单据个数
     * @param errorSize     失败的单据个数
     * @param savedBillobjs 导入成功的单据头
     */
    public void addOpLog(String entityKey, int sussSize, int errorSize, Collection<DynamicObject> savedBillobjs, StringBuilder logInfo) {
        // do nothing
    }
    //- other-end


    //- 内部方法-begin

    /**
     * 让服务端类型根据行上的对象添加对应的错误日志
     *
     * @param entryRowObj 分录行
     * @param errorInfo   错误信息
     */
    protected final void addErrorLog(DynamicObject entryRowObj, String errorInfo) {
        // A null row is ignored silently, so no error is logged for it.
        if (entryRowObj != null) {
            // Looks up the row through its "id" field, which must be a key in
            // ImportContext.getRowIndexIdMap for the error to be logged.
            Long id = entryRowObj.getLong("id");
            this.addErrorLog(id, errorInfo);
        }
    }

    /**
     * 让服务端类型根据该行根据id添加对应的错误日志
     *
     * @param dyObjId   dyObjId
     * @param errorInfo 错误信息
     */
    protected final void addErrorLog(Long dyObjId, String errorInfo) {
        if (dyObjId != null) {
            Integer rowIndex = importContext.getRowIndexIdMap().get(dyObjId);
            // An id with no mapped Excel row is dropped without a log entry and without marking
            // the bill as failed.
            if (rowIndex != null) {
                this.addErrorLog(rowIndex, errorInfo);
            }
        }
    }

    /**
     * 让服务端类型根据该行根据行号添加对应的错误日志
     *
     * @param rowIndex  零基准
     * @param errorInfo 错误信息
     */
    protected final void addErrorLog(int rowIndex, String errorInfo) {
        // The flag is set before the log is written, so any logged row error marks the whole
        // current bill as failed.
        importContext.setCurrentBillHasError(true);
        importContext.getImportLogger().addLog(rowIndex, errorInfo);
    }

}
