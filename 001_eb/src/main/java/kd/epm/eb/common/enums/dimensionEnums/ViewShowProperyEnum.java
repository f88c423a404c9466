package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The view member (eb_viewmember) properties the dimension manager's member tree shows when a view
 * of a dimension is listed, by the dimension's member entity.
 */
public enum ViewShowProperyEnum {

    ENTITY("epm_entitymembertree", "number", "name", "simplename", "aggoprt", "storagetype", "membersource"),
    ACCOUNT("epm_accountmembertree", "number", "name", "aggoprt", "storagetype", "membersource"),
    DEFAULT("", "number", "name", "aggoprt", "storagetype", "membersource");

    private final String sign;
    private final String[] showList;

    ViewShowProperyEnum(String sign, String... showList) {
        this.sign = sign;
        this.showList = showList;
    }

    public String getSign() {
        return sign;
    }

    /** The columns for a view of a dimension with this member entity. */
    public static String[] getShowList(String sign) {
        for (ViewShowProperyEnum value : values()) {
            if (value.sign.equals(sign)) {
                // A copy is returned, so a caller changing the array leaves the enum's list as it
                // is.
                return value.showList.clone();
            }
        }
        // Any other entity number, null included, falls back to the DEFAULT columns.
        return DEFAULT.showList.clone();
    }
}
