/*
 * Plain holder for a comparison of several sandboxes: two string lists, plus two lists of maps
 * whose values are themselves string-keyed maps, for variable and result values. Only getters and
 * setters exist. Nothing here checks that the lists line up or copies them, so callers share the
 * stored lists.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import java.util.Map;

/**
 * 多沙盒对比结果
 */
public class CompareModel {

    private List<String> boxList;
    private List<String> serialList;
    private List<Map<String,Map<String,Object>>> boxVarList;
    private List<Map<String,Map<String,Object>>> boxResultList;

    public List<String> getBoxList() {
        return boxList;
    }

    public void setBoxList(List<String> boxList) {
        this.boxList = boxList;
    }

    public List<String> getSerialList() {
        return serialList;
    }

    public void setSerialList(List<String> serialList) {
        this.serialList = serialList;
    }

    public List<Map<String,Map<String,Object>>> getBoxVarList() {
        return boxVarList;
    }

    public void setBoxVarList(List<Map<String,Map<String,Object>>> boxVarList) {
        this.boxVarList = boxVarList;
    }

    public List<Map<String,Map<String,Object>>> getBoxResultList() {
        return boxResultList;
    }

    public void setBoxResultList(List<Map<String,Map<String,Object>>> boxResultList) {
        this.boxResultList = boxResultList;
    }
}
