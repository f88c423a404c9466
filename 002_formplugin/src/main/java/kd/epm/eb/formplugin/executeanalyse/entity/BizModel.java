/*
 * A serializable analysis-tree node holding a business model's id, name and number, and the
 * business data models added under it.
 */
package kd.epm.eb.formplugin.executeanalyse.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.dataSet.BusinessModel;

/**
 * 业务模型：分析树上的一个业务模型节点，及其下的业务数据模型（数据集）。
 */
public class BizModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    /**
     * Starts empty rather than null; addBusModel appends without filtering duplicates, so models
     * keep the order they were added in.
     */
    private List<BusinessModel> busModels = new ArrayList<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter this node.
     */
    public List<BusinessModel> getBusModels() {
        return busModels;
    }

    public void addBusModel(BusinessModel busModel) {
        busModels.add(busModel);
    }
}
