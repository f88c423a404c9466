package kd.epm.eb.spread.command.rangedefined;

import java.util.ArrayList;
import java.util.List;

/** The items of the spread control's toolbar, which a report locks or unlocks. */
public enum ToolBarItemsEnum {
    /**
     * Each number is the control's key for the item and keeps its exact case, such as
     * "foreAndBackColor".
     */
    FONTSTYLE("fontStyle"),
    FONTDECORATION("fontDecoration"),
    FOREANDBACKCOLOR("foreAndBackColor"),
    CELLSBORDER("cellsBorder"),
    CLEARCELLS("clearCells"),
    CELLSFORMAT("cellsFormat"),
    WORDWRAP("wordWrap"),
    TEXTALIGN("textAlign"),
    VERTICALALIGN("verticalAlign"),
    TEXTINDENT("textIndent"),
    LOCKCELLS("lockCells"),
    MERGECELLS("mergeCells"),
    DATAVALIDATION("dataValidation"),
    INSERTROWANDCOL("insertRowAndCol"),
    FROZENSHEETS("frozenSheets"),
    SWITCHVIEW("switchView"),
    UPLOADFILE("uploadFile"),
    SETTING("setting");

    private final String number;

    ToolBarItemsEnum(String number) {
        this.number = number;
    }

    /** The item's key in the spread control. */
    public String getNumber() {
        return number;
    }

    /** Every toolbar item but merging cells. */
    public static List<ToolBarItemsEnum> getValuesNoMerge() {
        // A new list in declaration order is built on every call, so callers may change it without
        // affecting other callers.
        List<ToolBarItemsEnum> items = new ArrayList<>(values().length);
        for (ToolBarItemsEnum item : values()) {
            if (item != MERGECELLS) {
                items.add(item);
            }
        }
        return items;
    }
}
