/*
 * A member number with an Integer scope; the query services put only num into a cell as that
 * dimension's member.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 维度成员及其范围（RangeEnum 的 index）
 */
public class MemberModel {

    private String num;
    private Integer scope;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }
}
