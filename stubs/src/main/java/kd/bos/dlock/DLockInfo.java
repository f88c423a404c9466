// Stand-in for the host platform: who holds a named lock, since when, with which description.
package kd.bos.dlock;

import java.util.Date;

public class DLockInfo {
    private final String key;
    private final String desc;
    private final Date createTime;
    private final String owner;

    public DLockInfo(String key, String desc, Date createTime, String owner) {
        this.key = key;
        this.desc = desc;
        this.createTime = createTime;
        this.owner = owner;
    }

    public String getKey() {
        return key;
    }

    public String getDesc() {
        return desc;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return "DLockInfo[key=" + key + ", desc=" + desc + ", createTime=" + createTime + ", owner=" + owner + "]";
    }
}
