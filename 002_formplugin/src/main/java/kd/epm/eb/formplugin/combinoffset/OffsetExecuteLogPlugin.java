/*
 * Backs the offset execution log list. When new data is created, it fills in the model field of
 * log records that lack one, using the modelID stored in their parameterdata JSON. Its list filter
 * limits rows to the model from the KEY_MODEL_ID custom parameter, and users who are not model
 * managers see only the records they created.
 */
package kd.epm.eb.formplugin.combinoffset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class OffsetExecuteLogPlugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        handleOldData();
    }

    /**
     *   处理旧数据，原数据只有parameterdata存有模型id,需要查出
     */
    private void handleOldData(){
        // Selects records whose model is null or 0.
        DynamicObject[] oldData = BusinessDataServiceHelper.load("eb_offsetexecutelog", "id,model,parameterdata",
                               new QFilter[]{new QFilter("model","is null",null).or(new QFilter("model","=",0L))});
        if(oldData!=null && oldData.length>0){
            for(DynamicObject dynamicObject :oldData){
                String paramData = dynamicObject.getString("parameterdata");
                if(StringUtils.isNotEmpty(paramData)){
                    JSONObject jsonObject = JSON.parseObject(paramData);
                    if(jsonObject!=null){
                        if(jsonObject.get("modelID")!=null){
                            dynamicObject.set("model",IDUtils.toLong(jsonObject.get("modelID")));
                        }
                    }
                }
            }
            // Every loaded record is saved, including those whose JSON had no modelID and so keep
            // an empty model.
            SaveServiceHelper.update(oldData);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if (e.getSource() instanceof BillList) {
            // Applied only to the bill list control's filter event.
            e.getQFilters().add(new QFilter("model","=",getModelId()));
            // 如果不是管理员，查询自己创建的单据
            if( !ModelServiceHelper.isModelManager(getModelId())){
                e.getQFilters().add(new QFilter("creater","=",getUserId()));
            }
        }
    }

    @Override
    public Long getModelId(){
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

}
