package kd.epm.eb.common.enums;

/**
 * The unit a template shows amounts in (dataunit): yuan, thousand, ten thousand, million, hundred million.
 */
public enum DataUnitEnum {

    /** 元 */
    YUAN(1),
    /** 千元 */
    THOUSAND(2),
    /** 万元 */
    TENTHOUSAND(3),
    /** 百万 */
    MILLIONS(4),
    /** 亿元 */
    BILLIONS(5);

    /**
     * The dataunit value runs from 1 for yuan up to 5 for hundred million. It is an ordinal code,
     * not a power of ten.
     */
    private final int index;

    DataUnitEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
