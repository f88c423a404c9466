package kd.epm.eb.common.utils.table;

import kd.bos.exception.KDBizException;

/**
 * The table of a per-model dynamic table (one physical table per model).
 */
public class DynamicTableUtils {

    private final Apportion table;

    private DynamicTableUtils(Apportion table) {
        this.table = table;
    }

    public static DynamicTableUtils getInstance(Apportion table) {
        // A missing model id is refused here, so a table name never ends in "null".
        if (table == null || table.getModelId() == null) {
            throw new KDBizException("dynamic table without model");
        }
        return new DynamicTableUtils(table);
    }

    /** The table name of the model: the prefix followed by the model id. */
    public String getTableName() {
        return table.getTablePrefix() + table.getModelId();
    }
}
