/*
 * Fills a grid of recent currency-conversion update records when the form is created, and opens or
 * brings back a list page of those records. On new data, it gathers the model ids the user can
 * reach, then picks the user's most recent model choice. It loads up to five records with status 0
 * or 2 into the entry grid. Without a recent choice, it searches all permitted models instead. A
 * Donothing operation opens the list page in a main-window tab, or activates that tab if it is
 * already open.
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
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections.CollectionUtils;

public class EbHomeSchemeUpdatePlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Set<Long> ids = getHasPermModel();
        // With no permitted model the grid stays empty, and the model field is left unset.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        putData2Entry(ids);
    }

    private void putData2Entry(Set<Long> modelIds) {
        List<Pair<String, String>> pairs = new ArrayList<>(16);
        //查询方案转换更新记录记录，如果有的情况，显示多个，没有，获取当前用户的最近
        QFilter qFilter = new QFilter("application", "=", "6");
        qFilter.and("modifier", "=", UserUtils.getUserId());
        qFilter.and("date", "is not null", "");
        //查询当前用户最近操作的模型
        List<DynamicObject> query = QueryServiceHelper.query("epm_userselect", "model,model.reporttype", qFilter.toArray(), "date desc", 1);
        long modelId = 0;
        if (CollectionUtils.isNotEmpty(query)) {
            modelId = query.get(0).getLong("model");
        }
        // A last-used model replaces the permitted set entirely, so the record query then filters
        // on that single model.
        if (modelId != 0) {
            qFilter = new QFilter("model", "=", modelId);
        } else {
            qFilter = new QFilter("model", "in", modelIds);
        }
        Set<String> status = Sets.newHashSet("0", "2");
        qFilter.and(new QFilter("status", "in", status));
        // Takes at most 5 rows, newest createdate first; try-with-resources closes the DataSet
        // even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryConvertUpdate", "eb_currconvertupdate", "scheme.name,model,entitys", qFilter.toArray(), "createdate desc", 5)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                pairs.add(new Pair<>(next.getString("scheme.name"), next.getString("entitys")));
            }
        }
        // The model field is set before the empty check, so it shows the last-used model even when
        // no records match.
        if (modelId != 0) {
            getModel().setValue("model", modelId);
        }
        if (pairs.isEmpty()) return;
        // Rows are created in one batch and then filled by index, so row i holds pairs.get(i) in
        // createdate order.
        getModel().batchCreateNewEntryRow("entryentity", pairs.size());
        for (int i = 0; i < pairs.size(); i++) {
            Pair<String, String> pair = pairs.get(i);
            DynamicObject entity = getModel().getEntryRowEntity("entryentity", i);
            entity.set("schemes", pair.getKey());
            entity.set("entitys", pair.getValue());
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public Long getModelId() {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        // An empty model field yields 0, which openSchemeUpdatePage treats as "no model to pass".
        if (model == null) return 0L;
        return model.getLong("id");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every Donothing operation on this form opens the list page; other operations only run
        // the base handling.
        if (args.getSource() instanceof Donothing) {
            openSchemeUpdatePage();
        }
    }

    private void openSchemeUpdatePage() {
        Long userId = UserUtils.getUserId();
        IFormView mainPageView = this.getView().getMainView();
        // The page id joins this form's page id with the user id. For example, "abc" and user 123
        // give "abc123", so one user reuses a single tab.
        String pageId = this.getView().getPageId() + userId;
        // If the main view already holds that page, it is activated rather than opened a second
        // time.
        IFormView toshowform = mainPageView == null ? null : mainPageView.getView(pageId);
        if (toshowform == null) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("eb_currconvertupdate", true, 0, false);
            showParameter.setPageId(pageId);
            long modelId = getModelId();
            if (modelId != 0) {
                //传递修改后的默认模型数据(默认赋值模型)
                showParameter.setCustomParam("model", modelId);
            }
            IFormView parentview = this.getView().getParentView();
            if (parentview != null) {
                showParameter.setParentPageId(parentview.getPageId());
            }

            // The list page reports back to this plugin under the action key "callback" when it
            // closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, "callback"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("newEbForm", "true");
            this.getView().showForm(showParameter);
        } else {
            toshowform.activate();
            getView().sendFormAction(toshowform);
        }

    }
    public Set<Long> getHasPermModel() {
        ApplicationTypeEnum application = ApplicationTypeEnum.BG;
        // The set returned here is extended in place with the managed-model ids and role-based
        // model ids. The result is the union of all three sources, and repeated ids collapse.
        Set<Long> ids = FunPermissionHelper.getEffectiveByPermModel("eb_currconvertupdatelist", application);
        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();//模型管理员
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application);//角色上

        ids.addAll(manageModelIds);
        ids.addAll(perRoleids);
        return ids;
    }
}
