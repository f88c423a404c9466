package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class AuditRecordObj implements Serializable {

    private static final long serialVersionUID = 1L;

}
