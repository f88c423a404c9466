/*
 * Holds the state of one execution-analysis query: model, dataset and business model with their
 * dimension numbers, row, page and column dimension keys, the column-type grouping, the members to
 * query, and paging and split-query progress. The constructors fetch the model cache helper once
 * and derive the business model id and the dataset's dimension numbers from it. The helper is
 * transient, so after Java serialization it is null until getModelCacheHelper fetches it again
 * from modelId. The next-page start row is split into member codes only when first requested.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;
import java.util.HashMap;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

public class AnalyseQueryParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ranges of a split query; curRangeCount, advanced by increaseRangeCount, counts through them.
     */
    private List<SplitDimRange> splitDimRanges;
    private int curRangeCount;
    /** the split range last queried; -1 before the first query (reQueryOlap moves it on) */
    private int curQueryDataCount = -1;
    private List<String> controlDimensions;
    private List<String> rowDimKeys;
    private List<String> pageDimKeys;
    private String colDimKey;
    private AnalyseColTypeGroup analyseColTypeGroup;
    private Map<String, List<String>> queryParam;
    private Set<String> amountPeriods;
    /**
     * Raw start row of the next page. Its split form is cached in nextPageStartRowMembers, which
     * setNextPageStartRow clears.
     */
    private String nextPageStartRow;
    private int pageIndex;
    private Long schemeId;
    private List<String> rowDimControlKeys;
    private boolean needSplit;
    private boolean sign;
    /** 拆分查询时一次查询的最大行数 */
    public static final int MAX_QUERY_DATA = 100000;

    /**
     * Per-instance copy of MAX_QUERY_DATA. It has a getter but no setter, so it stays at 100000.
     */
    private int maxQueryData = MAX_QUERY_DATA;
    private String[] nextPageStartRowMembers;
    /**
     * colKeys and colKeyList are set separately, and nothing here keeps them in step.
     */
    private Map<String, String> colKeys;
    private List<String> colKeyList;
    /**
     * Starts empty and grows only through addBalanceMember; the getter returns the live list.
     */
    private List<Map<String, String>> balanceMemberList = new ArrayList<>(16);
    private Map<String, String> maxMonthMap;
    private Long modelId;
    private Long bizModelId;
    /**
     * Transient, so Java serialization skips it; getModelCacheHelper fetches it again when needed.
     */
    private transient IModelCacheHelper modelCacheHelper;
    private Long datasetId;
    /**
     * Created empty with no setter; callers fill it through the live map the getter returns.
     */
    private Map<String, String> dimMembers = new HashMap<>(16);
    private String[] dimensionList;
    private boolean showEmpty;

    /**
     * 分析查询的参数：模型、数据集、是否显示空行。
     */
    public AnalyseQueryParameter(Long modelId, long datasetId, boolean showEmpty) {
        // datasetId is a primitive long, so passing a null Long throws on unboxing before this
        // body runs.
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.showEmpty = showEmpty;
        // The helper has to be fetched first, because both the business model id and the dimension
        // numbers for this dataset come from it.
        this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        this.bizModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
        this.dimensionList = modelCacheHelper.getDimensionNums(datasetId);
    }

    /**
     * 带金额期间、各期间的最大月份、行维度和页码的查询参数。
     */
    @SuppressWarnings("unchecked")
    public AnalyseQueryParameter(Long modelId, long datasetId, Set amountPeriods, Map maxMonthMap, List<String> rowDimKeys,
            int pageIndex, boolean showEmpty) {
        // Runs the base constructor first, so the cache lookups happen before the extra fields are
        // set.
        this(modelId, datasetId, showEmpty);
        // The raw Set and Map parameters are assigned without type checks, which is what the
        // suppression covers; their elements are taken to be strings.
        this.amountPeriods = amountPeriods;
        // A null max-month map becomes an empty HashMap so lookups need no null check, while a
        // null amountPeriods or rowDimKeys is kept as null.
        this.maxMonthMap = maxMonthMap == null ? new HashMap<>(16) : maxMonthMap;
        this.rowDimKeys = rowDimKeys;
        this.pageIndex = pageIndex;
    }

    public List<SplitDimRange> getSplitDimRanges() {
        return splitDimRanges;
    }

    public void setSplitDimRanges(List<SplitDimRange> splitDimRanges) {
        this.splitDimRanges = splitDimRanges;
    }

    public int getCurRangeCount() {
        return curRangeCount;
    }

    public void setCurRangeCount(int curRangeCount) {
        this.curRangeCount = curRangeCount;
    }

    public int getCurQueryDataCount() {
        return curQueryDataCount;
    }

    public void setCurQueryDataCount(int curQueryDataCount) {
        this.curQueryDataCount = curQueryDataCount;
    }

    public List<String> getControlDimensions() {
        return controlDimensions;
    }

    public void setControlDimensions(List<String> controlDimensions) {
        this.controlDimensions = controlDimensions;
    }

    public List<String> getRowDimKeys() {
        return rowDimKeys;
    }

    public void setRowDimKeys(List<String> rowDimKeys) {
        this.rowDimKeys = rowDimKeys;
    }

    public List<String> getPageDimKeys() {
        return pageDimKeys;
    }

    public void setPageDimKeys(List<String> pageDimKeys) {
        this.pageDimKeys = pageDimKeys;
    }

    public String getColDimKey() {
        return colDimKey;
    }

    public void setColDimKey(String colDimKey) {
        this.colDimKey = colDimKey;
    }

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return analyseColTypeGroup;
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        this.analyseColTypeGroup = analyseColTypeGroup;
    }

    /** The members to query by dimension key. */
    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Map<String, List<String>> queryParam) {
        this.queryParam = queryParam;
    }

    public Set<String> getAmountPeriods() {
        return amountPeriods;
    }

    public void setAmountPeriods(Set<String> amountPeriods) {
        this.amountPeriods = amountPeriods;
    }

    public void setNextPageStartRow(String nextPageStartRow) {
        this.nextPageStartRow = nextPageStartRow;
        // Clearing the cache makes the next getNextPageStartRowMembers call split the new value;
        // without this, the previous page's members would be returned.
        this.nextPageStartRowMembers = null;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public List<String> getRowDimControlKeys() {
        return rowDimControlKeys;
    }

    public void setRowDimControlKeys(List<String> rowDimControlKeys) {
        this.rowDimControlKeys = rowDimControlKeys;
    }

    public boolean isNeedSplit() {
        return needSplit;
    }

    public void setNeedSplit(boolean needSplit) {
        this.needSplit = needSplit;
    }

    public boolean isSign() {
        return sign;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }

    public int getMaxQueryData() {
        return maxQueryData;
    }

    /**
     * 下一页起始行的各行维度成员（起始行以 "!" 连接各成员编码）。
     */
    public String[] getNextPageStartRowMembers() {
        // Splits only when nothing is cached and the text is non-empty, so a null or empty start
        // row returns null. For example, "E1!A1" gives [E1, A1], and a trailing "!" adds no empty
        // element because split drops trailing empty strings.
        if (nextPageStartRowMembers == null && nextPageStartRow != null && !nextPageStartRow.isEmpty()) {
            nextPageStartRowMembers = nextPageStartRow.split("!");
        }
        return nextPageStartRowMembers;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public List<Map<String, String>> getBalanceMemberList() {
        return balanceMemberList;
    }

    public Map<String, String> getMaxMonthMap() {
        return maxMonthMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public IModelCacheHelper getModelCacheHelper() {
        // Fetches the helper again when it is null, as after deserialization; with a null modelId
        // it stays null.
        if (modelCacheHelper == null && modelId != null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public String[] getDimensionList() {
        return dimensionList;
    }


    public void setMaxMonthMap(Map<String, String> maxMonthMap) {
        // Unlike the constructor, this setter stores null as given.
        this.maxMonthMap = maxMonthMap;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public boolean isShowEmpty() {
        return showEmpty;
    }

    public void addBalanceMember(Map<String, String> balanceMember) {
        balanceMemberList.add(balanceMember);
    }

    public void increaseRangeCount() {
        // Advances the split-range counter by one, with no check against the size of
        // splitDimRanges.
        curRangeCount++;
    }

    public void setBizModelId(Long bizModelId) {
        // Replaces the id that the constructor derived from the dataset.
        this.bizModelId = bizModelId;
    }
}
