/*
 * Handles the close of the form that waited on the sub-model sync job, acting only for the action
 * id "syncSubModelCallBack". It parses the returned taskinfo as JSON and looks at its data entry.
 * If that entry carries subModelNumbers and errorInfo, it shows an error notice naming the
 * sub-models and writes a failure operation log. If there is no data entry at all, it shows a
 * success notice and writes a success log.
 */
package kd.epm.eb.formplugin.sonmodel.sync.schedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.common.utils.OperationLogUtil;

import org.apache.commons.lang3.StringUtils;

public class BgmdMainSubModelSyncTaskCallBack implements ICloseCallBack {

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        IFormView view = event.getView();
        String actionId = event.getActionId();
        if (StringUtils.equals(actionId, "syncSubModelCallBack")) {
            Object returnData = event.getReturnData();
            // No return data means there is nothing to report, so no notice and no log.
            if (returnData == null) {
                return;
            }
            Map<String, Object> param = (Map<String, Object>) returnData;
            Object taskinfo = param.get("taskinfo");
            JSONObject parse = (JSONObject) JSONObject.parse(taskinfo.toString());
            Object data = parse.get("data");
            // The task sends data both for parameter errors and for sync failures, and both carry
            // the two keys read below.
            if (data != null) {
                JSONObject errorInfo = JSONObject.parseObject(data.toString());
                Object subModelNumbersObj = errorInfo.get("subModelNumbers");
                Object errorInfoObj = errorInfo.get("errorInfo");
                // If data is present but either key is missing, nothing is shown and no log is
                // written.
                if (subModelNumbersObj != null && errorInfoObj != null) {
                    JSONArray subModeNumbers = (JSONArray)subModelNumbersObj;
                    String errorInfoStr = errorInfoObj.toString();
                    // A subModelNumbers array ["A","B"] becomes "A,B" and fills %1 in the message.
                    String tips = String.join(",", subModeNumbers.toJavaList(String.class));
                    view.showErrorNotification(ResManager.loadResFormat("子体系【%1】同步失败：%2",
                            "BgmdMainSubModelSyncTaskCallBack_1", "epm-eb-formplugin", new Object[]{tips, errorInfoStr}));
                    writeLog(ResManager.loadKDString("增量同步", "BgmdMainSubLog_7", "epm-eb-formplugin", new Object[0]),
                            ResManager.loadResFormat("同步子体系 %1 失败", "BgmdMainSubLog_8", "epm-eb-formplugin", new Object[]{tips}));
                }
            } else {
                view.showSuccessNotification(ResManager.loadKDString("子体系同步成功。", "BgmdMainSubModelSyncTaskCallBack_2", "epm-eb-formplugin", new Object[0]));
                writeLog(ResManager.loadKDString("增量同步", "BgmdMainSubLog_7", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("同步子体系成功", "BgmdMainSubLog_9", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Every entry is recorded under app "bgmd" and entity "epm_mainsubmodel_list", with the given
     * operation name and description.
     */
    private void writeLog(String opName, String opDescription) {
        OperationLogUtil.log("bgmd", "epm_mainsubmodel_list",opName,opDescription);
    }
}
