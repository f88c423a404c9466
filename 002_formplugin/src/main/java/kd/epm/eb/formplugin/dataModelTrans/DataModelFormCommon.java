/*
 * Static helpers that turn import results or export data into downloadable JSON files for a form.
 * Each helper builds a JSON object and writes it with DataModelCommon.downloadJsonFile under the
 * given name plus a suffix. It then asks the form's client view proxy to start a download of the
 * returned url.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.dataModelTrans.Constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

import org.apache.commons.lang.StringUtils;

public class DataModelFormCommon {

    /**
     * 将解析结果集中，非常规异常，写入文件， 并显示在Form表单上
     *
     * @param result
     * @param logFileName
     * @param formView
     */
    public static void logTipInfoToFile(DataModelImportResult result, String logFileName, IFormView formView) {
        Set<Object> tipInfos = result.getTipInfos();
        // No file and no notification are produced when the result holds no tip messages.
        if (tipInfos == null || tipInfos.size() == 0) {
            return;
        }
        // A LinkedHashMap keeps key order in the written JSON; its capacity is three times the
        // shared default array size.
        JSONObject jsonData = new JSONObject(new LinkedHashMap(3 * DataModelConstant.ARRAYDEFAULTSIZE));
        JSONArray array = new JSONArray();
        for (Object tipInfo : tipInfos) {
            // Each tip is stored as its toString text, so any object type in the set can be
            // written.
            array.add(tipInfo.toString());
        }
        jsonData.put("tipInfo", array);
        String url = DataModelCommon.getInstance().downloadJsonFile(jsonData, logFileName + "_ERR");
        getClientViewProxy(formView).addAction("download", url);
        // The error notification follows the queued download and tells the user the hints are in
        // the attached file.
        formView.showErrorNotification(ResManager.loadKDString("引入过程存在数据提示信息，请查看附件。", "DataModelImportBillPlugin_11", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * sql 记录，忽略执行结果
     *
     * @param result
     * @param logFileName
     * @param formView
     */
    public static void logSqlToFile(DataModelImportResult result, String logFileName, IFormView formView) {
        // Unlike logTipInfoToFile, this method also returns quietly on a null result, and it shows
        // no notification.
        if (result == null) {
            return;
        }
        Map<String, List<Object[]>> sqlValues = result.getSqlValues();
        if (sqlValues == null || sqlValues.size() == 0) {
            return;
        }
        JSONObject jsonData = new JSONObject(new LinkedHashMap(3 * DataModelConstant.ARRAYDEFAULTSIZE));
        JSONArray array = new JSONArray();
        for (Map.Entry<String, List<Object[]>> entry : sqlValues.entrySet()) {
            // The array is flat: each key is followed by its rows joined with commas, so key S
            // with rows [1,a] and [2,b] gives S, 1,a, 2,b.
            array.add(entry.getKey());
            List<Object[]> values = entry.getValue();
            for (Object[] value : values) {
                array.add(StringUtils.join(value, ","));
            }
        }
        jsonData.put("sql", array);
        String url = DataModelCommon.getInstance().downloadJsonFile(jsonData, logFileName + "_SQL");
        getClientViewProxy(formView).addAction("download", url);
    }

    public static void downLoadJsonFile(JSONObject jsonObject, String logFileName, IFormView formView){
        String url = DataModelCommon.getInstance().downloadJsonFile(jsonObject,logFileName + "_exportData");
        getClientViewProxy(formView).addAction("download", url);
    }

    public static IClientViewProxy getClientViewProxy(IFormView formView) {
        // The form view's IClientViewProxy service carries client actions such as the download.
        return formView.getService(IClientViewProxy.class);
    }

}
