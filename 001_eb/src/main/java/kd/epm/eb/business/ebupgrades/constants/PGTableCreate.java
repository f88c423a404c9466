/*
 * PostgreSQL backup SQL: the parenthesised LIKE clause copies the column definitions without rows.
 */
package kd.epm.eb.business.ebupgrades.constants;

public class PGTableCreate implements ITableCreate {

	@Override
	public String getBackUpSql() {
		return "/*dialect*/ create table %s (like %s)";
	}
}
