package kd.epm.eb.common.utils.base;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;

/**
 * Builds the controls of the dynamic forms at run time.
 */
public class DynamicUtils {

    private DynamicUtils() {
    }

    /** The entry grid's design: a text column per header of the pojo (header key -> its caption), in header order. */
    public static EntryAp getEntryAp(DynamicEntryEntityPojo dynamicEntryEntityPojo, String entryKeyString) {
        EntryAp entryAp = new EntryAp();
        entryAp.setId(entryKeyString);
        entryAp.setKey(entryKeyString);
        // Columns follow the map's iteration order, so a fixed column order needs an ordered map
        // such as LinkedHashMap.
        Map<String, String> headerMap = dynamicEntryEntityPojo.getHeaderMap();
        if (headerMap == null) {
            return entryAp;
        }
        headerMap.forEach((keyString, captionString) -> {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            // The header key is the id and key of both the column and its field, so keys must be
            // unique within the grid.
            entryFieldAp.setId(keyString);
            entryFieldAp.setKey(keyString);
            entryFieldAp.setName(new LocaleString(captionString));
            TextField textField = new TextField();
            textField.setId(keyString);
            textField.setKey(keyString);
            entryFieldAp.setField(textField);
            entryAp.getItems().add(entryFieldAp);
        });
        return entryAp;
    }

    /** Lets the entry grid select several rows (true) or one (false). */
    public static void setMultiBoolean(IFormView formView, String entryKeyString, boolean multiBoolean) {
        // Only the isMulti property of the grid's metadata is changed.
        formView.updateControlMetadata(entryKeyString, Collections.singletonMap("isMulti", multiBoolean));
    }
}
