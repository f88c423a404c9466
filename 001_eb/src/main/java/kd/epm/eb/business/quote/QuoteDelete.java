/*
 * Removes the member-quote entry rows for one resource type and a set of source ids, then resets
 * the status of quote headers that are left with no entries. The public entry points wrap the work
 * in a LogStats record, which the finally block writes to the log even when an exception escapes.
 * Quote ids are read before the delete, because afterwards the entries that link them are gone.
 * Only those headers are then re-checked, and each one that no entry row still refers to is set to
 * status '0'.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

public class QuoteDelete {

    private static final Log log = LogFactory.getLog(QuoteDelete.class);

    public static QuoteDelete get() {
        return new QuoteDelete();
    }

    /**
     * Wraps a single id in a set. An id that IDUtils.isNull rejects returns false without touching
     * the database or the log.
     */
    public boolean delete(int resource, Long sourceId) {
        if (IDUtils.isNull(sourceId)) {
            return false;
        }
        Set<Long> sourceIds = new HashSet<>();
        sourceIds.add(sourceId);
        return delete(resource, sourceIds);
    }

    /**
     * The resource index is turned into a MemberQuoteResourceEnum. If that lookup yields null,
     * _delete returns false and records the reason in stats.
     */
    public boolean delete(int resource, Collection<Long> sourceIds) {
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-delete-quote.");
        try {
            return _delete(MemberQuoteResourceEnum.getEnumByIndex(resource), sourceIds, stats);
        } finally {
            stats.addInfo("end-delete-quote.");
            log.info(stats.toString());
        }
    }

    private boolean _delete(MemberQuoteResourceEnum resource, Collection<Long> sourceIds, LogStats stats) {
        if (resource == null) {
            stats.addInfo("source is null.");
            return false;
        }
        if (sourceIds == null || sourceIds.isEmpty()) {
            stats.addInfo("sourceIds is null.");
            return false;
        }
        // Order matters: the quote ids must be collected while the entries still exist, and the
        // status update must run after the delete so its not-exists check sees only the remaining
        // rows. If deleteEntry throws, the status update is skipped.
        Set<Long> quoteIds = queryQuoteIds(resource, sourceIds, stats);
        boolean deleted = deleteEntry(resource, sourceIds);
        updateStates(quoteIds, stats);
        return deleted;
    }

    private Set<Long> queryQuoteIds(MemberQuoteResourceEnum resource, Collection<Long> sourceIds, LogStats stats) {
        if (resource == null || sourceIds == null || sourceIds.isEmpty()) {
            stats.addInfo("source or sourceIds is null.");
            return Collections.emptySet();
        }
        // 添加一个固定id
        Set<Long> _sourceIds = new HashSet<>(sourceIds);
        // The set is a copy, so this addition leaves the caller's collection unchanged.
        _sourceIds.add(0L);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fquoteid from ").append("t_eb_memberquoteentry");
        sqlBuilder.append(" where ");
        sqlBuilder.append("fsourcetype = ?", resource.getType());
        sqlBuilder.append(" and ").appendIn("fsourceId", _sourceIds.toArray());
        // Insertion-ordered and de-duplicated, so several entries that point to the same quote
        // give one id.
        Set<Long> quoteIds = Sets.newLinkedHashSet();
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sqlBuilder)) {
            if (ds != null) {
                for (Row row : ds) {
                    quoteIds.add(row.getLong("fquoteid"));
                }
            }
        }
        stats.addInfo("quoteIds-size = " + quoteIds.size());
        return quoteIds;
    }

    private boolean deleteEntry(MemberQuoteResourceEnum resource, Collection<Long> sourceIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from ").append("t_eb_memberquoteentry");
        sqlBuilder.append(" where ");
        // delete from table where fsourcetype = ? and fsourceId in ? ;
        sqlBuilder.append("fsourcetype = ?", resource.getType());
        sqlBuilder.append(" and ").appendIn("fsourceId", sourceIds.toArray());
        try {
            // Returns the boolean result of DB.execute. Any failure is logged and rethrown, so the
            // caller still sees it.
            return DB.execute(BgBaseConstant.epm, sqlBuilder);
        } catch (Exception ex) {
            log.error("delete-member-quote:", ex);
            throw ex;
        }
    }

    private void updateStates(Set<Long> quoteIds, LogStats stats) {
        if (quoteIds == null || quoteIds.isEmpty()) {
            stats.addInfo("quoteIds is null.");
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        // Sets fstatus to '0' only for headers whose id is in quoteIds and for which the
        // correlated subquery finds no remaining entry row. For example, with quoteIds {7, 8},
        // where quote 8 still has an entry from another source, only quote 7 is reset.
        sql.append("update ").append("t_eb_memberquote").append(" set fstatus = '0' ");
        sql.append("where not exists (select distinct fquoteid from ").append("t_eb_memberquoteentry");
        sql.append(" where fquoteid = ").append("t_eb_memberquote").append(".fid ");
        sql.append("and ").appendIn("fquoteid", quoteIds.toArray()).append(") and ");
        sql.appendIn("fid", quoteIds.toArray());
        DB.execute(BgBaseConstant.epm, sql);
    }
}
