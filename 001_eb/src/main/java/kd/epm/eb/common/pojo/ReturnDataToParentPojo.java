/*
 * Carries two plain strings, a type and a parameter, together as one serializable value; both may
 * be null and neither is checked.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

public class ReturnDataToParentPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String typeString;
    private String paramString;

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getParamString() {
        return paramString;
    }

    public void setParamString(String paramString) {
        this.paramString = paramString;
    }
}
