package kd.epm.eb.common.shrek.domain;

import java.io.Serializable;

/**
 * How the cubes of a kind of model are built on the OLAP server: the model kind (EB or BGMD) and
 * whether parent members are calculated from their children when read (not stored).
 */
public class ShrekConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Types are compared with equals on these exact strings.
     */
    public static final String TYPE_EB = "EB";
    public static final String TYPE_BGMD = "BGMD";

    private final String type;
    private final boolean parentDynamicCalc;

    public ShrekConfig(String type, boolean parentDynamicCalc) {
        this.type = type;
        this.parentDynamicCalc = parentDynamicCalc;
    }

    public String getType() {
        return type;
    }

    /**
     * Only exactly "EB" counts; any other type, null included, is not EB.
     */
    public boolean isEB() {
        return TYPE_EB.equals(type);
    }

    public boolean isParentDynamicCalc() {
        return parentDynamicCalc;
    }

    @Override
    public String toString() {
        // For example, an EB config with parentDynamicCalc gives "EB(dynamic)", and a BGMD config
        // gives "BGMD".
        return type + (parentDynamicCalc ? "(dynamic)" : "");
    }
}
