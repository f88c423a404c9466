/*
 * Describes one token in the formula shown on a report panel. A Member token carries a memberKey
 * tying it to a dimension member, while a String token is a literal or an operator. Every token
 * has a display symbol, a displayed value and a flag telling whether the UI may click it.
 */
package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;

/**
 * @Classname: ExprPanel
 * @Description: 报表面板算式
 */
public class ExprPanel implements Serializable {
    /**算式key*/
    private String key;
    /**关联成员维度key*/
    private String memberKey;
    /**面板算式类型*/
    private ExprPanelTypeEnum type;
    /**展示符号*/
    private String showString;
    /**展示的值*/
    private String value;
    /**是否可点击*/
    private boolean canClick;

    /**
     * Only key, type and canClick are set here; memberKey, showString and value stay null until
     * their setters are called.
     */
    public ExprPanel(String key, ExprPanelTypeEnum type, boolean canClick) {
        this.key = key;
        this.type = type;
        this.canClick = canClick;
    }



    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public ExprPanelTypeEnum getType() {
        return type;
    }

    public void setType(ExprPanelTypeEnum type) {
        this.type = type;
    }

    public String getShowString() {
        return showString;
    }

    public void setShowString(String showString) {
        this.showString = showString;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isCanClick() {
        return canClick;
    }

    public void setCanClick(boolean canClick) {
        this.canClick = canClick;
    }

}
