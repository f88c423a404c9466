/*
 * Holds a template number that has a getter but no setter here, so it starts null.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class TemplateObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private String templateNumber;

    public String getTemplateNumber() {
        return templateNumber;
    }
}
