/*
 * Holds the state shared across one bill import: the source file location, a logger that collects
 * per-row messages, the column structure of the bill type, an error flag for the bill being
 * processed, a map from long ids to Excel row numbers, and the sequence numbers of bills with
 * errors. The logger and the error set exist from construction, while the row map is created on
 * first read.
 */
package kd.epm.eb.business.billimpexp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @Description: 导入过程中的上下文环境对象
 */
public class ImportContext {

    //源文件地址
    private String fileUrl;

    //导入日志
    private ImportLogger importLogger = new ImportLogger();

    //导入的单据类型结构信息
    private BillColGroup colGroup;

    //当前单据是否有错误
    private boolean currentBillHasError;

    //excel中数据行号对应的长整数id
    private Map<Long, Integer> rowIndexIdMap;

    //有错误的单据序号
    private Set<Integer> errorBillSeqs = new HashSet<>(16);

    public ImportContext() {
    }

    public ImportContext(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public boolean isCurrentBillHasError() {
        return currentBillHasError;
    }

    public void setCurrentBillHasError(boolean currentBillHasError) {
        this.currentBillHasError = currentBillHasError;
    }

    public ImportLogger getImportLogger() {
        return importLogger;
    }

    public void setImportLogger(ImportLogger importLogger) {
        this.importLogger = importLogger;
    }

    /**
     * Creates the map on first access so callers can put entries without a null check. A map set
     * through setRowIndexIdMap is returned as is, and setting null makes the next get create a
     * fresh empty map.
     */
    public Map<Long, Integer> getRowIndexIdMap() {
        if (rowIndexIdMap == null){
            rowIndexIdMap = new HashMap<>(16);
        }
        return rowIndexIdMap;
    }

    public void setRowIndexIdMap(Map<Long, Integer> rowIndexIdMap) {
        this.rowIndexIdMap = rowIndexIdMap;
    }

    public BillColGroup getColGroup() {
        return colGroup;
    }

    public void setColGroup(BillColGroup colGroup) {
        this.colGroup = colGroup;
    }

    /**
     * Returns the live set with no setter, so callers add error sequence numbers to it directly.
     */
    public Set<Integer> getErrorBillSeqs() {
        return errorBillSeqs;
    }
}
