/*
 * Edits an output integration plan that sends a dataset's data to an external target object, such
 * as a table, an entity or an EAS service. Model and dataset come from the show parameters. The
 * dataset's dimensions fill the source-dimension combo. The mapping entry is rebuilt either from
 * the target object's properties or from the EAS dimension list returned by the modal eb_easlist
 * form. On save, the form is validated and DataIntegrationService creates the plan; the source
 * object, trigger and table it returns are written back. Shared state lives in the form model and
 * in one page-cache entry holding the chosen EAS dimensions as JSON. The target system must be set
 * before the database type can be resolved.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationPlan;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.dataintegration.entity.EasDimension;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Listens to F7 selection on basedata fields and to cell clicks on the mapping grid, besides the
 * usual form events inherited from AbstractBasePlugin.
 */
public class DataIntegrationOutPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, CellClickListener {

    /**
     * Only getIscDatabaseType writes to this log, when resolving the target system's database type
     * fails.
     */
    private static final Log log = LogFactory.getLog(DataIntegrationOutPlugin.class);

    private static final String DATASET_KEY = "datasetid"; // 数据集
    private static final String MODEL_KEY = "modelid"; // 模型
    private static final String TARGETOBJ_KEY = "targetobj"; // 目标数据集成对象
    private static final String DIMMAPENTITY_KEY = "dimmapentity"; // 维度映射分录
    private static final String DIMSOURCENAME_KEY = "dimsourcename"; // 源维度
    private static final String FIXEDMEMBER_KEY = "fixedmember"; // 是否指定成员
    private static final String DIMMEMBMAP_KEY = "dimmembmap"; // 维度成员映射
    private static final String SOURCESYS_KEY = "sourcesys"; // 源系统对象

    /**
     * This combo and the primary key combo are both filled from the target object's properties,
     * and the two fields named here are left out of the mapping rows.
     */
    private static final String METRICFIELD_KEY = "srcsinglemetric"; // 度量值字段
    private static final String PKFIELD_KEY = "pkfield"; // 主键字段

    private static final String EASMODEL_KEY = "easmodel"; // EAS模型对象
    private static final String EASEDITSTATUS_KEY = "easeditstatus"; // EAS编辑模式

    /**
     * Action id that ties the modal opened in showEasListPage to the branch in closedCallBack that
     * reads its result.
     */
    private static final String EASLIST_CLOSE = "easlist_close";
    /**
     * Page-cache key for the JSON list of EAS dimensions from the last eb_easlist selection in
     * this page session. The deleteentry guard and the save validation for new EAS plans both read
     * it.
     */
    private static final String EASDIMLIST_CACHE = "easdimlist_cache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        // Keys whose control is not found are skipped by the helper below, so listing a field that
        // the layout lacks does not fail.
        addF7SelectListener(MODEL_KEY, DATASET_KEY,TARGETOBJ_KEY, DIMMEMBMAP_KEY,SOURCESYS_KEY);
        EntryGrid dimMapEntryGrid = (EntryGrid)this.getControl(DIMMAPENTITY_KEY);
        dimMapEntryGrid.addCellClickListener(this);
        addClickListeners(EASMODEL_KEY);
    }

    /**
     * Adds this plugin as the before-F7 listener on each named basedata control; any key for which
     * getControl returns null is ignored.
     */
    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = (Long) formShowParameter.getCustomParam("modelId");
        Long dateSetId = (Long) formShowParameter.getCustomParam("datasetId");
        // Both values come from custom params that the caller is expected to pass as Long;
        // getModelId later reads the model field set on the next line.
        this.getModel().setValue(DATASET_KEY, dateSetId);
        this.getModel().setValue(MODEL_KEY, modelId);

        DynamicObject newDatasetObj = (DynamicObject) this.getModel().getValue(DATASET_KEY);
        // The combo needs its items for a new record too; needClear is false because the fresh
        // entry has no source selections to reset.
        updateMapEntity4Dataset(newDatasetObj, Boolean.FALSE);

        // The plan type is fixed for this form and is also used to filter the member-mapping F7.
        this.getView().setEnable(Boolean.FALSE, new String[] {"type"});
    }

    /**
     * 加载数据后事件
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        DynamicObject newDatasetObj = (DynamicObject) this.getModel().getValue(DATASET_KEY);
        // Combo items are set on the control at runtime, so they are rebuilt from the saved
        // dataset on every load, keeping the saved row selections (needClear false).
        updateMapEntity4Dataset(newDatasetObj, Boolean.FALSE);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            // Only the EAS model button is handled; other clicks fall through to the base class.
            case EASMODEL_KEY:
                showEasListPage(); // 设置EAS模型对象
                break;
            default:
        }
    }

    private void showEasListPage() {
        DynamicObject targetsys = (DynamicObject) this.getModel().getValue("targetsys");
        // The EAS list is scoped by the target system's number, so without a target system there
        // is nothing to list.
        if (targetsys == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择目标集成对象。","DataIntegrationOutPlugin_0","epm-eb-formplugin",new Object[0]));
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setFormId("eb_easlist");
        // The modal returns its selection through closedCallBack under this action id; the form
        // opens in view status and is only used for picking.
        fsp.setCloseCallBack(new CloseCallBack(this, EASLIST_CLOSE));
        fsp.setCustomParam("dsNumber",targetsys.getString("number"));
        this.getView().showForm(fsp);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case TARGETOBJ_KEY:
                // A new target object invalidates the metric field, the key field and every
                // mapping row, so all are cleared first. updateDimMapEntity4Tarobj then finds both
                // fields blank and only refreshes the two combos. The entry is rebuilt later, once
                // metric and key are chosen.
                DynamicObject newTarObj = (DynamicObject)e.getChangeSet()[0].getNewValue();
                this.getModel().setValue(METRICFIELD_KEY, null);
                this.getModel().setValue(PKFIELD_KEY, null);
                this.getModel().deleteEntryData(DIMMAPENTITY_KEY);
                Long tarSysId = null;
                if (newTarObj != null) {
                    DynamicObject tarSysObj = newTarObj.getDynamicObject("group");
                    if (tarSysObj != null) {
                        tarSysId = tarSysObj.getLong("id");
                    }
                    updateDimMapEntity4TarObj(newTarObj);
                }
                // The target system is the target object's group, or null when there is no target
                // or no group; setTarVisible depends on it to resolve the database type.
                this.getModel().setValue("targetsys",tarSysId);
                setTarVisible();
                break;
            // Picking a metric field rebuilds the mapping rows, but updateDimMapEntity4TarObj only
            // does so once the key field is also filled.
            case METRICFIELD_KEY:
                DynamicObject tarObj = (DynamicObject)this.getModel().getValue(TARGETOBJ_KEY);
                String metricField = (String)e.getChangeSet()[0].getNewValue();
                if (StringUtils.isNotBlank(metricField)) {
                    updateDimMapEntity4TarObj(tarObj);
                }
                break;
            case PKFIELD_KEY:
                DynamicObject tar = (DynamicObject)this.getModel().getValue(TARGETOBJ_KEY);
                String pkField = (String)e.getChangeSet()[0].getNewValue();
                if (StringUtils.isNotBlank(pkField)) {
                    updateDimMapEntity4TarObj(tar);
                }
                break;
            case DATASET_KEY:
                // A new dataset means the old source-dimension choices no longer apply, so every
                // row's source name is cleared before the combo items are replaced.
                updateMapEntity4Dataset((DynamicObject) e.getChangeSet()[0].getNewValue(), Boolean.TRUE);
                break;
            case DIMSOURCENAME_KEY:
                // The combo value (a dimension number) is copied into dimsource, which validation
                // and the member-mapping filter read. Choosing a source drops any member mapping
                // and turns off fixed-member mode for that row.
                Object newValueSrcName = e.getChangeSet()[0].getNewValue();
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                if (newValueSrcName != null) {
                    this.getModel().setValue("dimsource", newValueSrcName, rowIndex);
                    this.getModel().setValue(DIMMEMBMAP_KEY, null, rowIndex);
                    this.getModel().setValue(FIXEDMEMBER_KEY, Boolean.FALSE, rowIndex);
                }else {
                    this.getModel().setValue("dimsource", null, rowIndex);
                }
                break;
            case FIXEDMEMBER_KEY:
                Boolean fixedmember = (Boolean)e.getChangeSet()[0].getNewValue();
                int rowIndexFixedmember = e.getChangeSet()[0].getRowIndex();
                // A row uses either a fixed member typed into dimmembnum, or a source dimension
                // with a member mapping. Turning fixed mode on clears the source side and unlocks
                // dimmembnum; turning it off locks dimmembnum and empties it.
                if (fixedmember != null && fixedmember.equals(Boolean.TRUE)) {
                    this.getModel().setValue(DIMMEMBMAP_KEY, null, rowIndexFixedmember);
                    this.getModel().setValue(DIMSOURCENAME_KEY, null, rowIndexFixedmember);
                    this.getView().setEnable(Boolean.TRUE, rowIndexFixedmember, new String[] {"dimmembnum"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, rowIndexFixedmember, new String[] {"dimmembnum"});
                    this.getModel().setValue("dimmembnum", null, rowIndexFixedmember);
                }
                break;
            case DIMMEMBMAP_KEY:
                Object newDimmebMap = e.getChangeSet()[0].getNewValue();
                int rowIndexMap = e.getChangeSet()[0].getRowIndex();
                // Choosing a member mapping implies the row is not fixed-member; clearing the
                // mapping leaves the flag alone.
                if (newDimmebMap != null) {
                    this.getModel().setValue(FIXEDMEMBER_KEY, Boolean.FALSE, rowIndexMap);
                }
                break;
            default:
        }
    }

    /**
     * Fills the source-dimension combo with one item per dimension of the given dataset: the
     * dimension name is the label and its number is the value. With a null dataset the combo gets
     * an empty list. When needClear is true, each row's source name is cleared first.
     */
    private void updateMapEntity4Dataset(DynamicObject newDatasetObj, boolean needClear) {
        IDataModel dataModel = this.getModel();
        if (needClear) {
            int dimMampEntityRowCount = dataModel.getEntryRowCount(DIMMAPENTITY_KEY);
            for (int index = 0; index < dimMampEntityRowCount; index++) {
                dataModel.setValue(DIMSOURCENAME_KEY, null, index);
            }
        }

        // set source comboEdits
        List<ComboItem> itemList = new ArrayList<>(10);
        if (newDatasetObj != null) {
            // The dimension list comes from the model cache for the current model id, which is 0
            // when no model is set.
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getModelId());
            List<Dimension> dims = cacheHelper.getDimensionList(newDatasetObj.getLong("id"));

            for (Dimension dim : dims) {
                String name = dim.getName();
                String number = dim.getNumber();
                ComboItem item = new ComboItem(new LocaleString(name), number);
                itemList.add(item);
            }
        }
        ComboEdit dimCombo = this.getControl(DIMSOURCENAME_KEY);
        dimCombo.setComboItems(itemList);
    }

    /**
     * Save runs its checks in this order: target object not used by another output plan of this
     * dataset, then baseValidate, which throws on the first error, then the metric/key rule. Only
     * after all of them pass is the plan created in the service. deleteentry is blocked for EAS
     * service targets unless an EAS model was picked in this session.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            String operation = ((FormOperate)args.getSource()).getOperateKey();
            if ("save".equals(operation)) {

                // getPropValueOfF7Obj throws when no target object is set, so a save without a
                // target stops here.
                Long tarObjId = getPropValueOfF7Obj(TARGETOBJ_KEY, "id");
                if (getSelectedTarObjIds().contains(tarObjId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前目标集成对象已在其他集成方案中被选择。","DataIntegrationOutPlugin_1","epm-eb-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                baseValidate();

                DynamicObjectCollection dimMaperList =
                    this.getModel().getEntryEntity(DIMMAPENTITY_KEY);
                String metricField = (String)this.getModel().getValue(METRICFIELD_KEY);
                String pkField = (String)this.getModel().getValue(PKFIELD_KEY);
                DynamicObject tarObj = (DynamicObject)this.getModel().getValue(TARGETOBJ_KEY);
                String tarType = tarObj.getString("type");
                String iscDatabaseType = getIscDatabaseType();

                // An EAS service target skips the metric/key rule, because those fields are hidden
                // and cleared for it. For a table, metric "amount" with key "id" passes. The same
                // name in both, or either one blank, takes the else branch and cancels the save.
                if (("SERVICE".equalsIgnoreCase(tarType) && "eas".equalsIgnoreCase(iscDatabaseType))
                    ||!StringUtils.isAnyBlank(metricField, pkField) && !metricField.equals(pkField)) {
                    // The source system is read through getPropValueOfF7Obj and must be set. The
                    // returned plan's source object, trigger id and table name are stored on the
                    // form before the save continues.
                    DataIntegrationPlan plan = DataIntegrationService.getInstance().createOutPlan(getModelId(), getDatasetId(), getPropValueOfF7Obj("sourcesys", "id"), tarObjId, dimMaperList, metricField, pkField);
                    this.getModel().setValue("sourceobj", plan.getSrcObjId());
                    this.getModel().setValue("triggerid", plan.getTriggerId());
                    this.getModel().setValue("tablename", plan.getTableName());
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("度量值字段和主键字段不能相同", "DataIntegrationOutPlugin_12", "epm-eb-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            } else if ("deleteentry".equals(operation)) {
                DynamicObject tarObj = (DynamicObject)this.getModel().getValue(TARGETOBJ_KEY);
                String tarType = tarObj.getString("type");
                String iscDatabaseType = getIscDatabaseType();
                // For EAS service targets the mapping rows mirror the cached EAS dimension list,
                // so deleting a row is allowed only when that list is present in the page cache.
                if (("SERVICE".equalsIgnoreCase(tarType) && "eas".equalsIgnoreCase(iscDatabaseType))) {
                    List<EasDimension> easDimlistCache = getEasDimlistCache();
                    if (easDimlistCache.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能删除行! 原因：编辑时删行必须重新选择EAS模型。","DataIntegrationOutPlugin_2","epm-eb-formplugin",new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    /**
     * Checks the form in a fixed order and throws a KDBizException at the first failure. First
     * come the number rule and code uniqueness within the model, then the name. Every mapping row
     * needs a source or a fixed member. EAS service targets need the five system source dimensions
     * plus member mappings. New EAS plans must map each cached EAS dimension exactly once.
     */
    private void baseValidate() {
        String number = (String)this.getModel().getValue("number");
        String checkNumber = NumberCheckUtils.checkNumberRule(number);
        if (StringUtils.isNotBlank(checkNumber)) {
            throw new KDBizException(checkNumber);
        } else {
            Long id = (Long)this.getModel().getValue("id");
            QFilter qf = new QFilter("number", "=", number);
            qf.and(new QFilter("modelid.id", "=", getModelId()));
            // For a saved record its own id is excluded so the code does not clash with itself; a
            // new record's id is 0 or null and adds no filter.
            if (id != null && id > 0L) {
                qf.and(new QFilter("id", "!=", id));
            }
            boolean exists = QueryServiceHelper.exists("eb_integration_out", qf.toArray());
            if (exists) {
                throw new KDBizException(ResManager.loadKDString("存在相同编码。","DataIntegrationOutPlugin_15","epm-eb-formplugin",new Object[0]));
            }
            String name = (String)this.getModel().getValue("name");
            if (StringUtils.isBlank(name)) {
                throw new KDBizException(ResManager.loadKDString("请输入名称。","DataIntegrationPlugin_8","epm-eb-formplugin",new Object[0]));
            } else {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection dimMapInfo = dataEntity.getDynamicObjectCollection(DIMMAPENTITY_KEY);
                for (DynamicObject row : dimMapInfo) {
                    String dimsourcename = row.getString(DIMSOURCENAME_KEY);
                    String dimsource = row.getString("dimsource");
                    String dimmembnum = row.getString("dimmembnum");
                    // A row passes if it has either part: for example, blank dimsource with
                    // dimmembnum "X" is accepted.
                    if (StringUtils.isBlank(dimsource) && StringUtils.isBlank(dimmembnum)) {
                        throw new KDBizException(ResManager.loadKDString("维度映射分录有行未选择源维度且未输入指定维度成员。","DataIntegrationOutPlugin_3","epm-eb-formplugin",new Object[0]));
                    }
                }

                DynamicObject tarObj = (DynamicObject)this.getModel().getValue(TARGETOBJ_KEY);
                String tarType = tarObj.getString("type");
                String iscDatabaseType = getIscDatabaseType();
                if ("SERVICE".equalsIgnoreCase(tarType) && "eas".equalsIgnoreCase(iscDatabaseType)) {
                    // The five anyMatch checks run in sequence: Account, Metric, BudgetPeriod,
                    // Version and Currency. Only the first missing one is reported.
                    if (!dimMapInfo.stream().anyMatch((e) -> {
                        return SysDimensionEnum.Account.getNumber().equals(e.getString("dimsource"));
                    })) {
                        throw new KDBizException(ResManager.loadKDString("源维度必须选择科目维度。","DataIntegrationOutPlugin_4","epm-eb-formplugin",new Object[0]));
                    } else if (!dimMapInfo.stream().anyMatch((e) -> SysDimensionEnum.Metric.getNumber().equals(e.getString("dimsource")))) {
                        throw new KDBizException(ResManager.loadKDString("源维度必须选择度量维度。","DataIntegrationOutPlugin_5","epm-eb-formplugin",new Object[0]));
                    } else if (!dimMapInfo.stream().anyMatch((e) -> SysDimensionEnum.BudgetPeriod.getNumber().equals(e.getString("dimsource")))) {
                        throw new KDBizException(ResManager.loadKDString("源维度必须选择预算期间维度。","DataIntegrationOutPlugin_6","epm-eb-formplugin",new Object[0]));
                    } else if (!dimMapInfo.stream().anyMatch((e) -> SysDimensionEnum.Version.getNumber().equals(e.getString("dimsource")))) {
                        throw new KDBizException(ResManager.loadKDString("源维度必须选择版本维度。","DataIntegrationOutPlugin_7","epm-eb-formplugin",new Object[0]));
                    } else if (!dimMapInfo.stream().anyMatch((e) -> SysDimensionEnum.Currency.getNumber().equals(e.getString("dimsource")))) {
                        throw new KDBizException(ResManager.loadKDString("源维度必须选择币别维度。","DataIntegrationOutPlugin_8","epm-eb-formplugin",new Object[0]));
                    } else {
                        // Fixed-member rows have a blank dimsource and are skipped; every row with
                        // a source dimension must carry a member mapping. The source name is used
                        // in the message.
                        for (DynamicObject row : dimMapInfo) {
                            String dimsourcename = row.getString(DIMSOURCENAME_KEY);
                            String dimsource = row.getString("dimsource");
                            if (StringUtils.isNotBlank(dimsource)) {
                                DynamicObject dimmembmap = row.getDynamicObject(DIMMEMBMAP_KEY);
                                if (dimmembmap == null) {
                                    throw new KDBizException(ResManager.loadResFormat("%1的成员映射不能为空。","DataIntegrationOutPlugin_new_01","epm-eb-formplugin",new Object[]{dimsourcename}));
                                }
                            }
                        }
                    }
                }

                // Applies only to new EAS service plans, and matches mapping rows to cached EAS
                // dimensions through dimtarget, which updateDimMapEntity4Eas set to each
                // srcnumber. Example: cache A(src a1), A(src a2), B(src b1). Entry targets a1, a2
                // and b1 throw duplicate A. Targets a1 alone throw missing B. With an empty cache
                // both maps are empty and nothing is thrown.
                if ("eas".equalsIgnoreCase(iscDatabaseType) && "SERVICE".equalsIgnoreCase(tarType) && this.getModel().getValue("id").equals(0L)) {
                    List<EasDimension> easDimlist = getEasDimlistCache();
                    // Keyed by EAS dimension number; when two cache entries share a number, the
                    // first is kept.
                    Map<String, EasDimension> dimnumberMap = easDimlist.stream().collect(Collectors.toMap(EasDimension::getDimnumber, (e) -> {
                        return e;
                    }, (v1, v2) -> {
                        return v1;
                    }));
                    Set<String> dimtargetSet = dimMapInfo.stream().map((e) -> {
                        return e.getString("dimtarget");
                    }).collect(Collectors.toSet());
                    List<EasDimension> dimMapperList = easDimlist.stream().filter((e) -> {
                        return dimtargetSet.contains(e.getSrcnumber());
                    }).collect(Collectors.toList());
                    // duplicate EAS dimension numbers among the mapped rows are rejected
                    Map<String, EasDimension> dimnumberMapperMap = dimMapperList.stream().collect(Collectors.toMap(EasDimension::getDimnumber, (e) -> {
                        return e;
                    }, (v1, v2) -> {
                        throw new KDBizException(ResManager.loadResFormat("存在维度重复成员：%1---%2。", "DataIntegrationOutPlugin_10_repair", "epm-eb-formplugin", new Object[]{v1.getSrcnumber(), v2.getSrcnumber()}));
                    }));

                    for (Map.Entry<String, EasDimension> entry : dimnumberMap.entrySet()) {
                        String dimnumber = entry.getKey();
                        EasDimension easDimension = entry.getValue();
                        if (!dimnumberMapperMap.containsKey(dimnumber)) {
                            throw new KDBizException(ResManager.loadResFormat("缺少EAS维度映射:%1。", "DataIntegrationOutPlugin_11_repair", "epm-eb-formplugin", new Object[]{easDimension.getDimname()}));
                        }
                    }
                }

            }
        }
    }

    /**
     * For saved records the metric/key combos and the per-row dimmembnum locks are restored, since
     * neither is kept with the data. Field visibility is recomputed in every case.
     */
    @Override
    public void afterBindData(EventObject ent) {
        super.afterBindData(ent);
        DynamicObject tarObj = (DynamicObject)this.getModel().getValue(TARGETOBJ_KEY);
        if (!this.getModel().getValue("id").equals(0L)) {
            this.checkTarObjChange(tarObj);
            setTarDimMemberEnable();
        }
        setTarVisible();
    }

    /**
     * Unlocks dimmembnum on fixed-member rows and locks it on all others, row by row in entry
     * order.
     */
    private void setTarDimMemberEnable() {
        DynamicObjectCollection dimMaperList = this.getModel().getEntryEntity(DIMMAPENTITY_KEY);
        for (int i = 0; i < dimMaperList.size(); i++) {
            DynamicObject mapper = dimMaperList.get(i);
            boolean fixedmember = mapper.getBoolean("fixedmember");
            if (fixedmember) {
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"dimmembnum"});
            } else {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"dimmembnum"});
            }
        }
    }

    /**
     * Only TABLE and ENTITY targets have properties to offer; for them, the metric and key combos
     * are refilled from the target object currently held in the model, without reloading it.
     */
    private void checkTarObjChange(DynamicObject tarObj) {
        // refresh field combos from the target object's properties
        String tarType = tarObj.getString("type");
        if (!"TABLE".equalsIgnoreCase(tarType) && !"ENTITY".equalsIgnoreCase(tarType)) {
            return;
        }
        DynamicObjectCollection dimMaperList = this.getModel().getEntryEntity(DIMMAPENTITY_KEY);
        Map<String, DynamicObject> dimMaperMap = dimMaperList.stream()
                .collect(Collectors.toMap(e -> e.getString("dimtarget"), e -> e));
        DynamicObjectCollection props = tarObj.getDynamicObjectCollection("prop_entryentity");
        setComboList(props);
    }


    // when tar change should update map entity
    private void updateDimMapEntity4TarObj(DynamicObject newTarObj) {
        if (newTarObj == null) {
            return;
        }
        newTarObj = BusinessDataServiceHelper.loadSingle(newTarObj.getLong("id"), "isc_metadata_schema");
        String tarType = newTarObj.getString("type");
        if (!"TABLE".equalsIgnoreCase(tarType) && !"ENTITY".equalsIgnoreCase(tarType)) {
            return;
        }
        // entity map
        DynamicObjectCollection props = newTarObj.getDynamicObjectCollection("prop_entryentity");
        // set combo lists
        setComboList(props);
        String metricField = (String)this.getModel().getValue(METRICFIELD_KEY);
        String pkField = (String)this.getModel().getValue(PKFIELD_KEY);
        // Until both fields are chosen, only the combos are refreshed and the existing rows stay.
        if (StringUtils.isAnyBlank(metricField, pkField)) {
            return;
        }
        // The tip shows for 1500 ms but does not stop the rebuild; with both fields the same, the
        // set below holds one name and only that property is left out.
        if (metricField.equals(pkField)) {
            this.getView().showTipNotification(ResManager.loadKDString("度量值字段和主键字段不能相同", "DataIntegrationOutPlugin_12", "epm-eb-formplugin", new Object[0]), 1500);
        }
        if (StringUtils.isAnyBlank(metricField,pkField)) {
            return;
        }
        Set<String> excludeField = new HashSet<>(Arrays.asList(metricField, pkField));
        // set entity
        IDataModel dataModel = this.getModel();
        // All existing rows, and any source or member choices on them, are replaced by the new
        // list.
        dataModel.deleteEntryData(DIMMAPENTITY_KEY);
        // The row count is the property count minus the excluded names, and rowIdx fills those
        // rows in property order.
        dataModel.batchCreateNewEntryRow(DIMMAPENTITY_KEY, props.size() - excludeField.size());
        int rowIdx = 0;
        for (int i = 0; i < props.size(); i++) {
            DynamicObject prop = props.get(i);
            String name = prop.getString("prop_label");
            String number = prop.getString("prop_name");
            if (excludeField.contains(number)) {
                continue;
            }
            dataModel.setValue("dimtarget", number, rowIdx);
            dataModel.setValue("dimtargetname", name, rowIdx);
            this.getView().setEnable(Boolean.FALSE, rowIdx, new String[] {"dimmembnum"});
            rowIdx++;
        }
        getView().updateView(DIMMAPENTITY_KEY);
    }

    /**
     * Replaces the mapping entry with one row per EAS dimension: dimtarget is the dimension's
     * srcnumber and dimtargetname its name. These srcnumbers are what the new-plan check in
     * baseValidate matches against the cache.
     */
    private void updateDimMapEntity4Eas(List<EasDimension> easDimensions) {
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData(DIMMAPENTITY_KEY);
        dataModel.batchCreateNewEntryRow(DIMMAPENTITY_KEY, easDimensions.size());
        int rowIdx = 0;
        for (int i = 0; i < easDimensions.size(); i++) {
            EasDimension easDim = easDimensions.get(i);
            String name = easDim.getDimname();
            String number = easDim.getSrcnumber(); // EAS维度映射
            dataModel.setValue("dimtarget", number, rowIdx);
            dataModel.setValue("dimtargetname", name, rowIdx);
            rowIdx++;
        }
        getView().updateView(DIMMAPENTITY_KEY);
    }


    /**
     * The same item list backs both the metric and the key combo, so either may pick any target
     * property.
     */
    private void setComboList(DynamicObjectCollection props) {
        List<ComboItem> comboList = getComboList(props);
        ComboEdit metricFieldCombo = this.getControl(METRICFIELD_KEY);
        metricFieldCombo.setComboItems(comboList);
        ComboEdit pkFieldCombo = this.getControl(PKFIELD_KEY);
        pkFieldCombo.setComboItems(comboList);
    }

    /**
     * Three cases decide field visibility. No target hides the key, metric and EAS fields. TABLE
     * or ENTITY shows key and metric and hides the EAS fields. Any other type must sit on an EAS
     * system: then the key is cleared and only the EAS fields show. Otherwise the EAS fields are
     * hidden and an exception asks for a new target.
     */
    private void setTarVisible() {
        DynamicObject tarObj = (DynamicObject)this.getModel().getValue(TARGETOBJ_KEY);
        if (tarObj == null) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"pkfield", "srcsinglemetric", "easmodel", "easeditstatus"});
        } else {
            String tarType = tarObj.getString("type");
            if (!"TABLE".equalsIgnoreCase(tarType) && !"ENTITY".equalsIgnoreCase(tarType)) {
                String databaseType = this.getIscDatabaseType();
                if (!"eas".equalsIgnoreCase(databaseType)) {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"easmodel", "easeditstatus"});
                    throw new KDBizException(ResManager.loadKDString("目标集成对象不是EAS系统对象，请重新选择","DataIntegrationOutPlugin_13","epm-eb-formplugin",new Object[0]));
                } else {
                    this.getModel().setValue(PKFIELD_KEY, null);
                    this.getView().setVisible(Boolean.TRUE, new String[] {"easmodel", "easeditstatus"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"pkfield", "srcsinglemetric"});
                }
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[] {"pkfield", "srcsinglemetric"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"easmodel", "easeditstatus"});
            }
        }

    }

    /**
     * Follows targetsys to its isc_data_source, then to that source's dblink, then to the
     * isc_database_link, and reads database_type. Any exception, including the missing-target one
     * thrown inside the try, is logged and replaced by the generic connection message.
     */
    private String getIscDatabaseType() {
        try {
            DynamicObject targetSys = (DynamicObject)this.getModel().getValue("targetsys");
            if (targetSys == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择目标集成对象。","DataIntegrationOutPlugin_0","epm-eb-formplugin",new Object[0]));
            }
            DynamicObject iscDataSource = BusinessDataServiceHelper.loadSingle(targetSys.getLong("id"), "isc_data_source");
            DynamicObject dblink = iscDataSource.getDynamicObject("dblink");
            DynamicObject iscDbLink = BusinessDataServiceHelper.loadSingle(dblink.getLong("id"), "isc_database_link");
            return iscDbLink.getString("database_type");
        } catch (Exception e) {
            log.error("服务连接异常,请检查。" + e.getMessage(), e);
            throw new KDBizException(ResManager.loadKDString("服务连接异常,请检查。","DataIntegrationOutPlugin_16","epm-eb-formplugin",new Object[0]));
        }
    }

    /**
     * One combo item per property, in collection order: prop_label is the label and prop_name is
     * the value.
     */
    private List<ComboItem> getComboList(DynamicObjectCollection props) {
        List<ComboItem> itemList = new ArrayList<>(props.size());
        for (DynamicObject prop : props) {
            String name = prop.getString("prop_label");
            String number = prop.getString("prop_name");
            ComboItem item = new ComboItem(new LocaleString(name), number);
            itemList.add(item);
        }
        return itemList;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propKey = beforeF7SelectEvent.getProperty().getName();
        // The cast relies on every F7 here opening as a list; each case only adds filters to that
        // list.
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        switch (propKey) {
            case DATASET_KEY:
                // Only datasets of the current model are offered.
                filterParameter.getQFilters().add(new QFilter("model", "=", this.getModelId()));
                break;
            case TARGETOBJ_KEY:
                filterParameter.getQFilters().add(new QFilter("type", "in", Arrays.asList("TABLE","SERVICE")));
                // Offers table and service targets, leaving out any target already used by another
                // output plan of the same dataset.
                filterParameter.getQFilters().add(new QFilter("id", "not in", getSelectedTarObjIds()));
                break;
            case DIMMEMBMAP_KEY:
                filterParameter.getQFilters().addAll(getDimMembMapListQfilters());
                break;
            case SOURCESYS_KEY:
                // Only source systems whose database link type is "self" are offered.
                filterParameter.getQFilters().add(new QFilter("dblink.database_type", "=", "self"));
                break;
            default:
        }
    }

    /**
     * Collects the target object ids of the other output plans (type "output") on the current
     * dataset. The plan being edited is left out unless it is new (id 0). The query result is
     * closed in the finally block even if reading fails.
     */
    private Set<Long> getSelectedTarObjIds() {
        Set<Long> tarObjIds = Sets.newHashSetWithExpectedSize(20);
        QFBuilder qfBuilder = new QFBuilder(DATASET_KEY, "=", this.getDatasetId());
        qfBuilder.add(new QFilter("type", "=", "output"));
        Long id = (Long)this.getModel().getValue("id");
        if (!id.equals(0L)) {
            qfBuilder.add("id", "!=", id);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_integration", "targetobj", qfBuilder.toArrays(), null);
        try {
            while (dataSet.hasNext()) {
                tarObjIds.add(dataSet.next().getLong("targetobj"));
            }
        } finally {
            dataSet.close();
        }
        return tarObjIds;
    }

    /**
     * Builds the member-mapping F7 filter for the current mapping row: same model, a mapping whose
     * target dimension number equals the row's source dimension, and the same plan type.
     * Non-system dimensions and the Entity dimension are further narrowed to the view the dataset
     * uses for that dimension, when one is found.
     */
    private List<QFilter> getDimMembMapListQfilters() {
        // get current row index
        int rowIndex = this.getModel().getEntryCurrentRowIndex(DIMMAPENTITY_KEY);
        // get current src dim

        Object dimsource = this.getModel().getValue("dimsource", rowIndex);
        // Without a source dimension there is nothing to filter on, so the F7 is refused.
        if (dimsource == null || StringUtils.isBlank(dimsource.toString())) {
            throw new KDBizException(ResManager.loadKDString("请先选择源维度。","DataIntegrationOutPlugin_14","epm-eb-formplugin",new Object[0]));
        }
        QFBuilder qb = new QFBuilder();
        qb.add("modelid", "=", getModelId());
        qb.add("dimtarget.number", "=", this.getModel().getValue("dimsource", rowIndex));
        qb.add("type", "=", this.getModel().getValue("type"));
        DynamicObject datasetObj = (DynamicObject)this.getModel().getValue(DATASET_KEY);
        String dimNumber = (String)this.getModel().getValue("dimsource", rowIndex);
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
        // SysDimensionEnum returns null for non-system dimensions, so those and Entity take the
        // view filter; other system dimensions skip it.
        if (dimEnum == null || dimEnum == SysDimensionEnum.Entity) { // 非系统与实体维度按视图过滤
            // get dataset
            List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetObj.getLong("id"));
            // get dim view
            kd.epm.eb.common.model.Dimension dimension = dimensions.stream().filter(e -> dimNumber.equals(e.getNumber())).findFirst().orElse(null);
            if (dimension != null) {
                Long viewId = dimension.getViewId();
                qb.add("dimview", "=", viewId);
            }
        }
        return qb.toList();
    }


    /**
     * Returns the id of the model field's object, or 0 when the field is empty, so cache lookups
     * and filters get 0 instead of null.
     */
    @Override
    public Long getModelId() {
        DynamicObject modelObj = (DynamicObject)this.getModel().getValue(MODEL_KEY);
        if (modelObj != null) {
            return modelObj.getLong("id");
        }
        return 0L;
    }

    /**
     * Same rule as getModelId, for the dataset field.
     */
    private Long getDatasetId() {
        DynamicObject datasetObj = (DynamicObject)this.getModel().getValue(DATASET_KEY);
        if (datasetObj != null) {
            return datasetObj.getLong("id");
        }
        return 0L;
    }


    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Reads the clicked field key without acting on it.
        String fieldKey = cellClickEvent.getFieldKey();
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    // easlist 返回事件中更新维度和模版对象
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The returned data is a JSON map: "dimList" holds a JSON string of EAS dimensions and
        // "easModel" the chosen model. The model is stored even when the list is empty. With an
        // empty list the entry and the cache stay as they were. Otherwise the rows are rebuilt,
        // their locks reapplied and the list cached, in that order.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (EASLIST_CLOSE.equalsIgnoreCase(actionId)) {
            Object returnData = evt.getReturnData();
            // Closing the modal without a choice returns nothing, and the form stays unchanged.
            if (returnData == null || StringUtils.isBlank(returnData.toString())) {
                return;
            }
            Map<String,Object> returnMap = SerializationUtils.fromJsonString((String)returnData, Map.class);
            String dimJson = (String)returnMap.get("dimList");
            List<EasDimension> easDimensions = SerializationUtils.fromJsonStringToList(dimJson, EasDimension.class);
            String easModel = (String)returnMap.get("easModel");
            this.getModel().setValue("easModel",easModel);
            if (CollectionUtils.isEmpty(easDimensions)) {
                return;
            }
            updateDimMapEntity4Eas(easDimensions);
            setTarDimMemberEnable();
            setEasDimlistCache(easDimensions);
        }
    }

    /**
     * The page cache stores strings, so the list is kept as JSON and parsed again on read.
     */
    private void setEasDimlistCache(List<EasDimension> easDimensions) {
        getPageCache().put(EASDIMLIST_CACHE, SerializationUtils.toJsonString(easDimensions));
    }

    private List<EasDimension> getEasDimlistCache() {
        String dimlistJson = getPageCache().get(EASDIMLIST_CACHE);
        // A blank entry means no EAS model was picked in this session; callers get an empty list,
        // which the deleteentry guard treats as a block.
        if (StringUtils.isBlank(dimlistJson)) {
            return Collections.EMPTY_LIST;
        }
        return SerializationUtils.fromJsonStringToList(dimlistJson, EasDimension.class);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing the form never prompts about unsaved changes.
        e.setCheckDataChange(Boolean.FALSE);
    }

    /**
     * 获取F7对象属性值
     * @param f7Key
     * @param propName
     * @param <T>
     * @return
     */
    private <T> T getPropValueOfF7Obj(String f7Key, String propName) {
        // Throws when the F7 field is empty. The property value is cast unchecked to whatever type
        // the caller assigns, so for "id" the stored value must already be a Long.
        DynamicObject f7Obj = (DynamicObject)this.getModel().getValue(f7Key);
        if (f7Obj == null) {
            throw new KDBizException("value of " + f7Key + " is null。");
        }
        Object val = f7Obj.get(propName);
        return (T)val;
    }

    @Override
    public String getBizModelKey() {
        // Reports the dataset field key to the base plugin as this form's business model key.
        return DATASET_KEY;
    }
}
