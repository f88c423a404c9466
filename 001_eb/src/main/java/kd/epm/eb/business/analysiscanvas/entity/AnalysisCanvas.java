/*
 * Holds one analysis canvas in memory: its number, name, type, status, description, page and item
 * texts, the component list, and who created and last changed it and when. It is a plain bean with
 * no logic of its own.
 */
package kd.epm.eb.business.analysiscanvas.entity;

import java.util.Date;
import java.util.List;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;

/**
 * 分析画布（eb_analysiscanvas）
 */
public class AnalysisCanvas {

    /**
     * The id is a primitive long, so a canvas that has not been given an id reports 0, not null.
     */
    private long id;
    private String number;
    private String name;
    private String type;
    private String status;
    private String description;
    private String page;
    /**
     * The item text and itemList are set separately; changing one does not update the other.
     */
    private String item;
    private List<CustomItem> itemList;
    /**
     * creatorId and modifierId also default to 0, while createTime and modifyTime stay null until
     * set.
     */
    private long creatorId;
    private Date createTime;
    private long modifierId;
    private Date modifyTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public List<CustomItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<CustomItem> itemList) {
        this.itemList = itemList;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public long getModifierId() {
        return modifierId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
