/*
 * Per-run store that the control code fills and reads. It holds field-name sets, an optional
 * write-off handler, source business units, an upstream id, and caches of models, scenario
 * versions and model members. The sets and caches are returned directly, so callers add to them in
 * place. Model members are the exception: they are read through an unmodifiable view and written
 * only through addModelMembers.
 */
package kd.epm.eb.control.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.face.IDataManager;
import kd.epm.eb.control.face.IWriteOff;

public class DataManagerImpl implements IDataManager, Serializable{

	private static final long serialVersionUID = 1679881657282202972L;

	/**
	 * Returned by reference and never reset, so names added by one caller stay for the rest of the
	 * run.
	 */
	private Set<String> applyFields = new HashSet<>();
	
	@Override
	public Set<String> getApplyFields() {
		return applyFields;
	}
	
	private Set<String> occApplyFields = new HashSet<>();
	
	@Override
	public Set<String> getOccApplyFields() {
		return occApplyFields;
	}
	
	private Set<String> exeApplyFields = new HashSet<>();
	
	@Override
	public Set<String> getExeApplyFields() {
		return exeApplyFields;
	}
	
	private IWriteOff writeOff = null;
	

	@Override
	public boolean hasWriteOff() {
		// Becomes true once setWriteOff is given a non-null handler.
		return getWriteOff() != null;
	}
	
	@Override
	public void setWriteOff(IWriteOff writeOff) {
		this.writeOff = writeOff;
	}
	
	@Override
	public IWriteOff getWriteOff() {
		return writeOff;
	}
	
	private Map<String, HashSet<Long>> source = null;
	@Override
	public void setSourceBizUnit(Map<String, HashSet<Long>> source) {
		this.source = source;
	}
	
	@Override
	public Map<String, HashSet<Long>> getSourceBizUnit() {
		return source;
	}
	
	/**
	 * 上游id
	 */
	private String upstreamId = null;
	
	

	@Override
	public void setUpstreamId(String upstreamId) {
		this.upstreamId = upstreamId;
	}
	
	@Override
	public String getUpstreamId() {
		return upstreamId;
	}
	
	/**
	 * A ConcurrentHashMap rejects null keys and values, so callers cannot cache a null model under
	 * an id.
	 */
	private Map<Long, BizModel> models = new ConcurrentHashMap<>(); 
	
	@Override
	public Map<Long, BizModel> getModel() {
		return models;
	}
	
	private Map<String, DynamicObject> scenVersion = new ConcurrentHashMap<>();
	
	@Override
	public Map<String, DynamicObject> getScenVersion() {
		return scenVersion;
	}
	
	//模型Id:维度parentId：number：name
	private Map<Long, Map<String, Map<String, Map<String, Object>>>> modelMembers = new ConcurrentHashMap<>(); 
	
	@Override
	public Map<Long, Map<String, Map<String, Map<String, Object>>>> getModelMembers(){
		// The view is live and reflects later addModelMembers calls, but only the outer level is
		// read-only: the nested maps can still be changed.
		return Collections.unmodifiableMap(modelMembers);
	}
	
	/**
	 * 维度成员，示例：{部门：{父节点1：{部门1：属性1}}}
	 * 属性和具体的值
	 * modelId : modelMembers{parentFieldNumber_dimNumber : number : {"parentNumber:parent3","name":"name3"}}
	 * @param modelId
	 * @param members
	 */
	@Override
	public void addModelMembers(Long modelId, Map<String, Map<String, Map<String, Object>>> members) {
		// A null model id is ignored. Adding the same id again replaces the earlier members, and
		// null members would throw NullPointerException from the concurrent map.
		if(modelId != null) {
			this.modelMembers.put(modelId, members);
		}
	}
	
}
