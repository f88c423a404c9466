/*
 * Specializes JSON import for main/sub models by plugging in main/sub versions of the SQL builder,
 * the special-field importer, value handling and the table-skip rule. During a sub-model sync it
 * also picks the executing user. doSave runs a table's statements as delete, then insert, then
 * update. Special-field hooks run before and after, and erroneous main table rows are removed at
 * the end.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportJsonService;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMDataCheckFile;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

/**
 * @description 主子模型导入时依赖的方法
 */
public class DMMainSubImportJsonService extends DataModelImportJsonService {
    public DMMainSubImportJsonService(DataModelInnerParam innerParam) {
        super(innerParam);
    }
    private static Log log = LogFactory.getLog(DMMainSubImportJsonService.class);

    /**
     * 获取导入用户
     * @return
     */
    @Override
    protected Long getUserId() {
        // During a sub sync the user recorded on imported rows is the executing user given in the
        // import parameters, not the default user.
        if (innerParam.getImportParam().getMainSubImportParam().getSubSync()){
            return innerParam.getImportParam().getMainSubImportParam().getExecuteUserId();
        }
        return super.getUserId();
    }

    @Override
    protected Object getSpecialValues(FieldInfo fieldInfo, DataModelInnerParam innerParam) {
        // The base value is computed first and handed to DMMainSubSpecial, which returns the value
        // actually used.
        Object returnObject = super.getSpecialValues(fieldInfo, innerParam);
        return DMMainSubSpecial.getInstance().getSpecialValues(innerParam, returnObject);
    }

    @Override
    protected boolean isNotNeedTable(DataModelInnerParam innerParam, Set<String> updateMainTableSet) {
        // DMMainSubCheck decides from the table entity of the current line whether that table is
        // skipped during a sync.
        return DMMainSubCheck.getInstance().isSyncNotNeedTable(innerParam.getCurrentLine().getTableEntity(), innerParam, updateMainTableSet);
    }

    @Override
    protected DMMainSubImportSql getImportSqlInstance() {
        return DMMainSubImportSql.getInstance();
    }

    @Override
    protected DMMainSubSpecialFieldImport getFeildImportInstance() {
        return DMMainSubSpecialFieldImport.getInstance();
    }

    /**
     * Statements run in a fixed order: delete, insert, then update.
     */
    @Override
    public void doSave(String table, JSONArray jsonCurTableAllDatas, Map<String, String> sqlStrs, Map<String, List<Object[]>> sqlValues) {
        // 特殊字段保存前处理
        DMSpecialFeildImport.getInstance().beforeSave(table, sqlStrs, sqlValues);
        // 删除语句
        this.doSaveBatch(sqlStrs.get("delete"), sqlValues.get("delete"));
        // 新增语句
        this.doSaveBatch(sqlStrs.get("insert"), sqlValues.get("insert"));
        // 修改语句
        String sqlStr = sqlStrs.get("update");
        if (StringUtils.isNotEmpty(sqlStr)) {
            // The update string may hold two statements split by "#". A row goes to the first
            // statement when its value count equals the number of pieces left after splitting that
            // statement on "?", and to the second otherwise. Example: "update t set a=?,b=? where
            // id=?" splits into 3 pieces (a trailing empty piece is dropped), so 3-value rows use
            // it.
            String[] split = sqlStr.split("#");
            if (split.length == 2) {
                List<Object[]> objects = sqlValues.get("update");
                Map<String, List<Object[]>> sqlValueListMap = new HashMap<>(16);
                String sql1 = split[0];
                String sql2 = split[1];
                String[] split1 = sql1.trim().split("\\?");
                for (Object[] object : objects) {
                    if (split1.length == object.length) {
                        List<Object[]> sqlRows = sqlValueListMap.computeIfAbsent(sql1, t -> new ArrayList<>(16));
                        sqlRows.add(object);
                    } else {
                        List<Object[]> sqlRows = sqlValueListMap.computeIfAbsent(sql2, t -> new ArrayList<>(16));
                        sqlRows.add(object);
                    }
                }
                // Each group runs as one batch. The groups are kept in a HashMap, so the order of
                // the two statements is not fixed.
                for (Map.Entry<String, List<Object[]>> entry : sqlValueListMap.entrySet()) {
                    String key = entry.getKey();
                    List<Object[]> value = entry.getValue();
                    this.doSaveBatch(key, value);
                }
            } else {
                // Without exactly one "#", the whole update string runs as a single batch with all
                // update rows.
                this.doSaveBatch(sqlStrs.get("update"), sqlValues.get("update"));
            }
        }
        //删除主表错误数据
        DMDataCheckFile.getInstance().doDelErrMainTableDatas(innerParam, globlaParams);
        // 特殊字段保存后处理
        DMSpecialFeildImport.getInstance().afterSave(table, jsonCurTableAllDatas, innerParam, globlaParams);
        // Logs a marker with the table name once the after-save hook has finished.
        DataModelUtil.doLog("after_doSave_afterSave:" + table, log);
    }
}
