/*
 * Creates and drops the per-template storage tables on the epm database route, using DDL built as
 * strings. createTable names each table with a fixed prefix plus a generated global id, adds a
 * bigint fid primary key, and adds one column per TableColumn. dropTable removes a table after
 * checking that it exists.
 */
package kd.epm.eb.common.applyTemplate.helper;

import java.io.Serializable;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 申报模板关联业务计划维度成员范围的存储表：每个模板一张，列来自业务计划分录。
 */
public class TableHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final DBRoute ROUTE = DBRoute.of("epm");

    /** 表名前缀，后接全局唯一的数字 */
    private static final String TABLE_PREFIX = "t_eb_apptpl_dimrange";

    /** 未给出类型的列按文本保存 */
    private static final String DEFAULT_TYPE = "nvarchar(100) default ' '";

    private TableHelper() {
    }

    /**
     * 删除表；表名为空或表不存在时什么也不做。
     */
    public static void dropTable(String tableName) {
        // The existence check means dropping an already-removed table is a no-op rather than a
        // database error.
        if (StringUtils.isEmpty(tableName) || !DB.exitsTable(ROUTE, tableName)) {
            return;
        }
        DB.execute(ROUTE, "drop table " + tableName);
    }

    /**
     * 按列建一张新表（主键 fid），返回表名。
     */
    public static String createTable(List<TableColumn> columns) {
        // A fresh generated id is appended on each call, so every call creates a new table instead
        // of reusing one.
        String tableName = TABLE_PREFIX + DB.genGlobalLongId();
        StringBuilder sql = new StringBuilder();
        // fid comes first; the given columns follow in list order, each ending with a comma so the
        // constraint clause can come last.
        sql.append("create table ").append(tableName).append(" (fid bigint default 0 not null, ");
        if (columns != null) {
            for (TableColumn column : columns) {
                String type = StringUtils.isEmpty(column.getType()) ? DEFAULT_TYPE : column.getType();
                sql.append(column.getKey()).append(' ').append(type).append(", ");
            }
        }
        // The constraint is named pk_ plus the table name, so it is unique whenever the table name
        // is.
        sql.append("constraint pk_").append(tableName).append(" primary key (fid))");
        DB.execute(ROUTE, sql.toString());
        return tableName;
    }
}
