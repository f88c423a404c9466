/*
 * Mutable state for one import. It holds the cached cells keyed by number, the imported codes (as
 * a set for duplicate checks and as a list for order), error notes keyed by integer, and a model
 * id. It also holds history maps of control dimensions and accounts, plus three flags. Getters
 * return the live collections and setters replace the references. Callers therefore share and
 * mutate the same objects, and reset() acts on whichever instances are set when it runs.
 */
package kd.epm.eb.business.centralizedcontrol.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.control.domain.BgmdControlParam;
import kd.epm.eb.common.central.ContralCell;

/**
 * Working state for one centralized-control import; CentralizedImportContext gives each thread
 * its own.
 */
public class ContextParams {

    /**
     * One object returned to every caller of getInstance(). It is separate from the per-thread
     * objects that CentralizedImportContext creates, so writes through one are not seen through
     * the other.
     */
    private static final ContextParams INSTANCE = new ContextParams();

    public static ContextParams getInstance() {
        return INSTANCE;
    }

    /**
     * Package-private, so outside this package instances come only from getInstance() or through
     * CentralizedImportContext, and the class cannot be subclassed there.
     */
    ContextParams() {
    }

    /**
     * Map<number, 单元格列表>
     */
    private Map<String, List<ContralCell>> entityFromCache = new HashMap<>(16);

    /**是否为内置模板表格**/
    private boolean issysdimension = true;

    /**
     * 导入的数据编码集合
     * 主要用于校验导入数据重复性
     */
    private Set<String> numberSet = new HashSet<>(16);

    /**
     * 导入编码集合,顺序
     */
    private List<String> numberList = new ArrayList<>(16);

    /**
     *  存放错误的批注信息
     */
    private Map<Integer, String> errorInfoMap = new HashMap<>();

    /**
     * Stays 0 until setModelId is called; reset() leaves it unchanged.
     */
    private long modelId;

    /**存放历史数据管控范围和业务模型属性**/
    private Map<String, BgmdControlParam> controlDims = new HashMap<>(16);

    /** 存放历史数据科目 **/
    private Map<String, Set<String>> accountMap = new HashMap<>(16);

    /**
     * Both flags start false. reset() restores neither of them.
     */
    private boolean isBgmd;

    private boolean isNewEb;

    /**
     * Clears the four collections and sets issysdimension back to true. modelId, controlDims,
     * accountMap, isBgmd and isNewEb keep their values. If a setter has swapped in a map or list
     * that cannot be modified, the clear call throws.
     */
    public void reset() {
        entityFromCache.clear();
        issysdimension = true;
        numberSet.clear();
        numberList.clear();
        errorInfoMap.clear();
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Returns the live map, so entries the caller adds are kept here until reset() or
     * setErrorInfoMap.
     */
    public Map<Integer, String> getErrorInfoMap() {
        return errorInfoMap;
    }

    public void setErrorInfoMap(Map<Integer, String> errorInfoMap) {
        this.errorInfoMap = errorInfoMap;
    }

    public Map<String, List<ContralCell>> getEntityFromCache() {
        return entityFromCache;
    }

    public void setEntityFromCache(Map<String, List<ContralCell>> entityFromCache) {
        this.entityFromCache = entityFromCache;
    }

    public boolean isIssysdimension() {
        return issysdimension;
    }

    public void setIssysdimension(boolean issysdimension) {
        this.issysdimension = issysdimension;
    }

    public Set<String> getNumberSet() {
        return numberSet;
    }

    public void setNumberSet(Set<String> numberSet) {
        this.numberSet = numberSet;
    }

    public List<String> getNumberList() {
        return numberList;
    }

    public void setNumberList(List<String> numberList) {
        this.numberList = numberList;
    }

    public Map<String, BgmdControlParam> getControlDims() {
        return controlDims;
    }

    public void setControlDims(Map<String, BgmdControlParam> controlDims) {
        this.controlDims = controlDims;
    }

    public boolean isBgmd() {
        return isBgmd;
    }

    public void setBgmd(boolean bgmd) {
        isBgmd = bgmd;
    }

    public Map<String, Set<String>> getAccountMap() {
        return accountMap;
    }

    public void setAccountMap(Map<String, Set<String>> accountMap) {
        this.accountMap = accountMap;
    }

    public boolean isNewEb() {
        return isNewEb;
    }

    public void setNewEb(boolean newEb) {
        isNewEb = newEb;
    }
}
