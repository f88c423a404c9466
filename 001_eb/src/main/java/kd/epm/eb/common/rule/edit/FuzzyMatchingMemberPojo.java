/*
 * Holds one candidate in a fuzzy-match list: the member's number and name plus a default flag that
 * starts false. FuzzyMatchingPojo keeps a list of these.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class FuzzyMatchingMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String numberString;
    private String nameString;
    private boolean defalutBoolean;

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public void setDefalutBoolean(boolean defalutBoolean) {
        this.defalutBoolean = defalutBoolean;
    }
}
