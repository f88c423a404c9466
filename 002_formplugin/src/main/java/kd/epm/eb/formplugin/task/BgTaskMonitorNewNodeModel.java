/*
 * A mutable node of a tree that is built in memory. Each node carries its own identifiers (id,
 * pid, rid), display text (name, number, color, detail), four status counters, and the executor,
 * task package, organization and task it refers to, plus a state string. Nodes are linked both
 * ways, through a parent reference and a list of children. The two links are kept separately:
 * addChild only appends to the list, so whoever builds the tree must also call setParent on the
 * child if it needs the back link. Nothing here recomputes the counters from the children.
 */
package kd.epm.eb.formplugin.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 编制过程监控树的节点：任务包、组织或任务，带各状态的数量、执行人和颜色。
 * The tree is cached in the page cache and handed to other forms serialized, so it is Serializable.
 */
public class BgTaskMonitorNewNodeModel implements Serializable {

    /**
     * The version id is fixed, so a serialized node stays readable by a build of this class with
     * compatible fields. Because a tree of nodes holds references to both parent and children,
     * serializing any one node writes the whole reachable tree.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String pid;
    private String rid;
    private String name;
    private String number;
    private String color;
    private String detail;
    /**
     * The four counters default to 0 and are only changed through their setters. No code here
     * keeps them consistent with the children's counters or with each other.
     */
    private int finish;
    private int unfinished;
    private int nostart;
    private int overdue;
    private String executorid;
    private String executorname;
    private String taskpackageid;
    private String taskpackagename;
    private String orgid;
    private String orgname;
    private String taskid;
    private String taskname;
    private String state;
    /**
     * The parent link is not set by addChild, so it stays null unless setParent is called.
     */
    private BgTaskMonitorNewNodeModel parent;
    /**
     * The list starts empty so that addChild works on a fresh node. If setChilds(null) is called,
     * a later addChild throws a NullPointerException.
     */
    private List<BgTaskMonitorNewNodeModel> childs = new ArrayList<>(16);

    /**
     * This appends as given. It does not set the child's parent or pid, and it does not drop a
     * child that was already added.
     */
    public void addChild(BgTaskMonitorNewNodeModel child) {
        childs.add(child);
    }

    /**
     * This returns the live list, so changes made by the caller change this node's children.
     */
    public List<BgTaskMonitorNewNodeModel> getChilds() {
        return childs;
    }

    /**
     * The given list is stored itself, not copied. Later changes made through either reference
     * affect both.
     */
    public void setChilds(List<BgTaskMonitorNewNodeModel> childs) {
        this.childs = childs;
    }

    public BgTaskMonitorNewNodeModel getParent() {
        return parent;
    }

    public void setParent(BgTaskMonitorNewNodeModel parent) {
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getUnfinished() {
        return unfinished;
    }

    public void setUnfinished(int unfinished) {
        this.unfinished = unfinished;
    }

    public int getNostart() {
        return nostart;
    }

    public void setNostart(int nostart) {
        this.nostart = nostart;
    }

    public int getOverdue() {
        return overdue;
    }

    public void setOverdue(int overdue) {
        this.overdue = overdue;
    }

    public String getExecutorid() {
        return executorid;
    }

    public void setExecutorid(String executorid) {
        this.executorid = executorid;
    }

    public String getExecutorname() {
        return executorname;
    }

    public void setExecutorname(String executorname) {
        this.executorname = executorname;
    }

    public String getTaskpackageid() {
        return taskpackageid;
    }

    public void setTaskpackageid(String taskpackageid) {
        this.taskpackageid = taskpackageid;
    }

    public String getTaskpackagename() {
        return taskpackagename;
    }

    public void setTaskpackagename(String taskpackagename) {
        this.taskpackagename = taskpackagename;
    }

    public String getOrgid() {
        return orgid;
    }

    public void setOrgid(String orgid) {
        this.orgid = orgid;
    }

    public String getOrgname() {
        return orgname;
    }

    public void setOrgname(String orgname) {
        this.orgname = orgname;
    }

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public String getTaskname() {
        return taskname;
    }

    public void setTaskname(String taskname) {
        this.taskname = taskname;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
