/*
 * Holds one examine formula item. The key, dataset and members are fixed by the constructor, and
 * only the relate flag can change afterwards, through setRelate.
 */
package kd.epm.eb.common.examine.bo;

import java.io.Serializable;
import java.util.Map;

/**
 * 勾稽公式中的一项：成员键、所属数据集、各维度的成员编码，及是否参与关联判断。
 */
public class ExamineItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean relate;
    private String memberKey;
    private Long datasetId;
    /**
     * This is the caller's map, stored without copying, so later changes to that map show through
     * getMembers.
     */
    private Map<String, String> members;

    public boolean isRelate() {
        return relate;
    }

    public void setRelate(boolean relate) {
        this.relate = relate;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, String> getMembers() {
        return members;
    }

    public ExamineItem(String memberKey, Long datasetId, Map<String, String> members, boolean relate) {
        this.memberKey = memberKey;
        this.datasetId = datasetId;
        this.members = members;
        this.relate = relate;
    }
}
