package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 单据数据包工具。
 */
public class EntityUtils {

    private EntityUtils() {
    }

    /**
     * The source bills of a bill, from the link rows of its entries (entry ENTRY has link rows
     * ENTRY_lk with ENTRY_lk_stableid and ENTRY_lk_sbillid): the source table id to the source bill
     * ids. Empty for no bill or no links.
     */
    public static Map<String, Set<String>> getSourceIds(DynamicObject bill) {
        Map<String, Set<String>> sources = new HashMap<>();
        if (bill == null) {
            return sources;
        }
        for (Map.Entry<String, Object> value : bill.values().entrySet()) {
            if (!(value.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            // The link rows of entry ENTRY sit under the key ENTRY_lk in each of its rows.
            String lk = value.getKey() + "_lk";
            for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                Object links = row.values().get(lk);
                if (!(links instanceof DynamicObjectCollection)) {
                    continue;
                }
                for (DynamicObject link : (DynamicObjectCollection) links) {
                    Object billId = link.get(lk + "_sbillid");
                    // A link without a source bill id is skipped.
                    if (billId == null) {
                        continue;
                    }
                    Object tableId = link.get(lk + "_stableid");
                    // Links without a source table id are grouped together under an empty key.
                    sources.computeIfAbsent(tableId == null ? "" : tableId.toString(), k -> new LinkedHashSet<>())
                            .add(billId.toString());
                }
            }
        }
        return sources;
    }

    /** Sets the field's value without firing the property changed events. */
    public static void setDataWithOutPropertychanged(IDataModel model, String propName, Object value) {
        // endInit runs in finally, so the model leaves init mode even when setValue throws.
        model.beginInit();
        try {
            model.setValue(propName, value);
        } finally {
            model.endInit();
        }
    }
}
