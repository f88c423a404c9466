/*
 * Dupont node settings on top of BaseModel: a list of BizValue configs and a list of
 * changed-member maps with untyped values, both stored as given by the setters.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import java.util.Map;

/**
 * 杜邦节点模型
 */
public class DupontModel extends BaseModel {

    private List<BizValue> dupontConfig;
    private List<Map<String,Object>> changeMembers;

    public List<BizValue> getDupontConfig() {
        return dupontConfig;
    }

    public void setDupontConfig(List<BizValue> dupontConfig) {
        this.dupontConfig = dupontConfig;
    }

    public List<Map<String,Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String,Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }
}
