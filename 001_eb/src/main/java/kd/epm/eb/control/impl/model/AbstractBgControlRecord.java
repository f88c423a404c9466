/*
 * Stores a budget control record as an insertion-ordered string map, with typed getters and
 * setters over fixed keys. Dimension members, the occurrence period, the requesting org unit and
 * the requesting account are flattened into three keys: "<prefix>.id", "<prefix>.number" and
 * "<prefix>.name". The getters rebuild new Member objects from those keys on each read. Every
 * getter casts the stored value, so a value of the wrong type stored under a key fails with
 * ClassCastException when read. The business model is held in a plain field, outside the map, and
 * takes precedence over the stored model id.
 */
package kd.epm.eb.control.impl.model;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 预算控制维度成员模型
 *
 */
public class AbstractBgControlRecord extends LinkedHashMap<String,Object>{

	private static final long serialVersionUID = 6009665773823475181L;

	/**
	 * Plain field keys; reqorgunit, reqaccount and occperiod below are used only as prefixes for
	 * the .id, .number and .name keys.
	 */
	public final static String FIELD_ID			        = "id";
	public final static String FIELD_MODELID			= "modelid";
	public final static String FIELD_CREATOR			= "creator";
	public final static String FIELD_CREATETIME			= "createtime";
	public final static String FIELD_ENTITYNUMBER	    = "entitynumber";
	public final static String FIELD_BIZID	            = "bizid";
	public final static String FIELD_BIZNUMBER	        = "biznumber";
	public final static String FIELD_OPERATION	        = "operation";
	public final static String FIELD_AMOUNT				= "amount";
	public final static String FIELD_SETRULE            = "settingid";
	public final static String FIELD_REF_BIZID	        = "frefbizid";

	public final static String FIELD_REQORGUNIT	        = "reqorgunit";
	public final static String FIELD_REQACCOUNT	        = "reqaccount";

	public final static String FIELD_ENTRY	            = "entryid";
	public final static String FIELD_OCCPERIOD	        = "occperiod";// 发生期间
	public final static String FIELD_OCCTYPE	        = "occtype";//发生类型
	public final static String FIELD_BGMEMBERJSON	    = "fbgmemberjson";
	

	/**
	 * Kept outside the map, so it never appears among the record's entries or keys.
	 */
	private BizModel bizModel = null;//有需要时进行设置
	public void setBizModel(BizModel bizModel){
		this.bizModel = bizModel;
	}
	public BizModel getBizModel(){
		return this.bizModel;
	}
	
	public void setId(Long id){
		put(FIELD_ID,id);
	}
	public Long getId(){
		return (Long)get(FIELD_ID);
	}
	
	public void setModelId(Long id){
		put(FIELD_MODELID,id);
	}
	/**
	 * A set business model overrides the stored value: after setModelId(5) with a business model
	 * whose id is 8, this returns 8.
	 */
	public Long getModelId(){
		if(getBizModel() != null){
			return getBizModel().getId();
		}
		return (Long)get(FIELD_MODELID);
	}
	
	public void setCreator(Long creator){
		put(FIELD_CREATOR,creator);
	}
	public Long getCreator(){
		return (Long)get(FIELD_CREATOR);
	}
	
	public void setCreateTime(Date date){
		put(FIELD_CREATETIME,date);
	}
	public Date getCreateTime(){
		return (Date)get(FIELD_CREATETIME);
	}
	
	public void setEntityNumber(String entityNumber){
		put(FIELD_ENTITYNUMBER,entityNumber);
	}
	public String getEntityNumber(){
		return (String)get(FIELD_ENTITYNUMBER);
	}
	
	public void setBizId(String bizId){
		put(FIELD_BIZID,bizId);
	}
	public String getBizId(){
		return (String)get(FIELD_BIZID);
	}
	
	public void setRefBizId(String refBizId){
		put(FIELD_REF_BIZID, refBizId);
	}
	public String getRefBizId(){
		return (String)get(FIELD_REF_BIZID);
	}
	
	public void setBizNumber(String bizNumber){
		put(FIELD_BIZNUMBER, bizNumber);
	}
	public String getBizNumber(){
		return (String)get(FIELD_BIZNUMBER);
	}
	
	public void setOperation(String operation){
		put(FIELD_OPERATION, operation);
	}
	
	public String getOperation(){
		return (String)get(FIELD_OPERATION);
	}
	
	/**
	 * An id that IDUtils counts as null is ignored, leaving any earlier entry id in place.
	 */
	public void setEntryId(Long entryId){
		if(IDUtils.isNull(entryId))
			return;
		put(FIELD_ENTRY, entryId);
	}

	/**
	 * Returns 0 rather than null when no entry id is stored.
	 */
	public Long getEntryId(){
		Long entryId = (Long)get(FIELD_ENTRY);
		return entryId != null ? entryId:0;
	}

	public Long getOccPeriodId() {
		return (Long)get(FIELD_OCCPERIOD+".id");
	}

	public String getOccPeriodNumber() {
		return (String)get(FIELD_OCCPERIOD+".number");
	}

	public String getOccPeriodName() {
		return (String)get(FIELD_OCCPERIOD+".name");
	}
	
	/**
	 * A null member writes nothing, so earlier period keys are kept.
	 */
	public void setOccPeriod(Member occPeriod) {
		if(occPeriod==null) {
			return;
		}
		put(FIELD_OCCPERIOD+".id", occPeriod.getId());
		put(FIELD_OCCPERIOD+".number", occPeriod.getNumber());
		put(FIELD_OCCPERIOD+".name", occPeriod.getName());
	}
	
	/**
	 * Only a positive id yields a Member; an id of 0 gives null, while the org unit and account
	 * getters accept any non-null id.
	 */
	public Member getOccPeriod() {
		Long occPeriodId=getOccPeriodId();
		if (occPeriodId!=null && occPeriodId>0) {
			Member occPeriod=new Member(occPeriodId);
			occPeriod.setNumber(getOccPeriodNumber());
			occPeriod.setName(getOccPeriodName());
			
			return occPeriod;
		}
		return null;
	}
	
	public void setReqOrgUnit(Member reqOrgUnit){
		if(reqOrgUnit==null) {
			return;
		}
		put(FIELD_REQORGUNIT+".id", reqOrgUnit.getId());
		put(FIELD_REQORGUNIT+".number", reqOrgUnit.getNumber());
		put(FIELD_REQORGUNIT+".name", reqOrgUnit.getName());
	}
	
	/**
	 * Copies only the "id", "number" and "name" entries; missing ones are stored as null, and the
	 * id must be a Long for getReqOrgUnitId to read it.
	 */
	public void setReqOrgUnit(Map<String,Object> reqOrgUnit){
		if(reqOrgUnit==null) {
			return;
		}
		put(FIELD_REQORGUNIT+".id", reqOrgUnit.get("id"));
		put(FIELD_REQORGUNIT+".number", reqOrgUnit.get("number"));
		put(FIELD_REQORGUNIT+".name", reqOrgUnit.get("name"));
	}
	
	/**
	 * Builds a new Member each call, so changes to it do not write back into the record.
	 */
	public Member getReqOrgUnit(){
		Long reqOrgUnitId=getReqOrgUnitId();
		if(reqOrgUnitId!=null) {
			Member reqOrgUnit=new Member(reqOrgUnitId);
			reqOrgUnit.setNumber(getReqOrgUnitNumber());
			reqOrgUnit.setName(getReqOrgUnitName());
			
			return reqOrgUnit;
		}
		return null;
	}
	
	public Long getReqOrgUnitId() {
		return (Long)get(FIELD_REQORGUNIT+".id");
	}
	
	public String getReqOrgUnitNumber() {
		return (String)get(FIELD_REQORGUNIT+".number");
	}
	
	public String getReqOrgUnitName() {
		return (String)get(FIELD_REQORGUNIT+".name");
	}
	
	public void setReqAccount(Member reqAccount){
		if(reqAccount==null) {
			return;
		}
		put(FIELD_REQACCOUNT+".id", reqAccount.getId());
		put(FIELD_REQACCOUNT+".number", reqAccount.getNumber());
		put(FIELD_REQACCOUNT+".name", reqAccount.getName());
	}
	
	public void setReqAccount(Map<String,Object> reqAccount){
		if(reqAccount==null) {
			return;
		}
		put(FIELD_REQACCOUNT+".id", reqAccount.get("id"));
		put(FIELD_REQACCOUNT+".number", reqAccount.get("number"));
		put(FIELD_REQACCOUNT+".name", reqAccount.get("name"));
	}
	
	public Member getReqAccount(){
		Long reqAccountId=getReqAccountId();
		if(reqAccountId!=null) {
			Member reqAccount=new Member(reqAccountId);
			reqAccount.setNumber(getReqAccountNumber());
			reqAccount.setName(getReqAccountName());
			
			return reqAccount;
		}
		return null;
	}
	
	public Long getReqAccountId() {
		return (Long)get(FIELD_REQACCOUNT+".id");
	}
	
	public String getReqAccountNumber() {
		return (String)get(FIELD_REQACCOUNT+".number");
	}
	
	public String getReqAccountName() {
		return (String)get(FIELD_REQACCOUNT+".name");
	}
	
	/**
	 * Keys come from the member's dimension number. With no member, dimension or number,
	 * ControlException.errorNoExistRecordMember is called and nothing is written.
	 */
	public void setMember(Member member){
		if(member==null || member.getDimension()==null || StringUtils.isEmpty(member.getDimension().getNumber())) {
			ControlException.errorNoExistRecordMember();
			return;
		}

		put(member.getDimension().getNumber()+".id", member.getId());
		put(member.getDimension().getNumber()+".number", member.getNumber());
		put(member.getDimension().getNumber()+".name", member.getName());
	}
	
	/**
	 * Every entry is copied under the dimension prefix, not just id, number and name. For example,
	 * dimension "Entity" with {"id":3,"number":"E1","x":1} stores "Entity.id", "Entity.number" and
	 * "Entity.x".
	 */
	public void setMember(Dimension dimension,Map<String,Object> member){
		if(dimension == null || member==null) {
			ControlException.errorNoExistRecordMember();
			return;
		}

		Map.Entry<String, Object> entry = null;
		for (Iterator<Map.Entry<String, Object>> iter = member.entrySet().iterator(); iter.hasNext();) {
			entry = iter.next();
			put(dimension.getNumber()+"."+entry.getKey(), entry.getValue());
		}
	}
	
	public void setAmount(BigDecimal amount){
		put(FIELD_AMOUNT,amount);
	}
	public BigDecimal getAmount(){
		return (BigDecimal)get(FIELD_AMOUNT);
	}
	
	public void setSetting(Long ruleId){
		put(FIELD_SETRULE,ruleId);
	}
	public Long getSetting(){
		return (Long)get(FIELD_SETRULE);
	}

	/**
	 * Looks up the stored member by dimension number. If none is stored and the dimension is
	 * user-defined, it falls back to that dimension's none member. The result gets the dimension
	 * attached, and is null after the error call if nothing is found.
	 */
	public Member getMember(Dimension dimension){
		if(dimension==null || StringUtils.isEmpty(dimension.getNumber())) {
			ControlException.errorGetRecordMemberDimensionNull();
			return null;
		}
		
		Member member=getMember(dimension.getNumber());
		if(member==null && BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
			member=BgDimensionServiceHelper.getNoneMember(dimension);
		}
		if(member==null) {
			ControlException.errorGetRecordMemberNull(dimension.getNumber());
			return null;
		} else{//设置维度
			member.setDimension(dimension);
		}
		
		return member;
	}

	/**
	 * An empty number is reported, but the lookup below still runs; the result is null whenever no
	 * id key is stored.
	 */
	public Member getMember(String dimensionNumber){
		if(StringUtils.isEmpty(dimensionNumber)) {
			ControlException.errorGetRecordMemberDimensionNull();
		}
		
		Long memberId=(Long)get(dimensionNumber+".id");
		if(memberId!=null) {
			Member member=new Member(memberId);
			member.setNumber((String)get(dimensionNumber+".number"));
			member.setName((String)get(dimensionNumber+".name"));
			
			return member;
		}
		return null;
	}
	
	public String getMemberNumber(String dimensionNumber) {
		if(StringUtils.isEmpty(dimensionNumber)) {
			ControlException.errorGetRecordMemberDimensionNull();
		}
		return (String)get(dimensionNumber+".number");
	}
	
	public Long getMemberId(String dimensionNumber) {
		if(StringUtils.isEmpty(dimensionNumber)) {
			ControlException.errorGetRecordMemberDimensionNull();
		}
		return (Long)get(dimensionNumber+".id");
	}

	/**
	 * Maps each dimension number to its member number through getMember(Dimension), so the
	 * none-member fallback applies; empty or null input gives a new empty map.
	 */
	public Map<String,String> getMembers(Collection<Dimension> dimensions){
		if(dimensions == null || dimensions.isEmpty()) {
			return new HashMap<String,String>();
		}
		Map<String,String> members = Maps.newHashMapWithExpectedSize(dimensions.size());
		for(Dimension dimension : dimensions) {
			members.put(dimension.getNumber(), getMember(dimension).getNumber());
		}
		return members;
	}
	
	/**
	 * Removes only the three standard keys; extra keys written by setMember(Dimension, Map)
	 * remain.
	 */
	public void removeMember(String dimensionNumber){
		if(StringUtils.isEmpty(dimensionNumber)) {
			ControlException.errorRemoveRecordMember();
		}
		remove(dimensionNumber+".id");
		remove(dimensionNumber+".name");
		remove(dimensionNumber+".number");
	}
	
	public void setOccType(String occType) {
		put(FIELD_OCCTYPE, occType);
	}
	
	/**
	 * An absent occurrence type is returned as an empty string, never null.
	 */
	public String getOccType() {
		if(get(FIELD_OCCTYPE) != null) {
			return (String)get(FIELD_OCCTYPE);
		} else {
			return "";
		}
	}
	
	public void setBgMemberJson(String bgMemberJson) {
		put(FIELD_BGMEMBERJSON, bgMemberJson);
	}
	
	/**
	 * As with the occurrence type, an absent value comes back as an empty string.
	 */
	public String getBgMemberJson() {
		if(get(FIELD_BGMEMBERJSON) != null) {
			return (String)get(FIELD_BGMEMBERJSON);
		} else {
			return "";
		}
	}
}
