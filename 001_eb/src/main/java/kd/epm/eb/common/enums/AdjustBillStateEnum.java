package kd.epm.eb.common.enums;

/**
 * The states of a budget adjustment bill (billstatus: A saved, B submitted, C audited, D auditing, E discarded).
 */
public enum AdjustBillStateEnum {

    SAVE("A"),
    SUBMIT("B"),
    PASS("C"),
    AUDITING("D"),
    DISCARD("E");

    /**
     * The billstatus letter kept on the bill, as opposed to the constant's name.
     */
    private final String shortNumber;

    AdjustBillStateEnum(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
