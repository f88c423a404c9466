/*
 * Enumerates the steps of the main/sub model setup, each pairing a list form key, a step number, a
 * localized caption, a related entity key and a sequence string from "1" to "6". The static
 * lookups scan values() in declaration order and translate one attribute into another. They return
 * null when nothing matches, including for a null argument, since equals(null) is false. Establish
 * carries empty form and entity keys, so lookups by an empty string resolve to it.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum MainSubModelEnum {

	/**
	 * Constructor arguments are form key, number, caption, entity key and sequence; each caption
	 * comes from one of the static factories below.
	 */
	Establish("", "establish", getEstablish(),"","1"),
	Template("eb_mainsubtemplatelist", "Template", getTemplate(),"eb_templateentity","2"),
	Examine("eb_mainsubexaminelist", "Examine", getExamine(),"eb_examine","3"),
	Bizrule("eb_mainsubmodel_bizrule", "Bizrule", getBizrule(),"eb_bizruleset","4"),
	Entity("eb_mainsubdimension", "Entity", getEntityName(),"epm_entitymembertree","5"),
	Account("eb_mainsubmodel_dataset", "Account", getAccount(),"epm_accountmembertree","6");

	private String memberTreemodel;
	private String number;
	private MultiLangEnumBridge name;
    private String entity;
	/**
	 * Compared with equals, so "03" does not match the sequence "3".
	 */
	private String dseq;

	/**
	 * Each factory builds a bridge holding a default text, a resource key and the resource
	 * project, and getName loads the text from it.
	 */
	private static MultiLangEnumBridge getAccount(){
		return new MultiLangEnumBridge("选择科目", "MainSubModelEnum_0", "epm-eb-formplugin");
	}
	private static MultiLangEnumBridge getEntityName(){
		return new MultiLangEnumBridge("选择组织","MainSubModelEnum_1","epm-eb-formplugin");
	}
	private static MultiLangEnumBridge getBizrule(){
		return new MultiLangEnumBridge("选择业务规则","MainSubModelEnum_2","epm-eb-formplugin");
	}
	private static MultiLangEnumBridge getExamine(){
		return new MultiLangEnumBridge("选择勾稽关系","MainSubModelEnum_3","epm-eb-formplugin");
	}

	private static MultiLangEnumBridge getTemplate(){
		return new MultiLangEnumBridge("选择预算模板","MainSubModelEnum_4","epm-eb-formplugin");
	}
	private static MultiLangEnumBridge getEstablish(){
		return new MultiLangEnumBridge("基本信息&创建方式","MainSubModelEnum_5","epm-eb-formplugin");
	}

	MainSubModelEnum(String treemodel, String number, MultiLangEnumBridge name,String entity,String dseq) {
		this.memberTreemodel = treemodel;
		this.number = number;
		this.name = name;
        this.entity = entity;
		this.dseq = dseq;
	}

	public String getMemberTreemodel() {
		return memberTreemodel;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Loads the caption through the bridge on each call instead of keeping a resolved string.
	 */
	public String getName() {
		return name.loadKDString();
	}

    public String getEntity() {
        return entity;
    }

	public String getDseq() {
		return dseq;
	}

	/**
	 * 获取所有 treemodel
	 *
	 * @return
	 */
	public static List<String> getAllTreemodel() {
		// One entry per constant in declaration order, so the list has six items including the
		// empty key of Establish.
		List<String> list = Lists.newArrayListWithExpectedSize(MainSubModelEnum.values().length);
		for (MainSubModelEnum value : MainSubModelEnum.values()) {
			list.add(value.getMemberTreemodel());
		}
		return list;
	}

	/**
	 * Matching is case-sensitive: "Examine" yields Examine, "establish" yields Establish, and
	 * "examine" yields null.
	 */
	public static MainSubModelEnum getEnumByNumber(String number) {
		for (MainSubModelEnum value : MainSubModelEnum.values()) {
			if(value.getNumber().equals(number)){
				return value;
			}
		}
		return null;
	}

	/**
	 * 根据 dseq 获取 treemodel
	 *
	 * @param dseq
	 * @return
	 */
	public  static String getEnumByMemberTree(String dseq) {
		// For example "3" gives "eb_mainsubexaminelist", while "1" gives the empty string of
		// Establish, which is distinct from the null returned for no match.
		for (MainSubModelEnum value : MainSubModelEnum.values()) {
			if(value.getDseq().equals(dseq)){
				return value.memberTreemodel;
			}
		}
		return null;
	}

    /**
     * 根据 dseq 获取 实体
     *
     * @param dseq
     * @return
     */
    public static String getEntity(String dseq) {
		// Same scan as the sequence lookup but returns the entity key; for example "5" gives
		// "epm_entitymembertree".
		for (MainSubModelEnum value : MainSubModelEnum.values()) {
			if(value.getDseq().equals(dseq)){
				return value.entity;
			}
		}
        return null;
	}

	/**
	 * Passing "" matches Establish and returns "establish"; form keys are unique across the
	 * constants, so the first match is the only one.
	 */
	public  static String getNumberByTree(String treemodel) {
		for (MainSubModelEnum value : MainSubModelEnum.values()) {
			if(value.getMemberTreemodel().equals(treemodel)){
				return value.number;
			}
		}
		return null;
	}

	public static MainSubModelEnum getEnumByTree(String treemodel) {
		for (MainSubModelEnum value : MainSubModelEnum.values()) {
			if(value.getMemberTreemodel().equals(treemodel)){
				return value;
			}
		}
		return null;
	}

	/**
	 * 根据 dseq 获取 number
	 *
	 * @param dseq
	 * @return
	 */
	public static String getNumber(String dseq) {
		// For example "6" returns "Account".
		for (MainSubModelEnum value : MainSubModelEnum.values()) {
			if(value.getDseq().equals(dseq)){
				return value.number;
			}
		}
		return null;
	}

    /**
     * 根据 number 获取 treemodel
     *
     * @param number
     * @return
     */
    public static String getNumberTree(String number) {
        // Inverse of getNumberByTree: "Bizrule" returns "eb_mainsubmodel_bizrule".
        for (MainSubModelEnum value : MainSubModelEnum.values()) {
            if(value.getNumber().equals(number)){
                return value.memberTreemodel;
            }
        }
        return null;
    }

}
