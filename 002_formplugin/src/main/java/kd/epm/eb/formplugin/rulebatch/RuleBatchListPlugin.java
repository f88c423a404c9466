/*
 * Drives the rule batch list page for one model. The model context arrives as JSON in a custom
 * parameter and is cached in the page cache on creation. The filter, toolbar and close handlers
 * read that context back and filter the bill list by its model. Toolbar buttons refresh the list
 * or open the rule batch form in new or copy mode, and a hyperlink opens a row for viewing.
 * Deletion is checked, confirmed through a dynamic alert, checked again and carried out under a
 * per-model lock.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

import org.apache.commons.lang3.StringUtils;

public class RuleBatchListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(RuleBatchListPlugin.class);


    /**
     * Toolbar item keys; btn_delete is also the close-callback action id that routes the
     * confirmation result to closedCallBack.
     */
    public static final String btn_refresh = "btn_refresh";
    public static final String btn_add = "btn_add";
    public static final String btn_copy = "btn_copy";
    public static final String btn_delete = "btn_delete";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers item clicks from the toolbarap control so they reach itemClick.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Relies on the context cached by afterCreateNewData; the list is pinned to that model and
        // sorted with the largest id first.
        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
        //设置全局模型
        e.getQFilters().add(new QFilter("model", "=", ruleBatchListPageContextPojo.getModelIdLong()));
        //设置id倒序检索
        e.setOrderBy("id desc");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        // The parameter key is the context class name, the same key RuleBatchListUtils.open uses
        // when it stores the context as JSON.
        String jsonString = ObjUtils.getString(customParamMap.get(RuleBatchListPageContextPojo.class.getName()));
        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = JsonUtils.readValue(jsonString, RuleBatchListPageContextPojo.class);
        // Once cached, the context lets later events read the model id without the show
        // parameters; the list is then refreshed with the same model filter.
        CacheUtils.put(getPageCache(), ruleBatchListPageContextPojo);

        refreshBillList(getView(), ruleBatchListPageContextPojo);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default hyperlink handling is cancelled, and the focused row's batch opens in view mode
        // instead; only the batch id is passed, not the model id.
        args.setCancel(Boolean.TRUE);
        BillList billList = getView().getControl("billlistap");
        RuleBatchUtils.open(getView(), new OpenRuleBatchPojo()
                .setRuleBatchIdLong(ObjUtils.getLong(billList.getFocusRowPkId()))
                .setTypeString(OpenRuleBatchPojoTypeEnum.OPEN.name()));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();
        switch (itemKeyString) {
            case btn_refresh: {
                // The refresh re-reads the model from the page cache and clears the current
                // selection.
                LambdaUtils.run(() -> {
                    RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
                    refreshBillList(getView(), ruleBatchListPageContextPojo);
                });
            }
            break;
            case btn_add: {
                LambdaUtils.run(() -> {
                    RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
                    // New mode passes only the cached model id, as there is no batch id yet.
                    RuleBatchUtils.open(getView(), new OpenRuleBatchPojo()
                            .setModelIdLong(ruleBatchListPageContextPojo.getModelIdLong())
                            .setTypeString(OpenRuleBatchPojoTypeEnum.NEW.name()));
                });
            }
            break;
            case btn_copy: {
                LambdaUtils.run(() -> {
                    BillList billList = getView().getControl("billlistap");
                    // Copy needs exactly one selected row; a null, empty or multiple selection
                    // shows a tip instead. The single id is collected into a list and its first
                    // element taken.
                    if (billList.getSelectedRows() != null && billList.getSelectedRows().size() == 1) {
                        List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                        RuleBatchUtils.open(getView(), new OpenRuleBatchPojo()
                                .setRuleBatchIdLong(ruleBatchIdLongList.get(0))
                                .setTypeString(OpenRuleBatchPojoTypeEnum.COPY.name()));
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761", "RuleBatchListPlugin_3", "epm-eb-formplugin", new Object[0]));
                    }
                });
            }
            break;
            case btn_delete: {
                LambdaUtils.run(() -> {
                    BillList billList = getView().getControl("billlistap");
                    // Deletion needs at least one selected row. The selected ids are checked
                    // before the confirmation alert opens, and the alert's close comes back with
                    // action id btn_delete.
                    if (billList.getSelectedRows() != null && billList.getSelectedRows().size() != 0) {
                        List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                        RuleBatchUtils.deleteRuleBatchCheck(ruleBatchIdLongList);

                        openDynamicAlert(getView(), new CloseCallBack(this, btn_delete));
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u81f3\u5c11\u4e00\u6761", "RuleBatchListPlugin_2", "epm-eb-formplugin", new Object[0]));
                    }
                });
            }
            break;
        }
    }

    /**
     * Opens a fixed 460 by 350 pixel confirmation alert with a localized page title and question;
     * the given callback receives its result.
     */
    public static void openDynamicAlert(IFormView formView, CloseCallBack closeCallBack) {
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
        dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("\u64cd\u4f5c\u786e\u8ba4", "RuleBatchListPlugin_4", "epm-eb-formplugin", new Object[0]));
        dynamicAlertPojo.setTitleString(ResManager.loadKDString("\u786e\u5b9a\u662f\u5426\u5220\u9664\uff1f", "RuleBatchListPlugin_5", "epm-eb-formplugin", new Object[0]));

        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo, closeCallBack);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionIdString = closedCallBackEvent.getActionId();
        switch (actionIdString) {
            case btn_delete: {
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                    // Blank return data ends handling without deleting.
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    //关闭对话框时 返回数据 'btnok'、'btncancel'
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo != null) {
                        // Only a type of btnok proceeds; btncancel or any other value does
                        // nothing.
                        if (!StringUtils.isBlank(returnDataToParentPojo.getTypeString()) && "btnok".equals(returnDataToParentPojo.getTypeString())) {
                            RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);

                            // The lock key is RuleManagePlugin3's class name with the model id
                            // appended, e.g. kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3100
                            // for model 100, so deletes for one model share one key.
                            LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleBatchListPageContextPojo.getModelIdLong(), () -> {
                                BillList billList = getView().getControl("billlistap");

                                // Ids are read again from the selection inside the lock; this must
                                // precede refreshBillList, which clears the selection.
                                List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());

                                //快要删除的数据重新检查一次
                                RuleBatchUtils.deleteRuleBatchCheck(ruleBatchIdLongList);

                                // Deletion is scoped by the cached model id with the ids; the list
                                // is refreshed afterwards and the success tip shows last.
                                RuleBatchUtils.delete(ruleBatchListPageContextPojo.getModelIdLong(), ruleBatchIdLongList);

                                refreshBillList(getView(), ruleBatchListPageContextPojo);

                                getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f", "RuleBatchListPlugin_1", "epm-eb-formplugin", new Object[0]));
                            });
                        }
                    }
                });
            }
            break;
        }
    }

    /**
     * Reapplies the model filter, clears the selection and reloads the list; used on creation, by
     * the refresh button and after deletion.
     */
    public static void refreshBillList(IFormView formView, RuleBatchListPageContextPojo ruleBatchListPageContextPojo) {
        BillList billList = formView.getControl("billlistap");
        billList.setFilter(new QFilter("model", "=", ruleBatchListPageContextPojo.getModelIdLong()));
        billList.setClearSelection(true);
        billList.refresh();
    }
}
