/*
 * Holds the context of one budget control check: business model, org unit, business time, stats
 * and a process map. Whether logging is needed is read once, at construction. The parent org ids
 * are looked up on first request and cached. copy gives a new holder for another business model
 * that shares everything else except the cached parent ids.
 */
package kd.epm.eb.control.impl.model;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OrgUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;

/**
 * 解析数据
 * 
 *
 */
//region 数据
public class BgControlData {
	
	//业务模型
	private BizModel bizModel;
	//超标组织
	private BizOrgUnit bizOrgUnit;
	//日期
	private Date bizTime;
	
	public BizModel getBizModel() {
		return bizModel;
	}
	public void setBizModel(BizModel bizModel) {
		this.bizModel = bizModel;
	}
	public BizOrgUnit getBizOrgUnit() {
		return bizOrgUnit;
	}
	
	public Date getBizTime() {
		return bizTime;
	}

	private Map<String,Object> process = null;
	private LogStats stats = null;
	public void setProcess(Map<String,Object> process){
		this.process = process;
	}
	public Map<String, Object> getProcess(){
		return this.process;
	}
	public LogStats getStats(){
		return this.stats;
	}
	
	private boolean isNeedLog = false;
	public boolean isNeedLog(){
		return this.isNeedLog;
	}
	//orgIds 父组织树
	private Set<Long> parentIds;
	/**
	 * isNeedLog is fixed when the object is built, so later changes to the logging setting do not
	 * reach an existing instance.
	 */
	public BgControlData(BizModel bizModel, BizOrgUnit bizOrgUnit,Date bizTime,LogStats stats) {
		this.bizModel = bizModel;
		this.bizOrgUnit = bizOrgUnit;
		this.bizTime = bizTime;
		this.stats = stats;
		this.isNeedLog = BgControlLogUtils.isNeedLog();
	}
	
	
	/**
	 * 找到所有的父组织
	 */
	public Set<Long>  getParentIds(){
		
		// Returns null, not an empty set, when there is no org unit or its id is null or 0.
		if(getBizOrgUnit() == null || getBizOrgUnit().getId() == null || getBizOrgUnit().getId() == 0){
			return null;
		}
		
		// The lookup runs once and is cached; if it returns null, the next call runs it again.
		if(parentIds == null ) {		// TODO 是否需要区分组织视图？
			parentIds = OrgUtils.getParentIds("bos_org_structure",getBizOrgUnit().getOrgId(), true, OrgViewTypeEnum.IS_ORGUNIT);
		}
		
		return parentIds;
	}
	
	/**
	 * 获取新对象并设定主对象值
	 * @param bizModel 新对象的业务模型
	 */
	public BgControlData copy(BizModel bizModel){
		// The process map is passed by reference, so the copy and the original share one map;
		// parent ids are not copied and are looked up again.
		BgControlData clone = new BgControlData(bizModel,getBizOrgUnit(),getBizTime(),getStats());
		clone.setProcess(getProcess());
		return clone;
	}
	
}
//endregion
