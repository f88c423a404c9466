/*
 * Carries one execute-range entry as a disabled flag and a string value. The flag starts false and
 * the value starts null until their setters are called.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class ExecuterangePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean disabledBoolean;
    private String valueString;

    public boolean getDisabledBoolean() {
        return disabledBoolean;
    }

    public void setDisabledBoolean(boolean disabledBoolean) {
        this.disabledBoolean = disabledBoolean;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
