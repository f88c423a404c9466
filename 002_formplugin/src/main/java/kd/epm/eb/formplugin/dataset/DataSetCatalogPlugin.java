/*
 * Edit form for a dataset catalog inside one model. New data is seeded with the model and parent
 * catalog passed by the opening form. Saving checks the number's format and its uniqueness within
 * the model, then derives longname from the parent. After a successful save the new keys go back
 * to the parent form and the dialog closes. getModelId reads the model field, so that field must
 * be filled.
 */
package kd.epm.eb.formplugin.dataset;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractBasePlugin;

/**
 * @Description 数据集目录新增编辑界面
 */
public class DataSetCatalogPlugin extends MainSubAbstractBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get("model");
        Object objParent = map.get("parent");
        //初始默认值
        if(!"0".equals(objModel)){
            getModel().setValue("model", objModel);
        }
        if(!"0".equals(objParent)){
            getModel().setValue("parent", objParent);
        }
        //保存标记
        getPageCache().put("isSave", "1");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opType = formOperate.getType();
        //部分动作控制
        if("save".equals(opType)) {
            //判断编码唯一性
            IDataModel dataModel = this.getModel();
            // The model field must be filled before saving, because reading the id of a null value
            // here throws.
            DynamicObject model	= (DynamicObject) dataModel.getValue("model");
            Long  modelId  	= model.getLong("id");
            String Number 	= (String) dataModel.getValue("number");
            QFBuilder qb = new QFBuilder();
            qb.add("model", "=", modelId);
            qb.add("number", "=", Number);
            // The format check runs before the database lookup, so an invalid number is rejected
            // without a query.
            if(!CheckStringsUtil.check(Number)){
                this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字和半角字母，不可以数字开头，请修改后重试", "DataSetCatalogPlugin_0", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            //新增时编码查重，修改时排除自身
            Object id = dataModel.getValue("id");
            // When the record already has a Long id, that id is excluded, so re-saving an edited
            // catalog does not match itself; a new code is checked against every catalog of the
            // same model.
            if(id instanceof Long) {
                qb.add(new QFilter("id", "!=", id));
            }

            if(QueryServiceHelper.exists("eb_datasetcatalog", qb.toArrays())){
                this.getView().showErrorNotification(ResManager.loadKDString("同一体系下已存在相同的编码", "DataSetCatalogPlugin_1", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
            }else{
                // The longname is only written when a parent is set and once the code is known to
                // be unique, for example parent longname "0.10" with id 25 gives "0.10.25".
                DynamicObject parent = (DynamicObject) dataModel.getValue("parent");
                if (parent != null) {
                    dataModel.setValue("longname", parent.getString("longname") + "." + parent.getString("id"));
                }
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // On loading an existing record, the model field is overwritten with the model passed by
        // the opening form.
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get("model");
        getModel().setValue("model", objModel);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        boolean			issuccess 		= e.getOperationResult().getValidateResult().isSuccess();
        List<Object>	ids 			= e.getOperationResult().getSuccessPkIds();
        // Only a successful Save sends the whole list of saved primary keys to the parent and
        // closes; other operations leave the form open.
        if(e.getSource() instanceof Save && issuccess) {
            getView().returnDataToParent(ids);
            getView().close();
        }
    }

    @Override
    public Long getModelId() {
        // Throws if the model field is empty.
        return ((DynamicObject)this.getModel().getValue("model")).getLong("id");
    }
}
