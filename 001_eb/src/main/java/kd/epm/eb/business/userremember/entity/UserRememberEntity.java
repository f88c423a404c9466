/*
 * Maps one epm_userremember record to a plain bean and back. convertToDynamicObject builds a new
 * data package from the bean's fields for saving. convertDynamicToEntity reads a loaded package
 * into a fresh entity. User fields are kept on the bean as ids; when reading, the stored user may
 * come as a nested reference object or as a bare number.
 */
package kd.epm.eb.business.userremember.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.userremember.constants.UserRememberConstants;

/**
 * 用户记忆（epm_userremember）：按 key 与 keyGroup 记下用户上次的选择。
 */
public class UserRememberEntity {

    /**
     * Null or 0 marks an entity that has no record id yet.
     */
    private Long id;
    private String keyGroup;
    private String key;
    private String value;
    private Date createDate;
    private Long createUser;
    /**
     * Create and update users are held as ids, not as user objects.
     */
    private Date updateDate;
    private Long updateUser;

    /**
     * 转为新的用户记忆数据包，用于保存
     */
    public DynamicObject convertToDynamicObject() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(UserRememberConstants.EPM_USERREMEMBER);
        // Only a non-zero id is copied, so for an unsaved entity the id stays as newDynamicObject
        // left it.
        if (id != null && id != 0L) {
            dynamicObject.set("id", id);
        }
        dynamicObject.set("keygroup", keyGroup);
        dynamicObject.set("key", key);
        dynamicObject.set("value", value);
        dynamicObject.set("createdate", createDate);
        dynamicObject.set("createuser", createUser);
        dynamicObject.set("updatedate", updateDate);
        dynamicObject.set("updateuser", updateUser);
        return dynamicObject;
    }

    /**
     * 由用户记忆数据包读出实体
     */
    public UserRememberEntity convertDynamicToEntity(DynamicObject dynamicObject) {
        // Builds and returns a new entity; the fields of the instance it is called on are neither
        // read nor changed.
        UserRememberEntity entity = new UserRememberEntity();
        entity.setId(dynamicObject.getLong("id"));
        entity.setKeyGroup(dynamicObject.getString("keygroup"));
        entity.setKey(dynamicObject.getString("key"));
        entity.setValue(dynamicObject.getString("value"));
        entity.setCreateDate(dynamicObject.getDate("createdate"));
        // createuser may be read back as a reference object or as a number, so toId handles both
        // forms.
        entity.setCreateUser(toId(dynamicObject.get("createuser")));
        entity.setUpdateDate(dynamicObject.getDate("updatedate"));
        entity.setUpdateUser(toId(dynamicObject.get("updateuser")));
        return entity;
    }

    /**
     * Returns the id of a data package, the long value of any Number (Integer 5 gives 5L), and
     * null for anything else, including null and strings.
     */
    private static Long toId(Object user) {
        if (user instanceof DynamicObject) {
            return ((DynamicObject) user).getLong("id");
        }
        return user instanceof Number ? ((Number) user).longValue() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKeyGroup() {
        return keyGroup;
    }

    public void setKeyGroup(String keyGroup) {
        this.keyGroup = keyGroup;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getCreateUser() {
        return createUser;
    }

    public void setCreateUser(Long createUser) {
        this.createUser = createUser;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Long getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(Long updateUser) {
        this.updateUser = updateUser;
    }
}
