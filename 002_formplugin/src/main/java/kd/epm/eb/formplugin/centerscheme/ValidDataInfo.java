/*
 * Bundles four maps with String keys, for entity, account, approver and business model data: the
 * entity and account maps nest a second String-to-Long map, while the approver and business model
 * maps hold Long values directly. Every map starts empty, so the getters return non-null unless a
 * setter is passed null. The entity and account maps have no setters and are filled through their
 * getters.
 */
package kd.epm.eb.formplugin.centerscheme;

import java.util.HashMap;
import java.util.Map;

class ValidDataInfo {

    /**
     * 有效的组织成员
     */
    Map<String, Map<String, Long>> validEntityInfo = new HashMap<>(16);

    /**
     * 有效的科目成员
     */
    Map<String, Map<String, Long>> validAccountInfo = new HashMap<>(16);

    /**
     * 有效的审批人
     */
    Map<String, Long> validUserInfo = new HashMap<>(16);

    /**
     * 有效的业务模型
     */
    Map<String, Long> validBizModelInfo = new HashMap<>(16);


    public Map<String, Map<String, Long>> getValidEntityInfo() {
        return validEntityInfo;
    }

    public Map<String, Map<String, Long>> getValidAccountInfo() {
        return validAccountInfo;
    }

    public Map<String, Long> getValidUserInfo() {
        return validUserInfo;
    }

    /**
     * Replaces the map reference rather than copying its entries.
     */
    public void setValidUserInfo(Map<String, Long> validUserInfo) {
        this.validUserInfo = validUserInfo;
    }

    public Map<String, Long> getValidBizModelInfo() {
        return validBizModelInfo;
    }

    public void setValidBizModelInfo(Map<String, Long> validBizModelInfo) {
        this.validBizModelInfo = validBizModelInfo;
    }
}
