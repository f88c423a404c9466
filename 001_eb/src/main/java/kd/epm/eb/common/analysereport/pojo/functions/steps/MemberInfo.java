/*
 * One member inside a member range: member number, range value and child level. Number and range
 * have no setters and come from the constructor; the level has a setter.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;

/**
 * 成员范围中的一个成员：成员编码、范围（RangeEnum 的值）和下级层数。
 */
public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so it reads 0 when not set.
     */
    private int childLevel;
    private String rangeVal;
    private String membNum;

    public MemberInfo() {
    }

    public MemberInfo(String membNum, String rangeVal) {
        this.membNum = membNum;
        this.rangeVal = rangeVal;
    }

    public int getChildLevel() {
        return childLevel;
    }

    public void setChildLevel(int childLevel) {
        this.childLevel = childLevel;
    }

    public String getRangeVal() {
        return rangeVal;
    }

    public String getMembNum() {
        return membNum;
    }
}
