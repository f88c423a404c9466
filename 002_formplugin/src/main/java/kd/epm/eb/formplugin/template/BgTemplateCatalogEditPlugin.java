/*
 * Runs the edit form for a template catalog node. The model id and parent come from the form's
 * custom parameters. The number field is disabled when no parent is passed, and "isSave" is cached
 * when the node is created. When a new node is saved, its number must contain no ".", and it gets
 * a sequence one past the highest among its siblings. After a successful save, the saved primary
 * keys go back to the parent view and the form closes.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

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
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractBasePlugin;

public class BgTemplateCatalogEditPlugin extends MainSubAbstractBasePlugin {



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object objParent = customParams.get("parent");

        if (objParent == null) {
            this.getView().setEnable(false, "number");
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get("model");
        Object objParent = map.get("parent");
        this.getModel().setValue("model_id", objModel);

        // A parent of "0" marks "isSave" but leaves the parent field unset.
        if ("0".equals(objParent)) {
            this.getPageCache().put("isSave", "1");
            return;
        }

        this.getModel().setValue("parent", objParent);
        // With the model or parent missing, "isSave" is not written.
        if (null == objModel || null == objParent) {
            return;
        }

        this.getPageCache().put("isSave", "1");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        IDataModel model = this.getModel();
        super.beforeDoOperation(evt);
        String type = ((AbstractOperate) evt.getSource()).getOperateKey();
        // Only saving a record whose id is still 0 (a new node) gets validation and a sequence;
        // edits keep their sequence.
        if (type.equals("save") && model.getDataEntity().getLong("id") == 0L) {
            if(validNumber()){
                Long modelId = model.getDataEntity().getLong("model_id");
                Long parentId = model.getDataEntity().getLong("parent_id");
                int seq = getCurNodeSequence(modelId, parentId);
                this.getModel().setValue("sequence", seq);
            } else {
                evt.setCancel(true);
            }
        }
    }



    /**
     * 校验编码不能含有"."
     */
    private boolean validNumber(){
        Object number = this.getModel().getValue("number");
        if( number != null){
            String numberText = String.valueOf(number);
            if(numberText.contains(".")){
                this.getView().showTipNotification(ResManager.loadKDString("编码中不能含有“.”，请重新输入。","DimensionMemberSaveValidator_14","epm-eb-formplugin",new Object[0])) ;
                return false;
            }
        }
        return true;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        // Returns and closes only for a Save whose validation succeeded; other operations and
        // failed saves leave the form open.
        if (e.getSource() instanceof Save) {
            if (isSuccess) {
                this.getView().returnDataToParent(ids);
                this.getView().close();
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    /**
     * Queries the sequences of nodes with the same model and parent and returns the largest plus
     * one, e.g. siblings 1, 2 and 5 give 6. It returns 1 when there are no siblings.
     */
    private int getCurNodeSequence(Long modelId, Long parentId) {
        QFilter model = new QFilter("model", "=", modelId);
        QFilter parent = new QFilter("parent", "=", parentId);
        QFilter[] filters = {model, parent};
        int result = 0;
        // 通过查询获取Seq
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                this.getModel().getDataEntity().getDataEntityType().getName(), "sequence", filters, "sequence desc");
        if (dcs != null && dcs.size() > 0) {
            result = dcs.stream().map(seqDy -> seqDy.getInt("sequence")).max((a, b) -> a>b ? 1:-1).get();
            result = result +1;
        } else {
            result = 1;
        }
        return result;
    }

    @Override
    public Long getModelId() {
        Long modelId = null;
        IDataModel model = this.getModel();
        if (null != model) {
            modelId = model.getDataEntity().getLong("model_id");
        }
        return modelId;
    }

}
