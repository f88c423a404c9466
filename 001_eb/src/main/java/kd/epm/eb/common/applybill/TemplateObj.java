package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class TemplateObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object templateNumber; // TYPE? UNKNOWN

    public Object getTemplateNumber() {
        return templateNumber;
    }
}
