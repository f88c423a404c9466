package kd.epm.eb.common.elasticsearch;

import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 数据审计日志的索引：每个体系、每类日志、每月一个索引，名如 eb_audit_olap_{体系编码}_202403。
 */
public class OlapDataAuditESIndexStrategy {

    /** 索引按月，跨度过大时改用通配（避免索引名串过长） */
    private static final int MAX_MONTHS = 24;

    private OlapDataAuditESIndexStrategy() {
    }

    public enum OlapDataAuditIndexType {
        /** 业务事件 */
        business,
        /** 多维数据变更 */
        olap
    }

    public static String indexPrefix(String modelNumber, OlapDataAuditIndexType type) {
        // Lowercased because index names must be lowercase; Locale.ENGLISH keeps the case rules
        // the same on every server locale.
        return "eb_audit_" + type.name() + "_" + modelNumber.toLowerCase(Locale.ENGLISH) + "_";
    }

    /**
     * The indices to search for the time range: the monthly indices from start to end joined by
     * commas, or the wildcard over every month when an end is open or the range is long.
     */
    public static String decideSearchIndexName(String modelNumber, OlapDataAuditIndexType type, Date start, Date end) {
        String prefix = indexPrefix(modelNumber, type);
        // An open or reversed range searches every month of the model and type.
        if (start == null || end == null || start.after(end)) {
            return prefix + "*";
        }
        // Months are taken in the server's default zone, so a time near a month end can fall in a
        // different month than in UTC.
        YearMonth from = YearMonth.from(start.toInstant().atZone(ZoneId.systemDefault()));
        YearMonth to = YearMonth.from(end.toInstant().atZone(ZoneId.systemDefault()));
        List<String> indices = new ArrayList<>();
        for (YearMonth month = from; !month.isAfter(to); month = month.plusMonths(1)) {
            // Up to 24 months are listed, e.g. 2022-01 to 2023-12; a 25th month switches to the
            // wildcard.
            if (indices.size() >= MAX_MONTHS) {
                return prefix + "*";
            }
            // March 2024 gives the suffix 202403.
            indices.add(prefix + String.format(Locale.ENGLISH, "%04d%02d", month.getYear(), month.getMonthValue()));
        }
        return String.join(",", indices);
    }
}
