package kd.epm.eb.business.ebupgrades.constants;

/**
 * Each supported database dialect has one implementation; DatabaseType points to it.
 */
public interface ITableCreate {
    /**
     * 根据原表创建备份表的SQL
     * 注意：
     * 只需要创建表即可
     * 第一个%s为备份表名
     * 第二个%s为原表名
     *
     * @return 创表脚本
     */
    String getBackUpSql();
}
