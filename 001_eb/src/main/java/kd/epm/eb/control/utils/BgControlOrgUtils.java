/*
 * Returns the view type string for the business-unit organization view from the platform's org
 * view enum.
 */
package kd.epm.eb.control.utils;

import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * 处理组织相关工具
 *
 */
public class BgControlOrgUtils {

	/**
	 * 获取组织的组织类型 - 业务单元 
	 * @return
	 */
	public static String getOrgUnitType() {
		return OrgViewTypeEnum.IS_ORGUNIT.getViewType();
	}
}
