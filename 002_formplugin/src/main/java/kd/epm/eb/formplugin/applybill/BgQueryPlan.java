/*
 * Shows a read-only detail grid for one row of an apply-bill entry, with columns built at runtime
 * from a template configuration passed as a JSON custom parameter. loadCustomControlMetas and
 * getEntityType add the column metadata and dynamic properties for entryentity. initialize and
 * onGetControl wire the grid and its field controls. afterCreateNewData fills the rows, and
 * afterBindData sets column visibility and disables the grid. Each step re-reads its inputs from
 * the show parameter rather than from shared fields; afterCreateNewData alone reads the entry name
 * from entryname instead of entryentityname.
 */
package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class BgQueryPlan extends AbstractFormPlugin implements UploadListener, EntryGridBindDataListener
{
    /**
     * Written to only when cloning the entity type fails.
     */
    private static final Log log = LogFactory.getLog(BgQueryPlan.class);
    @Override
    public void afterCreateNewData(EventObject e) {
        // The source row object is decoded from the Base64 dny parameter and is null when that
        // parameter is absent. The refresh is always called with true here, so its clearing branch
        // is not reached from this class.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String  entryentityname= (String) formShowParameter.getCustomParam("entryname");
        DynamicObject dny = getDny(formShowParameter);
        refreshBizEntryDataAndPutCombineInfo(dny,entryentityname,true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam(formShowParameter);
        if(bgApplyENtryInfo == null){return;}
        String entryentityname = (String) formShowParameter.getCustomParam("entryentityname");
        // The entry name must be a key of the template config map, since the config is
        // dereferenced without a check.
        EntryTemplateConfig entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig().get(entryentityname);
        List<BaseColumn> biz_collect = entryTemplateConfig.getEntryColumns();
        setFieldDefaultVisible(biz_collect);
    }
    private void setFieldDefaultVisible(List<BaseColumn> biz_collect){
        // Each template column key is used directly as a field key on the view, with the column's
        // final visibility flag.
        for(BaseColumn basecolumn :biz_collect){
            boolean visible = basecolumn.isFinalVisible();
            this.getView().setVisible(visible,new String[]{basecolumn.getKey()});
        }
        // The whole grid is disabled after visibility is set, which leaves the detail read-only.
        getView().setEnable(Boolean.FALSE,new String[]{"entryentity"});

    }
    private BizEntryCacheData getBizEntryCacheData(){
        String bizEntryCacheStr = (String) this.getView().getFormShowParameter().getCustomParam("bizEntryCache");
        BizEntryCacheData bizEntryCacheData;
        // Falls back to an empty BizEntryCacheData when the bizEntryCache parameter is null or
        // empty.
        if(StringUtils.isEmpty(bizEntryCacheStr)){
            bizEntryCacheData = new BizEntryCacheData();
        }else {
            bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
        }
        return bizEntryCacheData;
    }

    private void refreshBizEntryDataAndPutCombineInfo(DynamicObject dataEntity,String entityname,boolean busdetail) {
        // Rebuilds the grid rows for one source row. Dimension columns are the entry's columns
        // whose keys are in its dimension key list. The config named "biz" plus the entry name,
        // for example bizX for entry X, supplies the table, columns, unit and currency columns for
        // the detail query.
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam(getView().getFormShowParameter());
        if(entryInfoFromFormParam == null){return;}

        Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityname);
        Set<String> dimKeysList = new HashSet<>(entryTemplateConfig.getDimKeysList());
        List<BaseColumn> dimCollect = entryTemplateConfig.getEntryColumns().stream().filter(ee -> dimKeysList.contains(ee.getKey())).collect(Collectors.toList());

        String bizentityName = "biz" + entityname;
        // The row parameter must be present as an Integer; a missing value fails when it is
        // unboxed.
        int row = (int)getView().getFormShowParameter().getCustomParam("row");
        EntryTemplateConfig bizEntryCfg = entryTemplateConfigMap.get(bizentityName);
        // This is the grid's live entry collection: the helper fills it in place and it is then
        // written back to the entry cache.
        DynamicObjectCollection bizentryEntity = getModel().getEntryEntity("entryentity");
        getView().updateView("entryentity");
        if(busdetail){
            StringBuilder dimStr = new StringBuilder();
            for(BaseColumn col : dimCollect){
                DynamicObject dimObject = dataEntity.getDynamicObject(col.getKey());
                // Builds one primary key per dimension column, in template order, each followed by
                // an underscore, with 0 for an empty value; pks 11 and 22 plus a missing third
                // give 11_22_0_. dataEntity must be non-null whenever there are dimension columns.
                dimStr.append(dimObject == null? "0" : dimObject.getPkValue().toString()).append("_");
            }
            //维度组合信息
            getView().getPageCache().put("combinedimension" + entityname,dimStr.toString());

            ApplyBillEntityData billEntityData = getApplyBillEntryData();

            StringBuilder filed = new StringBuilder();
            for(BaseColumn col : dimCollect){
                // The same dimension columns are read again from the cached apply-bill data at the
                // given row, giving the id key passed to the detail query.
                EntityCellBaseData cellBaseData = billEntityData.getCellBaseData(row, col.getKey());
                filed.append(cellBaseData.getId()).append("_");
            }
            // The row's fbillnumber is passed so the detail rows are matched to their source bill.
            String rowSourceBillNumber = (String) billEntityData.getCellOtherData(row, "fbillnumber");
            // A unit factor from the biz config's unit setting is passed along with its currency
            // column keys.
            BigDecimal unitData = BgApplyBillUtils.getInstance().getUnitData(bizEntryCfg.getUnit());
            Set<String> currencyColumnKeys = bizEntryCfg.getCurrencyColumnKeys();
            ApplyTemplateUtils.setEntryEntiryDefaultValueByDim(bizEntryCfg.getEntryTable(),
					filed.toString(),
                    bizEntryCfg.getEntryColumns(),
                    bizentryEntity,
					rowSourceBillNumber,
                    unitData,
                    currencyColumnKeys);

        }else {
            // The clearing branch removes the cached dimension combination and every grid row.
            getView().getPageCache().put("combinedimension" + entityname,null);
            bizentryEntity.clear();
        }
        // The entry cache is updated after either branch, and the view is refreshed afterwards so
        // the grid shows the rows.
        getModel().updateEntryCache(bizentryEntity);

        getView().updateView("entryentity");
    }
    private void addFiledToEntity(BgApplyENtryInfo entryInfoFromFormParam, String bizEntityNumber, LoadCustomControlMetasArgs e) {
        // Adds two metadata items: entryentity's column definitions built from the template
        // columns, under the entry name as id, and a bare item whose id is "tab" plus the entry
        // name. Nothing is added when the config is null.
        if (entryInfoFromFormParam == null) {
            return;
        }
        EntryTemplateConfig entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig().get(bizEntityNumber);
        List<BaseColumn> biz_collect = entryTemplateConfig.getEntryColumns();
        EntryAp  bizentryAp = ApplyTemplateUtils.createEntryAp("entryentity", biz_collect);
        Map<String, Object> mapbizEntry = new HashMap<>();
        mapbizEntry.put("id", bizEntityNumber);
        mapbizEntry.put("columns", bizentryAp.createControl().get("columns"));
        e.getItems().add(mapbizEntry);

        Map<String, Object> bizprops  = new HashMap<>(1);
        bizprops.put("id","tab" + bizEntityNumber);
        e.getItems().add(bizprops);

    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is cast to FormShowParameter because the template comes from its custom
        // parameters.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam(formShowParameter);
        String entryentityname = (String) formShowParameter.getCustomParam("entryentityname");
        addFiledToEntity(entryInfoFromFormParam,entryentityname,e);
    }
    private BgApplyENtryInfo getEntryInfoFromFormParam(FormShowParameter formShowParameter) {
        // Returns null when the parameter is absent, and each caller then returns without building
        // anything.
        String paramStr= (String) formShowParameter.getCustomParam("bgApplyENtryInfo");
        if(paramStr!=null){
            return SerializationUtils.fromJsonString(paramStr, BgApplyENtryInfo.class);
        }
        return null;
    }

    private DynamicObject getDny(FormShowParameter formShowParameter) {
        // Decodes a Base64-serialized DynamicObject; null when the parameter is absent.
        String dny= (String) formShowParameter.getCustomParam("dny");
        if(dny!=null){
            return (DynamicObject)SerializationUtils.deSerializeFromBase64(dny);
        }
        return null;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String  entryentityname= (String) formShowParameter.getCustomParam("entryentityname");
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam(formShowParameter);
        if(entryInfoFromFormParam == null){
            return ;
        }
        EntryTemplateConfig entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig().get(entryentityname);
        List<BaseColumn> biz_collect = entryTemplateConfig.getEntryColumns();

        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType =(MainEntityType) oldMainType.clone();
        }catch (CloneNotSupportedException exp){
            log.error(exp);
            // A failed clone is logged and rethrown as a KDException, which stops the type from
            // being replaced.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        entryType.createPropIndexs();
        ApplyTemplateUtils.registEntryDynamicProps(entryType,biz_collect);

        EntryAp  entryAp = ApplyTemplateUtils.createEntryAp("entryentity", biz_collect);
        final IClientViewProxy clientViewProxy = getView().<IClientViewProxy>getService(IClientViewProxy.class);
        // The client grid columns come from the same column list as the registered properties, so
        // the column keys on both sides match.
        clientViewProxy.preInvokeControlMethod("entryentity", "createGridColumns", new Object[] { entryAp.createControl() });
        e.setNewEntityType(newMainType);

    }
    @Override
    public void initialize() {
        super.initialize();
        // entryentity is registered as a custom control before the grid is fetched, and this
        // plugin then listens for its data binding.
        getView().addCustomControls(new String[] { "entryentity" });
        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        grid.addDataBindListener(this);
    }
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String  entryentityname= (String) formShowParameter.getCustomParam("entryentityname");
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam(formShowParameter);
        if(entryInfoFromFormParam == null){return ;}
        EntryTemplateConfig entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig().get(entryentityname);
        List<BaseColumn> biz_collect = entryTemplateConfig.getEntryColumns();

        if(controlKey.startsWith("e_")){
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            grid.setPageRow(10000);
            ApplyTemplateUtils.initControl(e,controlKey,"entryentity",grid,biz_collect);
        }else if(controlKey.equals("entryentity")){
            Control entryControl = e.getControl();
            if (entryControl != null) {
                EntryGrid entryGrid = (EntryGrid)entryControl;
                entryGrid.setPageRow(10000);

                // Only an empty grid is filled, so repeated calls do not add the field controls
                // twice.
                if(entryGrid.getItems().isEmpty()){
                    EntryAp  entryAp = ApplyTemplateUtils.createEntryAp("entryentity",biz_collect);
                    List<Control> fieldEdits = entryAp.buildRuntimeControl().getItems();
                    addThisViewToEntryGrid(entryGrid,fieldEdits);
                }
            }

        }

    }

    /**
     * Attaches this view to each field control and appends it to the grid. A container that is not
     * an operation column has its nested items wired recursively first.
     */
    private void addThisViewToEntryGrid(EntryGrid entryGrid,List<Control> fieldEdits) {
        for (Control fieldEdit:fieldEdits) {
            if (fieldEdit instanceof Container){
                // Operation columns get the view, but their items are not walked.
                if (fieldEdit instanceof OperationColumn) {
                    ((OperationColumn) fieldEdit).setView(this.getView());
                }else {
                    this.addThisViewToEntryEditField(((Container)fieldEdit).getItems());
                    ((Container) fieldEdit).setView(this.getView());
                }
            }else if (fieldEdit instanceof Control){
                fieldEdit.setView(this.getView());
            }
            entryGrid.getItems().add(fieldEdit);
        }
    }

    private void addThisViewToEntryEditField(List<Control> items) {
        // Same view wiring as above for nested items, but without adding them to the grid, since
        // they already sit inside their container.
        for (Control fieldEdit:items) {
            if (fieldEdit instanceof Container){
                if (fieldEdit instanceof OperationColumn) {
                    ((OperationColumn) fieldEdit).setView(this.getView());
                }else {
                    this.addThisViewToEntryEditField(((Container)fieldEdit).getItems());
                    ((Container) fieldEdit).setView(this.getView());
                }
            }else if (fieldEdit instanceof Control){
                fieldEdit.setView(this.getView());
            }
        }
    }
    private ApplyBillEntityData getApplyBillEntryData() {
        // Decodes the Base64 allApplyBillEntityData parameter, or uses a new empty
        // ApplyBillEntityData when the parameter is absent.
        String cacheStr= (String) this.getView().getFormShowParameter().getCustomParam("allApplyBillEntityData");
        ApplyBillEntityData billEntityData;
        if(cacheStr == null){
            billEntityData =new ApplyBillEntityData();
        }else {
            billEntityData = (ApplyBillEntityData) SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        return billEntityData;
    }


}
