/*
 * Records how much data each table save touches during a data model import, and what it touched.
 * The first overload always writes the insert, update and delete row counts to the log. The other
 * overloads, and the rest of the first, act only when DataModelCommon's isSpecSqlBatch is true for
 * the import parameters. In that case they append Object[] entries to the result's sqlValues list
 * for the current table: SQL text, column names, primary keys, old-to-new id pairs, per-row values
 * and column data types. Because that list is created once per table with computeIfAbsent, entries
 * from every call for one table build up in call order.
 */
package kd.epm.eb.formplugin.dataModelTrans.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;

public class DataModelLogUtil {

	private static Log log = LogFactory.getLog(DataModelLogUtil.class);


	/**
	 * Expects sqlValues to hold "update", "insert" and "delete" lists; a missing key makes the
	 * size() calls below throw a NullPointerException.
	 */
	public static void doSizeLog(DataModelInnerParam innerParam, final DataModelCurrentLine currentLine,
								 final Map<String, List<Object[]>> sqlValues, final Map<String, String> sqlStrs, DataModelGlobalParam globlaParams) {
		String table=currentLine.getTableName();
		DataModelUtil.doLog(StringUtils.join(new Serializable[]{"before_saveRecord_doSave:", table, " || updateCounts: ", sqlValues
				.get("update").size(), " || insertCounts: ", sqlValues
				.get("insert").size(), " || deleteCounts: ",
				sqlValues.get("delete").size()}), log);

		//统计表数据大小
		if(DataModelCommon.getInstance().isSpecSqlBatch(innerParam.getImportParam())){
			// Counts go into addMap under "<table>_insert", "<table>_update" and "<table>_delete";
			// for table "t_a" the keys are "t_a_insert" and so on.
			innerParam.getResult().getAddMap().put(table+"_insert", sqlValues.get("insert").size());
			innerParam.getResult().getAddMap().put(table+"_update", sqlValues.get("update").size());
			innerParam.getResult().getAddMap().put(table+"_delete", sqlValues.get("delete").size());
		}

		if(DataModelCommon.getInstance().isSpecSqlBatch(innerParam.getImportParam())){
			// Each call appends five arrays to this list in a fixed order: the SQL strings
			// (delete, insert, update), the column names, the primary keys, the insert id pairs
			// and the update id pairs.
			List<Object[]> logInfos = innerParam.getResult().getSqlValues().computeIfAbsent(currentLine.getTableName(), k -> new ArrayList<>(16));
			Object[] values={sqlStrs.get("delete"),sqlStrs.get("insert"),sqlStrs.get("update")};
			logInfos.add(values);

			//打印字段日志
			Object[] fields={StringUtils.join(new String[]{table,"tableFields:",StringUtils.join(currentLine.getTableEntity().getFields().parallelStream()
					.map(FieldInfo::getFieldName).collect(Collectors.toList()).toArray(),",")})};
			logInfos.add(fields);

			//打印主键日志
			Object[] pkids={StringUtils.join(new String[]{table,"tablePKIDS:",StringUtils.join(currentLine.getTableEntity().getPkids().toArray(),",")})};
			logInfos.add(pkids);


			//insert
			Map<Long,Long> insertIDs = globlaParams.getNeedUpdatePKIDMap().get(table);
			HashSet<String> insertIdSet= new HashSet<>(16);
			if(insertIDs != null){
				for (Map.Entry<Long,Long> id : insertIDs.entrySet()) {
					// Each pair is rendered as "old -> new", for example "101 -> 5001"; since a
					// HashSet holds them, the joined order is arbitrary.
					insertIdSet.add(StringUtils.join(new Serializable[]{id.getKey()," -> ",id.getValue()}));
				}
			}
			Object[] insert={StringUtils.join(new String[]{table,"insertIds:",StringUtils.join(insertIdSet.toArray(),",")})};
			logInfos.add(insert);

			//update
			Map<Long,Long> updateIDs = globlaParams.getNeedUpdateNumberMap().get(table);
			HashSet<String> updateIDSet= new HashSet<>(16);
			if(updateIDs != null){
				for (Map.Entry<Long,Long> id : updateIDs.entrySet()) {
					updateIDSet.add(StringUtils.join(new Serializable[]{id.getKey()," -> ",id.getValue()}));
				}
			}
			Object[] update={StringUtils.join(new String[]{table,"updateIds:",StringUtils.join(updateIDSet.toArray(),",")})};
			logInfos.add(update);
		}
	}

	/**
	 * Per-row trace that pairs the row's old fid with its new id, then stores the row's values.
	 */
	public static void doSizeLog(DataModelGlobalParam globlaParams, DataModelInnerParam innerParam,
								 DataModelCurrentLine currentLine, Long currentLineOldFid,
								 List<Object> valueLst, String sqlMark) {
		//影响数据大小的方法打印日志
		if(DataModelCommon.getInstance().isSpecSqlBatch(innerParam.getImportParam())){

			String tableName=currentLine.getTableName();
			// For sqlMark "insert" and table "t_a", the prefix is "insert:t_a:".
			String mark=StringUtils.join(new String[]{sqlMark,":",tableName,":"});
			// Kept as " NewId " when the main-table map has no entry for the old fid.
			String newId=" NewId ";
			if(!currentLine.isUpdate()){
				// The lookup uses the main table's map, not the current table's, keyed by the
				// row's old fid.
				Map<Long, Long> entryMap = globlaParams.getNeedUpdatePKIDMap().get(currentLine.getMainTableName());
				if (entryMap != null && entryMap.get(currentLineOldFid)!= null) {
					newId=StringUtils.join(new Serializable[]{"-insertNewId-",entryMap.get(currentLineOldFid)});
				}
			}
			else {
				Map<Long, Long> entryMap = globlaParams.getNeedUpdateNumberMap().get(currentLine.getMainTableName());
				if (entryMap != null && entryMap.get(currentLineOldFid)!= null) {
					newId=StringUtils.join(new Serializable[]{"-updateDeleteNewId-",entryMap.get(currentLineOldFid)});
				}
			}

			List<Object[]> logInfos = innerParam.getResult().getSqlValues().computeIfAbsent(tableName, k -> new ArrayList<>(16));
			// For example: "insert:t_a:101->-insertNewId-5001".
			Object[] values={StringUtils.join(new Serializable[]{mark,currentLineOldFid,"->",newId})};
			logInfos.add(values);
			// The row's values are stored as a separate array right after their header entry.
			logInfos.add(valueLst.toArray());
		}
	}

	public static void doSizeLog(DataModelInnerParam innerParam, final DataModelCurrentLine currentLine, FieldInfo fieldInfo) {
		if(DataModelCommon.getInstance().isSpecSqlBatch(innerParam.getImportParam())) {
			String fieldName=currentLine.getFieldName();
			List<Object[]> logInfos = innerParam.getResult().getSqlValues().computeIfAbsent(currentLine.getTableName(), k -> new ArrayList<>(16));
			// For example: "t_a-fnumber-FieldDataType:varchar".
			Object[] values={StringUtils.join(new String[]{currentLine.getTableName(),"-",fieldName,"-FieldDataType:",fieldInfo.getDataType()})};
			logInfos.add(values);
		}
	}
}
