/*
 * Offers a save-or-update and a read of remembered values on top of the shared DAO. Saving looks
 * up a row by key and key group, updates the first match or inserts a new row when there is none,
 * and reports the outcome as a boolean instead of throwing. Reading wraps the first matching row
 * in an entity.
 */
package kd.epm.eb.business.userremember.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.userremember.dao.UserRememberDao;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;

import org.apache.commons.lang.StringUtils;

public class UserRememberService {
	private static final Log log = LogFactory.getLog(UserRememberService.class);
	private UserRememberDao userRememberDao;
	private static final UserRememberService INSTANCE = new UserRememberService();

	public static UserRememberService getInstance() {
		return INSTANCE;
	}

	private UserRememberService() {
		this.userRememberDao = UserRememberDao.getINSTANCE();
	}

	/**
	 * 保存用户记忆
	 */
	public boolean saveRemember(String key, Object value, String keyGroup) {
		// An empty key or a null value is rejected before storage is touched.
		if (StringUtils.isEmpty(key) || value == null) {
			return false;
		}

		try {
			DynamicObject[] userRememberDynamicObj = userRememberDao.getUserRememberDynamicObj(key, keyGroup);
			if (userRememberDynamicObj == null || userRememberDynamicObj.length == 0) {
				userRememberDao.insertUserRemember(key, value, keyGroup);
			} else {
				userRememberDao.updateUserRemember(userRememberDynamicObj[0], key, value, keyGroup);
			}
		} catch (Exception exception) {
			// Any failure in the lookup or the write is logged and returned as false, so callers
			// never see the exception.
			log.error(exception);
			return false;
		}

		return true;
	}

	/**
	 * 获取用户记忆
	 */
	public UserRememberEntity getUserRemember(String key, String keyGroup) {

		UserRememberEntity userRememberEntity = new UserRememberEntity();
		DynamicObject[] userRememberDynamicObj = userRememberDao.getUserRememberDynamicObj(key, keyGroup);
		if (userRememberDynamicObj == null || userRememberDynamicObj.length == 0) {
			// Never returns null: when no row exists, the caller gets a freshly constructed
			// entity.
			return userRememberEntity;
		}
		userRememberEntity = userRememberEntity.convertDynamicToEntity(userRememberDynamicObj[0]);

		return userRememberEntity;
	}
}
