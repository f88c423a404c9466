package kd.epm.eb.common.utils.obj;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 在内存中按条件筛选单据数据包、取属性值。
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * The bill when it meets the filters, else null. With {@code filterEntry}, what is given back
     * is a copy of the bill whose entries keep only the rows that meet the filters (as a query
     * with these filters would give them).
     */
    public static DynamicObject filterObject(DynamicObject bill, QFilter[] filters, boolean filterEntry) {
        if (bill == null) {
            return null;
        }
        // A bill that fails the filters as a whole gives null before any entry is looked at.
        if (!QFilter.testAll(bill, filters)) {
            return null;
        }
        // With no filters every row would be kept, so the bill itself is given back and no copy is
        // made.
        if (!filterEntry || filters == null || filters.length == 0) {
            return bill;
        }
        DynamicObject copy = copy(bill);
        for (Map.Entry<String, Object> value : bill.values().entrySet()) {
            // Only entry collections are narrowed. Other values stay as copy() set them.
            if (!(value.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) value.getValue();
            DynamicObjectCollection kept = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
            // One view for each entry, reused for every row. It holds only the current row in this
            // entry, so filters on the entry test that single row.
            DynamicObject view = copy(bill);
            for (DynamicObject row : rows) {
                DynamicObjectCollection single = new DynamicObjectCollection(rows.getDynamicObjectType(), view);
                single.add(row);
                view.set(value.getKey(), single);
                // A row is kept when the bill holding just that row meets all the filters.
                if (QFilter.testAll(view, filters)) {
                    kept.add(row);
                }
            }
            copy.set(value.getKey(), kept);
        }
        return copy;
    }

    private static DynamicObject copy(DynamicObject bill) {
        DynamicObject copy = new DynamicObject(bill.getDataEntityType(), bill.getPkValue());
        for (Map.Entry<String, Object> value : bill.values().entrySet()) {
            copy.set(value.getKey(), value.getValue());
        }
        return copy;
    }

    /** The values of the fields: one map a row (a row for each entry row the fields go through). */
    public static List<Map<String, Object>> toMap(DynamicObject bill, String[] fields) {
        return new ObjectValueToMap().execute(bill, fields);
    }
}
