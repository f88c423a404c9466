/*
 * Builds and runs DDL on the "epm" route for the tables that hold a template's row data.
 * createBillEntityTable writes a table named "t_eb_rows" plus a suffix, made of fixed framework
 * columns and one column per BaseColumn. It drops any existing table of that name first.
 * addColumnsToEntryTable later alters an existing table of this kind. Both methods map each
 * column's field type to SQL through getColumnTypeSql and prefix each key with "f".
 */
package kd.epm.eb.business.template;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.utils.StringUtils;

public class ApplyTemplateHelper {

	/**
	 * 创建存储表单实体行数据表
	 */
	public static String createBillEntityTable(List<BaseColumn> columns, String tableEndName) {
		DBRoute dbRoute = new DBRoute("epm");
		StringBuilder sqlBuilder = new StringBuilder();
		// The suffix is appended unchanged: for example, "_a" gives the table t_eb_rows_a and the
		// constraint eb_rows_apk.
		String tableName = "t_eb_rows" + tableEndName;
		sqlBuilder.append("create table ").append(tableName).append('(');

		// 框架内置字段
		sqlBuilder.append("fid bigint default 0 not null, ");
		sqlBuilder.append("fbilltype nvarchar(100) default '', ");
		sqlBuilder.append("fbillnumber nvarchar(100) default '', ");

		// 用于标识行数据所属类别，如字段设置或图表设置
		sqlBuilder.append("fdatatype nvarchar(100) default '', ");

		// 冗余字段，小计行所在详细行id
		sqlBuilder.append("fsubdata decimal(23,10) default 0 not null, ");
		// 行id，方便展开
		sqlBuilder.append("fentryid bigint default 0 not null, ");
		// 关联模板
		sqlBuilder.append("ftemplateid bigint default 0 not null, ");
		// 同步模板的行索引 模板选项等各种
		sqlBuilder.append("frowindex int default 0 not null, ");
		// 行索引对应的组合维度-详细行维度
		sqlBuilder.append("fcombinedimension nvarchar(300) default '', ");
		// 详细行维度，判断录入合并
		sqlBuilder.append("fdetailid nvarchar(100) default '', ");
		// 判断这行是否属于业务参数
		sqlBuilder.append("fbusplandetail char(1) default '0',");

		sqlBuilder.append("fcreator bigint default 0,");
		sqlBuilder.append("fcreatedate datetime,");
		sqlBuilder.append("fmodifier bigint default 0,");
		sqlBuilder.append("fmodifydate datetime,");

		for (BaseColumn column : columns) {
			// Each database column name is "f" plus the key, so the key "amount" becomes famount.
			sqlBuilder.append("f").append(column.getKey());
			String columnTypeSql = getColumnTypeSql(column);
			if (StringUtils.isNotEmpty(columnTypeSql)) {
				sqlBuilder.append(columnTypeSql).append(',');
			}
		}

		// Every earlier fragment ends with a comma, so this primary-key clause on fentryid closes
		// the column list.
		sqlBuilder.append("constraint eb_rows").append(tableEndName).append("pk primary key (fentryid))");

		// Any existing table with this name is dropped, along with its rows, before the new one is
		// created.
		if (DB.exitsTable(dbRoute, tableName)) {
			DB.execute(dbRoute, "drop table " + tableName);
		}
		DB.execute(dbRoute, sqlBuilder.toString());
		return tableName;
	}

	/**
	 * 创建存储表单实体行数据表添加字段
	 */
	public static void addColumnsToEntryTable(List<BaseColumn> columns, String tableName) {
		DBRoute dbRoute = new DBRoute("epm");
		if (DB.exitsTable(dbRoute, tableName)) {
			Map<String, String> fieldInfo;
			// Builds a map from field name to data type so that each new key can be checked
			// against the columns already in the table.
			fieldInfo = DB.getFieldInfo(dbRoute, tableName)
					.stream()
					.collect(Collectors.toMap(FieldInfo::getFieldName, FieldInfo::getDataType));

			StringBuilder sb = new StringBuilder();
			for (BaseColumn column : columns) {
				// 如果同标识字段已经有了
				String columnType = fieldInfo.get("f" + column.getKey());
				// A clash throws before any ALTER runs, because the statements are only executed
				// after the loop finishes, so the table stays unchanged.
				if (columnType != null) {
					throw new KDBizException(ResManager.loadResFormat("字段(%1:%2)标识已存在，请删除该列后重新配置。", "ApplyTemplateHelper_2", "epm-eb-opplugin", column.getTitle(), column.getKey()));
				}
				// Each column adds one ALTER statement ending in a semicolon, and all of them are
				// sent in a single execute call.
				sb.append("alter table ").append(tableName).append(" add (")
						.append("f").append(column.getKey()).append(getColumnTypeSql(column)).append(");");
			}
			// An empty column list sends no statement to the database.
			if (sb.length() > 0) {
				DB.execute(dbRoute, sb.toString());
			}
		} else {
			throw new KDBizException(ResManager.loadResFormat("数据表(%1)不存在。", "ApplyTemplateHelper_1", "epm-eb-opplugin", tableName));
		}
	}

	/**
	 * 通过字段的类型返回数据库类型
	 */
	private static String getColumnTypeSql(BaseColumn column) {
		String sql;
		// Switching on a null field type would throw a NullPointerException.
		switch (column.getFieldtype()) {
			case TextField:
				sql = " nvarchar(500) default ''";
				break;
			case EnumField:
				sql = " nvarchar(100) default ''";
				break;
			case LongText:
				sql = " NCLOB";
				break;
			case Boolean:
				sql = " char(1) default '0'";
				break;
			case IntField:
				sql = " int default 0 not null";
				break;
			case NumberField:
				// Number columns of type FixedValue keep six decimal places, and all other number
				// columns keep two.
				if (ColumnEnum.FixedValue == column.getType()) {
					sql = " decimal(23,6) default 0 not null";
				} else {
					sql = " decimal(23,2) default 0 not null";
				}
				break;
			case BaseDataField:
				sql = " bigint default 0 not null";
				break;
			case Date:
				sql = " datetime";
				break;
			default:
				// A field type with no mapping yields an empty string, which tells
				// createBillEntityTable to skip the type and the trailing comma.
				sql = "";
				break;
		}
		return sql;
	}
}
