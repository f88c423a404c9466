/*
 * Collects what an import or check run reports back: add and update counts keyed by string,
 * grouped SQL value rows, two sets of tip messages, a nested tip map, an error flag, the output
 * file URL and a creation flag. Only tipInfoMap and the two booleans start with values. The maps
 * and sets without initializers stay null until their setters are called, and the setters store
 * the given objects themselves.
 */
package kd.epm.eb.formplugin.dataModelTrans.Entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 返回结果类
 */
public class DataModelImportResult {

    private Map<String, Integer> addMap;
    private Map<String, Integer> updateMap;
    private Map<String, List<Object[]>> sqlValues ;
    private Set<Object> tipInfos ;
    private Set<Object> tipInfosMust ;
    /**
     * A LinkedHashMap, so iterating it returns entries in the order they were first put.
     */
    private Map<String, Map<String, List<Object>>> tipInfoMap = new LinkedHashMap<>(16) ;
    private boolean hasErrorData = false ;
    /**
     * DataModelExportMain.doExport sets this to the download URL, or to an empty string when
     * output was held back.
     */
    private String outFileUrl;
    private boolean createSuc ;

    public boolean isCreateSuc() {
        return createSuc;
    }

    public void setCreateSuc(boolean createSuc) {
        this.createSuc = createSuc;
    }

    public Set<Object> getTipInfosMust() {
        return tipInfosMust;
    }

    public void setTipInfosMust(Set<Object> tipInfosMust) {
        this.tipInfosMust = tipInfosMust;
    }

    public Map<String, Map<String, List<Object>>> getTipInfoMap() {
        return tipInfoMap;
    }

    public void setTipInfoMap(Map<String, Map<String, List<Object>>> tipInfoMap) {
        this.tipInfoMap = tipInfoMap;
    }

    public boolean isHasErrorData() {
        return hasErrorData;
    }

    public void setHasErrorData(boolean hasErrorData) {
        this.hasErrorData = hasErrorData;
    }

    public String getOutFileUrl() {
        return outFileUrl;
    }

    public void setOutFileUrl(String outFileUrl) {
        this.outFileUrl = outFileUrl;
    }

    public Map<String, Integer> getAddMap() {
        return addMap;
    }

    public void setAddMap(Map<String, Integer> addMap) {
        this.addMap = addMap;
    }

    public Map<String, Integer> getUpdateMap() {
        return updateMap;
    }

    public void setUpdateMap(Map<String, Integer> updateMap) {
        this.updateMap = updateMap;
    }

    public Map<String, List<Object[]>> getSqlValues() {
        return sqlValues;
    }

    public void setSqlValues(Map<String, List<Object[]>> sqlValues) {
        this.sqlValues = sqlValues;
    }

    public Set<Object> getTipInfos() {
        return tipInfos;
    }

    public void setTipInfos(Set<Object> tipInfos) {
        this.tipInfos = tipInfos;
    }
}
