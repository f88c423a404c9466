/*
 * MySQL backup SQL: CREATE TABLE LIKE copies the structure without any rows.
 */
package kd.epm.eb.business.ebupgrades.constants;

public class MysqlTableCreate implements ITableCreate {

	@Override
	public String getBackUpSql() {
		return "/*dialect*/ create table %s like %s";
	}
}
