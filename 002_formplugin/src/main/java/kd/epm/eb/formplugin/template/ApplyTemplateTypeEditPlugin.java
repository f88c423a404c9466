/*
 * Edit form for an apply-template category. New data takes model and parent from the caller's
 * custom parameters, leaving parent unset when that parameter is "0". Saving a new record
 * validates the number and cancels with a tip on failure. Otherwise it assigns the next sequence
 * under the parent. After a successful save the form returns the saved ids to the parent view and
 * closes.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * description:申报模板分类编辑
 */
public class ApplyTemplateTypeEditPlugin extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without a parent parameter the number field is disabled.
        if(customParams.get("parent") == null){
            this.getView().setEnable(false,"number");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		Object objModel = map.get("model");
		Object objParent = map.get("parent");
        this.getModel().setValue("model",objModel);
        // A parent parameter of "0" marks the top level, so the parent field is left empty.
        if(!"0".equals(objParent)){
			this.getModel().setValue("parent",objParent);
            if(objModel == null || objParent == null){
                return;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
    	IDataModel model = this.getModel();
        super.beforeDoOperation(evt);
        String type = ((AbstractOperate)evt.getSource()).getOperateKey();
        if(type.equals("save")){
            // Only new records (id 0) are validated and sequenced; saving an existing record skips
            // both steps.
            if(model.getDataEntity().getLong("id")==0){
                // validate returns true when there are errors, so true cancels the save.
                if(this.validate()){
                    evt.setCancel(true);
                    return ;
                }
                String parentId = model.getDataEntity().getString("parent_id");
                // The sequence is counted among siblings that share this model and parent.
                int seq = getCurNodeSequence(model.getDataEntity().getString("model.id"),parentId);
                this.getModel().setValue("sequence", seq);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
		// The saved ids go back to the parent only for a Save whose validation succeeded.
		boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		if (e.getSource() instanceof Save) {
			if (issuccess) {
				this.getView().returnDataToParent(ids);
				this.getView().close();
			}
		}
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
    	
    }

    /**
     * Returns the largest sibling sequence plus one, e.g. siblings 1, 2 and 5 give 6; with no
     * siblings the result is 1.
     */
    private int getCurNodeSequence(String modelId,String parentId){
        QFilter model = new QFilter("model","=", IDUtils.toLong(modelId));
        QFilter parent = new QFilter("parent","=",IDUtils.toLong(parentId));
        QFilter[] filters = new QFilter[]{model,parent};
        int result = 0;
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                        this.getModel().getDataEntity().getDataEntityType().getName(),
                        "sequence",
                        filters,
                        "sequence desc");
        if(dcs != null && dcs.size() > 0){
            result = dcs.stream().map(seqDy -> seqDy.getInt("sequence"))
                    .max((a,b)-> a>b?1:-1).get();
            result += 1;
        }else {
            result = 1;
        }
        return result;
    }

    /**
     * 保存校验数据
     * */
    private boolean validate(){
        // Any non-empty message counts as failure and is shown as a tip.
        String tip = this.validateNumber();
        if(tip.length() > 0){
            this.getView().showTipNotification(tip);
            return true;
        }
        return false;
    }

    private String validateNumber(){
        StringBuilder msg = new StringBuilder();
        final DynamicObject dot = this.getModel().getDataEntity();
        // The format message and the duplicate message are concatenated, so both can be reported
        // together; an empty result means the number is valid.
        String numberCheck = NumberCheckUtils.checkNumberRule(dot.getString("number"));
        if(StringUtils.isNotEmpty(numberCheck)) {
            msg.append(numberCheck);
        }
        //编号与模型校验编码唯一性
        QFilter filter1 = new QFilter("number", "=", dot.getString("number"));
        // Uniqueness is checked per model: the filter pairs the number with this record's model
        // id, and the record's own id is passed along.
        QFilter filter3 = new QFilter("model", "=", dot.getLong("model.id"));
        QFilter[] qFilters1 = {filter1, filter3};
        boolean isExist = NumberCheckUtils.checkNumberExist(this.getModel().getDataEntity().getDataEntityType().getName(),qFilters1,dot.getLong("id"));
        if(isExist){
            msg.append(ResManager.loadKDString("体系中已存在当前编码的模板分类。", "ApplyTemplateTypeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        return msg.toString();
    }

}
