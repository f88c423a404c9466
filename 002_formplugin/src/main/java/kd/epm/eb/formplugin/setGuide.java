/*
 * Serves a setup guide form whose buttons open the related configuration pages. Clicks on the
 * seven registered controls are mapped to a target form. Six open as list views through
 * OpenMenuPageUtil, each carrying a distinct "status" value from "1" to "6". The version-control
 * and rule-control entries open only when the user has at least one permitted model; otherwise a
 * tip is shown. The member-mapping entry opens as a new main tab through openPage.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.formplugin.utils.OpenMenuPageUtil;
import kd.epm.eb.formplugin.utils.PageParamModel;
import kd.epm.eb.model.permission.MemberPermHelper;

public class setGuide extends AbstractFormPlugin {
    @Override
    public void initialize() {
        super.initialize();
        // These keys must match control keys on the form; a click on any other control reaches the
        // default branch and does nothing.
        this.addClickListeners("billlist","controlprocess","controlparameter","controlversion","dimmaterule","controlrule","dimmembermapping");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();

        // A new parameter object is made for each click; only the "status" custom parameter is set
        // before it is passed to showListView.
        FormShowParameter param = new FormShowParameter();
        switch (key){
            case "billlist":
                param.setCustomParam("status","1");
                this.showListView("eb_billlist",param);
                break;
            case "controlprocess":
                param.setCustomParam("status","2");
                this.showListView("eb_bgcontrolporcesslist",param);
                break;
            case "controlparameter":
                param.setCustomParam("status","3");
                this.showListView("eb_parametercontrolset",param);
                break;
            case "controlversion":
                // Both this entry and controlrule need at least one permitted model; without one
                // only the tip is shown.
                if(checkModel()){
                    param.setCustomParam("status","4");
                    this.showListView("eb_versioncontrollist",param);
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("不存在体系，请新建体系。",
                            "setGuide_0", "epm-eb-formplugin", new Object[0]));
                }
                break;
            case "dimmaterule":
                param.setCustomParam("status","5");
                this.showListView("eb_dimmaterule",param);
                break;
            case "controlrule":
                if(checkModel()){
                    param.setCustomParam("status","6");
                    this.showListView("eb_rulecontrollist",param);
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("不存在体系，请新建体系。",
                            "setGuide_0", "epm-eb-formplugin", new Object[0]));
                }
                break;
            case "dimmembermapping":
                // Opened through openPage, without a status parameter and without the model check.
                this.openPage("eb_dimmembermapping");
                break;
            default: break;
        }
    }

    private void openPage(String formId){//打开基础设置页面
        ListShowParameter list = new ListShowParameter();
        // The page id is the form's mark id plus the main view's page id, so repeated clicks look
        // up the same cached view and open nothing new while it exists.
        String markId = OpenMenuPageUtil.getMarkIdByFormApp(formId , this.getView());
        IFormView thisView = this.getView();
        IFormView mainPageView = thisView.getMainView();
        String menuPageID = markId + mainPageView.getPageId();
        IFormView viewCached = mainPageView.getView(menuPageID);
        if (viewCached == null) {//缓存中没有打开的界面时才打开
            list.setBillFormId(formId);
            list.setPageId(menuPageID);
            list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            list.setStatus(OperationStatus.ADDNEW);
            // The list is shown from the parent view, and sendFormAction sends the resulting
            // actions of that view to the client.
            IFormView appPageView = this.getView().getParentView();
            appPageView.showForm(list);
            this.getView().sendFormAction(appPageView);
        }
    }

    private boolean checkModel(){
        // Returns false when the user is permitted no model for the EB application type.
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.EB);
        if(permIdSet.size()==0){
            return false;
        }
        return true;
    }

    private void showListView(String formid,FormShowParameter param){
        // Targets the parent view's page id together with the form id and parameter;
        // OpenMenuPageUtil performs the actual opening.
        PageParamModel pageModel = new PageParamModel(this.getView(),true,this.getView().getParentView().getPageId(),formid,param);
        OpenMenuPageUtil.showFormViewByParam(pageModel);
    }
}
