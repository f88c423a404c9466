/*
 * A pair of key and display name. With no setters, only the two-argument constructor fills it, and
 * the no-argument constructor leaves both fields null.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

/**
 * 自定义选择分组中的一项：键（如维度编码）和显示名。
 */
public class CustomSelectItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String name;

    public CustomSelectItem() {
    }

    public CustomSelectItem(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
