/*
 * Reports whether objects are referenced by documents by querying the quote header table joined
 * with its entry table. queryQuote builds one parameterised SQL statement from the CheckQuote and
 * groups the rows into member ID -> source type -> source IDs. checkQuote returns only the
 * referenced member IDs, while checkQuoteResult turns the same map into a user message through the
 * inherited buildMsgInfo. Both public methods remove the ModelCacheContext in finally, whether the
 * query succeeds or throws.
 */
package kd.epm.eb.business.quote;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 按引用信息表（{@link MemberQuoteConstant#QUOTE_TABLE} / {@link MemberQuoteConstant#QUOTE_ENTRY_TABLE}）检查成员是否被单据引用。
 */
public class QuoteCheck extends AbstractQuoteCheck {

    public static QuoteCheck get() {
        return new QuoteCheck();
    }

    @Override
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        try {
            return queryQuote(checkQuote).keySet();
        } finally {
            ModelCacheContext.remove();
        }
    }

    @Override
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        try {
            Map<Long, Map<Integer, Set<Long>>> resourceMap = queryQuote(checkQuote);
            if (resourceMap.isEmpty()) {
                return QuoteCheckResult.PASS_RESULT;
            }
            // buildMsgInfo takes a map of ID to ID; here each referenced member maps to itself, in
            // the order the rows first reported it.
            Map<Long, Long> memberIds = new LinkedHashMap<>(resourceMap.size());
            for (Long memberId : resourceMap.keySet()) {
                memberIds.put(memberId, memberId);
            }
            StringBuilder str = new StringBuilder();
            buildMsgInfo(checkQuote, str, checkQuote.getMemberType(), memberIds, resourceMap);
            // Messages longer than 5000 characters are cut to 5000 and given an ellipsis, so the
            // returned text is at most 5006 characters.
            if (str.length() > 5000) {
                str.setLength(5000);
                str.append("......");
            }
            // If buildMsgInfo wrote nothing, the check passes even though quote rows were found.
            return str.length() == 0 ? QuoteCheckResult.PASS_RESULT : new QuoteCheckResult(true, str.toString());
        } finally {
            ModelCacheContext.remove();
        }
    }

    /**
     * 被引用的成员ID -> 资源类型 -> 引用它的单据ID
     */
    private Map<Long, Map<Integer, Set<Long>>> queryQuote(CheckQuote checkQuote) {
        Map<Long, Map<Integer, Set<Long>>> resourceMap = new LinkedHashMap<>();
        // With no member IDs there is nothing to match, so the database is not queried and an
        // empty map is returned.
        if (checkQuote.getMemberIds().isEmpty()) {
            return resourceMap;
        }
        // getChildren runs on the CheckQuote before getMemberIds is read for the IN clause below,
        // so the query sees the member set as it stands after that call.
        getChildren(checkQuote);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select q.fmemberid, e.fsourcetype, e.fsourceid from " + MemberQuoteConstant.QUOTE_TABLE + " q, "
                + MemberQuoteConstant.QUOTE_ENTRY_TABLE + " e where q.fid = e.fquoteid and q.fmodelid = ?", checkQuote.getModelId());
        // The type column is compared as a string, so the numeric type code is passed through
        // String.valueOf.
        sql.append(" and q.ftype = ?", String.valueOf(checkQuote.getMemberType()));
        // 成员按维度区分；其他类型（变量、规则、视图等）的ID本身即可定位
        if (checkQuote.getMemberType() == MemberTypeEnum.MEMBER.getType() && IDUtils.isNotNull(checkQuote.getDimensionId())) {
            sql.append(" and q.fdimensionid = ?", checkQuote.getDimensionId());
        }
        // The dataset filter applies only when a dataset ID is set; otherwise references from
        // every dataset of the model count.
        if (IDUtils.isNotNull(checkQuote.getDatasetId())) {
            sql.append(" and q.fdatasetid = ?", checkQuote.getDatasetId());
        }
        sql.append(" and ").appendIn("q.fmemberid", checkQuote.getMemberIds().toArray());
        // Excluded resources are turned into their integer type codes and filtered out of
        // e.fsourcetype, so references from those kinds of document are ignored.
        Set<MemberQuoteResourceEnum> excludes = checkQuote.getExcludes();
        if (excludes != null && !excludes.isEmpty()) {
            Set<Integer> excludeTypes = new HashSet<>(excludes.size());
            excludes.forEach(e -> excludeTypes.add(e.getType()));
            sql.append(" and ").appendNotIn("e.fsourcetype", excludeTypes.toArray());
        }
        try (DataSet ds = DB.queryDataSet("checkMemberQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                // Rows fold into nested ordered maps: rows (7, 1, 100), (7, 1, 101), (7, 2, 200)
                // give {7: {1: [100, 101], 2: [200]}}. A repeated row adds nothing because the
                // innermost collection is a set.
                for (Row row : ds) {
                    resourceMap.computeIfAbsent(row.getLong("fmemberid"), k -> new LinkedHashMap<>())
                            .computeIfAbsent(row.getInteger("fsourcetype"), k -> new LinkedHashSet<>())
                            .add(row.getLong("fsourceid"));
                }
            }
        }
        return resourceMap;
    }
}
