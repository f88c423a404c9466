/*
 * Carries one execution-analysis export between the caller and a background task. The first
 * constructor builds it from query settings, toMapValues serializes the whole object to one Base64
 * string, and the map constructor decodes it again. Only setup fields survive that trip: the query
 * parameter, scheme dimension, period range, show type, scheme name, main dimension key, members
 * to replace and both row limits. Progress fields such as rowIndex, stop, the percent and
 * tipMessages start fresh in the task, and the remaining maps are returned live by their getters.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.applybill.MemberShowType;

/**
 * 执行分析导出任务的参数与进度：查询参数、方案维度、期间范围、显示方式，以及导出中的行号、提示信息等。
 * 以 toMapValues 交给后台任务，任务里由 Map 构造还原。
 */
public class AnalyseExportParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 导出工作簿在内存中保留的行数 */
    public static final int MAX_WINDOW_ROW = 1000;
    /** 一个工作表最多导出的行数（Excel 行数上限以内） */
    public static final int MAX_EXPORT_ROW = 1000000;
    /**
     * The single key that toMapValues writes and the map constructor reads, so both sides must use
     * the same one.
     */
    private static final String PARAM_KEY = "analyseExportParameter";

    private List<String> toReplaceQueryMembers = new ArrayList<>(16);
    private int allRowCount;
    private String schemeName;
    private boolean stop;
    private int exportTaskPercent;
    private boolean overLimit;
    private String mainDimKey;
    private Map<String, List<String>> firstRowMemberMap = new HashMap<>(16);
    private SchemeDimension schemeDimension;
    private AnalyseQueryParameter queryParameter;
    /**
     * Copies of the constants that are carried through the Base64 round trip, so the task works
     * with the same limits.
     */
    private int maxWindowRow = MAX_WINDOW_ROW;
    private List<String> tipMessages = new ArrayList<>(16);
    private Map<String, Integer> firstRowMemberSum = new HashMap<>(16);
    private Map<String, List<String>> detailMemberMap = new HashMap<>(16);
    private Map<String, String> periodRange = new HashMap<>(16);
    private Map<String, Integer> dataColMapping = new HashMap<>(16);
    private MemberShowType showType;
    private int maxExportRow = MAX_EXPORT_ROW;
    /**
     * Advanced only by increaseRowIndex; it starts at 0 and the map constructor does not copy it.
     */
    private int rowIndex;

    public AnalyseExportParameter(AnalyseQueryParameter queryParameter, SchemeDimension schemeDimension,
            Map<String, String> periodRange, MemberShowType showType, String schemeName) {
        this.queryParameter = queryParameter;
        this.schemeDimension = schemeDimension;
        // A null period range keeps the empty default map, so this constructor never leaves
        // periodRange null.
        if (periodRange != null) {
            this.periodRange = periodRange;
        }
        this.showType = showType;
        this.schemeName = schemeName;
        // queryParameter must be non-null here. The first row dimension becomes the main one (rows
        // [Entity, Account] give Entity), or null when there are no row dimensions.
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        this.mainDimKey = rowDimKeys == null || rowDimKeys.isEmpty() ? null : rowDimKeys.get(0);
    }

    /**
     * 由后台任务的参数还原（参数由 toMapValues 生成）。
     */
    public AnalyseExportParameter(Map<String, Object> params) {
        // Expects the Base64 string that toMapValues stored under PARAM_KEY. The decoded copy only
        // supplies field values, and this new instance keeps its own fresh progress fields and
        // empty collections.
        AnalyseExportParameter source = SerializationUtils.deSerializeFromBase64((String) params.get(PARAM_KEY));
        this.queryParameter = source.queryParameter;
        this.schemeDimension = source.schemeDimension;
        this.periodRange = source.periodRange;
        this.showType = source.showType;
        this.schemeName = source.schemeName;
        this.mainDimKey = source.mainDimKey;
        this.toReplaceQueryMembers = source.toReplaceQueryMembers;
        // The two limits are restored from the source, not reset to the constants.
        this.maxWindowRow = source.maxWindowRow;
        this.maxExportRow = source.maxExportRow;
    }

    public Map<String, Object> toMapValues() {
        Map<String, Object> params = new HashMap<>(4);
        // Serializes this whole object, progress fields included, into one Base64 string, even
        // though the map constructor reads back only the setup fields.
        params.put(PARAM_KEY, SerializationUtils.serializeToBase64(this));
        return params;
    }

    public void addTipMessage(String tipMessage) {
        tipMessages.add(tipMessage);
    }

    public void increaseRowIndex() {
        // A plain increment with no check against maxExportRow here.
        rowIndex++;
    }

    public List<String> getToReplaceQueryMembers() {
        return toReplaceQueryMembers;
    }

    public void setToReplaceQueryMembers(List<String> toReplaceQueryMembers) {
        this.toReplaceQueryMembers = toReplaceQueryMembers;
    }

    public int getAllRowCount() {
        return allRowCount;
    }

    public void setAllRowCount(int allRowCount) {
        this.allRowCount = allRowCount;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public int getExportTaskPercent() {
        return exportTaskPercent;
    }

    public void setExportTaskPercent(int exportTaskPercent) {
        this.exportTaskPercent = exportTaskPercent;
    }

    public boolean isOverLimit() {
        return overLimit;
    }

    public void setOverLimit(boolean overLimit) {
        this.overLimit = overLimit;
    }

    public String getMainDimKey() {
        return mainDimKey;
    }

    public Map<String, List<String>> getFirstRowMemberMap() {
        return firstRowMemberMap;
    }

    public SchemeDimension getSchemeDimension() {
        return schemeDimension;
    }

    public AnalyseQueryParameter getQueryParameter() {
        return queryParameter;
    }

    public int getMaxWindowRow() {
        return maxWindowRow;
    }

    public List<String> getTipMessages() {
        return tipMessages;
    }

    public Map<String, Integer> getFirstRowMemberSum() {
        return firstRowMemberSum;
    }

    public Map<String, List<String>> getDetailMemberMap() {
        return detailMemberMap;
    }

    public Map<String, String> getPeriodRange() {
        return periodRange;
    }

    public Map<String, Integer> getDataColMapping() {
        return dataColMapping;
    }

    public MemberShowType getShowType() {
        return showType;
    }

    public int getMaxExportRow() {
        return maxExportRow;
    }

    public int getRowIndex() {
        return rowIndex;
    }

}
