/*
 * Maps an integer database-type code to one of four dialects and to the ITableCreate class that
 * holds that dialect's backup-table SQL. getDataBaseType finds the match with a linear scan of
 * values().
 */
package kd.epm.eb.business.ebupgrades.constants;

public enum DatabaseType {
	/**
	 * MySQL
	 */
	MySQL(6, MysqlTableCreate.class),
	/**
	 * Oracle
	 */
	Oracle(2, OracleTableCreate.class),
	/**
	 * PostGreSQL
	 */
	PostGreSQL(5, PGTableCreate.class),
	/**
	 * SQLServer
	 */
	SQLServer(3, SQLServerTableCreate.class);

	private final int index;
	/**
	 * This holds a Class rather than an instance, so a caller has to instantiate it before it can
	 * call getBackUpSql.
	 */
	private final Class<?> tableCreate;

	DatabaseType(int index, Class<?> tableCreate) {
		this.index = index;
		this.tableCreate = tableCreate;
	}

	public int getIndex() {
		return index;
	}

	public Class<?> getTableCreate() {
		return tableCreate;
	}

	public static DatabaseType getDataBaseType(int index) {
		for (DatabaseType databaseType : DatabaseType.values()) {
			if (index == databaseType.getIndex()) {
				return databaseType;
			}
		}
		// An unknown code returns null instead of throwing.
		return null;
	}
}
