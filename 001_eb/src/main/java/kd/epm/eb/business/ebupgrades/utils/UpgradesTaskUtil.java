/*
 * Serves upgrade tasks as a stateless singleton for copying, restoring and deleting physical table
 * rows and for reading old data. On first use a backup table is created empty with the source
 * table's structure. Each backup first deletes the matching rows in the backup, so repeated
 * backups keep one copy. Rollback deletes matching rows from the table, optionally with their
 * multi-language rows and listed related rows, then reinserts them from the backup. The query
 * methods group the rows they read by model id in first-seen order.
 */
package kd.epm.eb.business.ebupgrades.utils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;

/**
 * 升级任务的数据工具：按条件备份、恢复、删除物理表数据，读取旧数据放入上下文。
 * 条件（filterParam）是调用方给出的 where 子句（QFilter 的文本形式），本类自己拼的值都走参数。
 * 备份表默认是原表名加 "_bak"，与原表同结构，首次备份时按原表建立。
 */
public class UpgradesTaskUtil {

    private static final String DEFAULT_ROUTE = "epm";

    private static final String BAK_SUFFIX = "_bak";

    /**
     * 多语言表后缀：基础资料的名称等存在 原表名_l 中，按 fid 关联
     */
    private static final String LANG_SUFFIX = "_l";

    /**
     * Keys of the map built by getRefTablePropertyMap and read by the rollback that deletes
     * related rows.
     */
    private static final String REF_TABLE = "table";
    private static final String REF_FIELD = "field";
    private static final String REF_PARENT_FIELD = "refField";

    private static final UpgradesTaskUtil INSTANCE = new UpgradesTaskUtil();

    private UpgradesTaskUtil() {
    }

    public static UpgradesTaskUtil getInstance() {
        return INSTANCE;
    }

    /**
     * For example, "t_eb_sharedimensiondata" becomes "t_eb_sharedimensiondata_bak".
     */
    public String getDefaultBakTable(String table) {
        return table + BAK_SUFFIX;
    }

    /**
     * 按id备份（id字段为 fid）
     */
    public void backupsDataByIds(String table, List<Long> ids) {
        backupsDataByIds(table, ids, "fid");
    }

    /**
     * 按某个id字段备份，id作为参数传入
     */
    public void backupsDataByIds(String table, List<Long> ids, String idField) {
        // A null or empty id list does nothing, so no backup table is created either.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DBRoute route = DBRoute.of(DEFAULT_ROUTE);
        String bakTable = getDefaultBakTable(table);
        createBakTable(route, table, bakTable);
        // appendIn binds the ids as parameters. Deleting first means each id's row in the backup
        // is replaced, not duplicated.
        SqlBuilder delete = new SqlBuilder().append("delete from " + bakTable + " where").appendIn(idField, ids);
        DB.execute(route, delete);
        // "select *" relies on the backup having the source's columns in the same order, which
        // holds when createBakTable built it.
        SqlBuilder insert = new SqlBuilder().append("insert into " + bakTable + " select * from " + table + " where")
                .appendIn(idField, ids);
        DB.execute(route, insert);
    }

    public void backupsData(String table, String filterParam) {
        backupsData(table, getDefaultBakTable(table), DEFAULT_ROUTE, filterParam);
    }

    /**
     * 备份满足条件的数据：备份表中同条件的旧备份先清掉，再从原表复制
     */
    public void backupsData(String table, String bakTable, String routeKey, String filterParam) {
        DBRoute route = DBRoute.of(routeKey);
        createBakTable(route, table, bakTable);
        // The same delete-then-insert order as the id-based backup, here on the caller's where
        // clause.
        DB.execute(route, "delete from " + bakTable + " where " + filterParam);
        DB.execute(route, "insert into " + bakTable + " select * from " + table + " where " + filterParam);
    }

    public void reCoverFromBak(String table, String filterParam) {
        reCoverFromBak(table, getDefaultBakTable(table), DEFAULT_ROUTE, filterParam);
    }

    /**
     * 从备份表把满足条件的数据写回原表（原表中这些数据需先删除）
     */
    public void reCoverFromBak(String table, String bakTable, String routeKey, String filterParam) {
        DBRoute route = DBRoute.of(routeKey);
        // When no backup table exists, nothing is inserted; in rollDataFromBak the delete has
        // already run by then.
        if (!DB.exitsTable(route, bakTable)) {
            return;
        }
        DB.execute(route, "insert into " + table + " select * from " + bakTable + " where " + filterParam);
    }

    /**
     * 回滚：删除原表中满足条件的数据，再从备份表恢复
     */
    public void rollDataFromBak(String table, String filterParam) {
        // Deleting before restoring keeps the reinserted rows from sitting next to the current
        // ones.
        delDataWithoutRef(table, filterParam);
        reCoverFromBak(table, filterParam);
    }

    /**
     * 回滚：删除原表中满足 filterParam 的数据（含升级新增的数据），备份表中有满足 checkFilterParam 的旧数据时才恢复它们
     *
     * @param delRefTable 是否同时删除多语言表中的对应数据
     */
    public void rollDataFromBak(String table, String filterParam, String checkFilterParam, boolean delRefTable) {
        // No related tables are passed, so with delRefTable only the multi-language table is
        // cleared besides the main table.
        rollDataFromBak(table, getDefaultBakTable(table), DEFAULT_ROUTE, filterParam, checkFilterParam,
                new ArrayList<>(0), delRefTable);
    }

    /**
     * 回滚：删除原表中满足 filterParam 的数据；delRefTable 为真时，先删除多语言表及 refTableProperties 中关联表里挂在这些数据上的行；
     * 再从备份表恢复满足 checkFilterParam 的旧数据（有备份时）。
     *
     * @param refTableProperties 关联表信息，见 {@link #getRefTablePropertyMap(String, String, String)}
     */
    public void rollDataFromBak(String table, String bakTable, String routeKey, String filterParam, String checkFilterParam,
                                List<Map<String, String>> refTableProperties, boolean delRefTable) {
        DBRoute route = DBRoute.of(routeKey);
        if (delRefTable) {
            // Related rows are deleted before the main rows because their subquery selects from
            // the main table through filterParam; after the main delete it would match nothing.
            for (Map<String, String> refTable : refTableProperties) {
                DB.execute(route, "delete from " + refTable.get(REF_TABLE) + " where " + refTable.get(REF_FIELD)
                        + " in (select " + refTable.get(REF_PARENT_FIELD) + " from " + table + " where " + filterParam + ")");
            }
            delDataWithRefTable(table, routeKey, filterParam);
        } else {
            delDataWithoutRef(table, routeKey, filterParam);
        }
        if (!DB.exitsTable(route, bakTable)) {
            return;
        }
        // ResultSet::next is true when at least one backup row matches. checkFilterParam can be
        // narrower than filterParam, so the delete may cover rows that have no backup.
        boolean hasBak = DB.query(route, "select 1 from " + bakTable + " where " + checkFilterParam, ResultSet::next);
        if (hasBak) {
            reCoverFromBak(table, bakTable, routeKey, checkFilterParam);
        }
    }

    /**
     * 关联表信息：table 关联表名，field 关联表中的关联字段，refField 原表中被关联的字段
     */
    public Map<String, String> getRefTablePropertyMap(String table, String field, String refField) {
        Map<String, String> property = new HashMap<>(4);
        property.put(REF_TABLE, table);
        property.put(REF_FIELD, field);
        property.put(REF_PARENT_FIELD, refField);
        return property;
    }

    public void delDataWithoutRef(String table, String filterParam) {
        delDataWithoutRef(table, DEFAULT_ROUTE, filterParam);
    }

    public void delDataWithoutRef(String table, String routeKey, String filterParam) {
        DB.execute(DBRoute.of(routeKey), "delete from " + table + " where " + filterParam);
    }

    /**
     * 删除数据及其多语言表（原表名_l，按 fid 关联）中的数据
     */
    public void delDataWithRefTable(String table, String filterParam) {
        delDataWithRefTable(table, DEFAULT_ROUTE, filterParam);
    }

    private void delDataWithRefTable(String table, String routeKey, String filterParam) {
        DBRoute route = DBRoute.of(routeKey);
        String langTable = table + LANG_SUFFIX;
        // The multi-language rows go first for the same reason: their subquery reads the fids of
        // the main rows.
        if (DB.exitsTable(route, langTable)) {
            DB.execute(route, "delete from " + langTable + " where fid in (select fid from " + table + " where "
                    + filterParam + ")");
        }
        delDataWithoutRef(table, routeKey, filterParam);
    }

    /**
     * 明细表按主表条件过滤：明细表的 fid 指向主表 refTable 的 fid
     */
    public String getRefFilter(String refTable, QFilter qFilter) {
        // With refTable "t_x" this gives "fid in (select fid from t_x where <filter>)".
        return "fid in (select fid from " + refTable + " where " + qFilter.toString() + ")";
    }

    /**
     * 按条件更新表数据，更新值走参数
     */
    public void updateData(String table, Map<String, Object> updateMap, String filterParam) {
        // A null or empty map does nothing instead of running an update with no columns.
        if (updateMap == null || updateMap.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
        List<Object> params = new ArrayList<>(updateMap.size());
        for (Map.Entry<String, Object> entry : updateMap.entrySet()) {
            // A comma goes before every column but the first. {fa=1, fb=2} gives "update t set fa
            // = ?, fb = ? where ..." with parameters [1, 2]; columns and parameters come from the
            // same pass, so they stay in step whatever the map order.
            if (!params.isEmpty()) {
                sql.append(", ");
            }
            sql.append(entry.getKey()).append(" = ?");
            params.add(entry.getValue());
        }
        sql.append(" where ").append(filterParam);
        DB.execute(DBRoute.of(DEFAULT_ROUTE), sql.toString(), params.toArray());
    }

    /**
     * 清除实体的数据缓存
     */
    public void clearDataEntityCache(String entity) {
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(entity));
        cacheManager.removeByDt();
        // Both the entity's cached rows and its filter caches are removed.
        cacheManager.removeByFilterDt();
    }

    /**
     * 复制旧数据上下文的结构（表、字段、字段替换），不带旧数据
     */
    public OldDataContext copyOldDataContext(OldDataContext oldDataContext) {
        OldDataContext copied = new OldDataContext();
        copied.setTable(oldDataContext.getTable());
        copied.setRealTable(oldDataContext.getRealTable());
        // The field list is copied, so changing the copy's list leaves the original's list as it
        // is.
        copied.setSelectFields(new ArrayList<>(oldDataContext.getSelectFields()));
        oldDataContext.getSpecialFieldMap().forEach(copied::addSpecialField);
        return copied;
    }

    /**
     * 按实体读取旧数据（上下文中的字段），按模型分组
     */
    public Map<Long, List<DynamicObject>> queryAndFillDataContextByOrm(OldDataContext oldDataContext, QFilter qFilter) {
        List<String> fields = new ArrayList<>(oldDataContext.getSelectFields());
        // model.id is added to the select list only to group the rows.
        fields.add("model.id");
        DynamicObjectCollection rows = QueryServiceHelper.query(oldDataContext.getTable(), String.join(",", fields),
                new QFilter[]{qFilter});
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            result.computeIfAbsent(row.getLong("model.id"), k -> new ArrayList<>(16)).add(row);
        }
        return result;
    }

    /**
     * 从物理表的备份表读取旧数据（上下文中的字段，字段名加 f 前缀或按字段替换映射），按模型（fmodelid）分组；
     * 数据构造为实体 table 的对象。
     */
    public Map<Long, List<DynamicObject>> queryAndFillDataContextBySql(OldDataContext oldDataContext, String filterParam) {
        DBRoute route = DBRoute.of(DEFAULT_ROUTE);
        String bakTable = getDefaultBakTable(oldDataContext.getRealTable());
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(16);
        // When no backup table exists, the result is an empty map.
        if (!DB.exitsTable(route, bakTable)) {
            return result;
        }
        List<String> fields = oldDataContext.getSelectFields();
        Map<String, String> specialFieldMap = oldDataContext.getSpecialFieldMap();
        StringBuilder sql = new StringBuilder("select fmodelid");
        for (String field : fields) {
            // Each field reads its column from the replacement map, or else from "f" plus the
            // field name; "name" reads fname.
            sql.append(", ").append(specialFieldMap.getOrDefault(field, "f" + field));
        }
        sql.append(" from ").append(bakTable).append(" where ").append(filterParam);
        String entity = oldDataContext.getTable();
        return DB.query(route, sql.toString(), rs -> {
            while (rs.next()) {
                DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                for (int i = 0; i < fields.size(); i++) {
                    // Column 1 is fmodelid, so field i is read from column i + 2.
                    data.set(fields.get(i), rs.getObject(i + 2));
                }
                result.computeIfAbsent(rs.getLong(1), k -> new ArrayList<>(16)).add(data);
            }
            return result;
        });
    }

    /**
     * 读取成员（完整数据，可直接修改保存），按模型分组
     */
    public Map<Long, List<DynamicObject>> getMemberMap(String entity, QFilter qFilter) {
        // Primary keys are found first and then loaded in full, so the members come back with all
        // properties and can be changed and saved.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{qFilter}, null, -1);
        DynamicObject[] members = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(16);
        for (DynamicObject member : members) {
            result.computeIfAbsent(member.getLong("model.id"), k -> new ArrayList<>(16)).add(member);
        }
        return result;
    }

    /**
     * 备份表不存在时按原表结构建立（不带数据）
     */
    private void createBakTable(DBRoute route, String table, String bakTable) {
        if (!DB.exitsTable(route, bakTable)) {
            // "where 1 = 0" copies the structure without any rows.
            DB.execute(route, "create table " + bakTable + " as select * from " + table + " where 1 = 0");
        }
    }
}
