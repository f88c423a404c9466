/*
 * Lists the attachment records of the bills whose ids arrive Base64-serialized in the relationIds
 * custom param. On creation it loads the attachments of the attachmentpanelap panel on the apply
 * bill and central approval bill forms, then restricts the list to those attachment ids. On each
 * refresh, setFilter adds the stored search text as a name filter. MyListDataProvider replaces the
 * bill number column with numbers loaded from both bill forms. Toolbar operations download the
 * selected attachments or preview the focused one. A hyperlink click opens the focused row's bill
 * in a new tab of the parent view.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * Lists the attachments of the related apply bills and central approval bills.
 */
public class ApproveBillAttachmentPlugin extends AbstractListPlugin implements SearchEnterListener, SetFilterListener, CreateListDataProviderListener {

    private static final Log log = LogFactory.getLog(ApproveBillAttachmentPlugin.class);

    /**
     * Last text entered in the search box, read by setFilter on every list refresh; it starts
     * empty so no name filter applies until a search is made.
     */
    private String searchValue = "";

    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billlistap = this.getControl("billlistap");
        billlistap.addSetFilterListener(this);
        billlistap.addCreateListDataProviderListener(this);

        // Ids are turned into strings to match the List<String> parameter of getAttachments, e.g.
        // 101 and 102 become "101" and "102".
        List<Long> relationIds = getRelationIds();
        List<String> collect = relationIds.stream().map(Object::toString).collect(Collectors.toList());
        List<String> formIds = new ArrayList(16);
        formIds.add("eb_bgapplybill");
        formIds.add("eb_centralappbill");
        // Only attachments in the panel keyed attachmentpanelap that belong to one of the two bill
        // forms are collected.
        final List<DynamicObject> attachmentpanelap = getAttachments(collect, "attachmentpanelap", formIds);
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject dynamicObject : attachmentpanelap) {
            ids.add(dynamicObject.getLong("id"));
        }
        // The list shows exactly these attachment ids; when no relation ids or no attachments are
        // found, the in-filter gets an empty id list.
        QFilter filter = new QFilter("id", QCP.in, ids);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        billlistap.setFilterParameter(fp);
        // The preview button starts hidden, so only download is offered at first.
        getView().setVisible(false, new String[] {"btn_view"});
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        // Every list data request goes through MyListDataProvider, which fills the bill number
        // column.
        beforeCreateListDataProviderArgs.setListDataProvider(new MyListDataProvider());
    }

    /**
     * Fills the bill number column from the related apply bills and central approval bills.
     */
    class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.isEmpty()) {
                return rows;
            }
            // Only the first row's entity type is checked; when it lacks fbillno, the page is
            // returned untouched.
            if (!rows.get(0).getDataEntityType().getProperties().containsKey("fbillno")) {
                return rows;
            }
            Map<Object, DynamicObject> applyBillMap = getApplyBillList();
            if (applyBillMap == null) {
                return rows;
            }
            // A row whose finterid matches a loaded apply bill takes that bill's billnumber.
            for (DynamicObject row : rows) {
                long finterid = row.getLong("finterid");
                DynamicObject dynamicObject = applyBillMap.get(finterid);
                if (dynamicObject != null) {
                    row.set("fbillno", dynamicObject.getString("billnumber"));
                }
            }
            // The central approval pass runs second, so for an id found in both bill maps the
            // central approval bill's billno overwrites the apply bill's number.
            Map<Object, DynamicObject> cenBillMap = getCenBillList();
            for (DynamicObject row : rows) {
                long finterid = row.getLong("finterid");
                DynamicObject dynamicObject = cenBillMap.get(finterid);
                if (dynamicObject != null) {
                    row.set("fbillno", dynamicObject.getString("billno"));
                }
            }
            return rows;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The search text is wrapped as a like pattern, e.g. "plan" gives "%plan%". It is added
        // only for non-empty text, so an empty search lists every attachment the id filter allows.
        QFilter qFilter = new QFilter("fattachmentname",
                QCP.like, "%" + searchValue + "%");

        if (StringUtils.isNotEmpty(searchValue)) {
            e.getQFilters().add(qFilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Enter in the search box triggers a refresh; the list gets the filter, data provider and
        // hyperlink listeners.
        Search inputSearch = this.getControl("searchap");
        inputSearch.addEnterListener(this);
        BillList billlistap = this.getControl("billlistap");
        billlistap.addSetFilterListener(this);
        billlistap.addCreateListDataProviderListener(this);
        billlistap.addHyperClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "btn_download")) {
            // getSelectedAttachmentObjs throws when nothing is selected; otherwise one download is
            // started per selected attachment.
            Map<Object, DynamicObject> selectedAttachmentObjs = getSelectedAttachmentObjs();
            for (Map.Entry<Object, DynamicObject> entry : selectedAttachmentObjs.entrySet()) {
                DynamicObject value = entry.getValue();
                String downloadUrl = getDownUrl(value.getString("ffileid"));
                getView().download(downloadUrl);
            }
        } else if (StringUtils.equals(operateKey, "btn_view")) {
            // Preview uses the focused row, not the selection, and reads the file id and name from
            // its attachment record.
            DynamicObject focusRowObj = getFocusRowObj();
            String path = focusRowObj.getString("ffileid");
            String fattachmentname = focusRowObj.getString("fattachmentname");
            String previewUrl = getPreviewUrl(path, fattachmentname);
            getView().openUrl(previewUrl);
        }
    }

    private String getDownUrl(String path) {
        return getSelectedAttachmentFullUrl(path);
    }

    private DynamicObject getFocusRowObj() {
        BillList billlistap = this.getControl("billlistap");
        Object focusRowPkId = billlistap.getFocusRowPkId();
        // Loads the full bos_attachment record of the focused row by its primary key.
        return BusinessDataServiceHelper.loadSingleFromCache(focusRowPkId, "bos_attachment");
    }

    private String getSelectedAttachmentFullUrl(String path) {
        return UrlService.getAttachmentFullUrl(path);
    }

    /**
     * Copies the attachment to the temp file cache and returns its preview url.
     */
    private String getPreviewUrl(String path, String fileName) {
        // The file is read through its full url and stored in the temp cache before the preview
        // url is built from the file id.
        String downloadUrl = getSelectedAttachmentFullUrl(path);
        this.saveToTemp(downloadUrl, fileName);
        return UrlService.getAttachmentPreviewUrl(path);
    }

    private String saveToTemp(String selectedAttachmentFullUrl, String fattachmentname) {
        TempFileCache tempFileCache =
                CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream fileInputStream = null;
        // Any failure opening the stream is rethrown as a KDBizException that carries only the
        // original message.
        try {
            fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(selectedAttachmentFullUrl);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return tempFileCache.saveAsUrl(fattachmentname, fileInputStream, 7200);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        // The clicked column is not checked; any hyperlink opens the bill of the focused row.
        openBillPage();
    }

    /**
     * Opens the bill of the focused attachment in a new tab of the parent view and closes this view.
     */
    private void openBillPage() {

        DynamicObject focusRowObj = getFocusRowObj();
        // finterid holds the bill id, and fbilltype names the form used to load that bill.
        long billId = focusRowObj.getLong("finterid");
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingleFromCache(billId, focusRowObj.getString("fbilltype"));
        String billtype = dynamicObject.getString("billtype");
        // The bill type number decides the caption, the added plugin and the bill_type param.
        ApplyBillType billTypeEnum = ApplyBillType.getBillTypeByNumber(billtype);
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        // The form is always eb_bgapplybill, opened in view status.
        baseShowParameter.setFormId("eb_bgapplybill");
        baseShowParameter.setCustomParam("pkId", billId);
        baseShowParameter.setCustomParam("schemeId", dynamicObject.getLong("applyscheme.id"));
        baseShowParameter.setCustomParam("orgId", dynamicObject.getLong("org.id"));
        baseShowParameter.setCustomParam("modelId", getModelId());
        baseShowParameter.setCustomParam("bill_type", billTypeEnum.getNumber());
        baseShowParameter.setCaption(billTypeEnum.getName());
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.addCustPlugin(billTypeEnum.getBillPlugin());
        baseShowParameter.setPkId(billId);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        IFormView parentView = getView().getParentView();
        // The page id joins this view's page id with the bill id, e.g. page P and bill 101 give
        // P101.
        baseShowParameter.setPageId(getView().getPageId() + billId);
        baseShowParameter.setParentPageId(parentView.getPageId());
        baseShowParameter.setParentFormId(parentView.getEntityId());
        parentView.showForm(baseShowParameter);
        // Sends the parent view's pending actions, including the new tab, and then this view is
        // closed.
        getView().sendFormAction(parentView);
        getView().close();
    }

    /**
     * Returns the model id passed in the custom params, or 0 when absent.
     */
    @Override
    public Long getModelId() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object modelId = customParams.get("modelId");
        if (modelId == null) {
            return 0L;
        }
        // A modelId that is not numeric makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(modelId.toString());
    }

    private Map<Object, DynamicObject> getSelectedAttachmentObjs() {

        BillList billlistap = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        // A null or empty selection stops the download with a localized message.
        if (selectedRows == null || selectedRows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u4e0b\u8f7d\u7684\u9644\u4ef6\u3002", "ApproveBillAttachmentPlugin_01", "epm-eb-formplugin", new Object[0]));
        }

        List<Object> ids = new ArrayList<>(16);
        for (ListSelectedRow selectedRow : selectedRows) {
            ids.add(selectedRow.getPrimaryKeyValue());
        }

        // Returns the selected attachment records keyed by primary key.
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bos_attachment");
    }

    /**
     * Reads the related bill ids from the Base64 serialized custom param.
     */
    private List<Long> getRelationIds() {
        List<Long> result = new ArrayList<>(16);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams != null) {
            Object relation = customParams.get("relationIds");
            // A missing relationIds param, like missing custom params, gives an empty list.
            if (relation == null) {
                return result;
            }
            // The param must be a Base64 string of a serialized List<Long>; the cast is unchecked.
            return (List<Long>) SerializationUtils.deSerializeFromBase64(relation.toString());
        }
        return result;
    }

    private Map<Object, DynamicObject> getApplyBillList() {
        List<Long> relationIds = getRelationIds();
        // The relation ids are deserialized again on each call, which happens once per data page.
        return BusinessDataServiceHelper.loadFromCache(relationIds.toArray(), "eb_bgapplybill");
    }

    private Map<Object, DynamicObject> getCenBillList() {
        List<Long> relationIds = getRelationIds();
        // Ids that are not central approval bills simply have no entry in the returned map.
        return BusinessDataServiceHelper.loadFromCache(relationIds.toArray(), "eb_centralappbill");
    }

    private List<DynamicObject> getAttachments(List<String> relationIds, String attachId, List<String> formIds) {
        // An attachment matches only when the bill id, the panel key and the bill form all match.
        QFilter filter = new QFilter("finterid", QCP.in, relationIds);
        filter.and("fattachmentpanel", QCP.equals, attachId);
        filter.and("fbilltype", QCP.in, formIds);
        Map<Object, DynamicObject> dynamicObjectMap =
                BusinessDataServiceHelper.loadFromCache("bos_attachment", filter.toArray());
        return new ArrayList<>(dynamicObjectMap.values());
    }

    private List<Map<String, Object>> getAttachmentList(List<String> relationIds) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        for (String relationId : relationIds) {
            // Each relation id is looked up separately, always against the eb_bgapplybill form and
            // the attachmentpanelap panel.
            result.addAll(AttachmentServiceHelper.getAttachments("eb_bgapplybill", relationId, "attachmentpanelap"));
        }
        return result;
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // The text is stored first, so the refresh that follows applies it through setFilter.
        searchValue = searchEnterEvent.getText();
        BillList billlistap = this.getControl("billlistap");
        billlistap.refresh();
    }

}
