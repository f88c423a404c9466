/*
 * Describes scaling a rule: a magnification factor as a BigInteger, a set of dimension numbers,
 * and the rule's id and number.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Set;

public class RuleEnlargePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * BigInteger keeps the factor exact at any size, so it cannot overflow the way an int or long
     * would.
     */
    private BigInteger magnificationTimesBigInteger;
    /**
     * Because this is a Set, each dimension number can appear at most once, and adding a duplicate
     * leaves the set unchanged.
     */
    private Set<String> dimensionNumberStringSet;
    private Long ruleIdLong;
    private String ruleNumberString;

    public BigInteger getMagnificationTimesBigInteger() {
        return magnificationTimesBigInteger;
    }

    public void setMagnificationTimesBigInteger(BigInteger magnificationTimesBigInteger) {
        this.magnificationTimesBigInteger = magnificationTimesBigInteger;
    }

    public void setDimensionNumberStringSet(Set<String> dimensionNumberStringSet) {
        this.dimensionNumberStringSet = dimensionNumberStringSet;
    }

    public void setRuleIdLong(Long ruleIdLong) {
        this.ruleIdLong = ruleIdLong;
    }

    public void setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
    }
}
