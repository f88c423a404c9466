package kd.epm.eb.common.enums;

/**
 * What a spread sheet shows: a report being filled or a read-only view.
 */
public enum SpreadTypeEnum {

    SPREADTYPE_REPORT("1"),
    SPREADTYPE_VIEW("2");

    /**
     * Indexes start at "1"; no constant has "0".
     */
    private final String index;

    SpreadTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
