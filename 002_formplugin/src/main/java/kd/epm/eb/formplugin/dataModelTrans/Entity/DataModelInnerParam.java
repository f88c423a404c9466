/*
 * Bundles the context one import step needs: the current line, the import settings, the shared
 * result and the ids of main-table rows found in error. All four fields start null. The setters
 * keep the given objects by reference, so changes made through a getter are visible to every other
 * holder of the same object.
 */
package kd.epm.eb.formplugin.dataModelTrans.Entity;

import java.util.Set;

public class DataModelInnerParam {

    /**
     * 当前行信息
     */
    private DataModelCurrentLine currentLine ;

    /**
     * 导入参数
     */
    private DataModelImportParam importParam;

    /**
     * 导入结果
     */
    private DataModelImportResult result;

    /**
     * 当前主表的错误数据ID
     */
    private Set<Long> curMainTableErrIds;

    public Set<Long> getCurMainTableErrIds() {
        return curMainTableErrIds;
    }

    public void setCurMainTableErrIds(Set<Long> curMainTableErrIds) {
        this.curMainTableErrIds = curMainTableErrIds;
    }

    public DataModelCurrentLine getCurrentLine() {
        return currentLine;
    }

    public void setCurrentLine(DataModelCurrentLine currentLine) {
        this.currentLine = currentLine;
    }

    public DataModelImportParam getImportParam() {
        return importParam;
    }

    public void setImportParam(DataModelImportParam importParam) {
        this.importParam = importParam;
    }

    public DataModelImportResult getResult() {
        return result;
    }

    public void setResult(DataModelImportResult result) {
        this.result = result;
    }
}
