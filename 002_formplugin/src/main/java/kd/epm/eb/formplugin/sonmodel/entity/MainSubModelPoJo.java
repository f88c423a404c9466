/*
 * Serializable carrier of the inputs for creating a sub-model: parent model, number, name, admin,
 * description, start period, preset year, data source and audit fields. It also holds dimension
 * mappings and three groups of member selections. Every accessor is a plain get or set with no
 * validation or defaults, so all reference fields stay null until set. Collections are stored and
 * returned by reference, so changes a caller makes after setting them show up here.
 */
package kd.epm.eb.formplugin.sonmodel.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainSubModelPoJo implements Serializable {
	/**
	 * Changing this id prevents reading back instances serialized with the previous value.
	 */
	private static final long serialVersionUID = 4885373436957632593L;

	/** 主子模型 */
	private Long parentModel;
	/** 子模型编码 */
	private String subModelNumber;
	/** 子模型名称 */
	private String subModelName;
	/** 子模型管理员 */
	private Long subModelAdmin;
	/** 子模型描述 */
	private String text;
	/** 子模型体系开始期间 */
	private String startfy;

	/** 预置年*/
    private int presetyear;

    /** 数据源 */
    private Long datasource;

    private String foundway;

    /** 报表结构对接有效的编制模版列表 */
    private List<Long> bizModels;

    //创建人
    private Long creator;
    //创建时间
    private Date createtime;
    //修改人
    private Long modifier;
    //修改时间
    private Date modifytime;
	/** 添加的维度 */
	private String page;
	/** 维度和维度下成员的映射关系 */
	private Map<String, Set<Long>> dataMap;
	/** 上级模型与新建子模型维度对应关系 */
	private Map<String, String> upDimensionMap;
	/** 匹配给编制方案的维度以及成员对应关系：下面几个 参数就是 为了编制方案添加维度成员使用. */
	/** 标准表模式的模板表的组织 */
	private Set<Long> temEntitySet;
	/** 标准表模式的模板表的科目（模板的） */
	private Set<Long> temAccountSet;
	/** 标准表模式的模板表的自定义维度，取维度为key，维度成员为value，这里支持维度多选模板 */
	private Map<String, Set<Long>> temUserDefMap;
	/** 基于协同视图的调整方案（模型维度的） */
	private Set<Long> exaEntitySet;
	/** 基于协同视图的调整方案（模型维度的） */
	private Set<Long> exaAccountSet;
	/** 基于协同视图的调整方案，自定应维度取维度为key，维度成员为value，这里支持维度多选 */
	private Map<String, Set<Long>> exaUserDefMap;
	/** 业务单元数据表模板下，维度组织（报表的模板的） */
	private Set<Long> bizEntitySet;
	/** 业务单元数据表模板，科目（模板的科目） */
	private Set<Long> bizAccountSet;
	/** 业务单元数据表的模板，自定义维度，取维度为key，维度成员为value，这里支持维度多选 */
	private Map<String, Set<Long>> bizUserDefMap;

	/** 是否开启划分参与主体 */
	private Boolean controldim;
	/** 划分参与主体维度名称 */
	private String controltype;
	
	public String getFoundway() {
		return foundway;
	}

	public void setFoundway(String foundway) {
		this.foundway = foundway;
	}

	/**
	 * Static accessor for the serialization id; it belongs to no instance.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public Long getParentModel() {
		return parentModel;
	}

	public void setParentModel(Long parentModel) {
		this.parentModel = parentModel;
	}

	public String getSubModelNumber() {
		return subModelNumber;
	}

	public void setSubModelNumber(String subModelNumber) {
		this.subModelNumber = subModelNumber;
	}

	public String getSubModelName() {
		return subModelName;
	}

	public void setSubModelName(String subModelName) {
		this.subModelName = subModelName;
	}

	public Long getSubModelAdmin() {
		return subModelAdmin;
	}

	public void setSubModelAdmin(Long subModelAdmin) {
		this.subModelAdmin = subModelAdmin;
	}


	/**
	 * A primitive int, so an unset preset year reads as 0, while the Long fields read as null.
	 */
	public int getPresetyear() {
		return presetyear;
	}

	public void setPresetyear(int presetyear) {
		this.presetyear = presetyear;
	}

	public Long getDatasource() {
		return datasource;
	}

	public void setDatasource(Long datasource) {
		this.datasource = datasource;
	}

	/**
	 * Keys are strings and values are sets of Long ids, stored by reference.
	 */
	public Map<String, Set<Long>> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<String, Set<Long>> dataMap) {
		this.dataMap = dataMap;
	}

	public Set<Long> getTemEntitySet() {
		return temEntitySet;
	}

	public void setTemEntitySet(Set<Long> temEntitySet) {
		this.temEntitySet = temEntitySet;
	}

	public Set<Long> getTemAccountSet() {
		return temAccountSet;
	}

	public void setTemAccountSet(Set<Long> temAccountSet) {
		this.temAccountSet = temAccountSet;
	}

	/**
	 * One entry per string key, each holding a set of Long ids; the map may cover several keys at
	 * once.
	 */
	public Map<String, Set<Long>> getTemUserDefMap() {
		return temUserDefMap;
	}

	public void setTemUserDefMap(Map<String, Set<Long>> temUserDefMap) {
		this.temUserDefMap = temUserDefMap;
	}

	public Map<String, Set<Long>> getExaUserDefMap() {
		return exaUserDefMap;
	}

	public void setExaUserDefMap(Map<String, Set<Long>> exaUserDefMap) {
		this.exaUserDefMap = exaUserDefMap;
	}

	public Map<String, Set<Long>> getBizUserDefMap() {
		return bizUserDefMap;
	}

	public void setBizUserDefMap(Map<String, Set<Long>> bizUserDefMap) {
		this.bizUserDefMap = bizUserDefMap;
	}

	public Set<Long> getExaEntitySet() {
		return exaEntitySet;
	}

	public void setExaEntitySet(Set<Long> exaEntitySet) {
		this.exaEntitySet = exaEntitySet;
	}

	public Set<Long> getExaAccountSet() {
		return exaAccountSet;
	}

	public void setExaAccountSet(Set<Long> exaAccountSet) {
		this.exaAccountSet = exaAccountSet;
	}

	public Set<Long> getBizEntitySet() {
		return bizEntitySet;
	}

	public void setBizEntitySet(Set<Long> bizEntitySet) {
		this.bizEntitySet = bizEntitySet;
	}

	public Set<Long> getBizAccountSet() {
		return bizAccountSet;
	}

	public void setBizAccountSet(Set<Long> bizAccountSet) {
		this.bizAccountSet = bizAccountSet;
	}


	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getStartfy() {
		return startfy;
	}

	public void setStartfy(String startfy) {
		this.startfy = startfy;
	}

	public Long getCreator() {
		return creator;
	}

	public void setCreator(Long creator) {
		this.creator = creator;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Long getModifier() {
		return modifier;
	}

	public void setModifier(Long modifier) {
		this.modifier = modifier;
	}

	public Date getModifytime() {
		return modifytime;
	}

	public void setModifytime(Date modifytime) {
		this.modifytime = modifytime;
	}


	/**
	 * The list is kept by reference; null means it was never set, which differs from an empty
	 * list.
	 */
	public List<Long> getBizModels() {
		return bizModels;
	}

	public void setBizModels(List<Long> bizModels) {
		this.bizModels = bizModels;
	}

	/**
	 * Maps one string key to one string value, so a key can map to only one value.
	 */
	public Map<String, String> getUpDimensionMap() {
		return upDimensionMap;
	}

	public void setUpDimensionMap(Map<String, String> upDimensionMap) {
		this.upDimensionMap = upDimensionMap;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	/**
	 * A boxed Boolean that is null until set; unboxing it directly in an if throws
	 * NullPointerException.
	 */
	public Boolean getControldim() {
		return controldim;
	}

	public void setControldim(Boolean controldim) {
		this.controldim = controldim;
	}

	public String getControltype() {
		return controltype;
	}

	public void setControltype(String controltype) {
		this.controltype = controltype;
	}

}
