/*
 * Declares the hooks an import routine calls for forms that need special field handling:
 * predicates deciding whether a field is updated or inserted, whether a table is updated and
 * whether a row is skipped; lookups of an existing primary key and of a new ID for a key and
 * label; building row maps from a form's JSON; and callbacks before and after a table's data is
 * saved.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;

public interface IDMSpeicalFieldImportInterFace {
    public boolean isUpdateField(DataModelInnerParam paramInner, String formID, String fieldKey);

    public boolean isInsertField(DataModelImportParam importParam, String formID, String fieldKey);

    public boolean isUpdateTable(String tableName);

    public boolean isSkipLine(DataModelInnerParam paramInner, DataModelGlobalParam globalParam);

    public Long getPkID(DataModelInnerParam paramInner);

    public Long getNewID(DataModelInnerParam paramInner, String key, String label, DataModelGlobalParam paramGlobal);


    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam importParam, JSONObject jsonObject);

    public boolean getSpeicalFieldString_Import(DataModelInnerParam paramInner, DataModelGlobalParam paramGlobal);

    public void afterSave(String formID, JSONArray jsonDatas, DataModelInnerParam paramInner, DataModelGlobalParam paramGlobal);

    public void beforeSave(String tableName, Map<String, String> allKeyNew, Map<String, List<Object[]>> formDataList);
}
