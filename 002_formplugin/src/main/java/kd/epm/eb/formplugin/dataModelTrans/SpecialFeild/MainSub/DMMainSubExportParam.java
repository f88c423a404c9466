/*
 * Holds the three main/sub options carried on an export parameter: whether the run is a sub-model
 * sync, whether the sync-date filter applies, and the sync date. Both flags default to false and
 * the date to null.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import java.util.Date;

/**
 * @description 主子模型导出参数
 */
public class DMMainSubExportParam {
    private boolean isSubModelSync = false;//是否是子模型同步
    private boolean isSyncSpecialFilter = false;//是否进行特殊过滤
    private Date syncDate;//同步日期

    public boolean isSubModelSync() {
        return isSubModelSync;
    }

    public void setSubModelSync(boolean subModelSync) {
        isSubModelSync = subModelSync;
    }

    public boolean isSyncSpecialFilter() {
        return isSyncSpecialFilter;
    }

    public void setSyncSpecialFilter(boolean syncSpecialFilter) {
        isSyncSpecialFilter = syncSpecialFilter;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }
}
