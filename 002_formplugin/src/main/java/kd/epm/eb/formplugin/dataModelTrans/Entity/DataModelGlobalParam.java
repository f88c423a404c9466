/*
 * Shared state passed through an export or import run, holding only field references and
 * accessors. DataModelConfig writes ID-to-number maps into NumberDBMap and NumberJsonMap and reads
 * them back to resolve reference fields. The other maps record ID remappings, data to delete, and
 * parent, leaf and usage details of dimension members read from JSON. No field is initialized
 * here, so every getter returns null until its setter has run, and each setter keeps the caller's
 * object itself.
 */
package kd.epm.eb.formplugin.dataModelTrans.Entity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 该类为数据模型对应版本值的全局参数记录,在导出导入时做为全局参数
 */
public class DataModelGlobalParam {

	/**
	 *在导入时,记录数据库中已经存在的记录,当Json中存在时.记录主键在Json主表中更新后的ID值
	 * 比如:存在于数据库中ID为:1的记录,在Json中ID也为:1,此时好在数据库的ID为2,记录为(1,2);<tableName,Map<jsonID,DBID>>
	 */
	private Map<String,Map<Long,Long>> needUpdateNumberMap;
	
	/**
	 *在导入时,记录数据库表中需要更新关联的关联键: <tableName,Map<xxID,DBID>>
	 *比如:某个子表的ID更新了，那么需要从此处查找到Map<xxFJsonID,xxDBID>.更新到当前表的XXID属性也由xxFJsonID变为xxDBID.
	 * 这样对于表中关联的需要更新的所有ID,都变化了
	 */
	private Map<String,Map<Long,Long>> needUpdatePKIDMap;
	
	/**
	 * 此处为了记录主表形式如: tables/epm_dimension/t_eb_xxx表数据中,是否存在当前模型外,需要删除的数据,因为对应的父表json中不存在
	 * <tableName,Ids>
	 */
	private ConcurrentHashMap<String,Set<Long>> rubishDatas;
	
	
	/* =====================================处理Json参数================================================= */
	//基础数据id,number  <tableName,Map<ID,number>>
	private Map<String,Map<Long,String>> jsonDimNumberMap;
	
	//一些特殊表,需要删除数据,只能先声明一个变量,存放这些特殊数据,这里只考虑删除,不考虑更新.
	//格式：<map=[文本块ID:文本块JSON]>
	private List<Map<String,Object>> specialMapFromJson;
	
	//记录Json中维度是否为叶子节点  Map<key: 模型ID_维度编码, value : 是否是叶子节点的Map>
	private Map<String,Map<Long,Boolean>> jsonDimNumberIsLeaf;
	
	//记录Json成员是否被作为父级,使用,如果是,且自身又有父级的,则需要父级一直向上查找返回到最上一级的Map
	// Map<key:模型ID_维度编码,value : 该维度成员被作为父级使用的成员的Map>
	private ConcurrentHashMap<String,CopyOnWriteArraySet<Long>> jsonDimMemberIsAreadyUsed;

	//记录Json数据时父子关系 Map<key:模型ID_维度编码,Map<key:子成员,value:父成员>>
	private Map<String,Map<Long,Long>> jsonDimParentAndMember;
	
	
	/* =====================================处理DB与Json参数================================================= */
	//当前环境中的 维度数据ID,number
	private Map<Long,String> dimenstionMap;
	
	//当前环境中的基础数据 Map<维度编码,成员记录>
	private Map<String,Set<Long>> memberJsonMap;
	
	//当前环境中的维度表,对应的 顺序,
	private Map<String,Integer> dimenstionDseqMap;
	
	
	

	//<维度,表id,number>  
	//比如<t_eb_dimension,<1,FNUMBER>>
	private Map<String,Map<Long,String>> NumberDBMap;
	
	
	/* Json中关联字段对应的number <维度,表id,number>>*/
	private Map<String,Map<Long,String>> NumberJsonMap;
	
	//模板缓存
	private ConcurrentHashMap<Long,ITemplateModel> templataModels;
	
	
	
	public Map<String, Map<Long, Long>> getNeedUpdateNumberMap() {
		return needUpdateNumberMap;
	}


	public void setNeedUpdateNumberMap(Map<String, Map<Long, Long>> needUpdateNumberMap) {
		this.needUpdateNumberMap = needUpdateNumberMap;
	}


	/**
	 * Returns the same map object the setter stored, so callers fill it in place.
	 */
	public Map<String, Map<Long, Long>> getNeedUpdatePKIDMap() {
		return needUpdatePKIDMap;
	}


	public void setNeedUpdatePKIDMap(Map<String, Map<Long, Long>> needUpdatePKIDMap) {
		this.needUpdatePKIDMap = needUpdatePKIDMap;
		
	}

	
	/**
	 * One of three fields with concurrent collection types, along with jsonDimMemberIsAreadyUsed
	 * and templataModels. Only the outer map is concurrent here, since the inner Set type is left
	 * open. The remaining fields are plain Map or List references whose thread safety depends on
	 * the objects passed to the setters.
	 */
	public ConcurrentHashMap<String, Set<Long>> getRubishDatas() {
		return rubishDatas;
	}


	public void setRubishDatas(ConcurrentHashMap<String, Set<Long>> rubishDatas) {
		this.rubishDatas = rubishDatas;
	}


	public Map<String, Map<Long, String>> getJsonDimNumberMap() {
		return jsonDimNumberMap;
	}


	public void setJsonDimNumberMap(Map<String, Map<Long, String>> jsonDimNumberMap) {
		this.jsonDimNumberMap = jsonDimNumberMap;
	}


	public List<Map<String, Object>> getSpecialMapFromJson() {
		return specialMapFromJson;
	}


	public void setSpecialMapFromJson(List<Map<String, Object>> specialMapFromJson) {
		this.specialMapFromJson = specialMapFromJson;
	}


	public Map<String, Map<Long, Boolean>> getJsonDimNumberIsLeaf() {
		return jsonDimNumberIsLeaf;
	}


	public void setJsonDimNumberIsLeaf(Map<String, Map<Long, Boolean>> jsonDimNumberIsLeaf) {
		this.jsonDimNumberIsLeaf = jsonDimNumberIsLeaf;
	}


	/**
	 * Both levels are concurrent: a ConcurrentHashMap of CopyOnWriteArraySet, so members can be
	 * added under one key while other threads iterate over a snapshot.
	 */
	public ConcurrentHashMap<String,CopyOnWriteArraySet<Long>> getJsonDimMemberIsAreadyUsed() {
		return jsonDimMemberIsAreadyUsed;
	}


	public void setJsonDimMemberIsAreadyUsed(ConcurrentHashMap<String,CopyOnWriteArraySet<Long>> jsonDimMemberIsAreadyUsed) {
		this.jsonDimMemberIsAreadyUsed = jsonDimMemberIsAreadyUsed;
	}


	public Map<String, Map<Long, Long>> getJsonDimParentAndMember() {
		return jsonDimParentAndMember;
	}


	public void setJsonDimParentAndMember(Map<String, Map<Long, Long>> jsonDimParentAndMember) {
		this.jsonDimParentAndMember = jsonDimParentAndMember;
	}


	public Map<Long,String> getDimenstionMap() {
		return dimenstionMap;
	}


	public void setDimenstionMap(Map<Long,String> dimenstionMap) {
		this.dimenstionMap = dimenstionMap;
	}


	public Map<String,Set<Long>> getMemberJsonMap() {
		return memberJsonMap;
	}


	public void setMemberJsonMap(Map<String,Set<Long>> memberJsonMap) {
		this.memberJsonMap = memberJsonMap;
	}


	public Map<String, Integer> getDimenstionDseqMap() {
		return dimenstionDseqMap;
	}


	public void setDimenstionDseqMap(Map<String, Integer> dimenstionDseqMap) {
		this.dimenstionDseqMap = dimenstionDseqMap;
	}


	/**
	 * The outer key is a table name such as t_eb_dimensionview. DataModelConfig.initMapFromDB
	 * calls computeIfAbsent on this map, so it must be set to a non-null map first.
	 */
	public Map<String, Map<Long, String>> getNumberDBMap() {
		return NumberDBMap;
	}


	/**
	 * Assigns the field named with a capital N; no this. is needed because the parameter name
	 * differs in case.
	 */
	public void setNumberDBMap(Map<String, Map<Long, String>> numberDBMap) {
		NumberDBMap = numberDBMap;
	}


	/**
	 * DataModelConfig.initMapFromJSON fills this for t_eb_dimension, t_eb_dimensionview and
	 * t_eb_businessmodel, adding a 0 -> "0" entry for each table present in the payload. It too
	 * must be set before that call.
	 */
	public Map<String, Map<Long, String>> getNumberJsonMap() {
		return NumberJsonMap;
	}


	public void setNumberJsonMap(Map<String, Map<Long, String>> numberJsonMap) {
		NumberJsonMap = numberJsonMap;
	}

	/**
	 * This class never fills the cache itself; it only stores and returns the map given to the
	 * setter.
	 */
	public ConcurrentHashMap<Long, ITemplateModel> getTemplataModels() {
		return templataModels;
	}


	public void setTemplataModels(ConcurrentHashMap<Long, ITemplateModel> templataModels) {
		this.templataModels = templataModels;
	}
	
	

}
