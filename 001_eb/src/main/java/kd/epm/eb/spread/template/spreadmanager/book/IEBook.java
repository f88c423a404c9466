package kd.epm.eb.spread.template.spreadmanager.book;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * A report book: its sheets in order, and the spread JSON the client control is rebuilt from.
 */
public interface IEBook extends Iterable<ISheet> {

    /**
     * Sheets keep the order they were added in; a fixed report lays all its areas on sheet 0.
     */
    ISheet getSheet(int index);

    int getSheetCount();

    void addSheet(ISheet sheet);

    /**
     * The book as spread JSON, each sheet sized to the rows and columns its table really holds, with its cell
     * values.
     */
    String toJsonWithRealRowCol();

    /**
     * The book as spread JSON with its sheets but no cells.
     */
    String getEmptyJson();
}
