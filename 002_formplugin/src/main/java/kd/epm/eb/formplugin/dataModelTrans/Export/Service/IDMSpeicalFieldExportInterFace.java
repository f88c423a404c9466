package kd.epm.eb.formplugin.dataModelTrans.Export.Service;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;

/**
 * Hook for tables with fields that need special filtering, row skipping or validation during
 * export.
 */
public interface IDMSpeicalFieldExportInterFace {

    /**
     * 判断是否跳过当前行
     */
    boolean isSkipLine(String tableName, Row row , DataModelExportParam importParam);

    /**
     * 校验当前行数据
     * @param row 当前行数据
     */
    String checkDataIsValid(String tableName ,Row row);

    /**
     * 返回特殊过滤条件
     */
    String getSpeicalFilterStr(String tableName, DataModelExportParam importParam);

    /**
     * 处理需要额外特殊处理的字段
     *
     * @param modelId 模型ID
     * @param tableName 表名
     * @param columnName 列名
     * @param row 当前行数据
     */
    Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String tableName, String columnName, DynamicObject row);
}
