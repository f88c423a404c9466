/*
 * Value object that ExcelHelper.createImportTemplate fills and ExcelHelper.createExportXssfWork
 * reads to lay out the header rows of the dimension-range workbook.
 */
package kd.epm.eb.common.applyTemplate.entity.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 关联业务计划维度成员范围的引入/引出模板：列头（每列一个 map：colIndex、value，维度编码列另有
 * number、id、name），状态所在的最后一列，以及下载的文件名。
 */
public class DimRangeImportTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Map<String, String>> headerMapList;
    /**
     * Index of the status column, not a count; for example, with two plan dimensions it is 4,
     * because columns 0 to 3 hold the number and name pairs.
     */
    private int maxCol;
    private String fileName;

    public List<Map<String, String>> getHeaderMapList() {
        return headerMapList;
    }

    public void setHeaderMapList(List<Map<String, String>> headerMapList) {
        this.headerMapList = headerMapList;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
