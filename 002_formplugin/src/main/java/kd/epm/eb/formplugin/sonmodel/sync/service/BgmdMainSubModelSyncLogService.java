/*
 * Keeps the sync log rows in table t_eb_submodelsync_log on the "epm" database route, behind a
 * single instance. The instance lives in a holder class, so it is created on the first getInstance
 * call. Deletion removes rows by fid in one IN statement. Saving flattens the grouped log lists
 * into a single batch insert, using the SQL and per-row parameters that BgmdMainSubModelLog
 * provides.
 */
package kd.epm.eb.formplugin.sonmodel.sync.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.sync.entity.BgmdMainSubModelLog;

import org.apache.commons.collections4.CollectionUtils;

public class BgmdMainSubModelSyncLogService {

    private static final Log log = LogFactory.getLog(BgmdMainSubModelSyncLogService.class);

    private static class InnerClass{
        private static final BgmdMainSubModelSyncLogService instance = new BgmdMainSubModelSyncLogService();
    }

    public static BgmdMainSubModelSyncLogService getInstance(){
        return InnerClass.instance;
    }

    private BgmdMainSubModelSyncLogService(){}

    public void deleteMainSubSyncLog(Set<Long> ids) {
        // A null or empty id set issues no statement.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_eb_submodelsync_log where ", new Object[0]);
        sqlBuilder.appendIn(" fid ",ids.toArray());
        DB.execute(DBRoute.of("epm"),sqlBuilder);
    }

    public void saveMainSubSyncLog(Map<String, List<BgmdMainSubModelLog>> subModelSyncLogListMap, Long subModelId){
        // Returns without writing when the map is null or the id is empty according to
        // IDUtils.isEmptyLong.
        if (subModelSyncLogListMap == null || IDUtils.isEmptyLong(subModelId)) {
            return;
        }
        try {
            List<Object[]> toSaveParams = new ArrayList<>(16);
            // Map keys are not used; the logs from all lists are gathered in map iteration order
            // into one batch.
            for (Map.Entry<String, List<BgmdMainSubModelLog>> entry : subModelSyncLogListMap.entrySet()) {
                List<BgmdMainSubModelLog> value = entry.getValue();
                for (BgmdMainSubModelLog bgmdMainSubModelLog : value) {
                    toSaveParams.add(bgmdMainSubModelLog.getToSaveParam());
                }
            }
            // When every list is empty, no batch is sent.
            if (CollectionUtils.isNotEmpty(toSaveParams)) {
                DB.executeBatch(DBRoute.of("epm"),BgmdMainSubModelLog.getInsertSql().toString(),toSaveParams);
            }
        } catch (Exception exception) {
            log.info("saveMainSubSyncLog error");
            log.error(exception);
            throw exception;
        }
    }

}
