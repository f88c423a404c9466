package kd.epm.eb.common.centralapproval.entity;

import java.io.Serializable;

public class ApproverDto implements Serializable {

    private static final long serialVersionUID = 1L;

}
