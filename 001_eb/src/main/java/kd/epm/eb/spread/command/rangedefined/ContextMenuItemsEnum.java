/*
 * Lists the spread control's context menu items as constants. Each constant is bound to the fixed
 * key string the control knows the item by, and code reads that key through getNumber.
 */
package kd.epm.eb.spread.command.rangedefined;

/** The items of the spread control's context (right-click) menu, which a report hides or shows. */
public enum ContextMenuItemsEnum {
    /**
     * A constant's name() is the upper-cased key ("PASTEOPTIONS" against "pasteOptions"), so
     * anything sent to the control must use getNumber and not name().
     */
    CUT("cut"),
    COPY("copy"),
    PASTE("paste"),
    PASTEOPTIONS("pasteOptions"),
    PASTEALL("pasteAll"),
    PASTEFORMULA("pasteFormula"),
    PASTEVALUES("pasteValues"),
    PASTEFORMATTING("pasteFormatting"),
    PASTEVALUESFORMATTING("pasteValuesFormatting"),
    PASTEFORMULAFORMATTING("pasteFormulaFormatting"),
    CLEARCONTENTS("clearContents"),
    INSERTROWS("insertRows"),
    INSERTCOLUMNS("insertColumns"),
    INSERTROWMANY("insertRowMany"),
    INSERTFLOATROWS("insertFloatRows"),
    INSERTCOLUMNMANY("insertColumnMany"),
    DELETEROWS("deleteRows"),
    DELETECOLUMNS("deleteColumns"),
    INSERTSHEET("insertSheet"),
    DELETESHEET("deleteSheet"),
    SORT("sort"),
    SLICERSORTASCEND("slicerSortAscend"),
    SLICERSORTDESCEND("slicerSortDescend"),
    INSERTCOMMENT("insertComment"),
    RICHTEXT("richText"),
    EDITCOMMENT("editComment"),
    DELETECOMMENT("deleteComment"),
    TOGGLECOMMENT("toggleComment"),
    HIDEROWS("hideRows"),
    UNHIDEROWS("unhideRows"),
    HIDECOLUMNS("hideColumns"),
    UNHIDECOLUMNS("unhideColumns"),
    HIDESHEET("hideSheet"),
    UNHIDESHEET("unhideSheet"),
    REMOVESLICER("removeSlicer");

    private final String number;

    /**
     * The key is set once here and never changed, so each constant always maps to one key.
     */
    ContextMenuItemsEnum(String number) {
        this.number = number;
    }

    /** The item's key in the spread control. */
    public String getNumber() {
        return number;
    }
}
