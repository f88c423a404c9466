/*
 * Runs as a scheduled job that syncs a list of sub-models, one call per sub-model. It takes seven
 * comma-separated strings whose entries line up by position: one list of sub-model numbers and six
 * lists of flags. It also takes the number of the operating user, which it resolves to an id
 * through bos_user. For each position it builds a ModelSyncParam and calls
 * BgmdMainSubModelSyncService, catching any failure so later sub-models still run. Parameter
 * problems and sync failures both report back through feedbackCustomdata with the same two keys,
 * subModelNumbers and errorInfo, which the close callback in this package reads to choose between
 * an error notice and a success notice.
 */
package kd.epm.eb.formplugin.sonmodel.sync.schedule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;

public class BgmdMainSubModelSyncTask extends AbstractTask {

    /**
     * Parameter key for the comma-separated sub-model numbers; entry i of every flag list below
     * applies to entry i of this list.
     */
    public static final String SYNCSUBMODELNUMBERKEY = "subModelNumberList";
    /**
     * 同步审批流
     */
    public static final String SYNC_EXAMINE = "syncExamine";
    /**
     * 同步业务规则
     */
    public static final String SYNC_BIZRULE = "syncBizRule";
    /**
     * 同步报表模板
     */
    public static final String SYNC_TEMPLATE = "syncTemplate";
    /**
     * 同步新增
     */
    public static final String SYNC_ADD = "syncAdd";
    /**
     * 同步删除
     */
    public static final String SYNC_DELETE = "syncDelete";
    /**
     * 同步修改
     */
    public static final String SYNC_MODIFY = "syncModify";
    /**
     * 当前操作用户
     */
    public static final String EXECUTEUSER = "executeuser";
    private static final Log log = LogFactory.getLog(BgmdMainSubModelSyncTask.class);

    /**
     * Returns no handler here; getMessageHandler at the end of the class defers to the base class
     * instead.
     */
    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Every missing or bad param logs, sends error data and returns, so the job ends without
        // progress feedback.
        if (map == null) {
            log.error("params is null.");
            feedbackParamError(new HashSet<>(16), "params is null.");
            return;
        }
        //子体系编码
        if (!map.containsKey(SYNCSUBMODELNUMBERKEY)) {
            log.error("params SYNCSUBMODELNUMBERKEY is not exists.");
            feedbackParamError(new HashSet<>(16), "params SYNCSUBMODELNUMBERKEY is not exists.");
            return;
        }
        //同步审批流
        if (!map.containsKey(SYNC_EXAMINE)) {
            log.error("params SYNC_EXAMINE is not exists.");
            feedbackParamError(new HashSet<>(16), "params SYNC_EXAMINE is not exists.");
            return;
        }
        //同步业务规则
        if (!map.containsKey(SYNC_BIZRULE)) {
            log.error("params SYNC_BIZRULE is not exists.");
            feedbackParamError(new HashSet<>(16), "params SYNC_BIZRULE is not exists.");
            return;
        }
        //当前操作人
        if (!map.containsKey(EXECUTEUSER)) {
            log.error("params EXECUTEUSER is not exists.");
            feedbackParamError(new HashSet<>(16), "params EXECUTEUSER is not exists.");
            return;
        }
        // SYNC_TEMPLATE, SYNC_ADD, SYNC_DELETE and SYNC_MODIFY get no containsKey check above, but
        // an absent key also makes map.get return null, so these null checks cover them.
        Object subModelNumberListObj = map.get(SYNCSUBMODELNUMBERKEY);
        if (subModelNumberListObj == null) {
            log.error("params SYNCSUBMODELNUMBERKEY is not exists.");
            feedbackParamError(new HashSet<>(16), "params SYNCSUBMODELNUMBERKEY is not exists.");
            return;
        }
        Object syncExamineObj = map.get(SYNC_EXAMINE);
        if (syncExamineObj == null) {
            log.error("params SYNC_EXAMINE is not exists.");
            feedbackParamError(new HashSet<>(16), "params SYNC_EXAMINE is not exists.");
            return;
        }
        Object syncBizRuleObj = map.get(SYNC_BIZRULE);
        if (syncBizRuleObj == null) {
            log.error("params SYNC_BIZRULE is not exists.");
            feedbackParamError(new HashSet<>(16), "params SYNC_BIZRULE is not exists.");
            return;
        }
        Object syncTemplateObj = map.get(SYNC_TEMPLATE);
        if (syncTemplateObj == null) {
            log.error("params SYNC_TEMPLATE is not exists.");
            feedbackParamError(new HashSet<>(16), "params SYNC_TEMPLATE is not exists.");
            return;
        }
        Object syncAddObj = map.get(SYNC_ADD);
        if (syncAddObj == null) {
            log.error("params SYNC_ADD is not exists.");
            feedbackParamError(new HashSet<>(16), "params SYNC_ADD is not exists.");
            return;
        }
        Object syncDeleteObj = map.get(SYNC_DELETE);
        if (syncDeleteObj == null) {
            log.error("params SYNC_DELETE is not exists.");
            feedbackParamError(new HashSet<>(16), "params SYNC_DELETE is not exists.");
            return;
        }
        Object syncModifyObj = map.get(SYNC_MODIFY);
        if (syncModifyObj == null) {
            log.error("params SYNC_MODIFY is not exists.");
            feedbackParamError(new HashSet<>(16), "params SYNC_MODIFY is not exists.");
            return;
        }
        Object executeUserNumber = map.get(EXECUTEUSER);
        // Only the id column is fetched, matched on the user number given in the parameters.
        DynamicObject executeUser = QueryServiceHelper.queryOne("bos_user","id",
                new QFilter[]{new QFilter("number","=",executeUserNumber.toString())});
        // An unknown user number ends the job, with a log entry and error data.
        if (executeUser == null) {
            log.error("params EXECUTEUSER is not found.");
            // The reported set keeps the input order of the sub-model numbers and collapses
            // duplicates, so "A,B,A" reports A and B.
            feedbackParamError(new LinkedHashSet<>(Arrays.asList(subModelNumberListObj.toString().split(","))),
                    "params EXECUTEUSER is not found.");
            return;
        }
        long executeUserId = executeUser.getLong("id");
        String subModelNumberListStr = subModelNumberListObj.toString();
        // String.split drops trailing empty entries, so "A,B" and "1,0," both give two entries and
        // still count as equal lengths below.
        String[]subModelNumberList = subModelNumberListStr.split(",");
        String syncExamineStr = syncExamineObj.toString();
        String[]syncExamineList = syncExamineStr.split(",");
        String syncBizRuleStr = syncBizRuleObj.toString();
        String[]syncBizRuleList = syncBizRuleStr.split(",");
        String syncTemplateStr = syncTemplateObj.toString();
        String[]syncTemplateList = syncTemplateStr.split(",");
        String syncAddStr = syncAddObj.toString();
        String[]syncAddList = syncAddStr.split(",");
        String syncDeleteStr = syncDeleteObj.toString();
        String[]syncDeleteList = syncDeleteStr.split(",");
        String syncModifyStr = syncModifyObj.toString();
        String[]syncModifyList = syncModifyStr.split(",");
        // Every list is read at the same index i in the loop, so all seven must have the same
        // length; otherwise a shorter list would throw ArrayIndexOutOfBoundsException partway
        // through, after some sub-models were already synced.
        if (subModelNumberList.length != syncExamineList.length ||
                subModelNumberList.length != syncBizRuleList.length ||
                subModelNumberList.length != syncTemplateList.length) {
            log.error("params is error.");
            feedbackParamError(new LinkedHashSet<>(Arrays.asList(subModelNumberList)), "params is error.");
            return;
        }
        if (subModelNumberList.length != syncAddList.length ||
                subModelNumberList.length != syncDeleteList.length ||
                subModelNumberList.length != syncModifyList.length) {
            log.error("params is error.");
            feedbackParamError(new LinkedHashSet<>(Arrays.asList(subModelNumberList)), "params is error.");
            return;
        }
        // Stays true only if every sub-model synced without an exception.
        boolean flag = true;
        // The failed numbers go in a HashSet, whose order is not kept. The messages go in a
        // LinkedHashSet, which keeps first-seen order and stores a repeated message once.
        Set<String> errorModelNumbers = new HashSet<>(16);
        Set<String> errorInfo = new LinkedHashSet<>(16);
        for (int i = 0; i < subModelNumberList.length; i++) {
            String subModelNumber = subModelNumberList[i];
            String syncExamine = syncExamineList[i];
            String syncBizRule = syncBizRuleList[i];
            String syncTemplate = syncTemplateList[i];
            String syncAdd = syncAddList[i];
            String syncDelete = syncDeleteList[i];
            String syncModify = syncModifyList[i];
            // Only the exact string "1" turns a flag on; "0", "true" or " 1" all give false. For
            // input "A,B" with syncExamine "1,0", A gets examine sync and B does not.
            BgmdMainSubModelSyncService.ModelSyncParam modelSyncParam =
                    new BgmdMainSubModelSyncService.ModelSyncParam(subModelNumber,
                            "1".equals(syncExamine),
                            "1".equals(syncBizRule),
                            "1".equals(syncTemplate),
                            "1".equals(syncAdd),
                            "1".equals(syncDelete),
                            "1".equals(syncModify),
                            executeUserId,
                            true);
            // A failure is caught per sub-model, so one bad sub-model does not stop the rest.
            try {
                BgmdMainSubModelSyncService.getInstance().modelSync(modelSyncParam);
            } catch (Exception e) {
                flag = false;
                errorModelNumbers.add(modelSyncParam.getSubModelNumber());
                errorInfo.add(e.getMessage());
                log.error(e);
            }
        }
        // Custom data is sent only when something failed. The close callback treats an absent data
        // entry as success.
        if (!flag) {
            Map<String, Object> customData = new LinkedHashMap<>(16);
            customData.put("subModelNumbers",errorModelNumbers);
            // Messages are joined with commas, so failures "x" and "y" give "x,y".
            customData.put("errorInfo",String.join(",",errorInfo));
            feedbackCustomdata(customData);
        }
        // Reached both after a clean run and after collected failures.
        feedbackProgress(100);
    }

    /**
     * Uses the same two keys as the failure report at the end of execute, so the callback handles
     * parameter errors and sync errors alike.
     */
    private void feedbackParamError(Set<String> subModelNumbers, String errorInfo) {
        Map<String, Object> customData = new LinkedHashMap<>(16);
        customData.put("subModelNumbers", subModelNumbers);
        customData.put("errorInfo", errorInfo);
        feedbackCustomdata(customData);
    }

    /**
     * Defers to the base class, unlike getMessageHandle above, which returns null.
     */
    public MessageHandler getMessageHandler() {
        return super.getMessageHandler();
    }
}
