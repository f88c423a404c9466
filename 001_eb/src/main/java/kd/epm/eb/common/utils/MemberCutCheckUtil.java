package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.quote.MemberQuoteConstant;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteReturnMsg;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * Checks made when members are cut and pasted (moved) in a dimension: which documents quote them.
 */
public class MemberCutCheckUtil {

    /**
     * The ids of the documents of the resource type that quote any of the members of the
     * dimension in the model (from the member quote tables QuoteSave writes).
     */
    public static MemberQuoteReturnMsg checkMemberQuotes(Long modelId, Long dimensionId, Set<Long> memberIds, MemberQuoteResourceEnum resource) {
        // Keeps the order the rows arrive in. A document that quotes several of the members
        // appears only once.
        Set<Long> result = new LinkedHashSet<>(16);
        // If any input is missing or there are no members, the result is empty and no query runs.
        if (modelId == null || dimensionId == null || memberIds == null || memberIds.isEmpty() || resource == null) {
            return new MemberQuoteReturnMsg(result);
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select e.fsourceid from " + MemberQuoteConstant.QUOTE_ENTRY_TABLE + " e inner join "
                + MemberQuoteConstant.QUOTE_TABLE + " q on e.fquoteid = q.fid where q.fmodelid = ?", modelId);
        sql.append(" and q.fdimensionid = ?", dimensionId);
        // The trailing "and " must stay, because appendIn appends the member condition directly
        // after it.
        sql.append(" and e.fsourcetype = ? and ", resource.getType());
        sql.appendIn("q.fmemberid", memberIds.toArray());
        try (DataSet ds = DB.queryDataSet("checkMemberQuotes", BgBaseConstant.epm, sql)) {
            // A null DataSet counts as no rows. try-with-resources closes the DataSet in every
            // case.
            if (ds != null) {
                for (Row row : ds) {
                    result.add(row.getLong("fsourceid"));
                }
            }
        }
        return new MemberQuoteReturnMsg(result);
    }
}
