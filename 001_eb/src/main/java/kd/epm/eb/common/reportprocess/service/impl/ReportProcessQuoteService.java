package kd.epm.eb.common.reportprocess.service.impl;

import java.io.Serializable;

public class ReportProcessQuoteService implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object instance; // TYPE? UNKNOWN

    public Object getInstance() {
        return instance;
    }
}
