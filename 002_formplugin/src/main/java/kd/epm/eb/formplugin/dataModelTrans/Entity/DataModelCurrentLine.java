/*
 * Mutable holder for the state of one field of one row while a table is processed. It carries the
 * form and table names, the parent table for sub-tables, the field name and value, the row's JSON
 * object, its table entity, per-field type data, and update and skip flags.
 */
package kd.epm.eb.formplugin.dataModelTrans.Entity;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 每个业务域的表,均会存储对应的数据,这里将数据、数据所在的json对象、主键是否有重复,导出时主表名等数据记录到一起
 */
public class DataModelCurrentLine {

	// 表单ID
	String formID;
	//表名称
	String tableName;
	//子表的主表
	String mainTableName;
	// 字段名称
	String fieldName;
	//字段数据
	Object value;
	//当前行的Json对象
	JSONObject lineJsonObj;
	//是否为更新
	boolean isUpdate;
	/**
	 * Like the other fields this is package-private, so classes in this package can read and write
	 * it without the accessors.
	 */
	TableEntity tableEntity;
	//根据不同的枚举，字段部分也不同
	String fieldPart;
	//字段与类型的对应关系
	Map<String,Map<String,String>> fieldAndTypeMap;
	//如果数据可跳过，被设置为true
	boolean isSkip = false;
	
	
	
	/**
	 * Defaults to false; a line stays processable until setSkip(true) is called.
	 */
	public boolean isSkip() {
		return isSkip;
	}
	public void setSkip(boolean isSkip) {
		this.isSkip = isSkip;
	}
	public String getFieldPart() {
		return fieldPart;
	}
	public void setFieldPart(String fieldPart) {
		this.fieldPart = fieldPart;
	}
	public String getFormID() {
		return formID;
	}
	public void setFormID(String formID) {
		this.formID = formID;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getMainTableName() {
		return mainTableName;
	}
	public void setMainTableName(String mainTableName) {
		this.mainTableName = mainTableName;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public JSONObject getLineJsonObj() {
		return lineJsonObj;
	}
	public void setLineJsonObj(JSONObject lineJsonObj) {
		this.lineJsonObj = lineJsonObj;
	}
	/**
	 * False unless setUpdate(true) has been called, the Java default for a boolean field.
	 */
	public boolean isUpdate() {
		return isUpdate;
	}
	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}
	public TableEntity getTableEntity() {
		return tableEntity;
	}
	public void setTableEntity(TableEntity tableEntity) {
		this.tableEntity = tableEntity;
	}
	/**
	 * Returns the stored reference, so edits through it change this line's map; it is null until
	 * set.
	 */
	public Map<String, Map<String, String>> getFieldAndTypeMap() {
		return fieldAndTypeMap;
	}
	public void setFieldAndTypeMap(Map<String, Map<String, String>> fieldAndTypeMap) {
		this.fieldAndTypeMap = fieldAndTypeMap;
	}
	
	
}
