/*
 * Writes document-to-object references into two tables, one header row per referenced object and
 * one entry row per referencing document, skipping rows already stored. save wraps _save with
 * LogStats, whose text is logged even when _save throws. _save groups the input by a pipe-joined
 * key and loads the existing header IDs for the models involved. It then inserts the missing
 * headers, loads the stored entries of the headers used, inserts only new entries, and finally
 * marks those headers as referenced. queryQuoteIds and queryEntries build their keys in the same
 * string format as _save, which is how stored rows are recognised.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.utils.LogStats;

/**
 * 保存引用信息：被引用的成员记在 {@link MemberQuoteConstant#QUOTE_TABLE}（每个模型/数据集/维度/成员/类型一行），
 * 引用它的单据记在 {@link MemberQuoteConstant#QUOTE_ENTRY_TABLE}。已有的引用不重复记；要替换单据的引用，先删除（{@link QuoteDelete}）。
 */
public class QuoteSave {

    private static final Log log = LogFactory.getLog(QuoteSave.class);

    public static QuoteSave get() {
        return new QuoteSave();
    }

    public void save(List<MemberQuoteDao> quotes) {
        if (quotes == null || quotes.isEmpty()) {
            return;
        }
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-save-quote.");
        try {
            _save(quotes, stats);
        } finally {
            stats.addInfo("end-save-quote.");
            log.info(stats.toString());
        }
    }

    private void _save(List<MemberQuoteDao> quotes, LogStats stats) {
        // 被引用对象（模型|数据集|维度|类型|成员） -> 引用单据（类型|ID）
        Map<String, Object[]> quoteKeys = new LinkedHashMap<>();
        // entries maps the same key to the set of referencing documents written as
        // "resourceType|resourceId", so a document that references a member twice yields one
        // entry.
        Map<String, Set<String>> entries = new LinkedHashMap<>();
        Set<Long> modelIds = new HashSet<>();
        for (MemberQuoteDao quote : quotes) {
            // Quotes missing a model, resource or resource ID are skipped, as are null member IDs
            // below, and produce neither header nor entry rows.
            if (quote == null || quote.getModelId() == null || quote.getResource() == null || quote.getResourceId() == null) {
                continue;
            }
            modelIds.add(quote.getModelId());
            String type = String.valueOf(quote.getMemberType().getType());
            for (Long memberId : quote.getMemberIds()) {
                if (memberId == null) {
                    continue;
                }
                // For example model 10, dataset 20, dimension 30, type 1 and member 40 give the
                // key "10|20|30|1|40".
                String key = quoteKey(quote.getModelId(), quote.getDatasetId(), quote.getDimensionId(), type, memberId);
                // putIfAbsent keeps the column values of the first quote with this key; later
                // quotes with the same key only add to entries.
                quoteKeys.putIfAbsent(key, new Object[]{quote.getModelId(), quote.getDatasetId(), quote.getDimensionId(), type, memberId});
                entries.computeIfAbsent(key, k -> new LinkedHashSet<>())
                        .add(quote.getResource().getType() + "|" + quote.getResourceId());
            }
        }
        // If every quote was skipped, nothing is written and no further query runs.
        if (quoteKeys.isEmpty()) {
            stats.addInfo("quotes is null.");
            return;
        }
        // All header rows of the involved models are loaded and keyed the same way, so an object
        // already recorded reuses its ID instead of getting a new header.
        Map<String, Long> quoteIds = queryQuoteIds(modelIds);
        List<Object[]> newQuotes = new ArrayList<>();
        for (Map.Entry<String, Object[]> entry : quoteKeys.entrySet()) {
            if (!quoteIds.containsKey(entry.getKey())) {
                long id = DB.genGlobalLongId();
                // The new ID is put back into quoteIds so the entry loop below can find headers
                // created in this call.
                quoteIds.put(entry.getKey(), id);
                Object[] v = entry.getValue();
                // Values are reordered to match the insert's column list, with the member (index
                // 4) before the type (index 3). New headers start with status "1".
                newQuotes.add(new Object[]{id, v[0], v[1], v[2], v[4], v[3], "1"});
            }
        }
        if (!newQuotes.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, "insert into " + MemberQuoteConstant.QUOTE_TABLE
                    + " (fid, fmodelid, fdatasetid, fdimensionid, fmemberid, ftype, fstatus) values (?, ?, ?, ?, ?, ?, ?)", newQuotes);
        }
        // Only headers that some input quote points to are collected, and both the stored-entry
        // lookup and the status update are limited to these.
        Set<Long> usedQuoteIds = new LinkedHashSet<>();
        entries.keySet().forEach(key -> usedQuoteIds.add(quoteIds.get(key)));
        Set<String> existEntries = queryEntries(usedQuoteIds);
        List<Object[]> newEntries = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : entries.entrySet()) {
            Long quoteId = quoteIds.get(entry.getKey());
            for (String source : entry.getValue()) {
                // existEntries holds both the stored entries and those queued in this call. add
                // therefore returns false for either kind of duplicate, and only first-seen pairs
                // are inserted.
                if (existEntries.add(quoteId + "|" + source)) {
                    // The source string is split back into its integer type and long ID, so
                    // "3|900" gives 3 and 900.
                    String[] sourceParts = source.split("\\|");
                    newEntries.add(new Object[]{DB.genGlobalLongId(), quoteId, Integer.parseInt(sourceParts[0]), Long.parseLong(sourceParts[1])});
                }
            }
        }
        if (!newEntries.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, "insert into " + MemberQuoteConstant.QUOTE_ENTRY_TABLE
                    + " (fid, fquoteid, fsourcetype, fsourceid) values (?, ?, ?, ?)", newEntries);
        }
        // 有单据引用的成员置为已引用
        SqlBuilder sql = new SqlBuilder();
        // Headers that already existed may carry another status. This sets every used header to
        // "1" and leaves those already at "1" untouched.
        sql.append("update " + MemberQuoteConstant.QUOTE_TABLE + " set fstatus = '1' where fstatus <> '1' and ");
        sql.appendIn("fid", usedQuoteIds.toArray());
        DB.execute(BgBaseConstant.epm, sql);
        stats.addInfo("new-quote = " + newQuotes.size() + ", new-entry = " + newEntries.size());
    }

    private static String quoteKey(Object modelId, Object datasetId, Object dimensionId, Object type, Object memberId) {
        return modelId + "|" + datasetId + "|" + dimensionId + "|" + type + "|" + memberId;
    }

    private Map<String, Long> queryQuoteIds(Set<Long> modelIds) {
        Map<String, Long> quoteIds = new HashMap<>();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fmodelid, fdatasetid, fdimensionid, fmemberid, ftype from " + MemberQuoteConstant.QUOTE_TABLE + " where ");
        sql.appendIn("fmodelid", modelIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryQuoteIds", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // ftype is read as a string so the key matches the one _save builds from
                    // String.valueOf of the type code.
                    quoteIds.put(quoteKey(row.getLong("fmodelid"), row.getLong("fdatasetid"), row.getLong("fdimensionid"),
                            row.getString("ftype"), row.getLong("fmemberid")), row.getLong("fid"));
                }
            }
        }
        return quoteIds;
    }

    private Set<String> queryEntries(Set<Long> quoteIds) {
        Set<String> exist = new HashSet<>();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fquoteid, fsourcetype, fsourceid from " + MemberQuoteConstant.QUOTE_ENTRY_TABLE + " where ");
        sql.appendIn("fquoteid", quoteIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryQuoteEntries", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    exist.add(row.getLong("fquoteid") + "|" + row.getInteger("fsourcetype") + "|" + row.getLong("fsourceid"));
                }
            }
        }
        return exist;
    }
}
