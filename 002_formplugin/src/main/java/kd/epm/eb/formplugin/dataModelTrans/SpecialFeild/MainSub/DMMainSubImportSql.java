/*
 * Builds UPDATE statements for main/sub-model imports as a lazily created singleton. It plugs
 * DMMainSubSpecialFieldImport into the base SQL builder as the column filter. For the entity and
 * view-member tables it writes its own parameterized UPDATE text. Other main tables go to the base
 * class, and non-main tables get null.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.FieldInfo;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportSql;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class DMMainSubImportSql extends DataModelImportSql {

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class InnerClass {
        private static DMMainSubImportSql instance = new DMMainSubImportSql();

    }

    public static DMMainSubImportSql getInstance() {
        return DMMainSubImportSql.InnerClass.instance;
    }

    private DMMainSubImportSql(){}


    /**
     * 获取特殊处理类
     * @return
     */
    @Override
    protected DMMainSubSpecialFieldImport getFeildImportInstance() {
        return DMMainSubSpecialFieldImport.getInstance();

    }

    /**
     * 更新语句
     * @param jsonCurTableAllDatas
     * @param columnNames
     * @param table
     * @param pkid
     * @param innerParam
     * @return
     */
    @Override
    public String getUpdateSql(JSONArray jsonCurTableAllDatas, List<FieldInfo> columnNames, String table, List<String> pkid,DataModelInnerParam innerParam) {
        // Non-main tables produce no update statement at all, returning null rather than an empty
        // string.
        Boolean isMainTable = DataModelUtil.isMainTable(table);
        if(!isMainTable){
            return null;
        }

        // Uses a set, so rows that yield the same column list collapse into one statement. The
        // set's iteration order decides the order of the joined result.
        Set<String> sqlList = new HashSet<>(16);
        if (StringUtils.equalsIgnoreCase(table, DataModelTransEnum.Entity.getTableName())
                || StringUtils.equalsIgnoreCase(table, DataModelTransEnum.viewmember.getTableName())) {

            for (Object jsonCurTableAllData : jsonCurTableAllDatas) {
                JSONObject jsonObject = (JSONObject) jsonCurTableAllData;
                StringBuilder strflag = new StringBuilder();
                if (CollectionUtils.isEmpty(columnNames)) {
                    return "";
                }
                // The current row is stored in the shared line context before filtering, so the
                // column filter, which receives innerParam, sees this row.
                DataModelCurrentLine currentLine = innerParam.getCurrentLine();
                currentLine.setLineJsonObj(jsonObject);

                for (FieldInfo col : columnNames) {
                    if (!getFeildImportInstance().isUpdateField(innerParam,table, col.getFieldName())) {
                        continue;
                    }
                    // Primary-key columns are kept out of the SET list; the row is addressed by
                    // the FID column in the WHERE clause instead.
                    if (isMainTable && pkid.contains(col.getFieldName())) {
                        continue;
                    }
                    // Each kept column adds "NAME = ?," so that for example FNAME and FSYNCDATE
                    // give "FNAME = ?,FSYNCDATE = ?,".
                    strflag.append(StringUtils.join(new String[]{col.getFieldName(), " = ?,"}));


                }
                // Drops the trailing comma, giving e.g. "update <table> set FNAME = ?,FSYNCDATE =
                // ? where <FID column> = ? ".
                String values = strflag.substring(0, strflag.length() - 1);
                String FID = DataModelTransEnum.getFIDName(table);
                String where = " where " + FID + " = ? ";
                String sql = "update " + table + " set " + values + where;
                sqlList.add(sql);

            }

            // Statements are joined with "#", so callers split on that character to run them one
            // by one.
            return String.join("#", sqlList);

        }
        return super.getUpdateSql(jsonCurTableAllDatas, columnNames, table, pkid,innerParam);
    }

}
