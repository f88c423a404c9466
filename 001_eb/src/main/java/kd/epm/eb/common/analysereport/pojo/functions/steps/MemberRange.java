/*
 * Member range for one dimension of the member-filter step: the dimension number, view id, range
 * type and its list of members.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;
import java.util.List;

public class MemberRange implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike MemberFilter's range list, this list starts null, so callers must check it or set it
     * before adding members.
     */
    private List<MemberInfo> memberInfoList;
    /**
     * Primitive long, so an unset view id reads 0.
     */
    private long viewId;
    private int rangeType;
    private String dimNum;

    public List<MemberInfo> getMemberInfoList() {
        return memberInfoList;
    }

    public void setMemberInfoList(List<MemberInfo> memberInfoList) {
        this.memberInfoList = memberInfoList;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }
}
