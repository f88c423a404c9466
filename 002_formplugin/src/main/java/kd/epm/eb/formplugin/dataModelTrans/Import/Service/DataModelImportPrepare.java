/*
 * Builds the lookup state that a data-model import from a JSON export works against. prepareData
 * creates a DataModelGlobalParam whose maps all start empty. It can optionally hand the template
 * rows to a thread-pool task. It then loads the target model's dimensions and other records from
 * the database when that model exists, fills maps from the JSON, and indexes the dimension member
 * rows. preparePKIDData later uses that state for each form. It maps every JSON row id of a main
 * table either to the id of an existing record with the same number or to a newly generated id.
 * Rows whose number repeats are marked as rubbish. The class keeps no state of its own; everything
 * is read from and written to the DataModelGlobalParam passed in.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildTemplate;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelImportUtil;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * A singleton with no fields, so any number of imports can share the one instance as long as each
 * passes its own DataModelGlobalParam.
 */
public class DataModelImportPrepare {

	/**
	 * Holder idiom: the instance is created when getInstance first touches InnerClass, and the
	 * JVM's class initialization makes that creation happen once.
	 */
	private static class InnerClass {
		private static DataModelImportPrepare instance = new DataModelImportPrepare();
	}

	public static DataModelImportPrepare getInstance() {
		return InnerClass.instance;
	}

	private DataModelImportPrepare() {
	}

	/**
	 * Order matters here. initGlobalParams must run first, because the later steps fetch maps
	 * through getters and write into them; initDimenstionDBMap, for example, calls computeIfAbsent
	 * on getNumberDBMap(). The quote-base indexing runs last, after the DB and JSON maps are
	 * filled.
	 */
	public DataModelGlobalParam prepareData(DataModelImportParam importParam,JSONObject allJsonObject,Map<String, TableEntity> tableEntitys) {
		DataModelGlobalParam globalParams=new DataModelGlobalParam();
		initGlobalParams(globalParams);
		// The rows of t_eb_template from the eb_templateentity form are passed to
		// DMSpecialFeildTemplate.prepareTemplate, together with these same globalParams, in a task
		// submitted through EBThreadPoolExecutor.executeOnce.
		if(importParam.isUseSync()) {
			SyncprePareData(globalParams,allJsonObject);
		}

		initDBMap(globalParams,importParam);
		initJsonMap(globalParams,allJsonObject);
		initQuoteBaseData(tableEntitys, allJsonObject, globalParams);
		return globalParams;
		
	}
	private void SyncprePareData(DataModelGlobalParam globalParam,JSONObject allJsonObject) {
		EBThreadPoolExecutor.executeOnce(() -> {
			JSONArray currentTableData = DataModelReadJsonFile.getInstance().getTableDatasFromJson(allJsonObject,
					"eb_templateentity", "t_eb_template");
			DMSpecialFeildTemplate.getInstance().prepareTemplate(currentTableData,globalParam);
		},"DataModelImportPrepare.SyncprePareData");
	}
	/**
	 * Every map starts empty. jsonDimMemberIsAreadyUsed, templataModels and rubishDatas are
	 * created as concurrent types; the rest are plain HashMaps.
	 */
	private void initGlobalParams(DataModelGlobalParam globalParams) {
		Map<String, Map<Long, Long>> needUpdateNumberMap=new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		Map<String, Map<Long, Long>> needUpdatePKIDMap=new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		Map<String, Map<Long, String>> jsonDimNumberMap=new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);//维度对象
		Map<String, Map<Long, Boolean>> jsonDimNumberIsLeaf=new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);//维度是否是子节点
		ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> jsonDimMemberIsAreadyUsed=new ConcurrentHashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);//维度是否使用
		Map<String, Map<Long, Long>> jsonDimMemberAndParent=new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);//维度与父维度
		List<Map<String, Object>> SpecialMapFromJson=new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);
		Map<String, Map<Long, String>> numberDBMap=new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		Map<String, Map<Long, String>> numberJsonMap=new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		Map<String, Integer> dimenstionDseqMap=new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		Map<Long, String> dimenstionMap=new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		Map<String, Set<Long>> memberJsonMap=new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		ConcurrentHashMap<Long, ITemplateModel> templataModels=new ConcurrentHashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		ConcurrentHashMap<String, Set<Long>> rubishDatas=new ConcurrentHashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		
		globalParams.setNumberDBMap(numberDBMap);
		globalParams.setNumberJsonMap(numberJsonMap);
		globalParams.setDimenstionDseqMap(dimenstionDseqMap);
		globalParams.setJsonDimNumberMap(jsonDimNumberMap);
		globalParams.setJsonDimNumberIsLeaf(jsonDimNumberIsLeaf);
		globalParams.setJsonDimMemberIsAreadyUsed(jsonDimMemberIsAreadyUsed);
		globalParams.setJsonDimParentAndMember(jsonDimMemberAndParent);
		globalParams.setNeedUpdateNumberMap(needUpdateNumberMap);
		globalParams.setNeedUpdatePKIDMap(needUpdatePKIDMap);
		globalParams.setSpecialMapFromJson(SpecialMapFromJson);
		globalParams.setDimenstionMap(dimenstionMap);
		globalParams.setMemberJsonMap(memberJsonMap);
		globalParams.setTemplataModels(templataModels);
		globalParams.setRubishDatas(rubishDatas);

	}
	
	/**
	 * Records one JSON row. For t_eb_dimension it stores dimension id to the lower-cased member
	 * table name, skipping rows that have no FMEMBERTABLE. For tables listed in
	 * DataModelConfig.membertable it adds the row's FID to a set kept per table. Rows of any other
	 * table are ignored.
	 */
	public void putSpecJsonMaps(DataModelGlobalParam globalParams,JSONObject jsonCurLineDate,TableEntity tableEntity) {
		String table=tableEntity.getTableName();
		Set<String> columnNames=tableEntity.getColumns();
		if(table.equalsIgnoreCase("t_eb_dimension")) {
			Map<Long, String> dimenstionMap = globalParams.getDimenstionMap();
			Long FID=IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(jsonCurLineDate, "FID",columnNames));
			String FMEMBERTABLE = DataModelCommon.getInstance().getFieldValueFromJson(jsonCurLineDate, "FMEMBERTABLE",columnNames);
			if(FMEMBERTABLE!=null) {
				dimenstionMap.put(FID, FMEMBERTABLE.toLowerCase());
			}
		}else if(DataModelConfig.membertable.contains(table)) {
			Map<String, Set<Long>> memberJsonMap = globalParams.getMemberJsonMap();
			Long FID=IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(jsonCurLineDate, "FID",columnNames));
			Set<Long> memberSet = memberJsonMap.get(table);
			if(null==memberSet) {
				memberSet=new HashSet<>(16);
				memberJsonMap.put(table.toLowerCase(), memberSet);
			}
			memberSet.add(FID);
		}
	}
	
	/**
	 * For each main table in the form this fills two maps per table. needUpdateNumberMap maps a
	 * JSON id to the existing DB id that has the same number. needUpdatePKIDMap maps every other
	 * JSON id to a new id. The number map is built first: the PKID step skips ids already matched,
	 * and it also skips the duplicates that the number step has just marked as rubbish.
	 */
	public void preparePKIDData(DataModelImportParam importParam,String formId, JSONObject jsonCurFormDate,DataModelGlobalParam globlaParams,Map<String, TableEntity> tableEntitys) {
		if(jsonCurFormDate==null) {
			return ;
		}
		Map<String, Map<Long, Long>> needUpdateNumberMap=globlaParams.getNeedUpdateNumberMap();
		Map<String, Map<Long, Long>> needUpdatePKIDMap=globlaParams.getNeedUpdatePKIDMap();
		for (Map.Entry<String, Object> entry : jsonCurFormDate.entrySet()) {
			String table=entry.getKey().toLowerCase();
			if(entry.getValue()==null) {
				continue;
			}
			DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(table);
			if(dataM==null||dataM.getIsMainTable()==0){
				continue;
			}
			JSONArray jsonCurTableAllDatas=(JSONArray) entry.getValue();
			// The key is lower-cased, the same as the keys getTableEntitys produces, so the lookup
			// finds the entity built for this table.
			Map<Long, Long> numberExistsIds=getToNumberMapByTableName(importParam,tableEntitys.get(table), jsonCurTableAllDatas,globlaParams);
			if(numberExistsIds!=null&&numberExistsIds.size()>0)
				needUpdateNumberMap.put(table, numberExistsIds);
			Map<Long,Long> targetPKIDMap=getToPKIDMapByTableName(importParam,tableEntitys.get(table), jsonCurTableAllDatas,numberExistsIds,globlaParams);
			if(targetPKIDMap!=null&&targetPKIDMap.size()>0)
				needUpdatePKIDMap.put(table, targetPKIDMap);
		}
		
	}

	/**
	 * For t_eb_model only one pair is produced: source model id to target model id, and only when
	 * the target model already exists. Other tables without a number field return null. In
	 * check-only mode no DB query runs and an empty map is returned, but duplicate rows have still
	 * been recorded as rubbish by getUniqueFieldsSetByJson.
	 */
	private Map<Long,Long> getToNumberMapByTableName(DataModelImportParam importParam,TableEntity tableEntity,JSONArray jsonCurTableAllDatas, DataModelGlobalParam globlaParams) {
		String tableName=tableEntity.getTableName();
		Map<Long, Long> returnMap = new HashMap<>(16);
		if(tableName.equalsIgnoreCase("t_eb_model")) {
			if(importParam.isExist())
				returnMap.put(importParam.getFromModelID(), importParam.getToModelID());
		}else {
			String FNUMBER = DataModelTransEnum.getFnumberName(tableName);
			String FID = DataModelTransEnum.getFIDName(tableName);
			if (StringUtils.isEmpty(FNUMBER)) {
				return null;
			}
			Map<String, Long> uniqueFieldsMap=getUniqueFieldsSetByJson(tableEntity,FID,FNUMBER, jsonCurTableAllDatas,globlaParams);
			if(uniqueFieldsMap==null||uniqueFieldsMap.size()==0) {
				return null;
			}
			Set<String> numberSet = DataModelImportPrepareSpecial.getInstance().getNumberSet(uniqueFieldsMap);
			if (!importParam.isOnlyCheckDataValiad()) {
				returnMap=getValiadNumberMaps(uniqueFieldsMap,numberSet,importParam,globlaParams,tableName,FID,FNUMBER);
			}
		}
		return returnMap;
	}

	/**
	 * Reads every record of the table in the target model. When a record's number appears in the
	 * JSON, it pairs the JSON id (resolved by getJsonId) with the record's own FID. A null DataSet
	 * yields an empty map. try-with-resources closes the DataSet even when a row fails.
	 */
	private Map<Long, Long> getValiadNumberMaps(Map<String, Long> uniqueFieldsMap, Set<String> numberSet,
			DataModelImportParam importParam, DataModelGlobalParam globlaParams,String tableName,String FID,String FNUMBER) {
		Map<Long, Long> returnMap = new HashMap<>(16);
		Long modelID = importParam.getToModelID();
		Row dataRow = null;
		try (DataSet dataset = DataModelCommon.getInstance().queryRecordByTableName(modelID, tableName)) {
			if (dataset != null) {
				returnMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
				while (dataset.hasNext()) {
					dataRow = dataset.next();
					String number = DataModelUtil.getUpperOrLowerFieldValue(dataRow.getString(FNUMBER));
					// checkNumberIsExist upper-cases the number before the lookup, so numberSet
					// only matches if it holds upper-case numbers; a null number would throw here.
					if (!checkNumberIsExist(number, numberSet)) {
						continue;
					}
					Long jsonId = DataModelImportPrepareSpecial.getInstance().getJsonId(globlaParams, dataRow, uniqueFieldsMap, tableName, number);
					// Resolved ids of zero or below are treated as "no JSON counterpart" and left
					// out.
					if (jsonId == null || jsonId.compareTo(0l) <= 0) {
						continue;
					}
					returnMap.put(jsonId, dataRow.getLong(FID));
				}
			}
		}
		return returnMap;
	}

	/**
	 * Collects the distinct JSON ids of the table and assigns a target id to each one not already
	 * matched by number and not marked as rubbish. In check-only mode each id maps to itself and
	 * no ids are generated.
	 */
	private Map<Long, Long> getToPKIDMapByTableName(DataModelImportParam importParam,TableEntity tableEntity,JSONArray jsonCurTableAllDatas,Map<Long, Long> numberExistsIds, DataModelGlobalParam globlaParams) {
		String tableName=tableEntity.getTableName();
		String FID = DataModelTransEnum.getFIDName(tableName);
		Set<Long> ids=getIdSetByJson(tableEntity,FID,jsonCurTableAllDatas);
		if(ids==null||ids.size()==0) {
			return null;
		}
		Map<Long,Long> returnMap=new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// One new id is generated per distinct JSON id, even though some of them are skipped
		// below. The counter i only advances for ids that are actually assigned. For example, with
		// 5 ids of which 2 are matched by number and 1 is rubbish, 5 ids are generated and only
		// globalIds[0] and globalIds[1] are used. In check-only mode the one-element array is
		// never indexed.
		long[] globalIds = importParam.isOnlyCheckDataValiad()?new long[1]: DBServiceHelper.genLongIds(tableName, ids.size());
		int i=0;
		for(Long id:ids) {
			if((numberExistsIds!=null&&numberExistsIds.containsKey(id))||DataModelImportUtil.isRubishData(tableName, id, globlaParams)) {
				continue;
			}
			if(importParam.isOnlyCheckDataValiad()) {
				returnMap.put(id, id);
			}else {
				returnMap.put(id, globalIds[i]);
				i++;
			}
		}
		return returnMap;
	}
	/**
	 * Maps each row's unique key to its FID. The key is the normalized number, adjusted by
	 * getUniqueFieldsKeyByJson. The first row for a key wins. A later row with the same key, or a
	 * row already flagged as rubbish, is added to this table's rubbish set instead. For example,
	 * rows with fid 1 and fid 2 that share number A keep 1 and mark 2.
	 */
	private Map<String, Long> getUniqueFieldsSetByJson(TableEntity tableEntity,String fidName,String fNumberName,JSONArray jsonCurTableAllDatas, DataModelGlobalParam globlaParams) {
		Map<String, Long> returnMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// computeIfAbsent returns the set held in globalParams, so the additions below are visible
		// to isRubishData and to later steps.
		Set<Long> rubishDatas=globlaParams.getRubishDatas().computeIfAbsent(tableEntity.getTableName(), k -> new HashSet<>(16));
		for (Object js : jsonCurTableAllDatas) {
			JSONObject curLineData=((JSONObject) js);
			// Rows that are empty or carry a fathertable key are skipped. getIdSetByJson and
			// initQuoteBaseData use the same filter, so all three see the same rows.
			if(null==curLineData||curLineData.size()<=0||curLineData.containsKey("fathertable")) {
				continue;
			}
			String uniqueFieldsKey=DataModelUtil.getUpperOrLowerFieldValue(curLineData.getString(fNumberName));
			uniqueFieldsKey = DataModelImportPrepareSpecial.getInstance().getUniqueFieldsKeyByJson(
					globlaParams, uniqueFieldsKey,tableEntity,curLineData);
			Long fid = curLineData.getLong(fidName);
			if(DataModelImportUtil.isRubishData(tableEntity.getTableName(), fid, globlaParams)||(returnMap.containsKey(uniqueFieldsKey))) {
				rubishDatas.add(fid);
			}else {
				returnMap.put(uniqueFieldsKey, fid);
			}
			
		}
		return returnMap;
	}
	
	/**
	 * Indexes one member row into three per-table maps, creating each map on first use: id to
	 * number, id to leaf flag, and parent id to member id.
	 */
	private void initQuoteBaseDataMap(JSONObject curLineData,TableEntity tableEntity, DataModelGlobalParam globlaParams) {
		String table=tableEntity.getTableName();
		Map<Long, String> dimNumbers = globlaParams.getJsonDimNumberMap().get(table);
		if (dimNumbers == null) {
			dimNumbers = new HashMap<>(16);
			globlaParams.getJsonDimNumberMap().put(table, dimNumbers);
		}
		Map<Long, Boolean> stringBooleanMap = globlaParams.getJsonDimNumberIsLeaf().get(table);
		if (stringBooleanMap == null) {
			stringBooleanMap = new HashMap<>(16);
			globlaParams.getJsonDimNumberIsLeaf().put(table, stringBooleanMap);
		}
		Map<Long, Long> dimMemberAndParent = globlaParams.getJsonDimParentAndMember().get(table);
		if (dimMemberAndParent == null) {
			dimMemberAndParent = new HashMap<>(16);
			globlaParams.getJsonDimParentAndMember().put(table, dimMemberAndParent);
		}
		Long fid = IDUtils
				.toLong(DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FID", tableEntity.getColumns()));
		String fnumber = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FNUMBER",
				tableEntity.getColumns());
		String fisleaf = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FISLEAF",
				tableEntity.getColumns());
		Long fparentid = IDUtils.toLong(
				DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FPARENTID", tableEntity.getColumns()));
		Long fdimensionId = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(curLineData,
				"FDIMENSIONID", tableEntity.getColumns()));
		//自定义维度成员编码后附加维度ID
		dimNumbers.put(fid,
				fnumber + (table.equalsIgnoreCase("t_eb_structofdefined") ? "!" + fdimensionId : ""));
		// The leaf flag is true only when FISLEAF equals 1, ignoring case.
		stringBooleanMap.put(fid, fisleaf.equalsIgnoreCase("1"));
		// The map is keyed by parent id, so when a parent has several children only the last child
		// read remains.
		dimMemberAndParent.put(fparentid, fid);
	}


	private boolean checkNumberIsExist(String number, Set<String> numberSet) {
		return numberSet.contains(number.toUpperCase());
	}
	    
	/**
	 * Returns null for tables that are unknown or not main tables. Otherwise it returns the
	 * distinct FIDs of the usable rows; the set removes repeated ids.
	 */
	private Set<Long> getIdSetByJson(TableEntity tableEntity,String fidName,JSONArray jsonCurTableAllDatas) {
		String tableName=tableEntity.getTableName();
		DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(tableName);
		if(dataM==null){
			return null;
		}
		if(dataM.getIsMainTable()==0){
			return null;
		}
		Set<Long> ids=new HashSet<>(DataModelConstant.ARRAYDEFAULTSIZE);
		for (Object js : jsonCurTableAllDatas) {
			JSONObject jsonbj = ((JSONObject) js);
			if(null==jsonbj||jsonbj.size()<=0||jsonbj.containsKey("fathertable")) {
				continue;
			}
			ids.add(jsonbj.getLong(fidName));
		}
		return ids;
		
	}
	
	/**
	 * Database maps are loaded only when the target model already exists. For a new model they
	 * remain empty.
	 */
	private void initDBMap(DataModelGlobalParam globalParams,DataModelImportParam importParam) {
		if(!importParam.isExist()) {
			return;
		}
		initDimenstionDBMap(globalParams, importParam.getToModelID());
		DataModelConfig.getInstance().initMapFromDB(globalParams,importParam.getToModelID());
	}

	/**
	 * Maps each dimension id to its normalized number under the key t_eb_dimension. It also
	 * records the highest dseq and the highest fieldmapped number. Both start at 0, so a model
	 * without dimensions stores 0 for each.
	 */
	private void initDimenstionDBMap(DataModelGlobalParam globalParams,Long modelID) {
		QFilter qFilter = new QFilter("model", "=", modelID);
		DynamicObjectCollection list = QueryServiceHelper.query("epm_dimension",
				"id,number,dseq,version,shortnumber,fieldmapped", qFilter.toArray());
		int maxSeq = 0;
		int maxFieldMapping = 0;
		Map<Long, String> dimenstionDBMap=globalParams.getNumberDBMap().computeIfAbsent("t_eb_dimension", k -> new HashMap<>(16));
		for (DynamicObject dim : list) {
			dimenstionDBMap.put(dim.getLong("id"), DataModelUtil.getUpperOrLowerFieldValue(dim.getString("number")));
			Integer dseq = dim.getInt("dseq");
			if (dseq != null && dseq > maxSeq)
				maxSeq = dseq;
			String fieldMapping = dim.getString("fieldmapped");
			if (!StringUtils.isEmpty(fieldMapping)) {
				// Every occurrence of dim is removed and the rest is parsed. For example, dim3 and
				// dim7 give a maximum of 7. A value that is not numeric after the removal throws
				// NumberFormatException.
				Integer mapping = Integer.valueOf(fieldMapping.replaceAll("dim", ""));
				if (mapping != null && mapping > maxFieldMapping)
					maxFieldMapping = mapping;
			}
		}
		Map<String,Integer> dimenstionDseqMap=globalParams.getDimenstionDseqMap();
		dimenstionDseqMap.put("t_eb_dimension_seq", maxSeq);
		dimenstionDseqMap.put("t_eb_dimension_fieldmapping", maxFieldMapping);
	}
	
	/**
	 * Walks the forms of every main table for the default output type. It indexes each usable row
	 * of the member tables into the quote-base maps, and forms absent from the JSON are skipped.
	 */
	private void initQuoteBaseData(Map<String, TableEntity> tableEntitys,JSONObject allJsonObject, DataModelGlobalParam globlaParams){
        List<String> dimFormIds = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());
        for (String strEntityName : dimFormIds) {
            JSONObject entityData = DataModelReadJsonFile.getInstance().getFormDatasFromJson(allJsonObject,strEntityName);
            if(entityData==null){
            	continue;
            }
           	for (Map.Entry<String, Object> entry : entityData.entrySet()) {
        		String table=entry.getKey().toLowerCase();
        		DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(table);
        		if(dataM==null||dataM.getIsMainTable()==0){
                    continue;
                }
        		if (!DataModelConfig.membertable.contains(table)) {
					continue;
				}
        		
        		JSONArray jsonCurTableAllDatas=(JSONArray) entry.getValue();
                if(jsonCurTableAllDatas==null){
                    // A null table array skips only this table; later tables and forms are still
                    // read.
                    continue;
                }
                for (Object js : jsonCurTableAllDatas) {
                	JSONObject curLineData=((JSONObject) js);
                	if(null==curLineData||curLineData.size()<=0||curLineData.containsKey("fathertable")) {
    					continue;
    				}
					// tableEntitys must contain an entry for every member table present in the
					// JSON; the entity's table name and columns are read inside
					// initQuoteBaseDataMap.
					initQuoteBaseDataMap(curLineData,tableEntitys.get(table), globlaParams);
				}
        		
            }
        }
	}
	
	/**
	 * The filling itself is done by DataModelConfig.initMapFromJSON on the shared globalParams.
	 */
	private void initJsonMap(DataModelGlobalParam globlaParams, JSONObject allJsonObject) {
		DataModelConfig.getInstance().initMapFromJSON(globlaParams,allJsonObject);
		
	}

	/**
	 * Builds one TableEntity per table of a form, keyed by the lower-cased table name; names that
	 * differ only in case replace one another. A null form gives an empty map. Each value is cast
	 * to JSONArray, so a value that is not an array throws ClassCastException.
	 */
	public Map<String,TableEntity> getTableEntitys(JSONObject jsonFormData) {
		Map<String,TableEntity> returns=new HashMap<>(16);
		if (jsonFormData == null) {
			return returns;
		}
		for (Map.Entry<String, Object> entry : jsonFormData.entrySet()) {
			String table=entry.getKey().toLowerCase();
			JSONArray jsonCurTableAllDatas=(JSONArray) entry.getValue();
			TableEntity tableEntity = DataModelCommon.getInstance().getTableEntity(table,jsonCurTableAllDatas);
			returns.put(table, tableEntity);
		}
		return returns;
	}

}
