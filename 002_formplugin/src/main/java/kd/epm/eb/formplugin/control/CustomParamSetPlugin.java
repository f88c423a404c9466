/*
 * Edits, for one bill, which display fields are hidden. The settings are stored in
 * "eb_custom_param" as a JSON object that maps each field key to 1 or 0. afterCreateNewData reads
 * the "bill" id from the form's custom parameters and keeps it in the page cache. It then loads
 * the stored JSON, or a built-in default, and turns each entry into a row of key, localized label
 * and hide flag. Clicking "save" rebuilds the JSON from the rows, then updates or creates the
 * record for the cached bill id before closing the form. Save depends on the bill id that
 * afterCreateNewData cached.
 */
package kd.epm.eb.formplugin.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * desc: 自定义字段配置页
 */
public class CustomParamSetPlugin extends AbstractFormPlugin {
    /**
     * 自定义字段配置项
     */
    private static final Map<String,String> customShowParamMap = new HashMap<>();

    static {
        // Field key to display label, loaded once when the class loads. A key that is missing here
        // gets a null label in the grid.
        customShowParamMap.put("modelname", ResManager.loadKDString("体系", "CustomParamSetPlugin_1", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("rorgunit", ResManager.loadKDString("预算组织", "CustomParamSetPlugin_2", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("account", ResManager.loadKDString("预算科目", "CustomParamSetPlugin_3", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("version", ResManager.loadKDString("版本", "CustomParamSetPlugin_4", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("currency", ResManager.loadKDString("币别", "CustomParamSetPlugin_5", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("period", ResManager.loadKDString("期间", "CustomParamSetPlugin_6", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("changetype", ResManager.loadKDString("变动类型", "CustomParamSetPlugin_7", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("auditTrail", ResManager.loadKDString("线索", "CustomParamSetPlugin_8", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("allmember", ResManager.loadKDString("辅助维度", "CustomParamSetPlugin_9", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("controltype", ResManager.loadKDString("控制方式", "CustomParamSetPlugin_10", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("isgroup", ResManager.loadKDString("分组状态", "CustomParamSetPlugin_11", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("coefficient", ResManager.loadKDString("柔性系数", "CustomParamSetPlugin_12", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("isbeyond", ResManager.loadKDString("允许超预算", "CustomParamSetPlugin_13", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("budget", ResManager.loadKDString("预算数", "CustomParamSetPlugin_14", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("realbudget", ResManager.loadKDString("预算编制数", "CustomParamSetPlugin_15", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("actual", ResManager.loadKDString("实际数", "CustomParamSetPlugin_16", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("acturechanges", ResManager.loadKDString("初始化实际数", "CustomParamSetPlugin_17", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("budgetoccupation", ResManager.loadKDString("在途调减数", "CustomParamSetPlugin_18", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("occupation", ResManager.loadKDString("占用数", "CustomParamSetPlugin_19", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("execute", ResManager.loadKDString("执行数", "CustomParamSetPlugin_20", "epm-eb-formplugin", new Object[0]));
        customShowParamMap.put("balane", ResManager.loadKDString("可用预算余额", "CustomParamSetPlugin_21", "epm-eb-formplugin", new Object[0]));

    }

    @Override
    public void registerListener(EventObject e) {
        // Only the "save" control is wired to click.
        this.addClickListeners("save");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Clears the grid first so that the new rows start at index 0, which matches rowId below.
        this.getModel().deleteEntryData("entryentity");
        Map<String,Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Without parameters the grid stays empty and no bill id is cached.
        if(params == null || params.isEmpty()){
            return;
        }
        // Converting through String.valueOf accepts the parameter whether it arrives as a number
        // or as a numeric string.
        long bill = Long.parseLong(String.valueOf(params.get("bill")));
        this.getPageCache().put("bill",String.valueOf(bill));
        QFilter qFilter = new QFilter("bill", QCP.equals, bill);
        // queryOne returns at most one row, so each bill is treated as having a single settings
        // record.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_custom_param", "paramjson", qFilter.toArray());
        String showParamJson;
        if(dynamicObject!=null){
            showParamJson = dynamicObject.getString("paramjson");
        }else{
            // 默认值
            showParamJson = "{\"modelname\":1,\"rorgunit\":0,\"account\":0,\"version\":1,\"currency\":1,\"period\":0,\"changetype\":1,\"auditTrail\":1,\"allmember\":0,\"controltype\":0,\"isgroup\":1,\"coefficient\":1,\"isbeyond\":0,\"budget\":0,\"realbudget\":1\n" +
                    ",\"actual\":1,\"acturechanges\":0,\"budgetoccupation\":0,\"occupation\":0,\"execute\":0,\"balane\":0}";
        }
        // A LinkedHashMap keeps the JSON key order, so rows appear in the order the keys are
        // stored.
        LinkedHashMap<String,Integer> customParams = JSONObject.parseObject(showParamJson, new TypeReference<LinkedHashMap<String,Integer>>() {});
        // Creates exactly one row per key; rowId then walks the rows in the same insertion order.
        this.getModel().batchCreateNewEntryRow("entryentity",customParams.size());
        int rowId = 0;
        for (Map.Entry<String, Integer> entry : customParams.entrySet()) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity",rowId);
            entryRowEntity.set("paramkey",entry.getKey());
            entryRowEntity.set("paramname",customShowParamMap.get(entry.getKey()));
            // Writes the Integer into the hide field; save reads it back as a boolean and turns it
            // into 1 or 0.
            entryRowEntity.set("hide",entry.getValue());
            rowId++;
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch(key) {
            case "save":
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // Keeps the grid's row order in the saved JSON; if a paramkey repeats, the later
                // row wins. For example, a checked modelname row is saved as {"modelname":1,...}.
                Map<String,Integer> paramMap = new LinkedHashMap<>(32);
                for (DynamicObject dynamicObject : entryEntity) {
                    paramMap.put(dynamicObject.getString("paramkey"),dynamicObject.getBoolean("hide")? 1 : 0);
                }
                String paramStr = JSON.toJSONString(paramMap);
                // The bill id comes from the page cache that afterCreateNewData filled.
                long bill = Long.parseLong(this.getPageCache().get("bill"));
                QFilter qFilter = new QFilter("bill", QCP.equals, bill);
                // Loads the existing record for this bill with only the fields it changes; if none
                // exists, a new record is created with a generated global id.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_custom_param", "bill,paramjson", qFilter.toArray());
                if(dynamicObject!=null){
                    dynamicObject.set("paramjson", paramStr);
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }else{
                    DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_custom_param");
                    newDynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                    newDynamicObject.set("bill", bill);
                    newDynamicObject.set("paramjson", paramStr);
                    SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});
                }

                // Closes without return data after saving.
                this.getView().close();
                break;
        }
    }
}
