/*
 * Shows, on the home page, up to five recent currency conversion update records with their scheme
 * names and entities, and opens the full update list in a tab. On creation the plugin gathers the
 * models the user may use, queries the records, fills the model field and the entry grid, and
 * repaints the grid. A Donothing operation opens the list, passing the model from getModelId when
 * one is set. The list tab is keyed per user, so a tab that is already open is reused.
 */
package kd.epm.eb.formplugin.apphome;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 主页-多方案维护插件
 *
 */
public class BgmHomeSchemeUpdatePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // An empty permission set means there is nothing to show, so the model field and the grid
        // stay blank.
        Set<Long> ids = this.getHasPermModel();
        if(ids == null || ids.isEmpty()){
            return;
        }
        //设置条目数据
        this.putData2Entry(ids);
    }

    private void putData2Entry(Set<Long> modelIds) {
        //查询数据
        List<Pair<String,String>> pairs = new ArrayList<>(16);
        QFilter qFilter = null;
        // A model already chosen for this view narrows the query to that model; otherwise it
        // covers every permitted model.
        Long model = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),"model",false);
        if(IDUtils.isNotNull(model)){
            qFilter = new QFilter("model", "=", model);
        }else{
            qFilter = new QFilter("model", "in", modelIds);
        }
        Set<String> status = Sets.newHashSet("0","2");
        qFilter.and(new QFilter("status","in",status) );
        // Rows come newest first by createdate, and at most 5 are read.
        try(DataSet ds =  QueryServiceHelper.queryDataSet("queryConvertUpdate", "eb_currconvertupdate",
                "scheme.name,model,entitys",qFilter.toArray(), "createdate desc",5)){
            while (ds.hasNext()) {
                Row next = ds.next();
                // With no model chosen, the first and newest row sets the model; later rows do not
                // change it, though their records from other models are still listed.
                if(IDUtils.isNull(model)){
                    model = next.getLong("model");
                }
                pairs.add(new Pair<>(next.getString("scheme.name"),next.getString("entitys")));
            }
        }
        // The field is set only when a model was chosen or found in the results.
        if(model!=null){
            this.getModel().setValue("model",model);
        }
        if(pairs.isEmpty()){
            return;
        }
        // Rows are created in bulk first so that row index i matches pairs index i. For example, 3
        // pairs give rows 0 to 2.
        this.getModel().batchCreateNewEntryRow("entryentity",pairs.size());
        for (int i = 0; i < pairs.size(); i++) {
            Pair<String, String> pair = pairs.get(i);
            DynamicObject entity = this.getModel().getEntryRowEntity("entryentity", i);
            entity.set("schemes", pair.getKey());
            entity.set("entitys", pair.getValue());
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public Long getModelId() {
        // Returns 0 when no model is selected, and openSchemeUpdatePage then leaves out the model
        // parameter.
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        if(model==null){
            return 0L;
        }
        return model.getLong("id");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the Donothing operation opens the list; other operations go through unchanged.
        if (args.getSource() instanceof Donothing) {
            this.openSchemeUpdatePage();
        }
    }

    private void openSchemeUpdatePage() {
        Long userId = UserUtils.getUserId();
        IFormView mainPageView = this.getView().getMainView();
        // The user id is appended to this view's page id, so each user gets their own list tab.
        // The main view looks it up to activate an open tab rather than open a second one.
        String pageId = this.getView().getPageId()+userId;
        IFormView toshowform = mainPageView == null ? null : mainPageView.getView(pageId);
        if (toshowform == null) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("eb_currconvertupdate", Boolean.TRUE, 0,false);
            showParameter.setPageId(pageId);
            long modelId = this.getModelId();
            if(modelId!=0){
                showParameter.setCustomParam("model", modelId);
            }
            IFormView parentview = this.getView().getParentView();
            if (parentview != null) {
                showParameter.setParentPageId(parentview.getPageId());
            }
            // The close callback is named "callback" and comes back to this plugin when the list
            // closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, "callback"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else {
            toshowform.activate();
            this.getView().sendFormAction(toshowform);
        }
    }

    /**
     * Merges three sets: models whose function permission covers the update list, models the user
     * manages under member permissions, and models the user's roles grant. The first set is
     * extended in place and returned.
     */
    public Set<Long> getHasPermModel(){
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        Set<Long>  ids = FunPermissionHelper.getEffectiveByPermModel("eb_currconvertupdatelist", application);
        Set<Long>  manageModelIds = MemberPermHelper.getLimitedModelListByUser();
        Set<Long>  perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(),"epm_model",application,"eb_currconvertupdatelist", "47150e89000000ac");
        ids.addAll(manageModelIds);
        ids.addAll(perRoleids);
        return ids;
    }

}
