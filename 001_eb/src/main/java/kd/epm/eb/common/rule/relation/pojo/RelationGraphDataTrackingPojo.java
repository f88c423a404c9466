/*
 * Tracking data for one model: the model's id as a boxed Long, which may be null until set, and
 * the ordered list of tracking items. The list is stored and returned by reference, so readers get
 * the items in the order callers put them.
 */
package kd.epm.eb.common.rule.relation.pojo;

import java.io.Serializable;
import java.util.List;

public class RelationGraphDataTrackingPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;
    private List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public List<RelationGraphDataTrackingItemPojo> getRelationGraphDataTrackingItemPojoList() {
        return relationGraphDataTrackingItemPojoList;
    }

    public void setRelationGraphDataTrackingItemPojoList(List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList) {
        this.relationGraphDataTrackingItemPojoList = relationGraphDataTrackingItemPojoList;
    }
}
