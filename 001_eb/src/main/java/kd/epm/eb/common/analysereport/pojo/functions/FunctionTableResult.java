/*
 * Function result shown as a table, with one String array of cell texts per row. The row list
 * starts empty and can be replaced as a whole.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import java.util.ArrayList;
import java.util.List;

/**
 * 以表格展示的函数结果：每行一组单元格文本。
 */
public class FunctionTableResult extends FunctionResult {

    private static final long serialVersionUID = 1L;

    private List<String[]> tableRows = new ArrayList<>(16);

    public List<String[]> getTableRows() {
        return tableRows;
    }

    public void setTableRows(List<String[]> tableRows) {
        this.tableRows = tableRows;
    }
}
