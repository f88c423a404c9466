// Stand-in for the host platform: builds the open parameters of list forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        return createShowListForm(billFormId, isMultiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style) {
        return createShowListForm(billFormId, isMultiSelect, f7Style, false);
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
