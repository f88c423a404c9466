/*
 * Walks a form's entity metadata to find base-data reference fields that point at tables
 * DataModelTransEnum knows. Each such field's number, with any "_ID" suffix removed, is mapped to
 * its upper-cased column name. When an output map is given, it also records owner table → (column
 * → referenced table). getBaseFieldByFormID scans the top-level properties, entry properties and
 * the sub-entries inside entries, and hands each reference field to putBaseFieldByFormID to filter
 * and store. getFieldAndTypeMap resolves a table to its form id and returns only the table-keyed
 * map.
 */
package kd.epm.eb.formplugin.dataModelTrans.Util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Constant.DataModelConstant;

public class DataModelMetaDataFields {

	/**
	 * Holder class: the instance is created when getInstance first touches it, because class
	 * initialisation runs once.
	 */
	private static class InnerClass {
		private static DataModelMetaDataFields instance = new DataModelMetaDataFields();

	}

	public static DataModelMetaDataFields getInstance() {
		return InnerClass.instance;
	}

	private DataModelMetaDataFields() {
	}

	public Map<String, Map<String, String>> getFieldAndTypeMap(String table) {
		// Stays empty when the table is not in DataModelTransEnum; the field-number map returned
		// by getBaseFieldByFormID is discarded here.
		Map<String, Map<String, String>> returns = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(table);
		if (dataM != null) {
			String formId = dataM.getFormID();
			getBaseFieldByFormID(formId, returns);
		}
		return returns;
	}

	public Map<String, String> getBaseFieldByFormID(String formId, Map<String, Map<String, String>> outref_fieldAndTypeMap) {
		Map<String, String> returnMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// Top-level reference fields are filed under this main table name.
		String mainTable = DataModelTransEnum.getTableNameByFormID(formId);

		// A new, unsaved object is created only to reach the form's entity type and its property
		// list.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formId);
		DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObject.getDataEntityType().getProperties();
		for (IDataEntityProperty iDataEntityProperty : dataEntityPropertyCollection) {
			if (iDataEntityProperty instanceof MulBasedataProp) {
				putBaseFieldByFormID(iDataEntityProperty, mainTable, Boolean.TRUE, returnMap, outref_fieldAndTypeMap);
			}

			if (iDataEntityProperty instanceof EntryProp) {
				// With no output map, entries are skipped entirely, so the returned map then holds
				// only top-level fields.
				if (outref_fieldAndTypeMap == null) {
					continue;
				}
				DataEntityPropertyCollection entryCollection = ((EntryProp) iDataEntityProperty).getItemType().getProperties();

				for (IDataEntityProperty entry : entryCollection) {
					// Fields directly on an entry are filed under the alias of the entry's row
					// type.
					String alias = ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType().getAlias();
					// Acts only when the entry property is a sub-entry; for other property kinds
					// it does nothing.
					putSubEntity(entry, alias, returnMap, outref_fieldAndTypeMap);
					if (entry instanceof MulBasedataProp) {
						putBaseFieldByFormID(entry, alias, Boolean.TRUE, returnMap, outref_fieldAndTypeMap);
					}
					if (entry instanceof BasedataProp) {
						putBaseFieldByFormID(entry, alias, Boolean.FALSE, returnMap, outref_fieldAndTypeMap);
					}
				}
			}

			if (iDataEntityProperty instanceof BasedataProp) {
				putBaseFieldByFormID(iDataEntityProperty, mainTable, Boolean.FALSE, returnMap, outref_fieldAndTypeMap);
			}
		}
		return returnMap;
	}

	private void putSubEntity(IDataEntityProperty iDataEntityProperty, String tableName, Map<String, String> outref_baseFieldMap, Map<String, Map<String, String>> outref_fieldAndTypeMap) {
		if (iDataEntityProperty instanceof SubEntryProp) {
			// Sub-entry fields are filed under the sub-entry's own row-type alias, not under the
			// enclosing entry's.
			String entryAlias = ((SubEntryProp) iDataEntityProperty).getItemType().getAlias();

			DataEntityPropertyCollection subCols = ((SubEntryProp) iDataEntityProperty).getItemType().getProperties();
			for (IDataEntityProperty col : subCols) {
				if (col instanceof MulBasedataProp) {
					putBaseFieldByFormID(col, entryAlias, Boolean.TRUE, outref_baseFieldMap, outref_fieldAndTypeMap);
				}
				if (col instanceof BasedataProp) {
					putBaseFieldByFormID(col, entryAlias, Boolean.FALSE, outref_baseFieldMap, outref_fieldAndTypeMap);
				}
			}
		}
	}

	private void putBaseFieldByFormID(IDataEntityProperty iDataEntityProperty, String tableName, Boolean isMultBaseField, Map<String, String> outref_baseFieldMap, Map<String, Map<String, String>> outref_fieldAndTypeMap) {
		Map<String, String> fieldInfoMap = getFieldInfoMap(iDataEntityProperty, isMultBaseField);
		// A null result means the referenced table is blank or unknown; an empty one means the
		// column name is blank. Either way the field is skipped.
		if (fieldInfoMap == null || fieldInfoMap.size() == 0) {
			return;
		}
		// A later field with the same stripped number overwrites an earlier one.
		outref_baseFieldMap.put(getFieldNumber(fieldInfoMap.get("fieldnumber")), fieldInfoMap.get("fielddbname"));
		if (outref_fieldAndTypeMap == null) {
			return;
		}
		putFieldAndTypeMap(outref_fieldAndTypeMap, tableName, fieldInfoMap.get("tablename"), fieldInfoMap.get("fielddbname"));
	}

	/**
	 * Returns null when the referenced table is blank or not in DataModelTransEnum. Returns an
	 * empty map when the column name is blank. Otherwise the keys are fieldtype, fieldshowname,
	 * tablename (lower case), fielddbname (upper case) and fieldnumber (upper case).
	 */
	public Map<String, String> getFieldInfoMap(IDataEntityProperty iDataEntityProperty, Boolean isMultBaseField) {
		Map<String, String> returnMap = new HashMap<>(16);

		String tableName = null;
		String fieldType = null;
		String fieldShowName = null;
		String fieldDBName = null;
		String fieldNumber = null;

		if (isMultBaseField) {
			MulBasedataProp mulBaseProp = (MulBasedataProp) iDataEntityProperty;
			String baseType = mulBaseProp.getBaseEntityId();
			//base表名称:维度编码
			tableName = DataModelTransEnum.getTableNameByFormID(baseType);
			if (StringUtils.isBlank(tableName) || !DataModelTransEnum.includeTableName(tableName)) {
				return null;
			}

			fieldType = mulBaseProp.getBaseEntityId();
			fieldNumber = mulBaseProp.getRefBaseProp().getAlias();
			fieldShowName = mulBaseProp.getDisplayName().getLocaleValue();
			// For a multi-value field, the stored column is the alias of the collection's item
			// type.
			fieldDBName = mulBaseProp.getDynamicCollectionItemPropertyType().getAlias();//字段名:字段数据库标识
		} else {
			BasedataProp baseProp = (BasedataProp) iDataEntityProperty;
			// For a single-value field, the referenced table is the alias of the property's
			// complex type.
			tableName = baseProp.getDynamicComplexPropertyType().getAlias();
			if (StringUtils.isBlank(tableName) || !DataModelTransEnum.includeTableName(tableName)) {
				return null;
			}

			fieldType = baseProp.getBaseEntityId();
			fieldNumber = baseProp.getRefIdPropName();
			fieldShowName = baseProp.getDisplayName().getLocaleValue();
			fieldDBName = baseProp.getAlias();
		}
		if (StringUtils.isNotBlank(fieldDBName)) {
			returnMap.put("fieldtype", fieldType);
			returnMap.put("fieldshowname", fieldShowName);
			returnMap.put("tablename", tableName.toLowerCase());//表名
			returnMap.put("fielddbname", fieldDBName.toUpperCase());//字段名
			returnMap.put("fieldnumber", fieldNumber.toUpperCase());
		}

		return returnMap;
	}

	private String getFieldNumber(String fieldNumber) {
		// The input is already upper case, so "FACCOUNT_ID" becomes "FACCOUNT" and "FACCOUNT"
		// stays unchanged.
		return fieldNumber.endsWith("_ID") ? fieldNumber.substring(0, fieldNumber.length() - 3) : fieldNumber;
	}

	private void putFieldAndTypeMap(Map<String, Map<String, String>> outref, String tableName, String fieldTableName, String TableFieldName) {

		// Owner tables are keyed in lower case, columns in upper case, and referenced tables are
		// stored in lower case.
		Map<String, String> entryMap = outref.get(tableName.toLowerCase());
		if (entryMap != null) {
			// Entries are looked up and added under the lower-cased table name.
			entryMap.put(TableFieldName.toUpperCase(), fieldTableName.toLowerCase());
		} else {
			Map<String, String> subMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
			subMap.put(TableFieldName.toUpperCase(), fieldTableName.toLowerCase());
			outref.put(tableName.toLowerCase(), subMap);
		}
	}
}
