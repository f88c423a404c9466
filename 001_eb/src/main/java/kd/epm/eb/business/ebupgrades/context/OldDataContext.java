/*
 * Describes how to read the old rows of one table: the fields to select, the logical table name
 * and the snapshot table name, field replacements, and the rows collected so far. ModelContext
 * stores these contexts keyed by getTable, so the table name should be set before the context is
 * registered there.
 */
package kd.epm.eb.business.ebupgrades.context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OldDataContext {
    /**
     * 查询所需字段，默认包含： id name number
     */
    private List<String> selectFields = new ArrayList<>(Arrays.asList("id","name","number"));

    /**
     * 表名
     */
    private String table = null;
    /**
     *表名--需要和快照中的实际表名对应
     */
    private String realTable = null;
    /**
     * 字段替换映射：原字段key -> 替换字段key
     */
    private final Map<String,String> specialFieldMap = new HashMap<>(16);
    /**
     * 老数据
     */
    private final List<DynamicObject> oldData = new ArrayList<>(16);

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void addSelectField(String field) {
        this.selectFields.add(field);
    }

    /**
     * Replaces the list wholesale, so the default id, name and number fields stay only if the new
     * list contains them; later addSelectField calls append to whatever list was passed.
     */
    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public List<DynamicObject> getOldData() {
        return oldData;
    }

    /**
     * Appends to the existing rows rather than replacing them, so repeated calls accumulate
     * duplicates; a model without old rows (null) adds none.
     */
    public void setOldData(List<DynamicObject> oldData) {
        if (oldData != null) {
            this.oldData.addAll(oldData);
        }
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getRealTable() {
        return realTable;
    }

    public void setRealTable(String realTable) {
        this.realTable = realTable;
    }

    public Map<String, String> getSpecialFieldMap() {
        return specialFieldMap;
    }

    /**
     * A second call with the same original key overwrites the earlier replacement key.
     */
    public void addSpecialField(String preFieldKey, String replaceFieldKey) {
        this.specialFieldMap.put(preFieldKey,replaceFieldKey);
    }
}
