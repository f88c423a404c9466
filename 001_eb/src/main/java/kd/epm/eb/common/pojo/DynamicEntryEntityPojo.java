/*
 * Describes a list dialog both ways: the caller fills the headers, rows, parameters and initial
 * selection, and the chosen rows come back in the output selection list. Row maps are keyed like
 * headerMap, so each row value is found by a header key. Every field is a plain reference with no
 * checks, so empty or null collections pass through unchanged.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What the dynamic entry dialog (eb_dynamic_entry_entity) lists: a column per header key (key -> caption), a row per map, and which rows are selected.
 */
public class DynamicEntryEntityPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageTitleString;
    private String showTypeEnumString;
    private StylePojo stylePojo;
    /**
     * Its keys are the column keys each row map is read by; a row lacking a key yields null for
     * that column when read with Map.get.
     */
    private Map<String, String> headerMap;
    /**
     * One map per row; a row's position in this list is the index the two selection lists refer
     * to.
     */
    private List<Map<String, String>> rowMapList;
    private Map<String, String> paramMap;
    /**
     * Boxed, so it is null when never set; readers must decide what null means.
     */
    private Boolean multiBoolean;
    private Boolean onlyCloseButtonBoolean;
    /**
     * Indexes into rowMapList chosen on the way in; outputSelectRowIndexIntegerList carries the
     * choice on the way out.
     */
    private List<Integer> inputSelectRowIndexIntegerList;
    private List<Integer> outputSelectRowIndexIntegerList;

    public String getPageTitleString() {
        return pageTitleString;
    }

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public String getShowTypeEnumString() {
        return showTypeEnumString;
    }

    public void setShowTypeEnumString(String showTypeEnumString) {
        this.showTypeEnumString = showTypeEnumString;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    public List<Map<String, String>> getRowMapList() {
        return rowMapList;
    }

    public void setRowMapList(List<Map<String, String>> rowMapList) {
        this.rowMapList = rowMapList;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public Boolean getMultiBoolean() {
        return multiBoolean;
    }

    public void setMultiBoolean(Boolean multiBoolean) {
        this.multiBoolean = multiBoolean;
    }

    public Boolean getOnlyCloseButtonBoolean() {
        return onlyCloseButtonBoolean;
    }

    public void setOnlyCloseButtonBoolean(Boolean onlyCloseButtonBoolean) {
        this.onlyCloseButtonBoolean = onlyCloseButtonBoolean;
    }

    public List<Integer> getInputSelectRowIndexIntegerList() {
        return inputSelectRowIndexIntegerList;
    }

    public void setInputSelectRowIndexIntegerList(List<Integer> inputSelectRowIndexIntegerList) {
        this.inputSelectRowIndexIntegerList = inputSelectRowIndexIntegerList;
    }

    public List<Integer> getOutputSelectRowIndexIntegerList() {
        return outputSelectRowIndexIntegerList;
    }

    public void setOutputSelectRowIndexIntegerList(List<Integer> outputSelectRowIndexIntegerList) {
        this.outputSelectRowIndexIntegerList = outputSelectRowIndexIntegerList;
    }
}
