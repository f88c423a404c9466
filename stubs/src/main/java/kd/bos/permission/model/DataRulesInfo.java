// Stand-in for the host platform: the data rules of a role: one entry an app and entity.
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataRulesInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<DataRulesEntryInfo> entryInfos = new ArrayList<>();

    public List<DataRulesEntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(List<DataRulesEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }

    /** The data rule of an entity of an app. */
    public static class DataRulesEntryInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String appId;
        private String entityNum;
        private DataRuleInfo dataRule = new DataRuleInfo();

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getEntityNum() {
            return entityNum;
        }

        public void setEntityNum(String entityNum) {
            this.entityNum = entityNum;
        }

        public DataRuleInfo getDataRule() {
            return dataRule;
        }

        public void setDataRule(DataRuleInfo dataRule) {
            this.dataRule = dataRule;
        }
    }
}
