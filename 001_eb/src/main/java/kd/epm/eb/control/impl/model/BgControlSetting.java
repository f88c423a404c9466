/*
 * Wraps one control-rule data entity and reads or writes its fields through typed getters and
 * setters. createDefault builds a new, blank entity and fills it through those setters. getKey
 * builds a string key for the rule. It starts from the account number and appends member numbers
 * of the given dimensions, which it resolves through getMemberNumber. getMemberNumber asks the
 * rule settings first and then falls back to the model and the control scheme.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.model.BaseObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BgControlRuleUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * BgControlSetting wraps the data entity of a control rule.
 */
public class BgControlSetting extends BaseObject {
	private static final long serialVersionUID = 470935644891938503L;
	
	/**
	 * to transform the data entity of a control rule into BgControlSetting type
	 */
	public static BgControlSetting loadFromDynamicobject(DynamicObject object) {
		return new BgControlSetting(object);
	}
	
	/**
	 * create a default setting bill
	 */
	public static BgControlSetting createDefault(){
		// The entity type is looked up by the name "eb_bgcontrolrulemain", so the new object
		// starts blank and unsaved. The defaults below are written into it through the setters.
		DynamicObject object = new DynamicObject(
				MetadataServiceHelper.getDataEntityType("eb_bgcontrolrulemain"));
		BgControlSetting setting = loadFromDynamicobject(object);
		setting.setPeriodType(BgControlPeriodTypeEnum.MONTH);
		setting.setSettingType(BgControlSettingTypeEnum.MONTH);
		setting.setCoefficient(BigDecimal.ONE);
		setting.setBeyond(false);
		return setting;
	}
	

	/**
	 * constructor
	 */
	protected BgControlSetting(DynamicObject object) {
		super(object);
	}
	

	
	/**
	 * set object
	 */
	@Override
	public void setObject(DynamicObject object) {
		super.setObject(object);
	}
	

	
	public Long getId() {
		return getObject().getLong("id");
	}

	public String getAccountName() {
		return getObject().getString("accounts.account.name");
	}

	public String getAccountNumber() {
		return getObject().getString("accounts.account.number");
	}

	public String getGroupAccountName() {
		return getObject().getString("dimentions.groupaccount.name");
	}

	public String getGroupAccountNumber() {
		return getObject().getString("dimentions.groupaccount.number");
	}

	
	public BgControlPeriodTypeEnum getPeriodType() {
		// Reads the stored index from "periodclassify" and maps it back through the enum;
		// setPeriodType writes the same index into the same field.
		return BgControlPeriodTypeEnum.valueOf(getObject().getInt("periodclassify"));
	}
	
	public void setPeriodType(final BgControlPeriodTypeEnum periodType) {
		// A null object or a null argument makes the setter do nothing, so a null value can never
		// clear the field. The same rule holds for the other setters here.
		if(getObject()!=null && periodType!=null){
			getObject().set("periodclassify",periodType.getIndex());
		}
	}

	
	
	public BgControlSettingTypeEnum getSettingType() {
		return BgControlSettingTypeEnum.valueOf(getObject().getInt("controltype"));
	}
	
	public void setSettingType(final BgControlSettingTypeEnum controlType) {
		if(getObject()!=null && controlType!=null){
			getObject().set("controltype",controlType.getIndex());
		}
	}
	
	public boolean isCurrPeriod(){
		BgControlSettingTypeEnum controlType =  getSettingType();
		// Returns true when the setting type is MONTH or when valueOf gave null; any other type
		// returns false.
		if(controlType!=null && BgControlSettingTypeEnum.MONTH!=controlType){
			return false;
		}
		return true;
	}
	
	
	public BigDecimal getCoefficient() {
		BigDecimal coefficient = getObject().getBigDecimal("coefficient");
		// A missing coefficient is treated as one, the same value createDefault stores.
		if(coefficient==null){
			coefficient = BigDecimal.ONE;
		}
		return coefficient;
	}
	
	public void setCoefficient(final BigDecimal coefficient) {
		if(getObject()!=null && coefficient!=null){
			getObject().set("coefficient",coefficient);
		}

	}
	
	public boolean isBeyond() {
		return getObject().getBoolean("isbeyond");
	}
	
	public void setBeyond(final boolean isBeyond) {
		if(getObject()!=null){
			getObject().set("isbeyond",isBeyond);
		}
	}
	

	public Long getGroupId(){
		return getObject().getLong("group.id");
	}
	
	public int getGroupNo(){
		return getObject().getInt("group.groupseq");
	}
	
	public String getGroupName() {
		return getObject().getString("group.groupname");
	}
	
	public String getMemberNumber(BizModel model, BgControlScheme controlScheme,Dimension dimension, IControlParam controlParam, Map<Long, List<Member>> oboMemberMap){
		if(dimension==null)
			return null;
		// fetch from rule setting first, then fall back to the model and control scheme
		String memberNumber = BgControlRuleUtils.getRuleMember(getObject(), dimension,controlParam, oboMemberMap);
		if (StringUtils.isEmpty(memberNumber)) {
			// This fallback runs only when the rule-level lookup returned null or an empty string.
			memberNumber = BgControlRuleUtils.getRuleMember(model, controlScheme, getObject(), dimension);
		}
		return memberNumber;
	}
	

	
	public String getKey(BizModel model, BgControlScheme controlScheme,Collection<Dimension> dimensions,IControlParam controlParam, Map<Long, List<Member>> oboMemberMap,List<Long> oboDimIds) {
		String userDefNumber=null;
		String accountNumber = this.getAccountNumber();
		// When a group account number is present, it replaces the plain account number as the key
		// prefix; for example, account "A1" with group account "G1" gives a key starting "G1".
		if(StringUtils.isNotEmpty(this.getGroupAccountNumber())){
			accountNumber=this.getGroupAccountNumber();
		}
		StringBuilder ruleKey = new StringBuilder(accountNumber);
		for(Dimension dimension:dimensions){
			// Only user-defined dimensions add segments; all other dimensions leave the key
			// unchanged.
			if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
				userDefNumber = getMemberNumber(model,controlScheme,dimension,controlParam,oboMemberMap);
				if(StringUtils.isNotEmpty(userDefNumber)){
					ruleKey.append("_").append(userDefNumber);
					continue;
				}
				// Without a resolved member, the dimension's own number is appended only when the
				// rule's group id is non-empty per IDUtils and the dimension is not in oboDimIds.
				// For example, prefix "G1", member "M1" for the first dimension and an unresolved
				// second dimension numbered "D2" give "G1_M1_D2".
				if(IDUtils.isNotEmptyLong(this.getGroupId()))
				{
					if((CollectionUtils.isNotEmpty(oboDimIds) && oboDimIds.contains(dimension.getId()))) {
						//判断当前维度是否为管控规则维度，是则跳过不取Number
					}
					else {
						ruleKey.append("_").append(dimension.getNumber());
					}
				}
			}
		}
		// Segments follow the iteration order of dimensions, so the same rule gives different keys
		// when the collection is ordered differently.
		return ruleKey.toString();
	}
}
