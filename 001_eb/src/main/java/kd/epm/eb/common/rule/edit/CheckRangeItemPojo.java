/*
 * Holds a FormulaPojo and a FormulaMembPojo side by side. Both are stored by reference as given,
 * so the caller and this holder share the same instances.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class CheckRangeItemPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private FormulaPojo formulaPojo;
    private FormulaMembPojo formulaMembPojo;

    public void setFormulaPojo(FormulaPojo formulaPojo) {
        this.formulaPojo = formulaPojo;
    }

    public FormulaMembPojo getFormulaMembPojo() {
        return formulaMembPojo;
    }

    public void setFormulaMembPojo(FormulaMembPojo formulaMembPojo) {
        this.formulaMembPojo = formulaMembPojo;
    }
}
