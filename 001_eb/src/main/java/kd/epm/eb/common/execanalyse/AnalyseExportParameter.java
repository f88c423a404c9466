package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.applybill.MemberShowType;

public class AnalyseExportParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> toReplaceQueryMembers;
    private int allRowCount;
    private String schemeName;
    private boolean stop;
    private int exportTaskPercent;
    private boolean overLimit;
    private Object mainDimKey; // TYPE? UNKNOWN
    private Map<String, List<String>> firstRowMemberMap;
    private SchemeDimension schemeDimension;
    private AnalyseQueryParameter queryParameter;
    private Object maxWindowRow; // TYPE? UNKNOWN
    private Object tipMessages; // TYPE? UNKNOWN
    private Object firstRowMemberSum; // TYPE? UNKNOWN
    private Object detailMemberMap; // TYPE? UNKNOWN
    private List<Object> periodRange; // TYPE? UNKNOWN
    private Map<String, Integer> dataColMapping;
    private MemberShowType showType;
    private Object maxExportRow; // TYPE? UNKNOWN
    private int rowIndex;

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

    public Object getMainDimKey() {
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

    public Object getMaxWindowRow() {
        return maxWindowRow;
    }

    public Object getTipMessages() {
        return tipMessages;
    }

    public Object getFirstRowMemberSum() {
        return firstRowMemberSum;
    }

    public Object getDetailMemberMap() {
        return detailMemberMap;
    }

    public List<Object> getPeriodRange() {
        return periodRange;
    }

    public Map<String, Integer> getDataColMapping() {
        return dataColMapping;
    }

    public MemberShowType getShowType() {
        return showType;
    }

    public Object getMaxExportRow() {
        return maxExportRow;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    // TODO-MEMBERS: CTOR found:    Map<String,Object> | method addTipMessage(String) | method increaseRowIndex() | CTOR found:    AnalyseQueryParameter,SchemeDimension,Map<String,String>,MemberShowType,String | method toMapValues()
}
