/*
 * Serializable holder for one business unit's control parameters: its id, parent id, three display
 * flags, an entity-kind flag, and its long number, name and unit number. An instance is filled
 * either by the all-argument constructor or by the no-argument constructor followed by setters,
 * and is read back through the getters. The showebbalance flag has no setter, so only the
 * all-argument constructor can give it a value other than false.
 */
package kd.epm.eb.formplugin.paramter;

import java.io.Serializable;

public class ControlParameterModel implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable while the field layout is unchanged;
	 * changing this value makes previously serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = -4778440863113128326L;

	//业务单元
	private Long orgid;
	
	//展示报表 -- 不显示平衡
	private boolean showebbalance;
	
	//成员权限设置 -- 不显示披露报表成员权限
	private boolean showcheckmempermission;
	
	//权限项  -- 不显示批量超权提示
	private boolean showbeyondmessage;
	
	//所属上级 -- 办法为未填写则与业务单元一直，为填写则与所属上级一致
	private Long parent;
	
	// 业务单元是否有实体，true,则业务单元对应实体是公司;false,业务单元对应实体是核算行业。
	private boolean isinfluential;
	
	//业务单元数据
	private String longnumber;
	
	private String name;
	
	private String orgnumber;

	/**
	 * Copies each argument into its field one to one; no argument is checked or defaulted, so null
	 * ids are stored as given.
	 */
	public ControlParameterModel(Long orgid, boolean showebbalance,
			boolean showcheckmempermission, boolean showbeyondmessage,
			Long parent, boolean isinfluential, String longnumber, String name, String orgnumber) {
		super();
		this.orgid = orgid;
		this.showebbalance = showebbalance;
		this.showcheckmempermission = showcheckmempermission;
		this.showbeyondmessage = showbeyondmessage;
		this.parent = parent;
		this.isinfluential = isinfluential;
		this.longnumber = longnumber;
		this.name = name;
		this.orgnumber = orgnumber;
	}

	/**
	 * Leaves the Long and String fields null and every boolean false until the setters are called.
	 */
	public ControlParameterModel() {
		super();
	}

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}

	public boolean isShowebbalance() {
		return showebbalance;
	}

	public boolean isShowcheckmempermission() {
		return showcheckmempermission;
	}

	public void setShowcheckmempermission(boolean showcheckmempermission) {
		this.showcheckmempermission = showcheckmempermission;
	}

	public boolean isShowbeyondmessage() {
		return showbeyondmessage;
	}

	public void setShowbeyondmessage(boolean showbeyondmessage) {
		this.showbeyondmessage = showbeyondmessage;
	}

	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	public boolean isIsinfluential() {
		return isinfluential;
	}

	public void setIsinfluential(boolean isinfluential) {
		this.isinfluential = isinfluential;
	}

	public String getLongnumber() {
		return longnumber;
	}

	public void setLongnumber(String longnumber) {
		this.longnumber = longnumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrgnumber() {
		return orgnumber;
	}

	public void setOrgnumber(String orgnumber) {
		this.orgnumber = orgnumber;
	}
	
}
