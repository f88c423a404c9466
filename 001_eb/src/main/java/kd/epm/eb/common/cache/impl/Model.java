package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/**
 * The cached record of a model (epm_model).
 */
public class Model implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final String reportType;

    public Model(Long id, String number, String name, String reportType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.reportType = reportType;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * The application the model belongs to, as an ApplicationTypeEnum index.
     */
    public String getReportType() {
        return reportType;
    }
}
