/*
 * Describes one member that a formula refers to: its id, number and name as strings, the name and
 * number of its dimension, and whether it is a variable. FormulaPojo keeps lists of these in
 * notMainMemberList, and CheckRangeItemPojo holds one.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class FormulaMembPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberIdString;
    private String numberString;
    private String nameString;
    private String dimensionNameString;
    private String dimNumber;
    /**
     * This is a primitive boolean, so a member that was never marked reads as not variable (false)
     * rather than null.
     */
    private boolean variable;

    public String getMemberIdString() {
        return memberIdString;
    }

    public void setMemberIdString(String memberIdString) {
        this.memberIdString = memberIdString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public void setDimensionNameString(String dimensionNameString) {
        this.dimensionNameString = dimensionNameString;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
