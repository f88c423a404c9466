/*
 * Drives the metric member edit form through its lifecycle. For a new record it takes the model
 * from the show parameter and finds the model's Metric dimension. For an existing record it locks
 * fields when the metric is referenced, preset or already holds cube data. Both paths store the
 * model and dimension ids in the page cache, which getModelId, enum handling and the OLAP sync
 * read later. propertyChanged switches visibility and default data types as the use, data type,
 * compare metric and disable fields change. Saving runs beforeDoOperation to fill tree and audit
 * defaults and check enum rows. afterDoOperation then checks the dimension and pushes the member
 * to the OLAP cubes before closing.
 */
package kd.epm.eb.formplugin.memberedit;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricUseEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 度量成员编辑页面
 */
public class MetricMemberEdit extends AbstractBasePlugin {
    /**
     * Numbers of preset metrics. afterLoadData locks their name even when no account tree row
     * refers to them.
     */
    private static final Set<String> presetMetricNames = new HashSet<>(Arrays.asList("Money", "UnitPrice", "Amount"));
    /**
     * Page-cache key for the metric dimension id. afterCreateNewData and afterLoadData write it;
     * afterDoOperation and reAddRootMetric read it.
     */
    private static String DIMENSIONID = "dimensionId";
    /**
     * Serves both as the model field key and as the page-cache key holding the model id that
     * getModelId parses.
     */
    private static String MODEL = "model";
    private static final String USE = "use";
    private static final String COMPARE_METRIC = "comparemetric";
    private static final String CALC_RULE = "calcrule";
    private static final String DATA_TYPE = "datatype";
    private static final String ISAGG = "isagg";

    // 枚举值
    private static final String ENUMENTRYENTITY = "enumentryentity";
    /**
     * Key of the panel that holds the enum value entry. The panel is shown only while the data
     * type is the enum type.
     */
    private static final String ENUM_FLEXPANEL = "advconap";

    /**
     * Toolbar item clicks from both toolbars are routed to itemClick; the confirm button gets a
     * click listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnsure");
    }


    /**
     * Path for a new record. If the custom param "model" is missing it stops with a tip and leaves
     * the cache empty, so getModelId later yields 0. If the model has no Metric dimension, the
     * confirm button is disabled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The enum panel starts hidden; propertyChanged shows it once the data type becomes the
        // enum type.
        getView().setVisible(Boolean.FALSE, ENUM_FLEXPANEL);
        Object modelId = this.getView().getFormShowParameter().getCustomParam(MODEL);
        if (modelId == null) {
            getView().showTipNotification(ResManager.loadKDString("体系不存在","MetricMemberEdit_1","epm-eb-formplugin"));
            return;
        }
        String model = modelId.toString();
        this.getModel().setValue(MODEL, model);
        IPageCache pageCache = this.getPageCache();
        // The cache must be filled before getDimensionId, because that method reads the model id
        // through getModelId.
        pageCache.put(MODEL, model);

        String dimension = getDimensionId();
        if (dimension == null) {
            getView().showTipNotification(ResManager.loadKDString("不存在度量维度，请检查体系","MetricMemberEdit_2","epm-eb-formplugin"));
            getView().setEnable(Boolean.FALSE, "btnsure");
            return;
        }
        this.getModel().setValue("dimension", dimension);
        pageCache.put(DIMENSIONID, dimension);

        //指标计算选项全部隐藏，需要选中指标才显示
        getView().setVisible(Boolean.FALSE, CALC_RULE, COMPARE_METRIC);
    }

    /**
     * The disable checkbox is always shown, while disable date and disabler follow its value; the
     * "disable" branch of propertyChanged applies the same rule on later changes.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.TRUE, "disable");
        Boolean disable = (Boolean) this.getModel().getValue("disable");
        if (disable) {
            this.getView().setVisible(Boolean.TRUE, "disabledate", "disabler");
        } else {
            this.getView().setVisible(Boolean.FALSE, "disabledate", "disabler");
        }
    }

    /**
     * Path for an existing record. It refills the page cache from the loaded model and dimension
     * objects instead of from show parameters.
     */
    @Override
    public void afterLoadData(EventObject e) {
        this.getView().setEnable(Boolean.FALSE, "number"); // 编码不可修改
        String number = this.getModel().getValue("number").toString();
        Long id = Convert.toLong(this.getModel().getValue("id"));
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        IPageCache pageCache = this.getPageCache();
        pageCache.put(MODEL, model.getString("id"));

        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        pageCache.put(DIMENSIONID, dimension.getString("id"));

        // 度量被引用时，名称不能修改
        DynamicObjectCollection hasquotes = QueryServiceHelper.query("epm_accountmembertree", "id", new QFilter[]{new QFilter("entryentity.metric", "=", id)});
        if (hasquotes.size() > 0 || presetMetricNames.contains(number)) {
            getView().setEnable(Boolean.FALSE, "name");
        }

        String use = String.valueOf(this.getModel().getValue(USE));
        // Uses that MetricUseEnum classes as rates disable the aggregation flag; other uses leave
        // it editable.
        this.getView().setEnable(!MetricUseEnum.metricIsRate(use), ISAGG);

        initCalcRuleAndCompareMetric(use);

        // 预置成员或度量已存在数据时不允许修改数据类型
        Object isPreSetMem = this.getView().getFormShowParameter().getCustomParam("membersource");
        if (isPreSetMem != null && MemberSourceEnum.PRESET.getIndex().equals(isPreSetMem.toString())) {
            this.getView().setEnable(Boolean.FALSE, DATA_TYPE);
        } else {
            List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, dimension.getString("number"));
            if (datasets != null && !datasets.isEmpty()) {
                Set<String> memberNumbers = new HashSet<>();
                memberNumbers.add(number);
                if (ShrekOlapServiceHelper.existCubeData(Model.of(model), datasets, dimension.getString("number"), memberNumbers)) {
                    this.getView().setEnable(Boolean.FALSE, DATA_TYPE);
                }
            }
        }

        // 数据类型不为枚举的时候隐藏枚举面板
        String dataType = String.valueOf(this.getView().getModel().getValue(DATA_TYPE));
        // Compares the enum index with the string form of the stored value, so a null data type
        // becomes "null" and also hides the panel.
        if (!MetricDataTypeEnum.ENUM.getIndex().equals(dataType)) {
            this.getView().setVisible(Boolean.FALSE, ENUM_FLEXPANEL);
        }
        // Marks the model as unchanged after the setValue calls made while loading.
        this.getModel().setDataChanged(false);
    }

    /**
     * Dispatches on the changed field. For use, Prepare enables data type and aggregation, sets
     * currency and hides the derived fields. Other uses lock both, then set rate, except
     * YearOnYearDiff, which re-enables aggregation and sets currency. Both then show the compare
     * metric and reload the calc rule and its options.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String itemName = e.getProperty().getName();
        if (USE.equals(itemName)) {
            // The new value comes from the first entry of the change set.
            String currentUseType = (String) e.getChangeSet()[0].getNewValue();
            if (MetricUseEnum.Prepare.getIndex().equals(currentUseType)) { //制作指标，可以设定值，数据类型默认为金额
                super.getView().setEnable(Boolean.TRUE, DATA_TYPE, ISAGG);
                super.getModel().setValue(DATA_TYPE, MetricDataTypeEnum.CURRENCY.getIndex());
                super.getView().setVisible(Boolean.FALSE, COMPARE_METRIC, CALC_RULE);
            } else { // 派生指标，数据类型默认为比率；设置计算逻辑，数据类型置灰，无法修改
                super.getView().setEnable(Boolean.FALSE, DATA_TYPE, ISAGG);
                if (MetricUseEnum.YearOnYearDiff.getIndex().equals(currentUseType)) { //同比差额，数据类型为金额
                    super.getView().setEnable(true, ISAGG);
                    super.getModel().setValue(DATA_TYPE, MetricDataTypeEnum.CURRENCY.getIndex());
                } else {
                    super.getModel().setValue(DATA_TYPE, MetricDataTypeEnum.RATE.getIndex());
                }
                super.getView().setVisible(Boolean.TRUE, COMPARE_METRIC);
                // By now the model already holds the new use, so reading it back gives
                // currentUseType.
                initCalcRuleAndCompareMetric(String.valueOf(this.getModel().getValue(USE)));
            }
        } else if (DATA_TYPE.equals(itemName)) {
            // With the enum type, the panel is shown and stored enum values are loaded for this
            // member, found in the model cache by its number in the Metric dimension.
            if (MetricDataTypeEnum.ENUM.getIndex().equals(this.getModel().getValue(DATA_TYPE))) {
                //显示枚举值面板
                this.getView().setVisible(Boolean.TRUE, ENUM_FLEXPANEL);
                //查询枚举数据
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(this.getPageCache().get("model")));
                String number = this.getModel().getValue("number").toString();
                // A member without a number, or one not in the cache, has no stored values, so the
                // entry is left as it is.
                if(StringUtils.isEmpty(number)){
                    return;
                }
                Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(),number);
                if(member==null){
                    return;
                }
                Long memberId = member.getId();
                // Enum values are matched by their own id equal to the member id.
                DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "enumnumber,enumname", new QFilter[]{new QFilter("id", "=", memberId)});
                if (docs != null) {
                    // Rows are appended without clearing the entry first, and each stored value
                    // fills the row just created, so existing rows are kept.
                    for (int i = 0; i < docs.size(); i++) {
                        this.getModel().beginInit();
                        int row = this.getModel().createNewEntryRow(ENUMENTRYENTITY);
                        this.getModel().getEntryRowEntity(ENUMENTRYENTITY, row).set("enumnumber", docs.get(i).getString("enumnumber"));
                        this.getModel().getEntryRowEntity(ENUMENTRYENTITY, row).set("enumname", docs.get(i).getString("enumname"));
                        this.getModel().endInit();
                        this.getView().updateView(ENUMENTRYENTITY);
                    }
                }

            } else {// 隐藏枚举值面板
                this.getView().setVisible(Boolean.FALSE, ENUM_FLEXPANEL);
            }

        } else if (COMPARE_METRIC.equals(itemName)) {
            // Only YearOnYearDiff reacts to a compare metric change: it copies that metric's data
            // type, read from the metric member tree by model and id. Other uses ignore the
            // change.
            String currentUseType = (String) this.getModel().getValue(USE);
            if (currentUseType == null) {
                return;
            }
            if (MetricUseEnum.YearOnYearDiff.getIndex().equals(currentUseType)) { //同比差额，数据类型跟随基指标
                // Combo values are the id strings set in initCompareMetric, hence the parseLong
                // below.
                String newCompMetricId = (String) e.getChangeSet()[0].getNewValue();
                if (newCompMetricId == null) {
                    return;
                }
                String newDataType = (String) CommonServiceHelper.getValueFromDB(
                        SysDimensionEnum.Metric.getMemberTreemodel(), "datatype", "model,id",
                        new Object[]{this.getModelId(), Long.parseLong(newCompMetricId)});
                if (newDataType == null) {
                    return;
                }
                this.getModel().setValue(DATA_TYPE, newDataType);
            }
        } else if ("disable".equals(itemName)) {
            Boolean disable = (Boolean) this.getModel().getValue("disable");
            if (disable) {
                this.getView().setVisible(Boolean.TRUE, "disabledate", "disabler");
            } else {
                this.getView().setVisible(Boolean.FALSE, "disabledate", "disabler");
            }
        }

    }

    /**
     * Both derived fields are hidden first, so an unknown or Prepare use leaves them hidden. Any
     * other use shows them, writes the enum's calc rule text and reloads the compare-metric
     * options.
     */
    private void initCalcRuleAndCompareMetric(String index) {
        MetricUseEnum choosedUseEnum = MetricUseEnum.getMetricUseByIndex(index);
        super.getView().setVisible(Boolean.FALSE, CALC_RULE, COMPARE_METRIC);
        if (choosedUseEnum == null || MetricUseEnum.Prepare == choosedUseEnum) {
            return;
        }
        //计算逻辑：字符串按枚举中的计算规则展示
        super.getView().setVisible(Boolean.TRUE, CALC_RULE, COMPARE_METRIC);
        this.getModel().setValue(CALC_RULE, choosedUseEnum.getCalcRule());

        //基指标：取当前体系下未设置基指标的度量
        initCompareMetric();
    }

    /**
     * Lists metrics of the current model whose data type is currency, non-monetary or rate and
     * whose compare metric is " " or "0". These are metrics without a base metric of their own.
     * Each becomes a combo item labelled by name, with the id as value.
     */
    private void initCompareMetric() {
        List<ComboItem> items = new ArrayList<>();
        QFilter qf = new QFilter("model", "=", this.getModelId());
        qf.and("datatype", "in", new String[]{MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex()});
        qf.and("comparemetric", "in", new String[]{" ", "0"});//不是基指标、不是调整数作为基指标
        QueryServiceHelper.query("epm_metricmembertree", "id,name,number", qf.toArray(), null)
                .forEach(metric -> {
                    items.add(new ComboItem(new LocaleString(metric.getString("name")), metric.getString("id")));
                });

        // When the query finds nothing, the combo keeps whatever items it had before.
        if (!items.isEmpty()) {
            ComboEdit combo = (ComboEdit) this.getControl(COMPARE_METRIC);
            combo.setComboItems(items);
        }

    }

    /**
     * On btnsave it fills defaults and checks enum rows when the data type is enum, cancelling the
     * save if they fail. In edit status it stamps disable date and disabler only when the stored
     * record was not yet disabled, so re-saving a disabled member keeps the first stamp.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("btnsave".equals(operateKey)) {
            IDataModel iDataModel = this.getModel();

            // Defaults are written before validation, so they stay in the model even when the save
            // is cancelled.
            setDeaultValue();
            // 枚举值校验
            String modelId = this.getPageCache().get(MODEL);
            if(MetricDataTypeEnum.ENUM.getIndex().equals(this.getModel().getValue("datatype"))){
                if (!enumDataHandle(modelId)) {
                    args.setCancel(true);
                }
            }

            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.EDIT == status) {
                Boolean disable = (Boolean) this.getModel().getValue("disable");
                if (disable) {
                    QFilter qFilter = new QFilter("id", "=", this.getModel().getValue("id"));
                    // The stored disable flag is read through the form's business entity, so it is
                    // compared with the saved value rather than the edited one.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getBizEntityNumber(), "disable", qFilter.toArray());
                    if (dynamicObject != null && !dynamicObject.getBoolean("disable")) {
                        this.getModel().setValue("disabledate", TimeServiceHelper.now());
                        this.getModel().setValue("disabler", UserUtils.getUserId());
                    }

                }
            }

        }
    }

    /**
     * After a successful save it re-checks the dimension and syncs OLAP. It then switches to edit
     * status, shows success and closes. If the sync throws, the error is logged and shown as a
     * tip, and the form stays open with the record already saved.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Operations that return no result are skipped.
        if (e.getOperationResult() == null) {
            return;
        }
        String operateKey = e.getOperateKey();
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (isSuccess && "btnsave".equals(operateKey)) {
            String modelId = this.getPageCache().get(MODEL);
            String dimensionId = this.getPageCache().get(DIMENSIONID);
            CubeUtils.get().checkDimension(Long.valueOf(modelId), Long.valueOf(dimensionId));
            try {
                this.syncOlapData();
                super.getView().setStatus(OperationStatus.EDIT);
                getView().showSuccessNotification(ResManager.loadKDString("保存成功","MetricMemberEdit_3","epm-eb-formplugin"));
                getView().close();
            } catch (Exception ex) {
                log.error("syncOlapData-error", ex);
                getView().showTipNotification(ex.getMessage());
            }
        }
    }

    /**
     * Works only while Shrek OLAP is started. It builds a Member from the form's id, number, dseq,
     * aggoprt and isagg and adds it to every metric dataset of the model. In edit status it also
     * updates that member, so edited members get both calls.
     */
    private void syncOlapData() {
        long modelId = getModelId();
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId,
                "epm_model");
        if (ShrekOlapServiceHelper.isStartShrek()) {
            List<Dataset> datasets = DatasetServiceHelper.getDatasets(model,
                    SysDimensionEnum.Metric.getNumber());
            Member metric = new Member();
            metric.setId(Long.parseLong(this.getModel().getValue("id").toString()));
            metric.setNumber(this.getModel().getValue("number").toString());
            // dseq must be set; for new members setDeaultValue fills it before the save.
            metric.setSeq(Integer.parseInt(this.getModel().getValue("dseq").toString()));
            // 分析度量的聚合方式
            metric.setAggType(this.getModel().getValue("aggoprt").toString());
            metric.setHasAgg((Boolean) this.getModel().getValue("isagg"));

            ShrekOlapServiceHelper.addCubeMembers(Model.of(model), datasets,
                    SysDimensionEnum.Metric.getNumber(), Collections.singletonList(metric),
                    ShrekConfigServiceHelper.getDefaultConfig(model));
            if (this.isEditStatus()) {
                ShrekOlapServiceHelper.updateCubeMember(Model.of(model), datasets,
                        SysDimensionEnum.Metric.getNumber(), metric,
                        ShrekConfigServiceHelper.getDefaultConfig(model));
            }
        }
    }

    /**
     * Reads the status from the show parameter; afterDoOperation calls syncOlapData before it sets
     * the view to edit status.
     */
    public boolean isEditStatus() {
        return OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus());
    }


    /**
     * For ADDNEW it puts the member directly under the model's root "Metric": level 2, source ADD,
     * status C, enable 1, creator and create time, the parent, and the next dseq under that
     * parent. For example number "Cost" gives longnumber "Metric!Cost". Modify time and modifier
     * are stamped in every status.
     */
    private void setDeaultValue() {
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        IDataModel iDataModel = this.getModel();

        if (OperationStatus.ADDNEW.equals(os)) {
            QFilter qf1 = new QFilter("model", "=", this.getModelId());
            QFilter qf2 = new QFilter("number", "=", "Metric");
            DynamicObject object = QueryServiceHelper.queryOne("epm_metricmembertree", "id", new QFilter[]{qf1, qf2});
            if (object == null) { // 根度量成员不存在时重新创建
                // When the root is missing, reAddRootMetric saves a new one and the first saved
                // object serves as the parent.
                object = (DynamicObject) reAddRootMetric()[0];
            }

            StringBuilder sb = new StringBuilder("Metric!");
            sb.append(iDataModel.getValue("number"));
            iDataModel.setValue("longnumber", sb.toString());
            iDataModel.setValue("level",2);
            iDataModel.setValue("membersource",MemberSourceEnum.ADD.getIndex());
            iDataModel.setValue("status", "C");
            iDataModel.setValue("enable", "1");
            iDataModel.setValue("creator", userId);
            iDataModel.setValue("createtime", now);
            long parentId = object.getLong("id");
            iDataModel.setValue("parent", parentId);
            iDataModel.setValue("dseq", DimensionServiceHelper.getDSeq(parentId,"epm_metricmembertree"));
        }
        iDataModel.setValue("modifytime", now);
        iDataModel.setValue("modifier", userId);
    }

    /**
     * Returns true when the number fails, meaning NumberCheckUtils rejects it or it equals all,
     * none, null or other in any letter case. In that case it also shows a message listing the
     * coding rules. A valid number returns false.
     */
    public boolean checkNumberRule(final String number) {
        if (!NumberCheckUtils.checkNumber(number) || number.equalsIgnoreCase("other") || number.equalsIgnoreCase("all") || number.equalsIgnoreCase("none") || number.equalsIgnoreCase("null")) {
            final StringBuilder msgSb = new StringBuilder();
            msgSb.append(ResManager.loadKDString("“编码”应遵守以下规则：", "DimensionMemberSaveValidator_1", "epm-eb-formplugin", new Object[0])).append("\n").append(ResManager.loadKDString("1、只能使用半角字符；", "DimensionMemberSaveValidator_2", "epm-eb-formplugin", new Object[0])).append("\n").append(ResManager.loadKDString("2、只能使用数字、字母、小数点、下划线和减号组成，并且只能由数字、字母开头；", "DimensionMemberSaveValidator_3", "epm-eb-formplugin", new Object[0])).append("\n").append(ResManager.loadKDString("3、两个小数点之间必须由其他字符隔开；", "DimensionMemberSaveValidator_5", "epm-eb-formplugin", new Object[0])).append("\n").append(ResManager.loadKDString("4、维度成员编码不能为保留字：'all', 'none', 'null', 'other'。", "DimensionMemberSaveValidator_8", "epm-eb-formplugin", new Object[0]));
            this.getView().showMessage(ResManager.loadKDString("编码校验失败","MetricMemberEdit_5","epm-eb-formplugin"), msgSb.toString(), MessageTypes.Default);
            return true;
        }
        return false;
    }


    /**
     * Builds and saves a root metric member numbered "Metric" for the current model and the cached
     * dimension id, stamped with the current user and time. Returns the array from
     * SaveServiceHelper.save.
     */
    private Object[] reAddRootMetric() {
        DynamicObject metricDynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_metricmembertree");
        metricDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        metricDynamicObject.set("number", "Metric");
        metricDynamicObject.set("status", "C");
        metricDynamicObject.set("creator", UserUtils.getUserId());
        metricDynamicObject.set("modifier", UserUtils.getUserId());
        metricDynamicObject.set("enable", "1");
        metricDynamicObject.set("createtime", TimeServiceHelper.now());
        metricDynamicObject.set("modifytime", TimeServiceHelper.now());
        metricDynamicObject.set("masterid", "0");
        metricDynamicObject.set("disabler", "0");
        metricDynamicObject.set("disabledate", null);
        metricDynamicObject.set(MODEL, this.getModelId());
        metricDynamicObject.set("dimension", this.getPageCache().get(DIMENSIONID));

        return SaveServiceHelper.save(new DynamicObject[]{metricDynamicObject});
    }

    /**
     * Parses the cached model id and returns 0 when the cache has none, for example before
     * afterCreateNewData stores it.
     */
    @Override
    public Long getModelId() {
        Long model = 0L;
        String modelId = this.getPageCache().get(MODEL);
        if (modelId != null) {
            model = Long.valueOf(modelId);
        }
        return model;
    }

    /**
     * Finds the dimension numbered "Metric" in the current model and returns its id as a string,
     * or null when there is none.
     */
    private String getDimensionId() {
        QFilter qf1 = new QFilter(MODEL, "=", this.getModelId());
        QFilter qf2 = new QFilter("number", "=", "Metric");
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,number", new QFilter[]{qf1, qf2});
        if (dimension == null) {
            return null;
        }
        return dimension.getString("id");
    }

    /**
     * btn_addrow appends a blank enum row. After any item click, if the data type is enum, every
     * enum row gets the model id string and the Metric dimension id taken from the model cache.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_addrow":
                this.newAddAccountRow();
                break;
            default:
                break;
        }
        String modelId = this.getPageCache().get(MODEL);
        if(MetricDataTypeEnum.ENUM.getIndex().equals(this.getModel().getValue("datatype"))){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENUMENTRYENTITY);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(modelId));
            Long numberId = modelCache.getDimension(SysDimensionEnum.Metric.getNumber()).getId();
            for (DynamicObject doc : entryEntity) {
                doc.set("enummodel",modelId);
                doc.set("dimid",numberId);
            }
        }
    }

    private void newAddAccountRow() {
        // The blank row is created between beginInit and endInit, and the entry view is refreshed
        // explicitly afterwards.
        this.getModel().beginInit();
        this.getModel().createNewEntryRow(ENUMENTRYENTITY);
        this.getModel().endInit();
        this.getView().updateView(ENUMENTRYENTITY);
    }


    //枚举值处理
    public boolean enumDataHandle(String modelId) {
        // Checks the enum rows and prepares them for saving. It stops with a tip and returns false
        // at the first empty number, empty name, duplicate number or duplicate name, and then
        // nothing is deleted. Fully blank rows are skipped and deleted at the end. Valid rows get
        // enummodel and dimid as new objects carrying only an id. Example: rows (A,a), blank,
        // (A,b) mark row 1 for deletion, then fail on duplicate "A".
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENUMENTRYENTITY);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(modelId));
        Long numberId = modelCache.getDimension(SysDimensionEnum.Metric.getNumber()).getId();

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_model");
        DynamicObject dimensionDoc = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        dynamicObject.set("id", modelId);
        dimensionDoc.set("id", numberId);

        // Blank rows are counted first so the deletion array has exactly one slot per blank row;
        // the loop fills it with ascending indexes.
        Long count = entryEntity.stream().filter(e -> {
            return StringUtils.isEmpty(e.getString("enumname")) && StringUtils.isEmpty(e.getString("enumnumber"));
        }).count();

        int[] dels = new int[Integer.parseInt(count.toString())];
        int j = 0;

        // Duplicates are found through HashSet adds, so the comparison is exact and
        // case-sensitive.
        Set<String> numbers = Sets.newHashSetWithExpectedSize(entryEntity.size());
        Set<String> names = Sets.newHashSetWithExpectedSize(entryEntity.size());

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            String number = entry.getString("enumnumber");
            String name = entry.getString("enumname");
            if (StringUtils.isEmpty(name) && StringUtils.isEmpty(number)) {
                dels[j] = i;
                j++;
                continue;
            }
            if (StringUtils.isEmpty(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("枚举值编码不能为空","MetricMemberEdit_8","epm-eb-formplugin"));
                return false;
            }
            if (StringUtils.isEmpty(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("枚举值名称不能为空","MetricMemberEdit_9","epm-eb-formplugin"));
                return false;
            }
            if (!numbers.add(number)) {
                this.getView().showTipNotification(ResManager.loadResFormat("枚举值编码(%1)不能重复","MetricMemberEdit_10","epm-eb-formplugin",number));
                return false;
            }
            if (!names.add(name)) {
                this.getView().showTipNotification(ResManager.loadResFormat("枚举值名称(%1)不能重复","MetricMemberEdit_11","epm-eb-formplugin",name));
                return false;
            }
            entry.set("enummodel", dynamicObject);
            entry.set("dimid", dimensionDoc);

        }
        this.getModel().deleteEntryRows(ENUMENTRYENTITY, dels);
        this.getView().updateView(ENUMENTRYENTITY);
        return true;
    }

}
