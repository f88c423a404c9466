/*
 * Maps the three import modes to the string codes "1", "2" and "3", each paired with a localized
 * display name. Each name is built as a MultiLangEnumBridge from a Chinese default text and a
 * resource key in the epm-eb-formplugin project. Callers resolve a stored code back to its
 * constant through getImportTypeEnumByCode.
 */
package kd.epm.eb.formplugin.dataModelTrans.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ImportTypeEnum {

	OVERRIDE("1", getOverrideCn()),
	INCREMENT("2", getIncrementCn()),
	ADD("3", getAddCn());

	// 唯一标识
	private String code;
	// 中文名
	private MultiLangEnumBridge cnName;


	ImportTypeEnum(String code, MultiLangEnumBridge cnName) {
		this.code = code;
		this.cnName = cnName;
	}

	public String getCode() {
		return code;
	}

	public MultiLangEnumBridge getCnName() {
		return cnName;
	}

	private static MultiLangEnumBridge getOverrideCn() {
		return new MultiLangEnumBridge("覆盖导入", "ImportTypeEnum_0", "epm-eb-formplugin");
	}

	private static MultiLangEnumBridge getIncrementCn() {
		return new MultiLangEnumBridge("增量导入", "ImportTypeEnum_1", "epm-eb-formplugin");
	}
	private static MultiLangEnumBridge getAddCn() {
		return new MultiLangEnumBridge("新增导入", "ImportTypeEnum_2", "epm-eb-formplugin");
	}

	/**
	 * Scans values() in declaration order and compares with getCode().equals(code). A null code or
	 * an unknown one such as "4" matches nothing and yields null rather than an exception, so
	 * callers must handle null.
	 */
	public static ImportTypeEnum getImportTypeEnumByCode(String code) {
		for (ImportTypeEnum importTypeEnum : ImportTypeEnum.values()) {
			if (importTypeEnum.getCode().equals(code)) {
				return importTypeEnum;
			}
		}
		return null;
	}

}
