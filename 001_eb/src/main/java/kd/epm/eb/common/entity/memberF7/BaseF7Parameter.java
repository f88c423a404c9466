/*
 * Carries the selection settings of a member F7 as plain bean fields. Every flag starts false,
 * dataSetIds starts as an empty list and optionalNumber starts null. The getters and setters hand
 * over list references without copying, so a caller that changes a returned list changes this
 * object.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 成员F7的选择设置，随表单参数（Base64）传入：限定的数据集、可选的成员编码、是否查分解成员、视图开关等。
 */
public class BaseF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list with capacity 0 rather than null, so a new instance can be iterated
     * or added to at once; setDataSetIds can still set it to null.
     */
    private List<Long> dataSetIds = new ArrayList<>(0);
    /** 可选的成员编码；null 时不限 */
    private List<String> optionalNumber;
    /**
     * False unless set, like every other flag here.
     */
    private boolean queryDecompose;
    /** 强制禁用视图 */
    private boolean forceDisableView;
    /** 是否加入虚拟成员 */
    private boolean needAddVirtualMember;
    /** 是否忽略成员的启用状态 */
    private boolean ignoreEnable;
    /** 是否使用分析视图 */
    private boolean openAnalyseView;

    /**
     * Returns the held list itself, so adding to it changes this parameter.
     */
    public List<Long> getDataSetIds() {
        return dataSetIds;
    }

    /**
     * Stores the given reference as is; later changes to that list show up here.
     */
    public void setDataSetIds(List<Long> dataSetIds) {
        this.dataSetIds = dataSetIds;
    }

    public List<String> getOptionalNumber() {
        return optionalNumber;
    }

    public void setOptionalNumber(List<String> optionalNumber) {
        this.optionalNumber = optionalNumber;
    }

    public boolean isQueryDecompose() {
        return queryDecompose;
    }

    public void setQueryDecompose(boolean queryDecompose) {
        this.queryDecompose = queryDecompose;
    }

    public boolean isForceDisableView() {
        return forceDisableView;
    }

    public void setForceDisableView(boolean forceDisableView) {
        this.forceDisableView = forceDisableView;
    }

    public boolean isNeedAddVirtualMember() {
        return needAddVirtualMember;
    }

    public void setNeedAddVirtualMember(boolean needAddVirtualMember) {
        this.needAddVirtualMember = needAddVirtualMember;
    }

    public boolean isIgnoreEnable() {
        return ignoreEnable;
    }

    public void setIgnoreEnable(boolean ignoreEnable) {
        this.ignoreEnable = ignoreEnable;
    }

    public boolean isOpenAnalyseView() {
        return openAnalyseView;
    }

    public void setOpenAnalyseView(boolean openAnalyseView) {
        this.openAnalyseView = openAnalyseView;
    }
}
