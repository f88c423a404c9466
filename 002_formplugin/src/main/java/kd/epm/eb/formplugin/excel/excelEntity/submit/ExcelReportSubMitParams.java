/*
 * Carries a submit request: a list of report list entries, a string-to-string map of filters, an
 * int submit type and a button name. All four are plain properties with no checks; unset values
 * are null except submitType, which reads 0.
 */
package kd.epm.eb.formplugin.excel.excelEntity.submit;

import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;

/**
 * 提交请求参数
 */
public class ExcelReportSubMitParams {


    private List<ExcelReportList> excelReportLists;


    /**
     * Values are strings here, while ExcelOpenReportParams keeps Long values in its map of the
     * same name.
     */
    private Map<String, String> dimFilterParams;

    private int submitType;

    private String btnName;

    /**
     * Returns the stored list itself, so changes made through it reach this object.
     */
    public List<ExcelReportList> getExcelReportLists() {
        return excelReportLists;
    }

    public void setExcelReportLists(List<ExcelReportList> excelReportLists) {
        this.excelReportLists = excelReportLists;
    }


    public Map<String, String> getDimFilterParams() {
        return dimFilterParams;
    }

    public void setDimFilterParams(Map<String, String> dimFilterParams) {
        this.dimFilterParams = dimFilterParams;
    }

    public int getSubmitType() {
        return submitType;
    }

    public void setSubmitType(int submitType) {
        this.submitType = submitType;
    }

    public String getBtnName() {
        return btnName;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }
}
