/*
 * Holds the current user's identity and contact details plus a flag for model administration. It
 * is a Serializable bean, so instances can pass through Java serialization as a whole.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

import java.io.Serializable;

/**
 * The current user as the Excel client shows it, and whether the user administers the model.
 */
public class ExcelUserInfoEntity implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized instances readable after compatible field edits;
     * changing it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * id is a primitive long, so an unset user id reads as 0 rather than null, and admin likewise
     * reads false until set.
     */
    private long id;
    /** 是否模型管理员 */
    private boolean admin;
    private String number;
    private String name;
    private String username;
    private String gender;
    private String phone;
    private String email;
    /** 头像 */
    private String avatar;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
