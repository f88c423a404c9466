/*
 * Runs the dialog that hands a budget model's creator permission from its current creator to
 * another user. The current creator arrives as a Base64-serialized DynamicObject in the "creater"
 * custom parameter, and the users the picker may offer arrive as a serialized id set in "ids".
 * Clicking "sure" checks that a target user was picked and asks for confirmation under callback id
 * "transfer". On Yes, confirmCallBack saves the new creator on the model's permission record,
 * returns the target user's id to the parent, reassigns manage types on the entry rows, writes a
 * log line and closes the dialog.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ManageTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class CreaterTransUserSelectPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the target-user F7 field, used both to filter the picker and to read the chosen user
     * back from the model.
     */
    private static final String TARUSER = "taruser";

    private static final String BTN_SURE= "sure";

    private static final Log log = LogFactory.getLog(CreaterTransUserSelectPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering for this key alone means beforeF7Select fires only for the target-user
        // field.
        this.addF7SelectListener(this,new String[]{TARUSER});
        this.addClickListeners(new String[]{BTN_SURE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //页面默认显示
        Label labelap = (Label)this.getControl("labelap");
        // 原创建人DYO
        String createrStr = (String)this.getView().getFormShowParameter().getCustomParam("creater");
        // Without a creater parameter the label keeps whatever text the form defines.
        if(StringUtils.isNotEmpty(createrStr)) {
            DynamicObject creater = (DynamicObject)SerializationUtils.deSerializeFromBase64(createrStr);
            String userName = creater.getString("name");
            labelap.setText(ResManager.loadResFormat("%1为体系创建人 ,将该体系创建人权限转移至:","CreaterTransUserSelectPlugin_6","epm-eb-formplugin",new Object[]{userName}));
        }



    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if(TARUSER.equals(name)){
            //参与的用户
            String idsStr = (String)this.getView().getFormShowParameter().getCustomParam("ids");
            // The picker is limited to ids in this set, so only the users passed in by the caller
            // can become the new creator.
            Set<Long> ids = ((Set<Long>)(SerializationUtils.deSerializeFromBase64(idsStr)));
            QFilter qf = new QFilter("id","in",ids);

            ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if(key.equals(BTN_SURE)){
            //原创建人DYO
            String createrStr = (String)this.getView().getFormShowParameter().getCustomParam("creater");
            String userName = "";
            // With no creater parameter the name stays empty, and the confirmation shows a blank
            // original creator.
            if(StringUtils.isNotEmpty(createrStr)) {
                DynamicObject creater = (DynamicObject)SerializationUtils.deSerializeFromBase64(createrStr);
                userName = creater.getString("name");
            }
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(TARUSER);
            // With no target user there is no confirmation, so confirmCallBack can rely on taruser
            // being set.
            if(dynamicObject == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择权限转移目标用户","CreaterTransUserSelectPlugin_7","epm-eb-formplugin"));
                return;
            }
            String tarName = dynamicObject.getString("name");
            // The callback id "transfer" must match the check in confirmCallBack, or the transfer
            // never runs.
            this.getView().showConfirm(ResManager.loadResFormat("是否将体系:%1 的创建人权限由：%2 转交给：%3？","CreaterTransUserSelectPlugin_0","epm-eb-formplugin",new Object[]{this.getView().getFormShowParameter().getCustomParam("modelName"),userName,tarName}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("transfer",this));

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // A No answer, or a close with any other callback id, changes nothing and leaves the
        // dialog open.
        if ("transfer".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            DynamicObject users = (DynamicObject)this.getModel().getValue(TARUSER);
            // Only id, creator, modifier and modifytime are set, so the saved epm_modelperm record
            // is the one whose id equals getModelId().
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");
            dynamicObject.set("id",this.getModelId());
            //设置创建人为 目标用户
            dynamicObject.set("creator",users.getLong("id"));
            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("modifytime",TimeServiceHelper.now());
            SaveServiceHelper.update(dynamicObject);

            //回传选中的用户
            this.getView().returnDataToParent(users.getLong("id"));

            //目标用户设为创建人，其余用户设为管理权限
            String sqlStr = "update t_eb_modelpermentry set fmanagetype  = case  when fusers = ? then ? else ? end where fid  =  ?";
            try{
                // One statement covers every entry row of the model: with rows for users 11, 12
                // and 13 and target 12, row 12 gets the creator type and rows 11 and 13 get the
                // manager type.
                DB.update(DBRoute.of("epm"), sqlStr, new Object[]{users.getLong("id"),(ManageTypeEnum.CREATER).getType(), (ManageTypeEnum.MANAGER).getType(),this.getModelId()});
            }catch(Exception e){
                // The failure is logged and rethrown with the same message, so the log entry and
                // close below are skipped.
                log.error(e);
                throw new KDBizException(e.getMessage());
            }


            //记录日志
            String tarName = users.getString("name");
            this.writeLog(ResManager.loadKDString("修改保存","CreaterTransUserSelectPlugin_1","epm-eb-formplugin"),ResManager.loadResFormat("体系：%1 ,体系创建人转交至：%2 成功","CreaterTransUserSelectPlugin_2","epm-eb-formplugin", new Object[]{this.getView().getFormShowParameter().getCustomParam("modelName"),tarName}));

            this.getView().close();


        }

    }


    /**
     * Reads the model id from the modelId custom parameter, so "123" gives 123 and a null or empty
     * value gives 0.
     */
    @Override
    public Long getModelId(){
        String modelId = (String)this.getView().getFormShowParameter().getCustomParam("modelId");
        if(StringUtils.isNotEmpty(modelId)){
            return Long.valueOf(modelId);
        }
        return 0L;

    }

}
