/*
 * Lets a user pick business-model dimensions to add to a dataset and hands the choice back to the
 * form that opened it. On creation it caches the caller's custom parameters and fills the entry
 * grid with the business model's view dimensions that the dataset does not already have.
 * Confirming checks the selection against the dimension cap and asks for confirmation when a
 * budget template already uses the dataset. It then either returns the selected id-to-number map
 * directly or opens a modal handling page, when accounts related to this dataset's accounts live
 * in datasets missing the new dimensions, and returns that page's result keyed by the same map.
 */
package kd.epm.eb.formplugin.dataset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 描述：选择维度插件
 */
public class DimensionSelect extends AbstractFormPlugin {

    /**
     * Cap on the dataset's total dimension count: the existing dimensions, plus Account, plus the
     * new selection.
     */
    private static final int MAX_DIMS = 17;
    /**
     * Page-cache key for the existing dimension count computed in queryDimension; itemClick reads
     * it to work out how many more may be added.
     */
    private static final String CUR_DIMS = "curDims";
    private static final String BTN_SURE = "btnsure";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks on the toolbar's items, including close and btnsure, to itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String modelId = (String) formShowParameter.getCustomParam("model");
        String dims = (String) formShowParameter.getCustomParam("existdims");
        String dataset = (String) formShowParameter.getCustomParam("dataset");
        String bizModelId = (String) formShowParameter.getCustomParam("bizId");
        // Without a model parameter nothing is cached and the grid stays empty, so a later confirm
        // stops at the missing-count tip.
        if (modelId != null) {
            getPageCache().put("model", modelId);
            getPageCache().put("dims", dims);
            getPageCache().put("dataset", dataset);
            getPageCache().put("bizModelId", bizModelId);
            initEntryEntity(modelId, this.getModel(), bizModelId);
        }
    }

    /**
     * Rebuilds the grid rows from queryDimension; on an empty result it returns early and leaves
     * any existing rows untouched.
     */
    private void initEntryEntity(String modelId, IDataModel dataModel, String bizId) {

        List<DynamicObject> dims = queryDimension(modelId, bizId);

        if ((dims == null) || (dims.size() == 0)) {
            return;
        }

        dataModel.deleteEntryData("entryentity");
        dataModel.batchCreateNewEntryRow("entryentity", dims.size());

        for (int i = 0; i < dims.size(); i++) {

            DynamicObject dimension = dims.get(i);
            // The number field is given the dimension id; getEntryEntityRows later reads the same
            // field back as a DynamicObject.
            dataModel.setValue("number", dimension.getLong("id"), i);
            dataModel.setValue("name", dimension.getString("name"), i);
            dataModel.setValue("shortnumber", dimension.getString("shortnumber"), i);
            String isSys = dimension.getString("issysdimension");
            // Normalises the system-dimension flag so both "true" and "1" become "1" and anything
            // else, null included, becomes "0".
            if ("true".equals(isSys) || "1".equals(isSys)) {
                isSys = "1";
            } else {
                isSys = "0";
            }
            dataModel.setValue("issysdimension", isSys, i);

        }
        // Refreshes the client grid, since the rows were created in the model only.
        this.getView().updateView("entryentity");
    }

    private List<DynamicObject> queryDimension(String modelId, String bizId) {

        //已经选择的维度
        String dims = getPageCache().get("dims");
        // Dimension numbers to exclude from the choice; it stays empty when no existdims parameter
        // was passed.
        List<String> list = new ArrayList<>();
        if (dims != null) {
            list.addAll((Collection<? extends String>) SerializationUtils.deSerializeFromBase64(dims));
            // Account is always counted and excluded, even when it is not in the serialized list,
            // so 10 existing dimensions cache a count of 11.
            list.add(SysDimensionEnum.Account.getNumber());
            getPageCache().put(CUR_DIMS, String.valueOf(list.size()));
        }

        //业务建模 对应的维度
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizId, "eb_businessmodel");
        if (dynamicObject == null) {
            // A missing business model yields an empty collection, which initEntryEntity treats as
            // nothing to show.
            return new DynamicObjectCollection();
        } else {
            List<DynamicObject> dimlist = new ArrayList<>();
            DynamicObjectCollection viewEntries = dynamicObject.getDynamicObjectCollection("viewentry");
            DynamicObject dimension;
            for (DynamicObject viewEntry : viewEntries) {
                dimension = viewEntry.getDynamicObject("dimension");
                // Keeps each view dimension whose number is not already used by the dataset, in
                // the business model's entry order.
                if (!list.contains(dimension.getString("number"))) {
                    dimlist.add(dimension);
                }
            }
            return dimlist;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("close".equals(key)) {
            // No return here, but the close key never equals btnsure, so the check below does not
            // run for it.
            this.getView().close();
        }

        if (BTN_SURE.equals(key)) {
            //校验数量
            EntryGrid entryGrid = this.getControl("entryentity");

            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "DimensionSelect_0", "epm-eb-formplugin"));
                return;
            }
            if (getPageCache().get(CUR_DIMS) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据集维度不存在", "DimensionSelect_5", "epm-eb-formplugin"));
                return;
            }
            // Worked example: with 11 cached, allowAddCount is 17 - 11 = 6, so selecting 7 rows
            // shows the tip for 3000 ms and stops.
            int existCount = Integer.parseInt(getPageCache().get(CUR_DIMS));
            int allowAddCount = MAX_DIMS - existCount;
            if (rows.length > allowAddCount) {
                this.getView().showTipNotification(ResManager.loadResFormat("数据集最多允许选择%1个维度，当前可选%2个,当前已选%3个",
                        "DimensionSelect_1", "epm-eb-formplugin", MAX_DIMS, allowAddCount, rows.length), 3000);
                return;
            }
            //模板中已引用该数据集时需先确认
            validateTemplate();
        }
    }

    /**
     * 预算模板是否需要补充被引用的维度
     */
    private void validateTemplate() {

        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        String dataset = getPageCache().get("dataset");
        // With no dataset id cached there is no template to check, so the selection goes straight
        // to setReturnData.
        if (dataset == null) {
            setReturnData();
            return;
        }

        // Both the "model" custom parameter and the cached dataset id must be numeric. A
        // non-numeric value, or a null model, throws here.
        QFilter qFilter = new QFilter("model", "=", Long.parseLong(model.toString()));
        qFilter.and("dataset", "=", Long.parseLong(dataset));
        // True when any budget template entity references this model and dataset.
        boolean exists = QueryServiceHelper.exists("eb_templateentity", qFilter.toArray());

        if (exists) {
            String msg = ResManager.loadKDString("已经存在预算模板，添加维度后会自动在模板中补充该维度，维度将不允许删除，请确认。", "DimensionSelect_6", "epm-eb-formplugin");

            String title = ResManager.loadKDString("数据集引用校验。", "DimensionSelect_7", "epm-eb-formplugin");

            // The answer arrives in confirmCallBack under the id dataset_callback; nothing is
            // returned until then.
            this.getView().showConfirm(title, msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("dataset_callback"));

        } else {
            setReturnData();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if ("dataset_callback".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Only a result whose value equals Yes continues; any other answer leaves this form
            // open with its selection.
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                setReturnData();
            }
        }
    }

    private void setReturnData() {
        //1、数据集没有科目时，直接返回所选维度
        //2、存在科目且新增维度在其他数据集的关联科目中需要处理时，打开处理页面，否则直接返回所选维度

        Long datasetId = 0L;
        // Without a cached dataset the id stays 0, and the account queries run against 0.
        if (getPageCache().get("dataset") != null)
            datasetId = Long.valueOf(getPageCache().get("dataset"));

        if (!existAccount(datasetId)) {//数据集没有科目时
            // Tags this form's close callback so the parent can tell a plain id-to-number result
            // from the map returned after the handling page.
            getView().getFormShowParameter().getCloseCallBack().setActionId("addDimensionNoDeal");
            setReturnDataToParent();
            this.getView().close();
        } else {//数据集存在科目时、存在需要处理的与其他数据集构成映射关系时、打开处理页面
            // With accounts present, the handling page opens only when existNeedDeal finds a
            // related dataset lacking a selected dimension; otherwise the plain return is used.
            if (existNeedDeal(datasetId)) {
                openDealPage();
            } else {
                getView().getFormShowParameter().getCloseCallBack().setActionId("addDimensionNoDeal");
                setReturnDataToParent();
                this.getView().close();
            }
        }
    }

    /**
     * 科目的存在性
     */
    private boolean existAccount(Long datasetid) {
        return QueryServiceHelper.exists("epm_accountmembertree", new QFilter[]{new QFilter("dataset", "=", datasetid)});
    }

    /**
     * 检查是否存在与其他数据集维度映射关系
     */
    private boolean existNeedDeal(Long datasetid) {
        // Numbers of the dimensions selected in the grid.
        List<String> addDimNumber = new ArrayList<>(getEntryEntityRows().values());
        List<Long> accountIds = new ArrayList<>();
        List<String> dimnumber = new ArrayList<String>();
        //1、找到数据集的所有科目
        QFilter qFilter = new QFilter("dataset", "=", datasetid);
        DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "id", new QFilter[]{qFilter});
        for (DynamicObject account : accounts) {
            accountIds.add(account.getLong("id"));
        }
        //2、根据科目在其他数据集中查找关联科目，并记录关联的维度
        QFilter datasetQf = new QFilter("dataset", "!=", datasetid);
        // Accounts in other datasets whose relatedaccount points at one of this dataset's
        // accounts.
        QFilter accountQf = new QFilter("relatedaccount", "in", accountIds);
        DynamicObject[] relateAccount = BusinessDataServiceHelper.load("epm_accountmembertree", "id,name,number,dataset",
                new QFilter[]{datasetQf, accountQf});
        Set<DynamicObject> datasets = new HashSet<DynamicObject>();
        for (DynamicObject dynamicObject : relateAccount) {
            DynamicObject dataset = dynamicObject.getDynamicObject("dataset");
            // Only the owning datasets matter, and accounts with no dataset are skipped.
            if (dataset!=null) datasets.add(dataset);
        }
        for (DynamicObject dynamicObject : datasets) {
            // The list is reused, so it is cleared before each dataset's dimensions are gathered.
            dimnumber.clear();
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryentity) {
                dimnumber.add(entryRow.getString("datasetdim.number"));
            }
            // Example: selecting Entity and Project against a related dataset holding Entity and
            // Account returns true, since Project is missing. An empty selection always passes
            // containsAll, so the result is false.
            if (!dimnumber.containsAll(addDimNumber)) return true;
        }
        return false;
    }

    private void openDealPage() {

        FormShowParameter formShowParameter = new FormShowParameter();
        // The handling page receives the model, the Base64 id-to-number map of selected dimensions
        // and the dataset id.
        formShowParameter.setCustomParam("model", getPageCache().get("model"));

        Map<Long, String> dims = getEntryEntityRows();
        formShowParameter.setCustomParam("dims", SerializationUtils.serializeToBase64(dims));
        formShowParameter.setCustomParam("dataset", getPageCache().get("dataset"));

        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_dealrelate");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Its close is handled in closedCallBack under the action id dealpage.
        CloseCallBack closeCallBack = new CloseCallBack(this, "dealpage");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    private void setReturnDataToParent() {
        Map<Long, String> dims = getEntryEntityRows();
        // The parent receives the Base64 form of the id-to-number map of selected rows.
        this.getView().returnDataToParent(SerializationUtils.serializeToBase64(dims));
    }

    /**
     * 获取处理页面返回的数据，自定义关联维度集合
     *
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("dealpage".equals(key)) {
            Object data = closedCallBackEvent.getReturnData();
            // A cancelled handling page returns null, and this form stays open with its selection.
            if (data == null) {
                //取消时没有返回数据
                return;
            }
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) data;
            // A single-entry map whose key is the selected id-to-number map and whose value is the
            // handling page's collection, returned as a plain object rather than Base64.
            Map<Map<Long, String>, DynamicObjectCollection> dimensionMap = new HashMap<Map<Long, String>, DynamicObjectCollection>();
            dimensionMap.put(getEntryEntityRows(), dynamicObjects);
            //关闭页面,回传需要关联的集合
            this.getView().returnDataToParent(dimensionMap);
            // Closes only after the data is handed back; the close callback's action id is left
            // unchanged on this path.
            this.getView().close();
        }

    }

    private Map<Long, String> getEntryEntityRows() {
        EntryGrid entryGrid = this.getControl("entryentity");

        // Reads the current grid selection, so results depend on the rows still selected when
        // confirming or when the handling page closes.
        int[] rows = entryGrid.getSelectRows();
        Map<Long, String> dimMaps = new HashMap<Long, String>(rows.length);

        DynamicObject dynamicObject;
        for (int row : rows) {
            dynamicObject = (DynamicObject) getModel().getValue("number", row);
            // Maps each selected dimension's id to its number; duplicate ids would collapse into
            // one entry.
            dimMaps.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }
        return dimMaps;
    }
}
