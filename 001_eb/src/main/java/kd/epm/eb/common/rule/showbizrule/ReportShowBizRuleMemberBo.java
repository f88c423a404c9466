/*
 * One member of a business rule as shown on a report, on the left or the right side. It holds its
 * key and name, the value shown and a separate original value, the dataset id, the dimension
 * numbers, and whether the value can be traced back. It also holds the member combination twice:
 * as one member number per dimension and as a set of members per dimension. All values are stored
 * by reference with no checks.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class ReportShowBizRuleMemberBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from value, so value can be replaced by its display text while this field keeps
     * whatever was set here.
     */
    private Object originValueObject;
    /** The value shown: the cube's number, or its display text once formatted. */
    private Object value;
    /**
     * A primitive, so false until set, as with left.
     */
    private boolean canTraceBack;
    private Long dataSetId;
    /**
     * There is a setter but no getter here. The array is stored as given, so later changes the
     * caller makes to it show through.
     */
    private String[] dimensionNums;
    private String name;
    private String memberKey;
    private boolean left;
    /**
     * This map holds one member per dimension, while dimToMemMap allows several, for example
     * {"Account":"A1"} here against {"Account":["A1","A2"]} there. The two maps are set separately
     * and are not kept in step.
     */
    private Map<String, String> dimNumberToMemberNumber;
    private Map<String, Set<String>> dimToMemMap;

    public Object getOriginValueObject() {
        return originValueObject;
    }

    public void setOriginValueObject(Object originValueObject) {
        this.originValueObject = originValueObject;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isCanTraceBack() {
        return canTraceBack;
    }

    public void setCanTraceBack(boolean canTraceBack) {
        this.canTraceBack = canTraceBack;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public void setDimensionNums(String[] dimensionNums) {
        this.dimensionNums = dimensionNums;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public boolean isLeft() {
        return left;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }

    public Map<String, String> getDimNumberToMemberNumber() {
        return dimNumberToMemberNumber;
    }

    public Map<String, Set<String>> getDimToMemMap() {
        return dimToMemMap;
    }


    public void setDimNumberToMemberNumber(Map<String, String> dimNumberToMemberNumber) {
        this.dimNumberToMemberNumber = dimNumberToMemberNumber;
    }

    public void setDimToMemMap(Map<String, Set<String>> dimToMemMap) {
        this.dimToMemMap = dimToMemMap;
    }
}
