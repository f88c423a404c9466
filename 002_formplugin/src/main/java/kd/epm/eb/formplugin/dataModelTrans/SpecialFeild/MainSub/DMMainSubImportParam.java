/*
 * Holds the main/sub-model options for one data-model import. These are the main/sub and
 * distribution-sync flags, the admin to assign, the sync timestamp, and parent and description
 * data. The executing user defaults to UserUtils.getUserId() when the object is constructed. The
 * import, SQL and field-filter classes read these values through plain getters and setters.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.UserUtils;

public class DMMainSubImportParam {

    //是否主子模型
    private boolean isMainSubModel=false;

    //分配模型管理员到当前操作人
    private long toMainSubModelAdmin;

    /**
     * Distribution-sync flag, defaulting to false. It is boxed, but DMMainSubImportMain,
     * DMMainSubSpecial and DMMainSubSpecialFieldImport unbox it with ! and &&, so it is expected
     * to stay non-null.
     */
    private Boolean isSubSync=false;

    //分配同步，更新时间
    private Date syncDate=null;

    //执行人
    private Long executeUserId= UserUtils.getUserId();
    private int parentLevel;
    private String description;
    private String parentNumber;
    /**
     * Maps a Long id to a set of Long ids, set and read only through its accessors here.
     */
    private Map<Long, Set<Long>> entityByIc;

    public Map<Long, Set<Long>> getEntityByIc() {
        return entityByIc;
    }

    public void setEntityByIc(Map<Long, Set<Long>> entityByIc) {
        this.entityByIc = entityByIc;
    }

    public boolean isMainSubModel() {
        return isMainSubModel;
    }

    public void setMainSubModel(boolean mainSubModel) {
        isMainSubModel = mainSubModel;
    }

    /**
     * Primitive long, so an unset admin reads as 0. DMMainSubImportMain uses this value both as
     * the user id and as the bos_user lookup key.
     */
    public long getToMainSubModelAdmin() {
        return toMainSubModelAdmin;
    }

    public void setToMainSubModelAdmin(long toMainSubModelAdmin) {
        this.toMainSubModelAdmin = toMainSubModelAdmin;
    }

    public Boolean getSubSync() {
        return isSubSync;
    }

    public void setSubSync(Boolean subSync) {
        isSubSync = subSync;
    }

    /**
     * Read by DMMainSubSpecial only when sub-sync is on, where it is written into FSYNCDATE and
     * the change-date columns. When it is null, those columns get the current time instead.
     */
    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public Long getExecuteUserId() {
        return executeUserId;
    }

    public void setExecuteUserId(Long executeUserId) {
        this.executeUserId = executeUserId;
    }

    public int getParentLevel() {
        return parentLevel;
    }

    public void setParentLevel(int parentLevel) {
        this.parentLevel = parentLevel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }
}
