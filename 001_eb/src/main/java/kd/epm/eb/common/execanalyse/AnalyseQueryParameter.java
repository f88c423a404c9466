package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class AnalyseQueryParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<SplitDimRange> splitDimRanges;
    private int curRangeCount;
    private int curQueryDataCount;
    private List<String> controlDimensions;
    private List<String> rowDimKeys;
    private List<String> pageDimKeys;
    private String colDimKey;
    private AnalyseColTypeGroup analyseColTypeGroup;
    private Map queryParam;
    private Set<String> amountPeriods;
    private String nextPageStartRow;
    private int pageIndex;
    private Long schemeId;
    private List<String> rowDimControlKeys;
    private boolean needSplit;
    private boolean sign;
    private int maxQueryData;
    private String[] nextPageStartRowMembers;
    private Map<String, String> colKeys;
    private List<String> colKeyList;
    private List<Map<String, String>> balanceMemberList;
    private Map<String, String> maxMonthMap;
    private Long modelId;
    private Long bizModelId;
    private IModelCacheHelper modelCacheHelper;
    private Long datasetId;
    private Map<String, String> dimMembers;
    private String[] dimensionList;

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

    public Map getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Map queryParam) {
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

    public String[] getNextPageStartRowMembers() {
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

    // TODO-MEMBERS: method addBalanceMember(Map<String,String>) | method increaseRangeCount() | CTOR found:    Long,long,Object,Object,List<String>,int,boolean | method setQueryParam(Map<String,List<String>>) | method setMaxMonthMap(Map<String,String>) | CTOR found:    Long,long,boolean | method setColKeys(Map<String,String>) | CTOR found:    Long,long,Set,Map,List<String>,int,boolean
}
