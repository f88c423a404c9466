package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;

public class RecordSearchEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private AdjustShowTypeEnum type;
    private Long model;
    private String billNo;
    private Long template;
    private Long reportSchemeId;

    public AdjustShowTypeEnum getType() {
        return type;
    }

    public Long getModel() {
        return model;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getTemplate() {
        return template;
    }

    public Long getReportSchemeId() {
        return reportSchemeId;
    }
}
