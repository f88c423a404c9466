package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.io.Serializable;

/**
 * Bill Object
 *
 */
public class BillObject extends SimpleObject implements Serializable {

    /**
     * form outer
     */
    private boolean formouter;

    /**
     * Serial Version UID
     * serialVersionUID: long
     */
    private static final long serialVersionUID = -2526136500770992679L;

    /**
     * Constructor
     *
     * @param id
     * @param name
     * @param number
     * @param formouter
     */
    public BillObject(Long id, String name, String number,boolean formouter) {
        super(id, name, number);
        // Holds whether the record came from outside the form; convertTo fills it from the
        // isfromouter field.
        this.formouter = formouter;
    }

    public boolean isFormouter() {
        return formouter;
    }

    public void setFormouter(boolean formouter) {
        this.formouter = formouter;
    }
}
