/*
 * One entry of the decomposition dimension list: dimension number, member number, integer task
 * status and a string agent code. DecDimensionUtil writes lists of these to JSON with fastjson and
 * parses them back, which relies on the public no-argument constructor and the getter/setter
 * pairs.
 */
package kd.epm.eb.business.decompose.entity;

/**
 * 分解维度
 */
public class DecDimension {
    /**
     * 分解维度
     */
    private String dimNumber;
    /**
     * 维度成员
     */
    private String dimMember;
    /**
     * 分解任务状态
     */
    private Integer status;
    /**
     * 分解代理角色
     */
    private String agent;

    public DecDimension() {
    }

    /**
     * Fields are set in parameter order; DecDimensionUtil passes TaskStatus.WAIT's value and
     * DecomposeAgentEnum.INPUT's value for new entries.
     */
    public DecDimension(String ddimNumber, String ddimMember, Integer dstatus, String dagent) {
        this.dimNumber = ddimNumber;
        this.dimMember = ddimMember;
        this.status = dstatus;
        this.agent = dagent;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimMember() {
        return dimMember;
    }

    public void setDimMember(String dimMember) {
        this.dimMember = dimMember;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

}
