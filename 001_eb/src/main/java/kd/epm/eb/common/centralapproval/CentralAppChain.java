package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

public class CentralAppChain implements Serializable {

    private static final long serialVersionUID = 1L;

}
