/*
 * Deletes the property value rows that reference given member ids, in batches. Null or empty input
 * does nothing, and null ids are dropped first.
 */
package kd.epm.eb.common.entity.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 自定义属性的工具：成员引用的属性值存于 t_eb_memberpropertyvalue（fid 为成员id，fpropertyvalueid 为属性值id）。
 */
public class CustomPropertyUtils {

    private static final int BATCH_SIZE = 1000;

    private CustomPropertyUtils() {
    }

    /**
     * 删除这些成员引用的属性值（成员删除时调用）。
     */
    public static void deletePropertyByRef(Collection<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        // Copies into a new list so removeIf and subList never touch the caller's collection.
        List<Long> ids = new ArrayList<>(memberIds);
        // If every id is null the list ends up empty and the loop issues no statement.
        ids.removeIf(id -> id == null);
        // Each round takes up to 1000 ids; for example, 2500 ids give statements with 1000, 1000
        // and 500 placeholders.
        for (int from = 0; from < ids.size(); from += BATCH_SIZE) {
            List<Long> batch = ids.subList(from, Math.min(from + BATCH_SIZE, ids.size()));
            // The number of placeholders matches the batch size, and the batch ids are bound as
            // parameters.
            String sql = "delete from t_eb_memberpropertyvalue where fid in ("
                    + String.join(",", Collections.nCopies(batch.size(), "?")) + ")";
            DB.execute(DBRoute.of("epm"), sql, batch.toArray());
        }
    }
}
