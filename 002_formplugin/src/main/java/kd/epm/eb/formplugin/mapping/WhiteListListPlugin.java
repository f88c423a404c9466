/*
 * Drives a list page of whitelist records and routes toolbar buttons to import, export and
 * organization assignment. Import and assignment open modal forms, and their close callbacks apply
 * the result. Before either form opens, the bill numbers referenced by the selected records are
 * stored in the page cache, and the control cache for those bills is cleared once the form closes.
 * Deletion follows the same pattern: numbers are cached before the delete operation and cleared
 * only if it succeeds. The page-cache keys nameIds and billNumberSet carry state between opening a
 * form and handling its close.
 */
package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgControlWhiteUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 科目白名单列表插件
 */
public class WhiteListListPlugin extends AbstractListPlugin {

    /**
     * Return value the import form sends back on success. Any other non-empty return is ignored.
     */
    private static final String SUCCESS = "success";
    /**
     * Used both as the toolbar item key and as the close-callback action id, so closedCallBack can
     * route the assignment form's result.
     */
    private static final String BTN_SET_ORG = "btnsetorg";

    @Override
    public boolean isCheckModel() {
        return false;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //监听主表格的点击事件
        ListGridView list = (ListGridView) this.getView().getControl("gridview");
        list.addClickListener(this);
        // Registers the toolbar so the import, export and assign-org buttons reach itemClick.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        //页面字段标识
        String key = evt.getItemKey();

        // Other item keys are left to the base class call above.
        switch (key) {
            case "btnimport":
                this.importWhiteList();
                break;
            case "btnexport":
                this.exportWhiteList();
                break;
            case BTN_SET_ORG:
                this.openSetOrgPageByList(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 打开分配页面,单独的
     */
    private void openSetOrgPageByList(ItemClickEvent evt) {
        BillList billlist = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();

        if (selectedRows.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请至少选择一条记录分配组织", "WhiteSetListPlugin_35", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Must run before the form opens so the affected bill numbers are cached when
        // closedCallBack clears them.
        this.setBillNumberSetCache();

        String formId = "eb_whitelist_setorg";

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);

        //放参数
        List<Long> nameIds = new ArrayList<>(16);
        for (ListSelectedRow selectedRow : selectedRows) {
            Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
            nameIds.add(primaryKeyValue);
        }
        Long[] ids = nameIds.toArray(new Long[0]);

        // Only the org entries of whichever loaded record comes first are passed as setOrg to
        // prefill the form. With several records selected, their assignments are not merged.
        Collection<DynamicObject> whiteList = BusinessDataServiceHelper.loadFromCache(ids, "eb_whitelist").values();
        if (CollectionUtils.isNotEmpty(whiteList)) {

            List<DynamicObject> collect = whiteList.stream().collect(Collectors.toList());
            //获取第一个
            DynamicObject dynamicObject = collect.get(0);
            //组织实体
            DynamicObjectCollection orgEntryEntity = dynamicObject.getDynamicObjectCollection("orgentryentity");
            if (orgEntryEntity != null) {
                parameter.setCustomParam("setOrg", SerializationUtils.serializeToBase64(orgEntryEntity));
            }
        }

        // The ids go into the page cache as well as into the form, because
        // closedCallBackSetOrgByList reads them from the cache rather than from the returned data.
        getPageCache().put("nameIds", SerializationUtils.toJsonString(nameIds));
        parameter.setCustomParam("nameIds", SerializationUtils.toJsonString(nameIds));

        parameter.setCustomParam("source", "whiteList");

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_SET_ORG);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }


    /**
     * 导出白名单
     */
    private void exportWhiteList() {
        BillList billlist = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // Export works on exactly one record; both the more-than-one and the none cases stop with
        // a tip.
        if (selectedRows.size() > 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请只选择一条记录进行导出", "WhiteSetListPlugin_6", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (selectedRows.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择一条记录再进行导出", "WhiteSetListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        ListSelectedRow row = selectedRows.get(0);
        // 当前行单据
        DynamicObject whitelist = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "eb_whitelist");
        // Export yields a file URL. An empty result means no download is sent to the client.
        String url = WhiteListUtils.Export.export(this.getView(), whitelist);
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download",url);
        }
    }

    /**
     * 白名单引入
     */
    private void importWhiteList() {
        BillList billlist = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // Import targets exactly one record. Its id is passed as WHITELIST_ID so the import form
        // knows which record to fill.
        if (selectedRows.size() != 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择一条记录或新建一条记录选中后再进行导入", "WhiteSetListPlugin_29", "epm-eb-formplugin", new Object[0]));
            return;
        }

        this.setBillNumberSetCache();

        ListSelectedRow row = selectedRows.get(0);
        String formId = "eb_dimmappingimport";
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        List<Plugin> plugins = new ArrayList<>();
        Plugin plugin = new Plugin();
        plugin.setClassName(WhiteListUtils.class.getName());
        plugins.add(plugin);
        // The import form's configured plugins are replaced by WhiteListUtils alone, so the
        // generic import form runs whitelist-specific logic.
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        formConfig.getPlugins().clear();
        formConfig.setPlugins(plugins);
        showParameter.setFormConfig(formConfig);
        showParameter.setCaption(ResManager.loadKDString("科目白名单引入", "WhiteSetListPlugin_27", "epm-eb-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("WHITELIST_ID", row.getPrimaryKeyValue());
        CloseCallBack closeCallBack = new CloseCallBack(this, "import");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Both branches clear the cached bill numbers after their handler, even when the form
        // returned no data, so the billNumberSet key is consumed on every close.
        switch (actionId) {
            case "import":
                this.closedCallBack_import(evt);
                this.clearCacheByBillSet();
                break;
            case BTN_SET_ORG:
                this.closedCallBackSetOrgByList(evt);
                this.clearCacheByBillSet();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the selected records, collects the number of every bill referenced in their bill
     * entries (skipping entries with no base data), and stores the distinct set in the page cache
     * as Base64. For example, two records referencing bills A,B and B,C store {A,B,C}. With no
     * selection it only shows a tip and leaves any earlier cached value in place.
     */
    private void setBillNumberSetCache() {
        BillList billlist = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请至少选择一条记录", "WhiteListPlugin_17", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<Long> ids = new ArrayList<>(16);
        for (ListSelectedRow selectedRow : selectedRows) {
            Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
            ids.add(primaryKeyValue);
        }

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("eb_whitelist");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), type);

        Set<String> billNumberSet = new HashSet<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection bills = (DynamicObjectCollection) dynamicObject.get("bill");
            for (DynamicObject bill : bills) {
                DynamicObject billDynamicObject = (DynamicObject) bill.get("fbasedataid");
                if (billDynamicObject == null) {
                    continue;
                }
                billNumberSet.add(billDynamicObject.getString("number"));
            }
        }

        getPageCache().put("billNumberSet", SerializationUtils.serializeToBase64(billNumberSet));

    }

    /**
     * Consumes the cached set. It clears the control-side cache for those bill numbers, then
     * removes the key, so a repeated call does nothing until setBillNumberSetCache runs again.
     */
    private void clearCacheByBillSet() {
        String billNumberSetStr = getPageCache().get("billNumberSet");
        if (StringUtils.isNotEmpty(billNumberSetStr)) {
            Set<String> billNumberSet = (Set<String>) SerializationUtils.deSerializeFromBase64(billNumberSetStr);

            BgControlWhiteUtils.clearCacheByWhiteList(billNumberSet);

            getPageCache().remove("billNumberSet");
        }
    }

    /**
     * Applies the assignment form's result, a Base64 map holding bizType and rightRoot (the chosen
     * organization tree as JSON). An empty return changes nothing.
     */
    private void closedCallBackSetOrgByList(ClosedCallBackEvent evt) {
        String returnData = (String) evt.getReturnData();
        if (StringUtils.isEmpty(returnData)) {
            return;
        }
        Map<String, String> returnDataMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(returnData);
        String bizType = returnDataMap.get("bizType");

        TreeNode rightRoot = SerializationUtils.fromJsonString(returnDataMap.get("rightRoot"), TreeNode.class);

        // Walks the tree through the queue. Every node with a children list contributes one row
        // per child for each selected record.
        Queue<TreeNode> queue = TreeSearchUtil.getQueue(rightRoot);

        List<String> delOrgSqlList = new ArrayList<>(16);
        String insertOrgSql = "insert into t_eb_whiteorgentry(fid,fentryid,fseq,forgbiztype,forgbiznumber,forgbizname,forgbizid)" +
                " values(?,?,?,?,?,?,?)";
        List<Object[]> orgParams = new ArrayList<>(16);

        List<Long> allNameIds = new ArrayList<>(16);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();

            List<TreeNode> children = node.getChildren();
            if (children != null) {

                // Record ids come from the page cache written by openSetOrgPageByList, not from
                // the returned map.
                String nameIdsStr = getPageCache().get("nameIds");

                List<Long> nameIds = SerializationUtils.fromJsonString(nameIdsStr, List.class);

                // Existing org entries of the selected records are deleted before the new rows are
                // inserted, so the assignment replaces them rather than adding to them.
                String delOrgSql = "delete from t_eb_whiteorgentry where fid in (" + StringUtils.join(nameIds, ",") + ")";
                delOrgSqlList.add(delOrgSql);

                for (Long nameId : nameIds) {
                    // The sequence restarts at 1 for each record. For example, 2 records and a
                    // node with 3 children give 6 rows: seq 1 to 3 for each record, each with a
                    // fresh entry id.
                    int seq = 1;
                    for (TreeNode child : children) {

                        child.setParentid(node.getId());
                        String id = child.getId();

                        // The child's data map supplies forgbizname and forgbiznumber. The node
                        // id, converted to long, becomes forgbizid, and bizType is the same for
                        // every row.
                        String name = (String) ((Map<?, ?>) child.getData()).get("name");
                        String number = (String) ((Map<?, ?>) child.getData()).get("number");

                        orgParams.add(new Object[]{
                                nameId,
                                DBServiceHelper.genGlobalLongId(),
                                seq++,
                                bizType,
                                number,
                                name,
                                IDUtils.toLong(id)
                        });
                    }

                    // A record id is added once per node with children, so allNameIds can repeat
                    // ids when several nodes have children.
                    allNameIds.add(nameId);
                }
            }
        }

        // The deletes run as one semicolon-joined statement on the epm route, and always before
        // the batch insert.
        if (CollectionUtils.isNotEmpty(delOrgSqlList)) {
            DB.execute(DBRoute.of("epm"), String.join(";", delOrgSqlList));
        }

        if (!orgParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, insertOrgSql, orgParams);
        }

        // 修改基础数据
        QFilter filter = new QFilter("id", "in", allNameIds);

        // Reloads the records that received rows and stamps the current user and time on them. The
        // refresh below then shows the updated list.
        DynamicObject[] whiteList = BusinessDataServiceHelper.load("eb_whitelist", "id,number,modifier, modifydate", new QFilter[]{filter});
        for (DynamicObject dynamicObject : whiteList) {
            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("modifydate", TimeServiceHelper.now());
        }
        SaveServiceHelper.update(whiteList);

        this.getView().showSuccessNotification(ResManager.loadKDString("分配组织成功", "WhiteListPlugin_16", "epm-eb-formplugin", new Object[0]));
        this.getView().invokeOperation("refresh");
    }


    /**
     * A close with no return data does nothing here; the caller still clears the bill cache.
     */
    private void closedCallBack_import(ClosedCallBackEvent evt) {
        String returnData = (String) evt.getReturnData();
        if (StringUtils.isEmpty(returnData)) {
            return;
        }
        if (SUCCESS.equals(returnData)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("引入成功", "WhiteListPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            // Bill numbers are captured before the delete runs, while the records and their bill
            // entries can still be loaded.
            if ("delete".equals(operate.getOperateKey())) {
                this.setBillNumberSetCache();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        String key = evt.getOperateKey();

        switch (key) {
            case "delete":
                // On a failed delete the cached set stays in place until the next
                // setBillNumberSetCache call overwrites it.
                if (evt.getOperationResult().isSuccess()) {
                    this.clearCacheByBillSet();
                }
                break;
            default:
                break;
        }
    }
}
