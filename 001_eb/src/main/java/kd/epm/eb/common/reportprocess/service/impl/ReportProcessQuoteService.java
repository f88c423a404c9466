package kd.epm.eb.common.reportprocess.service.impl;

import java.io.Serializable;

public class ReportProcessQuoteService implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ReportProcessQuoteService instance = new ReportProcessQuoteService();

    private ReportProcessQuoteService() {
    }

    public static ReportProcessQuoteService getInstance() {
        return instance;
    }
}
