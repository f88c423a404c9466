package kd.epm.eb.common.enums;

/**
 * The organization views an organization source can come from; the text is the business type number
 * of the view (bos_org view types), the index the value a form keeps.
 */
public enum OrgViewTypeBizNumberEnum {

    ADMIN("1", "01"),
    ACCOUNTING("2", "10"),
    BUDGET("3", "15");

    private final String index;
    /**
     * A text code with a leading zero ("01"), so keep it a string.
     */
    private final String text;

    OrgViewTypeBizNumberEnum(String index, String text) {
        this.index = index;
        this.text = text;
    }

    public String getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    /**
     * Null for an unknown or null index. Check it before reading the view type's text.
     */
    public static OrgViewTypeBizNumberEnum valueOfIndex(String index) {
        for (OrgViewTypeBizNumberEnum type : values()) {
            if (type.index.equals(index)) {
                return type;
            }
        }
        return null;
    }
}
