package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class StylePojo implements Serializable {

    private static final long serialVersionUID = 1L;

}
