/*
 * Filters which columns are written when importing main/sub models, as a singleton used by
 * DMMainSubImportSql. Insert and update both let FSYNCDATE through unconditionally. Any other
 * column must pass the base DMSpecialFeildImport check and isNeedDoField. During distribution
 * sync, updates are further limited to the fields DMMainSubCheck allows.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildImport;

/**
 * 主子的新增字段过滤
 */
public class DMMainSubSpecialFieldImport extends DMSpecialFeildImport {

    private static class InnerClass {
        private static DMMainSubSpecialFieldImport instance = new DMMainSubSpecialFieldImport();
    }

    public static DMMainSubSpecialFieldImport getInstance() {
        return  DMMainSubSpecialFieldImport.InnerClass.instance;
    }

    private DMMainSubSpecialFieldImport(){}

    @Override
    public boolean isUpdateField(DataModelInnerParam innerParam, String tableName, String fieldName) {

        // FSYNCDATE bypasses every other check, so it is always written even when the base filter
        // would reject it.
        if ("FSYNCDATE".equalsIgnoreCase(fieldName)) {
            return true;
        }

        boolean isDone = super.isUpdateField(innerParam,tableName, fieldName);

        if(!isDone){
            return isDone;
        }

        if(!isNeedDoField(innerParam.getImportParam(),tableName, fieldName)){
            return false;
        }
        //分配同步时，还要校验字段是否可同步
        if(innerParam.getImportParam().getMainSubImportParam().getSubSync()){
            // Runs last and only during distribution sync, after the base filter and isNeedDoField
            // have both passed.
            return  DMMainSubCheck.getInstance().canSyncFields(innerParam,fieldName,tableName);
        }
        return true;
    }

    @Override
    public boolean isInsertField(DataModelImportParam importParam,String tableName, String fieldName) {
        if ("FSYNCDATE".equalsIgnoreCase(fieldName)) {
            return true;
        }



        boolean isDone = super.isInsertField(importParam,tableName, fieldName);

        if(!isDone){
            return isDone;
        }

        // Inserts skip the sync check, so a column the base filter accepts is inserted unless
        // isNeedDoField excludes it.
        return isNeedDoField(importParam,tableName, fieldName);
    }



    /**
     * 是否进行操作
     * @param importParam
     * @param tableName
     * @param fieldName
     * @return
     */
    private boolean isNeedDoField(DataModelImportParam importParam,String tableName, String fieldName) {

        // FSUCCESSORS of t_eb_bizruleset is dropped only for main/sub models. The table name is
        // compared case-sensitively, while the field name is not.
        if(importParam.getMainSubImportParam().isMainSubModel()&&"t_eb_bizruleset".equals(tableName)&&"FSUCCESSORS".equalsIgnoreCase(fieldName)){
            return false;
        }
        // The template relation columns are dropped for every import, whether or not it is a
        // main/sub model.
        if ("t_eb_template".equalsIgnoreCase(tableName) && ("FDIMRELATIONID".equalsIgnoreCase(fieldName)||"FISRELATION".equalsIgnoreCase(fieldName))) {
            return false;
        }
        return true;
    }


}
