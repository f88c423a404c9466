/*
 * Holds one row of t_eb_submodelsync_log: the main and sub model, module, synced base data, change
 * type, date, status, user and failure reason of a sync. getInsertSql builds a parameterised
 * insert whose columns and placeholder count come from INSERT_FIELD_KEYS. getToSaveParam yields
 * the values in that same column order, so the two are meant to be used together in one statement.
 * QUERY_FIELD_KEYS lists the same ten fields by their page names for queries.
 */
package kd.epm.eb.formplugin.sonmodel.sync.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;

public class BgmdMainSubModelLog {

    private Long id;
    private Long mainModelId;
    private Long subModelId;
    private String modulename;
    private String syncbasedata;
    private String changetype;
    private Date syncdate;
    private String syncstatus;
    private Long syncuser;
    private String syncfailedreason;


    public BgmdMainSubModelLog() {
    }

    /**
     * Neither constructor sets the failure reason; it stays null unless setSyncfailedreason is
     * called before saving.
     */
    public BgmdMainSubModelLog(Long id, Long mainModelId, Long subModelId, String modulename, String syncbasedata, String changetype, Date syncdate, String syncstatus, Long syncuser) {
        this.id = id;
        this.mainModelId = mainModelId;
        this.subModelId = subModelId;
        this.modulename = modulename;
        this.syncbasedata = syncbasedata;
        this.changetype = changetype;
        this.syncdate = syncdate;
        this.syncstatus = syncstatus;
        this.syncuser = syncuser;
    }

    /**
     * Leaves id null; getToSaveParam does not read id, so a saved row gets a generated key
     * regardless.
     */
    public BgmdMainSubModelLog(Long mainModelId, Long subModelId, String modulename, String syncbasedata, String changetype, Date syncdate, String syncstatus, Long syncuser) {
        this.mainModelId = mainModelId;
        this.subModelId = subModelId;
        this.modulename = modulename;
        this.syncbasedata = syncbasedata;
        this.changetype = changetype;
        this.syncdate = syncdate;
        this.syncstatus = syncstatus;
        this.syncuser = syncuser;
    }

    /**
     * 插入字段名：t_eb_submodelsync_log
     */
    public static final String INSERT_FIELD_KEYS = "fid, fmainmodel, fsubmodel, fmodulename, fsyncbasedata, fchangetype, fsyncdate, fsyncstatus, fsyncuser, fsyncfailedreason";
    /**
     * 页面查询字段名：t_eb_submodelsync_log
     */
    public static final String QUERY_FIELD_KEYS = "id, mainmodel, submodel, modulename,syncbasedata, changetype, syncdate, syncstatus, syncuser, syncfailedreason";


    /**
     * 插入sql
     *
     * @return sql
     */
    public static StringBuilder getInsertSql() {
        // Splitting INSERT_FIELD_KEYS on commas gives 10 pieces, so 10 placeholders are built,
        // giving "insert into t_eb_submodelsync_log(fid, …)values(?,?,?,?,?,?,?,?,?,?)". Returning
        // the StringBuilder lets a caller append to it.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("insert into t_eb_submodelsync_log");
        sqlBuilder.append("(").append(INSERT_FIELD_KEYS).append(")");
        sqlBuilder.append("values(");
        List<String> placeHolder = new ArrayList<>(16);
        for (int i = 0; i < INSERT_FIELD_KEYS.split(",").length; i++) {
            placeHolder.add("?");
        }
        sqlBuilder.append(String.join(",", placeHolder));
        sqlBuilder.append(")");
        return sqlBuilder;
    }

    /**
     * 获取插入参数
     */
    public Object[] getToSaveParam() {
        // The array size of 10 matches the ten insert columns; adding a column means changing
        // INSERT_FIELD_KEYS and this array together.
        Object[] param = new Object[10];

        int index = 0;

        // fid is always a fresh global id, not the id field, so calling this twice on the same
        // object yields two different keys.
        param[index++] = DB.genGlobalLongId();
        param[index++] = mainModelId;
        param[index++] = subModelId;
        param[index++] = modulename;
        param[index++] = syncbasedata;
        param[index++] = changetype;
        param[index++] = syncdate;
        param[index++] = syncstatus;
        param[index++] = syncuser;
        param[index++] = syncfailedreason;
        return param;
    }


    public String getSyncfailedreason() {
        return syncfailedreason;
    }

    public void setSyncfailedreason(String syncfailedreason) {
        this.syncfailedreason = syncfailedreason;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMainModelId() {
        return mainModelId;
    }

    public void setMainModelId(Long mainModelId) {
        this.mainModelId = mainModelId;
    }

    public Long getSubModelId() {
        return subModelId;
    }

    public void setSubModelId(Long subModelId) {
        this.subModelId = subModelId;
    }

    public String getModulename() {
        return modulename;
    }

    public void setModulename(String modulename) {
        this.modulename = modulename;
    }

    public String getSyncbasedata() {
        return syncbasedata;
    }

    public void setSyncbasedata(String syncbasedata) {
        this.syncbasedata = syncbasedata;
    }

    public String getChangetype() {
        return changetype;
    }

    public void setChangetype(String changetype) {
        this.changetype = changetype;
    }

    public Date getSyncdate() {
        return syncdate;
    }

    public void setSyncdate(Date syncdate) {
        this.syncdate = syncdate;
    }

    public String getSyncstatus() {
        return syncstatus;
    }

    public void setSyncstatus(String syncstatus) {
        this.syncstatus = syncstatus;
    }

    public Long getSyncuser() {
        return syncuser;
    }

    public void setSyncuser(Long syncuser) {
        this.syncuser = syncuser;
    }
}
