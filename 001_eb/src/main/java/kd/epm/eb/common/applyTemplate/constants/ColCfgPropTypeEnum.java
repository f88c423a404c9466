package kd.epm.eb.common.applyTemplate.constants;

import java.io.Serializable;

public class ColCfgPropTypeEnum implements Serializable {

    private static final long serialVersionUID = 1L;

}
