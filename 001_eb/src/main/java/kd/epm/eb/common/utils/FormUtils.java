package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * Helpers for form controls.
 */
public final class FormUtils {

    private FormUtils() {
    }

    /**
     * Replaces the items of a combo field: each entry is {caption, value}.
     */
    public static void customDynamicEnum(List<String[]> keysAndValues, ComboEdit edit) {
        List<ComboItem> items = new ArrayList<>(keysAndValues.size());
        for (String[] keyAndValue : keysAndValues) {
            // Each array needs at least two elements: [0] is the caption and [1] is the value. A
            // shorter array throws an ArrayIndexOutOfBoundsException.
            items.add(new ComboItem(new LocaleString(keyAndValue[0]), keyAndValue[1]));
        }
        // The new items replace all earlier items of the field.
        edit.setComboItems(items);
    }
}
