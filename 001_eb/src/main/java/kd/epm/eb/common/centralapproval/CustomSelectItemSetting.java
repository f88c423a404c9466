/*
 * Holds the multiply flag, which has a setter but no getter. As a primitive, it starts false.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

public class CustomSelectItemSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean multiply;

    public void setMultiply(boolean multiply) {
        this.multiply = multiply;
    }
}
