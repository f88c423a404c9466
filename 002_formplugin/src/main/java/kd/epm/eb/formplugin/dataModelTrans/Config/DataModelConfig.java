/*
 * Holds a process-wide singleton with fixed table and column-name sets used when moving data-model
 * records. It also builds per-table maps from record ID to number inside a DataModelGlobalParam:
 * one set from the database and one from a JSON payload. initMapFromDB and initMapFromJSON fill
 * those maps, and getUniqueFieldKeyNumber reads them back to turn an ID held in a view, dimension
 * or business-model field into a number. Both fill paths write through getNumberDBMap() and
 * getNumberJsonMap(), so those outer maps must already be set on the parameter object before
 * either call.
 */
package kd.epm.eb.formplugin.dataModelTrans.Config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

/**
 * The static sets use case-sensitive lookups, so column names must be upper-cased before a
 * contains check, matching how the entries are written.
 */
public class DataModelConfig {

	/**
	 * 系统内的共同字段,字段名为大写,用于做缓快速判断赋值
	 */
	public static final Set<String> changeDateFields = Sets.newHashSet("FMODIFYTIME","FCREATETIME","FMODIFYDATE","FCREATEDATE",
			"FENDMODIFYTIME","FSCOPEMODIFYTIME");
	
	//此处为get 默认时间
	public static final Set<String> defaultDateFields = Sets.newHashSet("FSTARTDATE", "FBEGINDATE", "FENDDATE", "FEFFECTIVEDATE", "FEFFDATE", "FEXPDATE", "FDISABLEDATE", "FSTARTTIME",
			"FENDTIME", "FINVESTDATE", "FCHANGEDATE", "FBEGINTIME", "FDEADLINE", "FBUDGETDATE", "FDATEOFSTART", "FDATEOFEND", 
			"FAUDITDATE", "FCREATEDATEFIELD", "FMODIFYDATEFIELD", "FRELATIONDATE","FLASTSYNCDATE","FSYNCDATE","FSYNCMODIFYDATE");
	
	//默认用户字段参数
	public static final Set<String> defaultUserFields = Sets.newHashSet("FCREATORID", "FMODIFIERID","FCREATERID",
			"FMODIFIERFIELD","FCREATER","FMODIFIER","FASSIGNERID","FEXECUTORID","FENDMODIFIER","FSCOPEMODIFIER");
	
	//用户字段中,不能修改为当前用户的参数
	public static final Set<String> noUpdateUserFields = Sets.newHashSet("FCREATORID","FCREATERID","FCREATER");
	
	/**
	 * Lower-case table names, unlike the upper-case column sets above, so a lookup with
	 * "T_EB_STRUCTOFENT" would not match.
	 */
	public static final Set<String> membertable =  
			Sets.newHashSet("t_eb_structofent","t_eb_structofaccount","t_eb_structoffy","t_eb_structofperiod","t_eb_structofbperiod",
					"t_eb_structofversion","t_eb_structofcurrency","t_eb_structofaudittrial","t_eb_structofchangetype","t_eb_structoficentity",
					"t_eb_structofdatetype","t_eb_structofmetric","t_eb_structofdefined");
	
	//子表及其对应的父表关联字段
	private Map<String, String> subTableRelateTables = new HashMap<String,String>(16);
	
	//特殊表及其需要特殊处理的字段
	private Map<String, Set<String>> speicalFormId = new HashMap<String,Set<String>>(16);
	
	
	/**
	 * Holder class: the JVM creates the instance, and so runs initGlobalVar, once on the first
	 * getInstance call. Class initialization makes this thread-safe without locking.
	 */
	private static class InnerClass{
		private static DataModelConfig instance = new DataModelConfig();
	}
	
	
	public static DataModelConfig getInstance() {
		return InnerClass.instance;
	}
	
	
	/**
	 * Returns the live map, not a copy, so a caller's put or remove changes what every later user
	 * of the singleton sees.
	 */
	public Map<String, String> getSubTableRelateTables(){
		return subTableRelateTables;
	}
	
	
	public Map<String, Set<String>> getSpeicalFormId() {
		return speicalFormId;
	}
	
	
	private DataModelConfig() {
		//初始化全局数据
		initGlobalVar();
	}


	/**
	 * initGlobalVar: 初始化全局数据
	 */
	private void initGlobalVar() {
		
		subTableRelateTables.put("t_eb_entitynamerecord", "FENTITYID");
		subTableRelateTables.put("t_eb_dimpropertysetting", "FID");
		subTableRelateTables.put("t_eb_dimpropertyentry", "FENTRYID");//相当于关联到属性表
		subTableRelateTables.put("t_eb_analyzeschemecols", "FENTRYID");
		subTableRelateTables.put("t_eb_custompropertyvalue", "FID");
		
		// Both tables are also in membertable, and every listed column also appears in
		// defaultDateFields.
		speicalFormId.put("t_eb_structofbperiod", Sets.newHashSet("FSTARTDATE","FENDDATE","FSYNCDATE"));
		speicalFormId.put("t_eb_structofperiod",Sets.newHashSet("FSTARTDATE","FENDDATE"));
		
	}


	/**
	 * getUniqueFieldKeyNumber: 获取关联表字段number
	 */
	public String getUniqueFieldKeyNumber(DataModelGlobalParam globlaParams,Long Id,String field,boolean fromDB) {
		
		// Only the inner map for the requested field and source is dereferenced, so that one must
		// exist before the call; maps for the other fields may be absent.
		Map<Long, String> viewJsonMap = globlaParams.getNumberJsonMap().get("t_eb_dimensionview");
		Map<Long, String> viewDBMap = globlaParams.getNumberDBMap().get("t_eb_dimensionview");
		Map<Long, String> dimenstionJsonMap = globlaParams.getNumberJsonMap().get("t_eb_dimension");
		Map<Long, String> dimenstionDBMap = globlaParams.getNumberDBMap().get("t_eb_dimension");
		Map<Long, String> bizModelJsonMap = globlaParams.getNumberJsonMap().get("t_eb_businessmodel");
		Map<Long, String> bizModelDBMap = globlaParams.getNumberDBMap().get("t_eb_businessmodel");
		
		String number = "";
		// Only FVIEWID, FDIMENSIONID and FBIZCTRLRANGEID pick a table; any other field falls to
		// default and yields "". Example: FVIEWID with fromDB true and Id 5 reads
		// viewDBMap.get(5).
		switch (field) {
		case "FVIEWID":
			number = fromDB ? viewDBMap.get(Id) : viewJsonMap.get(Id);
			break;
		case "FDIMENSIONID":
			number  = fromDB ? dimenstionDBMap.get(Id) : dimenstionJsonMap.get(Id);
			break;
		case "FBIZCTRLRANGEID":
			number = fromDB ? bizModelDBMap.get(Id) : bizModelJsonMap.get(Id);
			break;
		default:
			break;
		}
		// An unknown ID also gives "", never null. A found number is upper-cased with the default
		// locale, e.g. "v01" becomes "V01", so database and JSON numbers that differ only in case
		// compare equal.
		return number == null ? "" : number.toUpperCase(Locale.getDefault());
	}
	
	
	/**
	 * initMapFromDB: 初始化数据库中的记录
	 */
	public void initMapFromDB(DataModelGlobalParam globalParams,Long modelID) {
		
		// Only the view and business-model maps are filled from the database. computeIfAbsent
		// reuses an existing inner map, so repeated calls add entries rather than replace the map.
		initMapFromDB(globalParams,modelID,"eb_dimensionview",
				globalParams.getNumberDBMap().computeIfAbsent("t_eb_dimensionview", k -> new HashMap<>(16)));
		
		initMapFromDB(globalParams,modelID,"eb_businessmodel",
				globalParams.getNumberDBMap().computeIfAbsent("t_eb_businessmodel", k -> new HashMap<>(16)));
		
	}


	/**
	 * initMapFromDB: 查询模型下指定表单的id与number
	 */
	private void initMapFromDB(DataModelGlobalParam globalParams, Long modelID,String formId,Map<Long, String> dbMap) {
		QFilter qFilter = new QFilter("model","=",modelID);
		DynamicObjectCollection list = QueryServiceHelper.query(formId, "id,number",qFilter.toArray());
		// Each number passes through DataModelUtil.getUpperOrLowerFieldValue before storing; a
		// later row with the same id overwrites an earlier one.
		list.forEach(view -> dbMap.put(view.getLong("id"),
				DataModelUtil.getUpperOrLowerFieldValue(view.getString("number"))));
		
		// ID 0 resolves to "0" rather than to the "" returned for unknown IDs.
		dbMap.put(0L, "0");
	}
	
	

	/**
	 * initMapFromJSON: 初始化Json中记录
	 */
	public void initMapFromJSON(DataModelGlobalParam globalParams,JSONObject allJsonObject) {
		
		// Unlike the database path, this also fills the t_eb_dimension map, taken from the
		// epm_dimension form.
		initMapFromJSON(globalParams,allJsonObject,"epm_dimension","t_eb_dimension");
		
		initMapFromJSON(globalParams,allJsonObject,"eb_dimensionview","t_eb_dimensionview");
		
		initMapFromJSON(globalParams,allJsonObject,"eb_businessmodel","t_eb_businessmodel");
		
	}


	/**
	 * initMapFromJSON: 读取Json中指定表的id与number
	 */
	private void initMapFromJSON(DataModelGlobalParam globalParams, JSONObject allJsonObject,String formId,String tableName) {
		
		JSONArray jsonCurTableAllDatas = DataModelReadJsonFile.getInstance().getTableDatasFromJson(allJsonObject, formId, tableName);
		
		// A payload without this table leaves its map untouched and adds no 0 entry.
		if (jsonCurTableAllDatas == null) {
			return;
		}
		TableEntity tableEntity = DataModelCommon.getInstance().getTableEntity(tableName, jsonCurTableAllDatas);
		Map<Long, String> globalParamsMap = globalParams.getNumberJsonMap().computeIfAbsent(tableName, k -> new HashMap<>(16));
		Iterator jt = jsonCurTableAllDatas.iterator();
		while (jt.hasNext()) {
			JSONObject curLineData = (JSONObject) jt.next();
			if(null == curLineData || curLineData.size() <= 0 ) {
				continue;
			}
			// Rows carrying a fathertable key are not recorded as id-number pairs.
			if (curLineData.containsKey("fathertable")) {
				continue;
			}
			
			//获取字段
			Set<String> columnNames = tableEntity.getColumns(); 
			Long fid = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FID", columnNames));
			String fnumber = DataModelCommon.getInstance().getFieldValueFromJson(curLineData,
					"FNUMBER", columnNames);
			// The number is stored as read; getUniqueFieldKeyNumber upper-cases it on lookup.
			globalParamsMap.put(fid, fnumber);
		}
		// Added after the rows, so it replaces any row whose FID converted to 0.
		globalParamsMap.put(0L, "0");
	}
}
