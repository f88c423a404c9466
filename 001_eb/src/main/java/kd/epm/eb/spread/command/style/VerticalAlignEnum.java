package kd.epm.eb.spread.command.style;

/** Vertical alignment of a cell's text, numbered as the spread control numbers it. */
public enum VerticalAlignEnum {
    Top(0),
    Center(1),
    Bottom(2);

    /**
     * The number the spread control takes for this alignment; it is sent as a string in a cell
     * style.
     */
    private final int value;

    VerticalAlignEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
