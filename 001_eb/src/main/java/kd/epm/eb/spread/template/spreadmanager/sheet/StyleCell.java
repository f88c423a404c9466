package kd.epm.eb.spread.template.spreadmanager.sheet;

/**
 * A cell that also carries its display style: the text indent of a member in a tree layout and the number
 * format of its value.
 */
public class StyleCell extends ECell {

    private static final long serialVersionUID = 1L;

    /**
     * ESheet makes new cells of this type only while its styleCell flag is set; cells made earlier
     * stay plain ECell.
     */
    private int textIndent;
    private String formatter;

    public StyleCell() {
    }

    public StyleCell(int row, int col) {
        super(row, col);
    }

    public int getTextIndent() {
        return textIndent;
    }

    public void setTextIndent(int textIndent) {
        this.textIndent = textIndent;
    }

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }
}
