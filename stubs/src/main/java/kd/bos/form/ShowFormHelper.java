// Stand-in for the host platform: builds the open parameters of list forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A picker list of the bill's rows (its OK hands the selected rows to the close callback). */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        return createShowListForm(billFormId, isMultiSelect, 0, true);
    }

    /** A picker list, as {@link #createShowListForm(String, boolean)}. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style) {
        return createShowListForm(billFormId, isMultiSelect, f7Style, true);
    }

    /** A list of the bill's rows; {@code isLookUp} makes it a picker that hands the selected rows back. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style, boolean isLookUp) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setMultiSelect(isMultiSelect);
        p.setF7Style(f7Style);
        p.setLookUp(isLookUp);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
