package kd.epm.eb.common.enums;

/**
 * How a user manages a model (t_eb_modelpermentry.fmanagetype): as its creator or as a manager.
 */
public enum ManageTypeEnum {

    /** 创建人 */
    CREATER("1"),
    /** 管理员 */
    MANAGER("2");

    /**
     * The fmanagetype code: "1" for the model's creator, "2" for a manager.
     */
    private final String type;

    ManageTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
