package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;

/**
 * Settings of a range F7 (member range selection).
 */
public class RangeF7Param implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否可选择属性（自定义属性值）
     */
    private boolean openProperty;

    public boolean isOpenProperty() {
        return openProperty;
    }

    public void setOpenProperty(boolean openProperty) {
        this.openProperty = openProperty;
    }
}
