/*
 * Wraps calls to a remote RPA service through DispatchServiceHelper.invokeBizService, using fixed
 * cloud, app and service identifiers. Each method passes its own method name and positional
 * arguments, logs the request and response, and casts the untyped result. addTask fetches a
 * process's parameters and fills in the known ones. It then submits the task, records a "running"
 * log and schedules one status refresh after 120 seconds. One instance is shared through a lazy
 * holder.
 */
package kd.epm.eb.business.rpa;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.rpa.dao.RpaTaskLogDao;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import kd.epm.eb.common.thread.EpmThreadPools;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RpaService {

    private static final Log log = LogFactory.getLog(RpaService.class);

    private static final String LOG_PREFIX = "EB-RPA";
    private static final String CLOUD_ID = "rpac";
    private static final String APP_ID = "rpacp";
    private static final String SERVICE_NAME = "RpaService";

    private static class InnerClass {
        private static final RpaService instance = new RpaService();
    }

    public static RpaService getInstance() {
        return InnerClass.instance;
    }

    private RpaService() {
    }

    /**
     * Sends the current user id as a string, with null as the second argument.
     */
    public List<Map<String, Object>> getProcessList() {
        String methodName = "getProcessList";
        // 当前用户
        long userId = RequestContext.get().getCurrUserId();
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                CLOUD_ID, APP_ID, SERVICE_NAME, methodName, new Object[]{String.valueOf(userId), null});
    }


    /**
     * Joins the id and code with '#'. For example, id "12" and code "P01" give "12#P01".
     */
    public String getProcessComboId(String id, String procCode) {
        return id + RpaConstants.STR_SPLIT + procCode;
    }

    /**
     * Takes only the first two parts, so "12#P01" gives ("12", "P01"). A string with no '#' throws
     * ArrayIndexOutOfBoundsException.
     */
    public Pair<String, String> getProcessIdAndCode(String comboId) {
        String[] split = comboId.split(RpaConstants.STR_SPLIT);
        return Pair.of(split[0], split[1]);
    }

    public List<Map<String, Object>> getRobotList(String processId) {
        String methodName = "getRobotList";
        log.info("{} call `{}` processId:{} ", LOG_PREFIX, methodName, processId);
        List<Map<String, Object>> robotList = (List<Map<String, Object>>)
                DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, methodName, new Object[]{processId});
        log.info("{} call `{}` processId:{} resp:{}", LOG_PREFIX, methodName, processId, robotList);
        return robotList;
    }

    /**
     * robotId为空时，默认部门下所有机器人
     *
     * @param downloadFile excel文件名称
     */
    public String addTask(String procCode, String robotId, String downloadFile, List<String> fileList, RpaScheme rpaScheme) {
        // If fetching the parameters fails, the error is logged, rpaParams stays null and the task
        // is still submitted with null parameters.
        List<Map<String, Object>> rpaParams = null;
        try {
            rpaParams = getProcessParms(procCode);
        } catch (Exception e) {
            log.error("RPA getProcessParms error", e);
        }

        // Each parameter is matched by its "Name" and has its "Value" overwritten. install_path is
        // replaced only when the scheme has a non-blank path, so otherwise the value returned by
        // the service is kept. The file list is sent as a JSON array string.
        if (CollectionUtils.isNotEmpty(rpaParams)) {
            for (Map<String, Object> map : rpaParams) {
                if ("download_filename".equals(map.get("Name"))) {
                    map.put("Value", downloadFile);
                } else if ("download_path".equals(map.get("Name"))) {
                    map.put("Value", rpaScheme.getExportPath());
                } else if ("file_list".equals(map.get("Name"))) {
                    map.put("Value", JSON.toJSONString(fileList));
                } else if ("install_path".equals(map.get("Name"))) {
                    if (StringUtils.isNotBlank(rpaScheme.getInstallPath())) {
                        map.put("Value", rpaScheme.getInstallPath());
                    }
                }
            }
        }

        String methodName = "addTask";
        if (StringUtils.isBlank(robotId)) {
            //默认部门下所有机器人
            robotId = "deptall";
        }
        log.info("{} call `{}` procCode:{} robotId:{} param:{}", LOG_PREFIX, methodName, procCode, robotId, rpaParams);
        String taskId = (String) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME,
                methodName, new Object[]{procCode, robotId, null, rpaParams});
        // The log is written as "running" right after submission, before the real state is known.
        RpaTaskLogDao.getInstance().saveTaskLog(taskId, procCode, "running", rpaScheme, RpaConstants.RpaLogType.RPA);
        log.info("{} call `{}` procCode:{} robotId:{} param:{} resp:{}", LOG_PREFIX, methodName, procCode, robotId, rpaParams, taskId);

        // 120秒后自动调用getTaskInfo更新执行状态
        String traceId = RequestContext.getOrCreate().getTraceId();
        EpmThreadPools.CommPools.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            try {
                // Polls only once. A null or empty response leaves the "running" status, and an
                // interruption is logged without an update.
                TimeUnit.SECONDS.sleep(120);
                Map<String, Object> taskInfo = getInstance().getTaskInfo(taskId);
                if (MapUtils.isNotEmpty(taskInfo)) {
                    RpaTaskLogDao.getInstance().updateStatus(taskId, taskInfo);
                }
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
            }
        });

        return taskId;
    }

    public String getTaskLogUrl(String taskId) {
        String methodName = "getTaskLogUrl";
        log.info("{} call `{}` taskId:{}", LOG_PREFIX, methodName, taskId);
        String taskLogUrl = (String) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, methodName, new Object[]{taskId});
        log.info("{} call `{}` taskId:{} resp:{}", LOG_PREFIX, methodName, taskId, taskLogUrl);
        return taskLogUrl;
    }

    public Map<String, Object> getTaskInfo(String taskId) {
        String methodName = "getTaskInfo";
        log.info("{} call `{}` taskId:{}", LOG_PREFIX, methodName, taskId);
        Map<String, Object> respMap = (Map<String, Object>)
                DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, methodName, new Object[]{taskId});
        // respMap is checked for null before it is converted to a string, so the log line cannot
        // fail on an empty response.
        log.info("{} call `{}` taskId:{} resp:{}", LOG_PREFIX, methodName, taskId, respMap == null ? null : respMap.toString());
        return respMap;
    }

    public List<Map<String, Object>> getProcessParms(String procCode) {
        String methodName = "getProcessParms";
        log.info("{} call `{}` procCode:{}", LOG_PREFIX, methodName, procCode);
        List<Map<String, Object>> params = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                CLOUD_ID, APP_ID, SERVICE_NAME, methodName, new Object[]{procCode, null});
        log.info("{} call `{}` procCode:{} resp:{}", LOG_PREFIX, methodName, procCode, params);
        return params;
    }
}
