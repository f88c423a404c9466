/*
 * Groups the inputs of a report request: a page cache id, the report's base info, a data unit, a
 * filter map, a cell range given by start and end row and column, and a value to write. No value
 * is validated, and each field's default comes from its Java type.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.Map;

public class ExcelOpenReportParams {


    /** 表单显示id */
    private String pageCacheId;

    /**
     * Reuses the nested base-info type of ExcelReportList, so the same template, org and version
     * ids travel here as in a report list entry.
     */
    private ExcelReportList.ExcelReportBaseInfo baseInfo;

    /** 数据单位 */
    private Integer dataUnit;

    /**
     * Starts false; the isRefresh/setRefresh pair makes the bean property name refresh.
     */
    private boolean isRefresh = false;

    /**
     * Values are Long here, while ExcelReportSubMitParams keeps String values in its map of the
     * same name.
     */
    private Map<String, Long> dimFilterParams;

    /**
     * 开始行
     */
    private int startrow;
    /**
     * 结束行
     */
    private int endrow;
    /**
     * 开始列
     */
    private int startcol;
    /**
     * 结束列
     */
    private int endcol;

    /**
     * 要更改的数值
     */
    private Object value;

    /**
     * Typed as Object and accepts null, so readers must cast to whatever type the caller stored.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getPageCacheId() {
        return pageCacheId;
    }

    public void setPageCacheId(String pageCacheId) {
        this.pageCacheId = pageCacheId;
    }

    public ExcelReportList.ExcelReportBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(ExcelReportList.ExcelReportBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    /**
     * Boxed Integer, so null means no data unit was given; the base info's dataUnit is a primitive
     * int that reads 0 instead.
     */
    public Integer getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(Integer dataUnit) {
        this.dataUnit = dataUnit;
    }

    /**
     * All four range bounds are primitive ints, so an unset range reads as row 0 to row 0 and
     * column 0 to column 0.
     */
    public int getStartrow() {
        return startrow;
    }

    public void setStartrow(int startrow) {
        this.startrow = startrow;
    }

    public int getEndrow() {
        return endrow;
    }

    public void setEndrow(int endrow) {
        this.endrow = endrow;
    }

    public int getStartcol() {
        return startcol;
    }

    public void setStartcol(int startcol) {
        this.startcol = startcol;
    }

    public int getEndcol() {
        return endcol;
    }

    public void setEndcol(int endcol) {
        this.endcol = endcol;
    }

    public Map<String, Long> getDimFilterParams() {
        return dimFilterParams;
    }

    public void setDimFilterParams(Map<String, Long> dimFilterParams) {
        this.dimFilterParams = dimFilterParams;
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    public void setRefresh(boolean refresh) {
        isRefresh = refresh;
    }
}
