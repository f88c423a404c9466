/*
 * Top-level record of one upgrade run. It holds its id, an overall status that starts at
 * UpgradeStatus.ING, begin and end times, the operating user, the model ids involved, and the
 * detail records keyed by upgrade item.
 */
package kd.epm.eb.business.ebupgrades.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;

public class MainRecord {
    /**
     * 唯一ID
     */
    private Long id;
    private UpgradeStatus status = UpgradeStatus.ING;

    /**
     * 开始与结束时间
     */
    private Date beginTime;
    private Date endTime;

    /**
     * 当前操作人的信息
     */
    private Long opUserId;

    private List<Long> refModelIds = new ArrayList<>(16);

    /**
     * 升级项-明细
     */
    private Map<String,DetailRecord> detailRecords = new HashMap<>(16);

    public Long getId() {
        return id;
    }

    /**
     * Returns the live list and there is no setter, so model ids are added through the returned
     * list.
     */
    public List<Long> getRefModelIds() {
        return refModelIds;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long getOpUserId() {
        return opUserId;
    }

    public void setOpUserId(Long opUserId) {
        this.opUserId = opUserId;
    }

    public Map<String, DetailRecord> getDetailRecords() {
        return detailRecords;
    }

    /**
     * Replaces the whole map, so entries added earlier through getDetailRecords are no longer part
     * of this record.
     */
    public void setDetailRecords(Map<String, DetailRecord> detailRecords) {
        this.detailRecords = detailRecords;
    }

    public UpgradeStatus getStatus() {
        return status;
    }

    public void setStatus(UpgradeStatus status) {
        this.status = status;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
