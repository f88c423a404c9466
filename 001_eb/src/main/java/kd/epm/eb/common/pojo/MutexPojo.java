/*
 * Records one mutex holder as plain fields: the stored key, the key it came from, the holding
 * user's id and name, and a text for other users. The fields are independent; nothing here derives
 * keyString from originKeyString, so callers set both.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * A mutex record: who holds the key (under its prefix), the key it was made from, and the text shown to others.
 */
public class MutexPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String keyString;
    private String originKeyString;
    /**
     * Boxed, so an unset user id is null rather than 0.
     */
    private Long userIdLong;
    private String userNameString;
    private String paramString;

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public String getOriginKeyString() {
        return originKeyString;
    }

    public void setOriginKeyString(String originKeyString) {
        this.originKeyString = originKeyString;
    }

    public Long getUserIdLong() {
        return userIdLong;
    }

    public void setUserIdLong(Long userIdLong) {
        this.userIdLong = userIdLong;
    }

    public String getUserNameString() {
        return userNameString;
    }

    public void setUserNameString(String userNameString) {
        this.userNameString = userNameString;
    }

    public String getParamString() {
        return paramString;
    }

    public void setParamString(String paramString) {
        this.paramString = paramString;
    }
}
