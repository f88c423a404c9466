package kd.epm.eb.common.central;

import java.io.Serializable;

/**
 * A cell under centralized control, as cached per entity while a control check runs.
 */
public class ContralCell implements Serializable {

    /**
     * Holds no state. A fixed serialVersionUID keeps serialized instances readable when the class
     * is rebuilt.
     */
    private static final long serialVersionUID = 1L;
}
