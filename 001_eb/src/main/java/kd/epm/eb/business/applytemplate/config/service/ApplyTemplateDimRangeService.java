/*
 * Reads and rewrites the rows of an apply template's own dimension-range table with plain SQL on
 * the epm route. The table name and column list come from the setting kept by
 * ApplyTemplateTableCfgService. getDimRangeRecords turns each row into a map keyed by entry column
 * key, turning the status column into a Boolean and trimming text. saveDimRange does the reverse:
 * it empties the table, then batch-inserts one row per entry row, with fresh global ids and values
 * converted by toColumnValue. getBatchTemplateDimRange builds on the enabled records. It maps each
 * member column back to the model's dimension number and looks the member up in the model cache.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 申请模板业务计划的维度范围：存于模板自己的范围表（表名与列见 {@link ApplyTemplateTableCfgEntity}，由 TableHelper 建表）。
 * 表列为分录列去掉 entryentity_businessplan_ 前缀加 f，如 fdept_name 存部门成员 id，fstatus 存启用编码。
 */
public class ApplyTemplateDimRangeService {

    /**
     * Every query, delete and insert in this class goes through this one route.
     */
    private static final DBRoute ROUTE = DBRoute.of("epm");

    private static final String ENTRY_PREFIX = "entryentity_businessplan_";
    /**
     * The stored value of this column is compared with the enable code of StatusEnum when read and
     * written from a Boolean when saved.
     */
    private static final String STATUS_KEY = ENTRY_PREFIX + "status";
    /** 成员列：entryentity_businessplan_<维度编码小写>_name */
    private static final String MEMBER_SUFFIX = "_name";

    private static final ApplyTemplateDimRangeService INSTANCE = new ApplyTemplateDimRangeService();

    private ApplyTemplateDimRangeService() {
    }

    public static ApplyTemplateDimRangeService getInstance() {
        return INSTANCE;
    }

    /** 范围表存在且有记录。 */
    public boolean isHasDimRangeRecords(String tableName) {
        // An empty table name, or a table that does not exist on the route, counts as having no
        // records, and no count query runs.
        if (StringUtils.isEmpty(tableName) || !DB.exitsTable(ROUTE, tableName)) {
            return false;
        }
        // The table name comes from the stored setting and is joined into the SQL. The result is
        // true only when the single count row is above 0.
        return DB.query(ROUTE, "select count(1) from " + tableName, rs -> rs.next() && rs.getLong(1) > 0);
    }

    /**
     * 模板的范围记录，每条为 分录列标识 -> 值（成员列为成员 id，状态为复选框取值，其余为文本）。
     *
     * @param status 只取该状态的记录，为空时取全部
     */
    public List<Map<String, Object>> getDimRangeRecords(Long templateId, StatusEnum status) {
        List<Map<String, Object>> records = new ArrayList<>(16);
        ApplyTemplateTableCfgEntity tableCfg = ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(templateId);
        // A missing setting, an empty column list, or an absent or empty table all give an empty
        // list.
        if (tableCfg == null || tableCfg.getColumnList() == null || tableCfg.getColumnList().isEmpty()
                || !isHasDimRangeRecords(tableCfg.getTablename())) {
            return records;
        }
        List<TableColumn> columns = tableCfg.getColumnList();
        // fid is selected first, so the column at list position i is read at JDBC index i + 2.
        StringBuilder sql = new StringBuilder("select fid");
        columns.forEach(c -> sql.append(", ").append(c.getKey()));
        // Ordering by fid gives the same record order on every read.
        sql.append(" from ").append(tableCfg.getTablename()).append(" order by fid");
        List<Object[]> rows = DB.query(ROUTE, sql.toString(), rs -> {
            List<Object[]> list = new ArrayList<>(16);
            while (rs.next()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    row[i] = rs.getObject(i + 2);
                }
                list.add(row);
            }
            return list;
        });
        for (Object[] row : rows) {
            Map<String, Object> record = new LinkedHashMap<>(columns.size());
            for (int i = 0; i < columns.size(); i++) {
                TableColumn column = columns.get(i);
                Object value = row[i];
                if (STATUS_KEY.equals(column.getColKey())) {
                    // The status becomes true only when the trimmed text equals the enable code.
                    // Any other value gives false, including null, which String.valueOf turns into
                    // "null".
                    value = StatusEnum.ENABLE.getCode().equals(StringUtils.trim(String.valueOf(value)));
                } else if (value instanceof String) {
                    // Text is trimmed, so the single space that toColumnValue stores for a null
                    // text value reads back as "".
                    value = ((String) value).trim();
                }
                record.put(column.getColKey(), value);
            }
            Object enabled = record.get(STATUS_KEY);
            // Records are dropped only when a status is asked for and the record's Boolean status
            // differs from it. A table without a status column keeps every record.
            if (status != null && enabled instanceof Boolean && (Boolean) enabled != status.getValue()) {
                continue;
            }
            records.add(record);
        }
        return records;
    }

    /** 用业务计划分录的行替换范围表的记录。 */
    public void saveDimRange(DynamicObjectCollection entryRows, ApplyTemplateTableCfgEntity tableCfg) {
        // tableCfg must not be null, since it is dereferenced before any check.
        String tableName = tableCfg.getTablename();
        List<TableColumn> columns = tableCfg.getColumnList();
        if (StringUtils.isEmpty(tableName) || columns == null || columns.isEmpty()) {
            return;
        }
        // The table is emptied even when there are no entry rows, so saving an empty entry clears
        // the whole range.
        DB.execute(ROUTE, "delete from " + tableName);
        if (entryRows == null || entryRows.isEmpty()) {
            return;
        }
        // For two columns k1 and k2 this builds "insert into T (fid, k1, k2) values (?, ?, ?)".
        StringBuilder sql = new StringBuilder("insert into ").append(tableName).append(" (fid");
        StringBuilder marks = new StringBuilder("?");
        for (TableColumn column : columns) {
            sql.append(", ").append(column.getKey());
            marks.append(", ?");
        }
        sql.append(") values (").append(marks).append(')');
        // One global id is fetched per entry row and used in iteration order through index.
        long[] ids = DB.genGlobalLongIds(entryRows.size());
        List<Object[]> params = new ArrayList<>(entryRows.size());
        int index = 0;
        for (DynamicObject entryRow : entryRows) {
            Object[] param = new Object[columns.size() + 1];
            param[0] = ids[index++];
            for (int i = 0; i < columns.size(); i++) {
                // The value is read from the entry row by the column's colKey and written to the
                // column's physical key.
                param[i + 1] = toColumnValue(columns.get(i), entryRow.get(columns.get(i).getColKey()));
            }
            params.add(param);
        }
        DB.executeBatch(ROUTE, sql.toString(), params);
    }

    private Object toColumnValue(TableColumn column, Object value) {
        // A referenced object is stored by its primary key as a long, and an object without a key
        // is stored as 0.
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? 0L : Long.valueOf(pk.toString());
        }
        if (value instanceof Boolean) {
            // Booleans are stored as the enable or disable code, the inverse of the conversion
            // getDimRangeRecords does on read.
            return (Boolean) value ? StatusEnum.ENABLE.getCode() : StatusEnum.DISABLE.getCode();
        }
        if (value instanceof Date) {
            // Dates are stored as the text form of java.sql.Timestamp.
            return new java.sql.Timestamp(((Date) value).getTime()).toString();
        }
        if (value == null) {
            // Null becomes 0 for a column whose type starts with "bigint" and a single space for
            // any other type.
            return column.getType() != null && column.getType().startsWith("bigint") ? 0L : " ";
        }
        return value;
    }

    /**
     * 各模板启用的范围：每条记录为 维度编码 -> 范围成员（取自体系缓存，带下级）。
     */
    public Map<Long, List<Map<String, Member>>> getBatchTemplateDimRange(List<Long> templateIds, Long modelId) {
        // Every requested template gets an entry, even when its list of ranges is empty.
        Map<Long, List<Map<String, Member>>> result = new HashMap<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, String> dimNumbers = new HashMap<>(16);
        for (Dimension dimension : modelCacheHelper.getDimensionList()) {
            // Column keys hold the lower-cased dimension number, so this map turns the lower-cased
            // form back into the number the cache uses.
            dimNumbers.put(dimension.getNumber().toLowerCase(), dimension.getNumber());
        }
        for (Long templateId : templateIds) {
            List<Map<String, Member>> ranges = new ArrayList<>(16);
            // Only enabled records count toward a template's range.
            for (Map<String, Object> record : getDimRangeRecords(templateId, StatusEnum.ENABLE)) {
                Map<String, Member> range = new HashMap<>(8);
                for (Map.Entry<String, Object> entry : record.entrySet()) {
                    String key = entry.getKey();
                    // Only member columns, keyed entryentity_businessplan_<dim>_name, with a
                    // non-null value are used.
                    if (!key.startsWith(ENTRY_PREFIX) || !key.endsWith(MEMBER_SUFFIX) || entry.getValue() == null) {
                        continue;
                    }
                    // For example, the key entryentity_businessplan_dept_name gives "dept", which
                    // is mapped to the model's own spelling of that dimension number.
                    String dimNumber = dimNumbers.get(key.substring(ENTRY_PREFIX.length(), key.length() - MEMBER_SUFFIX.length()));
                    // The value must be numeric text. A member id of 0 is what toColumnValue
                    // stores for an empty reference, and such a column is skipped.
                    long memberId = Long.parseLong(entry.getValue().toString().trim());
                    if (dimNumber == null || memberId == 0L) {
                        continue;
                    }
                    Member member = modelCacheHelper.getMember(dimNumber, memberId);
                    // Members that the cache does not know are left out of the range.
                    if (member != null) {
                        range.put(dimNumber, member);
                    }
                }
                // A record is added even when none of its member columns resolved, so its range
                // map may be empty.
                ranges.add(range);
            }
            result.put(templateId, ranges);
        }
        return result;
    }
}
