/*
 * Pairs a list of string-array member key rows with a string-to-integer index map. Both are set
 * once by the constructor, stored as given without copying, and only read through getters.
 */
package kd.epm.eb.common.examine.bo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ExamineCheckMemGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String[]> memberKeys;
    private Map<String, Integer> dimIndex;

    public ExamineCheckMemGroup(List<String[]> memberKeys, Map<String, Integer> dimIndex) {
        this.memberKeys = memberKeys;
        this.dimIndex = dimIndex;
    }

    public List<String[]> getMemberKeys() {
        return memberKeys;
    }

    public Map<String, Integer> getDimIndex() {
        return dimIndex;
    }
}
