// Stand-in for the host platform: a data rule: its condition, or (for a data permission scheme) its rules by
// permission item.
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;

public class DataRuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private FilterCondition rule;
    private List<PermItemsDataRule> permItemsDataRule = new ArrayList<>();

    public FilterCondition getRule() {
        return rule;
    }

    public void setRule(FilterCondition rule) {
        this.rule = rule;
    }

    public List<PermItemsDataRule> getPermItemsDataRule() {
        return permItemsDataRule;
    }

    public void setPermItemsDataRule(List<PermItemsDataRule> permItemsDataRule) {
        this.permItemsDataRule = permItemsDataRule;
    }

    /** The data rule of one permission item. */
    public static class PermItemsDataRule implements Serializable {
        private static final long serialVersionUID = 1L;
        private String permItemId;
        private DataRuleInfo dataRule;

        public String getPermItemId() {
            return permItemId;
        }

        public void setPermItemId(String permItemId) {
            this.permItemId = permItemId;
        }

        public DataRuleInfo getDataRule() {
            return dataRule;
        }

        public void setDataRule(DataRuleInfo dataRule) {
            this.dataRule = dataRule;
        }
    }
}
