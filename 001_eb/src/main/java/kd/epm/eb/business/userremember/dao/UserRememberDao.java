/*
 * Reads and writes rows of the user-remember entity, each holding a string value under a key and a
 * key group. Lookups filter on both key and key group. Every read and write puts the same default
 * group in place of an empty one, so a value saved without a group is found again by a read
 * without a group. Inserts stamp the creator and updater fields with the current request's user
 * and the server time, while updates restamp only the updater fields. One shared instance is
 * reached through the static accessor.
 */
package kd.epm.eb.business.userremember.dao;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userremember.constants.UserRememberConstants;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang.StringUtils;

public class UserRememberDao {
	private static final UserRememberDao INSTANCE = new UserRememberDao();
	/**
	 * Group used whenever a caller's key group is null or empty.
	 */
	private static final String defaultKeyGroup = "defaultKeyGroup";

	public static UserRememberDao getINSTANCE() {
		return INSTANCE;
	}

	public DynamicObject[] getUserRememberDynamicObj(String key, String keyGroup) {
		// 拼装过滤条件
		QFilter filter = new QFilter("key", "=", key);
		filter.and("keygroup", "=", StringUtils.isEmpty(keyGroup) ? defaultKeyGroup : keyGroup);
		// More than one row can match; the service in this code reads only the first element of
		// the returned array.
		return BusinessDataServiceHelper.load(UserRememberConstants.EPM_USERREMEMBER,
				"id, keygroup, key, value, createdate, createuser, updatedate, updateuser", filter.toArray());
	}

	public void insertUserRemember(String key, Object value, String keyGroup) {
		UserRememberEntity userRememberEntity = new UserRememberEntity();
		userRememberEntity.setCreateUser(getUserId());
		userRememberEntity.setCreateDate(getCurrentSysTime());
		userRememberEntity.setUpdateDate(getCurrentSysTime());
		userRememberEntity.setUpdateUser(getUserId());
		userRememberEntity.setKey(key);
		// value must be non-null and is stored through toString, so any object is kept as its
		// string form.
		userRememberEntity.setValue(value.toString());
		userRememberEntity.setKeyGroup(StringUtils.isEmpty(keyGroup) ? defaultKeyGroup : keyGroup);
		SaveServiceHelper.save(new DynamicObject[] { userRememberEntity.convertToDynamicObject() });
	}

	public void updateUserRemember(DynamicObject dynamicObject, String key, Object value, String keyGroup) {
		dynamicObject.set("key", key);
		dynamicObject.set("value", value.toString());
		// Key and key group are rewritten as well, so the row takes whatever key and group the
		// caller passes.
		dynamicObject.set("keygroup", StringUtils.isEmpty(keyGroup) ? defaultKeyGroup : keyGroup);
		dynamicObject.set("updatedate", getCurrentSysTime());
		dynamicObject.set("updateuser", getUserId());
		SaveServiceHelper.update(dynamicObject);

	}

	/**
	 * 获取当前系统时间
	 *
	 * @return 时间
	 */
	public Date getCurrentSysTime() {
		return TimeServiceHelper.now();
	}

	private Long getUserId() {
		return IDUtils.toLong(RequestContext.get().getUserId());
	}
}
