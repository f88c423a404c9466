package kd.epm.eb.business.examinev2;

import java.util.Map;

import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;

public class PanelEnvironment {

    private String ruleKey;
    private int count;
    private Map<String, ReportShowExamineMemberBo> examineMemberBoMap;

    /**
     * Returns ruleKey, a backtick and a counter that increases after each call, e.g. r`0 then r`1.
     * The counter is not synchronized.
     */
    public String createKey() {
        return ruleKey + '`' + count++;
    }

    public void setRuleKey(String ruleKey) {
        this.ruleKey = ruleKey;
    }

    public void setExamineMemberBoMap(Map<String, ReportShowExamineMemberBo> examineMemberBoMap) {
        this.examineMemberBoMap = examineMemberBoMap;
    }

    public Map<String, ReportShowExamineMemberBo> getExamineMemberBoMap() {
        return examineMemberBoMap;
    }
}
