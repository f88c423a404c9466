/*
 * Plain settings for the left-tree member F7. A new instance is single select and does not keep
 * the tree; dataSetIds starts as an empty list and optionalNumber starts null. The lists pass in
 * and out by reference.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 左树成员选择（F7）的设置：是否多选、限定的数据集、是否保留树形、可选的成员编码、是否查分解成员。
 */
public class LeftTreeF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean multiple;
    /**
     * Empty rather than null at first, so callers can add to it without a null check.
     */
    private List<Long> dataSetIds = new ArrayList<>(0);
    private boolean keepTree;
    /** 可选的成员编码；null 时不限 */
    private List<String> optionalNumber;
    private boolean queryDecompose;

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Long> getDataSetIds() {
        return dataSetIds;
    }

    public void setDataSetIds(List<Long> dataSetIds) {
        this.dataSetIds = dataSetIds;
    }

    public boolean isKeepTree() {
        return keepTree;
    }

    public void setKeepTree(boolean keepTree) {
        this.keepTree = keepTree;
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
}
