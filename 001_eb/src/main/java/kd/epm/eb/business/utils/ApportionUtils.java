/*
 * Deletes the rule rows of the given schemes from the model's apportion table, in a new
 * transaction on the epm route. DynamicTableUtils supplies the table name from the model id.
 * Nothing is deleted when that table does not exist.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.utils.table.Apportion;
import kd.epm.eb.common.utils.table.DynamicTableUtils;

/**
 * @description 分摊工具类
 */
public class ApportionUtils {

    /**
     * 删除分摊方案规则配置表
     * @param model
     * @param schemeIds 方案Ids
     */
    public static void deleteApportionSchemeData(DynamicObject model, List<String> schemeIds) {
        // A null model or no scheme ids means there is nothing to delete.
        if (model == null || schemeIds == null || schemeIds.isEmpty()) {
            return;
        }
        try (TXHandle txh = TX
                .requiresNew("eb/apportion/scheme/delete")) {
            DynamicTableUtils dyUtils = DynamicTableUtils
                    .getInstance(new Apportion(model.getLong("id")));

            String tableName = dyUtils.getTableName();
            List<Object[]> params = new ArrayList<>(16);

            for (String schemeId : schemeIds) {
                // Each scheme id must parse as a long, otherwise NumberFormatException escapes.
                params.add(new Object[]{Long.valueOf(schemeId)});
            }

            DBRoute epm = new DBRoute("epm");

            try {

                if(DB.exitsTable(epm, tableName)) {
                    DB.executeBatch(epm, "delete from " + tableName+ " where fschemeId = ?",
                        params);
                }
            } catch (Exception e) {
                // The new transaction is marked for rollback before the exception is rethrown, so
                // no part of the batch delete is committed.
                txh.markRollback();
                throw e;
            }
        }
    }
}
