/*
 * Fills in each approval bill's fsourceid and any missing forgviewid from rows reachable through
 * its bill entries in the epm database. updata loads every row of t_eb_approvebill, sorts each
 * bill as task-list type "1" or report-scheme type "2", and then follows ids table by table. For
 * type "1" the chain is entry, t_eb_taskprocess, then t_eb_task; for type "2" it is entry,
 * t_eb_dynamicreport, t_eb_schemeassign, then t_eb_rptscheme. Each step fills in-memory maps, and
 * two batch updates are written at the end. Every map lives only inside one call, so calls share
 * no state beyond the singleton.
 */
package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 用途：更新审批单上的fsourceid及缺失的forgviewid
 */
public class ApproveUpdata {

    /**
     * Eager singleton; the private constructor below leaves getInstance as the only way to reach
     * it.
     */
    private static final ApproveUpdata instance = new ApproveUpdata();
    private static final Log log = LogFactory.getLog(ApproveUpdata.class);

    private ApproveUpdata() {
    }

    public static ApproveUpdata getInstance() {
        return instance;
    }

    /**
     * Returns true when at least one fsourceid or forgviewid update batch was sent, and false when
     * nothing matched or any step threw. Each query after the first runs only when its id list is
     * non-empty, so an empty approval table ends with no updates and a false result.
     */
    public boolean updata() {
        // 任务列表分类id
        List<Long> tasklist = new ArrayList<>(16);
        // 报表日常运作id
        List<Long> rptscheme = new ArrayList<>(16);
        // Holds the fid of every bill, whatever its type, as the filter for the entry query.
        List<Object> taskprocessid = new ArrayList<>(16);
        // 数据类型
        Map<Long, String> type = new HashMap<>(16);

        // Bills whose forgviewid is null or 0; only these get a new org view id.
        List<Long> orgViewid = new ArrayList<>(16);

        // No where clause: the whole approval table is read into memory on every call.
        String sqlPart = "select fid,frptprocesstype,forgviewid from t_eb_approvebill ";
        try (DataSet ds = DB.queryDataSet("queryApprovebill", DBRoute.of("epm"), sqlPart)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long fid = row.getLong("fid");
                Long viewid = row.getLong("forgviewid");
                String frptprocesstype = row.getString("frptprocesstype");
                // 流程类型为空
                if (StringUtils.isEmpty(frptprocesstype)) {
                    // A blank process type is treated like "1", the task-list branch.
                    tasklist.add(fid);
                    type.put(fid, "1");
                } else {
                    // Same column as frptprocesstype above; any value other than "1" goes to the
                    // report-scheme branch.
                    String processType = row.getString("frptprocesstype");
                    if (StringUtils.equals("1", processType)) {
                        tasklist.add(fid);
                        type.put(fid, "1");
                    } else {
                        rptscheme.add(fid);
                        type.put(fid, "2");
                    }
                }
                if (viewid == null || viewid == 0L) {
                    orgViewid.add(fid);
                }

                taskprocessid.add(row.getLong("fid"));
            }
        }
        log.info("t_eb_approvebill:" + "tasklist:" + tasklist + "rptscheme:" + rptscheme + "taskprocessid:" + taskprocessid);
        log.info("t_eb_approvebill:" + "tasklist.size:" + tasklist.size() + "rptscheme.size:" + rptscheme.size() + "taskprocessid.size:" + taskprocessid.size());


        // 任务列表分类
        List<Object> tasklistList = new ArrayList<>(16);
        // 报表日常运作
        List<Object> rptschemeList = new ArrayList<>(16);
        Map<Long, Long> approvebillentry = new HashMap<>(16);
        SqlBuilder entrySql = new SqlBuilder();
        entrySql.append("select fid,ftaskprocessid from t_eb_approvebillentry where ");
        // The IN clause is built before the size check, but the query runs only when the list has
        // ids.
        entrySql.appendIn("fid", taskprocessid);
        if (taskprocessid.size() > 0) {
            try (DataSet subDs = DB.queryDataSet("queryApprovebill",
                    DBRoute.of("epm"), entrySql)) {
                while (subDs != null && subDs.hasNext()) {
                    Row row = subDs.next();
                    Long ftaskprocessid = row.getLong("ftaskprocessid");
                    Long fid = row.getLong("fid");
                    // Entries with a null or 0 process id are dropped, so their bill gets neither
                    // update.
                    if (ftaskprocessid != null && ftaskprocessid != 0L) {
                        if (tasklist.contains(fid)) {
                            tasklistList.add(ftaskprocessid);
                        } else if (rptscheme.contains(fid)) {
                            rptschemeList.add(ftaskprocessid);
                        }
                        // One value per bill: if a bill has several valid entries, the last row
                        // read wins here, while the lists above keep every id, duplicates
                        // included.
                        approvebillentry.put(fid, ftaskprocessid);
                    }
                }
            }
        }
        log.info("t_eb_approvebillentry:" + "tasklistList:" + tasklistList + "rptschemeList:" + rptschemeList + "approvebillentry:" + approvebillentry);
        log.info("t_eb_approvebillentry:" + "tasklistList.size:" + tasklistList.size() + "rptschemeList.size:" + rptschemeList.size() + "approvebillentry.size:" + approvebillentry.size());
        // 动态报表id
        Map<Long, Long> dynamicreport = new HashMap<>(16);
        List<Object> schemeassignid = new ArrayList<>(16);
        SqlBuilder dynamicSql = new SqlBuilder();
        dynamicSql.append("select fid,fschemeassignid from t_eb_dynamicreport where ");
        dynamicSql.appendIn("fid", rptschemeList);
        if (rptschemeList.size() > 0) {
            try (DataSet subDs = DB.queryDataSet("queryApprovebill",
                    DBRoute.of("epm"), dynamicSql)) {
                while (subDs != null && subDs.hasNext()) {
                    Row row = subDs.next();
                    // Keyed by dynamic report id, which is the ftaskprocessid stored on
                    // report-scheme entries.
                    dynamicreport.put(row.getLong("fid"), row.getLong("fschemeassignid"));
                    schemeassignid.add(row.getLong("fschemeassignid"));
                }
            }
        }
        log.info("t_eb_dynamicreport:" + "dynamicreport:" + dynamicreport);
        log.info("t_eb_dynamicreport:" + "dynamicreport.size:" + dynamicreport.size());
        Map<Long, Long> schemeid = new HashMap<>(16);
        List<Object> schemeidList = new ArrayList<>(16);
        SqlBuilder assignSql = new SqlBuilder();
        assignSql.append("select fid,fschemeid from t_eb_schemeassign where ");
        assignSql.appendIn("fid", schemeassignid);
        if (schemeassignid.size() > 0) {
            try (DataSet subDs = DB.queryDataSet("queryApprovebill",
                    DBRoute.of("epm"), assignSql)) {
                while (subDs != null && subDs.hasNext()) {
                    Row row = subDs.next();
                    // Maps scheme-assign id to report scheme id; the two maps together lead from
                    // an entry to its t_eb_rptscheme row.
                    schemeid.put(row.getLong("fid"), row.getLong("fschemeid"));
                    schemeidList.add(row.getLong("fschemeid"));
                }
            }
        }
        log.info("t_eb_schemeassign:" + "schemeid:" + schemeid);
        log.info("t_eb_schemeassign:" + "schemeid.size:" + schemeid.size());
        // 模板组织信息
        Map<Long, Long> schemeviewid = new HashMap<>(16);
        SqlBuilder schemeSql = new SqlBuilder();
        schemeSql.append("select fid,forgviewid from t_eb_rptscheme where ");
        schemeSql.appendIn("fid", schemeidList);
        if (schemeidList.size() > 0) {
            try (DataSet subDs = DB.queryDataSet("queryApprovebill",
                    DBRoute.of("epm"), schemeSql)) {
                while (subDs != null && subDs.hasNext()) {
                    Row row = subDs.next();
                    schemeviewid.put(row.getLong("fid"), row.getLong("forgviewid"));
                }
            }
        }
        log.info("t_eb_rptscheme:" + "schemeviewid:" + schemeviewid);
        log.info("t_eb_rptscheme:" + "schemeviewid.size:" + schemeviewid.size());
        // 报表id
        Map<Long, Long> updatareport = new HashMap<>(16);
        // Joins dynamic report to scheme id in one step: report 500 with scheme assign 600, and
        // assign 600 with scheme 700, gives 500 -> 700. Reports whose assign row is missing are
        // skipped.
        for (Map.Entry<Long, Long> entry : dynamicreport.entrySet()) {
            Long key = entry.getKey();
            if (schemeid.get(entry.getValue()) != null) {
                updatareport.put(key, schemeid.get(entry.getValue()));
            }
        }
        SqlBuilder sqlTaskProcess = new SqlBuilder();
        // 日常任务id
        Map<Long, Long> taskprocess = new HashMap<>(16);
        // 日常任务viewid
        Map<Long, Long> taskprocessViewid = new HashMap<>(16);
        List<Object> taskid = new ArrayList<>(16);
        sqlTaskProcess.append("select fid,ftaskid,forgviewid from t_eb_taskprocess where ");
        sqlTaskProcess.appendIn("fid", tasklistList);
        if (tasklistList.size() > 0) {
            try (DataSet subDs = DB.queryDataSet("queryApprovebill",
                    DBRoute.of("epm"), sqlTaskProcess)) {
                while (subDs != null && subDs.hasNext()) {
                    Row row = subDs.next();
                    taskprocess.put(row.getLong("fid"), row.getLong("ftaskid"));
                    // A null forgviewid is stored as null, so the view-id loop below treats that
                    // process as not found and tries the report chain instead.
                    taskprocessViewid.put(row.getLong("fid"), row.getLong("forgviewid"));
                    taskid.add(row.getLong("ftaskid"));
                }
            }
        }
        log.info("t_eb_taskprocess:" + "taskprocess:" + taskprocess + "taskid:" + taskid);
        log.info("t_eb_taskprocess:" + "taskprocess.size:" + taskprocess.size() + "taskid.size:" + taskid.size());
        SqlBuilder sqlTask = new SqlBuilder();
        // 任务列表分类
        Map<Long, Long> task = new HashMap<>(16);
        sqlTask.append("select fid,ftasklistid from t_eb_task where ");
        sqlTask.appendIn("fid", taskid);
        if (taskid.size() > 0) {
            try (DataSet subDs = DB.queryDataSet("queryApprovebill",
                    DBRoute.of("epm"), sqlTask)) {
                while (subDs != null && subDs.hasNext()) {
                    Row row = subDs.next();
                    // Maps task id to ftasklistid, the value that becomes fsourceid for task-list
                    // bills.
                    task.put(row.getLong("fid"), row.getLong("ftasklistid"));
                }
            }
        }
        log.info("t_eb_task:" + "task:" + task);
        log.info("t_eb_task:" + "task.size:" + task.size());
        // 更新单据上的组织id
        List<Object[]> updateApprove = new ArrayList<>(16);
        // Tries the task-process view first and then the report chain, whatever the bill's type. A
        // bill with no valid entry gets a null processid, which matches neither map and is
        // skipped.
        for (Long approveId : orgViewid) {
            Long processid = approvebillentry.get(approveId);
            if (taskprocessViewid.get(processid) != null) {
                Long viewId = taskprocessViewid.get(processid);
                updateApprove.add(new Object[]{viewId, approveId});
            } else if (dynamicreport.get(processid) != null) {
                Long scheme = dynamicreport.get(processid);
                if (schemeid.get(scheme) != null) {
                    Long rptScheme = schemeid.get(scheme);
                    if (schemeviewid.get(rptScheme) != null) {
                        Long viewId = schemeviewid.get(rptScheme);
                        updateApprove.add(new Object[]{viewId, approveId});
                    }
                }
            }
        }
        // 更新单据上的来源id
        List<Object[]> updateHeadDatas = new ArrayList<>(16);
        // Walks only bills that kept a valid entry. Each pair is ordered {new value, bill fid} to
        // match the two placeholders in the update SQL.
        for (Map.Entry<Long, Long> entry : approvebillentry.entrySet()) {
            Long key = entry.getKey();
            Long value = entry.getValue();
            String billType = type.get(key);
            // Report-scheme bills take the report scheme id as fsourceid, for example 700 in the
            // chain above.
            if (StringUtils.equals("2", billType)) {
                if (updatareport.get(value) != null) {
                    Long report = updatareport.get(value);
                    updateHeadDatas.add(new Object[]{report, key});
                }
            } else {
                // Despite the local names, the first lookup gives the t_eb_task id and the second
                // gives its ftasklistid, which is written as fsourceid.
                if (taskprocess.get(value) != null) {
                    Long tasklistid = taskprocess.get(value);
                    if (task.get(tasklistid) != null) {
                        Long taskexample = task.get(tasklistid);
                        updateHeadDatas.add(new Object[]{taskexample, key});
                    }
                }
            }
        }

        String updateSql = "update t_eb_approvebill set fsourceid = ? where fid = ?";
        try {
            // The fsourceid batch runs before the view-id batch. If the second throws, the catch
            // below still returns false.
            if (updateHeadDatas.size() > 0) {
                DB.executeBatch(DBRoute.of("epm"), updateSql, updateHeadDatas);
            }
            String updateViewIdSql = "update t_eb_approvebill set forgviewid = ? where fid = ?";
            if (updateApprove.size() > 0) {
                DB.executeBatch(DBRoute.of("epm"), updateViewIdSql, updateApprove);
            }
            // Returns true as soon as either list had rows. The logs below run only when both are
            // empty.
            if (updateHeadDatas.size() > 0 || updateApprove.size() > 0) {
                return true;
            } else {
                log.info("ApproveUpdata:" + updateHeadDatas);
                log.info("ApproveUpdata.size:" + updateHeadDatas.size());
                log.info("updateApprove:" + updateApprove);
            }
        } catch (Exception ex) {
            // Only the message is logged, and the method falls through to return false.
            log.error("ApproveUpdata:" + ex.getMessage());
        }
        return false;
    }


}
