/*
 * Drives a multi-step wizard for creating, copying, viewing and editing an analysis-report
 * function. The selected function type decides the steps, and each step is a child form opened
 * inside "stepcontainer". Data collected from the step pages builds up as one serialized string in
 * the "allstepdata_tag" field. The step on screen is kept as a Base64-serialized StepPageInfo in
 * the page cache. Next, previous and guide clicks first pull data from the current step's
 * AbstractStepPlugin, write it back to the model, then call selectStep. Saving is allowed only at
 * the last step, and only after the number, the name and the final step's data pass their checks.
 */
package kd.epm.eb.formplugin.analysereport.function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptFuncUtil;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.analysereport.constants.FunctionEnum;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.StepCheckResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.guide.GuideData;
import kd.epm.eb.common.guide.GuideItem;
import kd.epm.eb.common.guide.GuideItemClickEvent;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.guides.GuidesItemPluginHandler;

public class AnalyseReportFunctionPlugin extends AbstractBasePlugin implements GuidesItemPluginHandler {
    private static final String wizardapKey = "wizardap";
    /**
     * Model field holding the function type's full name; getCurrentFunctionType reads it and
     * propertyChanged watches it.
     */
    private static final String functionTypeKey = "type";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick below handles the close, nextstep and prestep items from these two toolbars.
        addItemClickListeners("toolbarap", "toolbarap1");
        // Passes this plugin as the guide handler; onGuideItemClick is the callback used for
        // step-guide clicks.
        addGItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New records go through the same setup as loaded ones, which is where copy and
        // default-model handling happen.
        initFunctionInfo();
    }

    /**
     * 复制时从源数据带出模型、方案、功能类型、步骤数据及编码名称
     */
    private void init4Copy() {
        // A missing copyId means the form is not a copy, so nothing is prefilled here.
        Long copyId = (Long) getCustomFormParam("copyId");
        if (isEmpty(copyId)) {
            return;
        }

        // If the source record can no longer be found, copying is skipped quietly and the form
        // starts as a plain new record.
        DynamicObject sourceObj = QueryServiceHelper.queryOne(VariableTypeEnum.Function.getMetadata(),
                "number,name,type,model,bizmodel,allstepdata_tag", new QFilter[] {new QFilter("id", "=", copyId)});
        if (sourceObj == null) {
            return;
        }

        //自动带出模型及方案、功能类型
        getModel().setValue("model", sourceObj.get("model"));
        getModel().setValue("bizmodel", sourceObj.get("bizmodel"));
        getModel().setValue("type", sourceObj.get("type"));
        // Copying the serialized step data makes stepDataStr non-empty in initFunctionInfo, so
        // even an ADDNEW copy opens at the last step with all steps filled.
        getModel().setValue("allstepdata_tag", sourceObj.get("allstepdata_tag"));

        //复制编码、名称
        QFilter qBizModel = new QFilter("bizmodel", "=", sourceObj.getLong("bizmodel"));
        // The copy suffix is computed against existing numbers in the same model and bizmodel, so
        // copies in different business models do not affect each other.
        String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(sourceObj.getString("number"),
                VariableTypeEnum.Function.getMetadata(), sourceObj.getLong("model"), qBizModel);

        // The number is capped at 40 characters and the name at 80; for example, a 39-character
        // number plus a 3-character suffix gives 42 characters, is cut to 40, and keeps only part
        // of the suffix.
        String newNumber = sourceObj.getString("number") + indexStr;
        if (newNumber.length() > 40) {
            newNumber = newNumber.substring(0, 40);
        }
        String newName = sourceObj.getString("name") + indexStr;
        if (newName.length() > 80) {
            newName = newName.substring(0, 80);
        }

        getModel().setValue("number", newNumber);
        getModel().setValue("name", newName);
        getModel().updateCache();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        // Only a change of the function type resets the wizard; other field changes are left to
        // the base class.
        if (functionTypeKey.equals(name)) {
            dealFunctionTypeChange();
        }
    }

    private void dealFunctionTypeChange() {
        //设置功能规格
        String functionType = (String) getModel().getValue("type");
        // An unknown or empty type gives null here, and then the specification and the guide stay
        // unchanged.
        FunctionEnum functionEnum = FunctionEnum.getFunctionEnumByFullName(functionType);
        if (functionEnum != null) {
            getModel().setValue("specification", functionEnum.getSpecification());
            // A new type always restarts at its first step, and updateStepGuides rebuilds the
            // guide and opens that step's page.
            updateStepGuides(functionEnum, functionEnum.getSteps()[0]);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initFunctionInfo();
    }

    private void initFunctionInfo() {
        // Runs first so that copied type, model and step data are already in the model before they
        // are read below.
        init4Copy();

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        FunctionEnum functionType = getCurrentFunctionType();
        Function function = Function.getInstance(functionType);
        String stepDataStr = (String) this.getValue("allstepdata_tag", null);

        FunctionStepEnum stepEnum;
        // Only a new record with no step data starts at the first step; copies, views and edits
        // start at the last step with the saved step data loaded.
        if (status == OperationStatus.ADDNEW && isEmpty(stepDataStr)) { //新增
            stepEnum = functionType.getSteps()[0];

            //自动带出模型及方案
            Long modelId = (Long) getCustomFormParam("model");
            Long busModelId = (Long) getCustomFormParam("bizmodel");
            getModel().setValue("bizmodel", busModelId);
            getModel().setValue("model", modelId);
            function.setModelId(modelId);
            function.setBusModelId(busModelId);
        } else {  //查看或编辑
            // Opening at the last step sets the guide's edit index to the step count, so
            // checkBeforeSave accepts a save without walking through every step again.
            stepEnum = functionType.getSteps()[functionType.getSteps().length - 1];
            function.setStepData(stepDataStr);
        }

        //设置功能规格
        getModel().setValue("specification", functionType.getSpecification());

        //设置公式及步骤信息
        getOrCacheFunctionData(function);

        updateStepGuides(functionType, stepEnum);

        // Clears the change flag raised by the setValue calls above, so the form does not look
        // edited right after it opens.
        getModel().setDataChanged(false);
    }

    /**
     * The child page id comes from StepPageInfo, so getStepPagePlugin can later find this exact
     * page through getView(pageId).
     */
    private void openStepForm(StepPageInfo stepPageInfo) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(stepPageInfo.stepEnum.getFormKey());
        formShowParameter.setCaption(stepPageInfo.stepEnum.getName());
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("stepcontainer");
        formShowParameter.setPageId(stepPageInfo.pageId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 存取公式数据：传空时从模型读取，否则写入模型
     */
    public Function getOrCacheFunctionData(Function functionData) {
        if (functionData == null) {
            FunctionEnum currentFunctionType = getCurrentFunctionType();
            functionData = Function.getInstance(currentFunctionType);

            String functionDataStr = (String) this.getValue("allstepdata_tag", null);
            if (notEmpty(functionDataStr)) {
                functionData.setStepData(functionDataStr);
            }
            functionData.setModelId(getModelId());
            functionData.setBusModelId(getBusModelId());

            functionData.setNumber((String) this.getValue("number", null));
        } else {
            getModel().getDataEntity(false).set("allstepdata_tag", functionData.getStepDataStr());
        }

        return functionData;
    }

    /**
     * 缓存存取当前设置的步骤页面：传空时从缓存读取，否则写入缓存
     */
    private StepPageInfo getOrCacheSettingStep(StepPageInfo stepPageInfo) {
        if (stepPageInfo == null) {
            String cacheStr = getPageCache().get("SettingStepInfo");
            stepPageInfo = (StepPageInfo) SerializationUtils.deSerializeFromBase64(cacheStr);
        } else {
            getPageCache().put("SettingStepInfo", SerializationUtils.serializeToBase64(stepPageInfo));
        }

        return stepPageInfo;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("close".equals(itemKey)) { //关闭
            this.getView().close();
        } else if ("nextstep".equals(itemKey)) { //下一步
            dealNextStep();
        } else if ("prestep".equals(itemKey)) {  //上一步
            // Going back discards the current step's data, so it happens only after confirmation,
            // in confirmCallBack with id "preStep".
            this.getView().showConfirm(
                    ResManager.loadKDString("返回上一步将丢弃当前步骤的设置，是否继续？", "AnalyseReportFunctionPlugin_1",
                            "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("preStep",this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        // Only the Yes result leads to dealPreStep; any other answer leaves the wizard on the
        // current step.
        if ("preStep".equals(callBackId) && result == MessageBoxResult.Yes) {
            dealPreStep();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 处理动态控件点击
        dealGuideItemClick(evt);
    }

    @Override
    public void onGuideItemClick(GuideItemClickEvent clickEvent) {
        //处理点击逻辑
        int itemIndex = clickEvent.getItemIndex();
        int editIndex = clickEvent.getEditIndex();
        String itemKey = clickEvent.getItemKey();
        if (itemIndex > editIndex) {  // 后面步骤不可点击
            return;
        }

        StepPageInfo settingStep = getOrCacheSettingStep(null);
        // Clicking the step already on screen does nothing, so its page is not reopened and
        // unsaved input is kept.
        if (settingStep.stepEnum.name().equals(itemKey)) {  //未改变步骤
            return;
        }

        dealViewStep(settingStep, itemKey, itemIndex != editIndex);
    }

    /**
     * When leaving an editable page, its data is collected and validated only if the target is
     * editable too; the result of that check is not shown here. Leaving a read-only page collects
     * nothing.
     */
    private void dealViewStep(StepPageInfo settingStep, String targetStep, boolean isView) {
        // 如果当前是编辑状态则取出数据（目标为编辑页时校验），同时设置数据至缓存
        if (!settingStep.isView) {
            Function functionData = getOrCacheFunctionData(null);
            selectStepData(settingStep, functionData, !isView);
            getOrCacheFunctionData(functionData);
        }

        // 设置目标页
        FunctionStepEnum stepEnum = FunctionStepEnum.valueOf(targetStep);
        selectStep(stepEnum, isView);
    }

    /**
     * 执行返回上一步操作
     */
    private void dealPreStep() {
        // Removes the current step's data, saves the change, then opens the previous step as
        // editable. At index 0 the target would be -1, so nothing moves; prestep is disabled there
        // anyway.
        Function functionData = getOrCacheFunctionData(null);
        StepPageInfo settingStep = getOrCacheSettingStep(null);

        //上一步时清除当前步骤数据
        functionData.removeStepData(settingStep.stepEnum.name());
        getOrCacheFunctionData(functionData);

        //获取目标对象
        int preStepIndex = settingStep.stepEnum.getStepIndex() - 1;
        FunctionEnum currentFunctionType = functionData.getFunctionType();
        if (preStepIndex >= 0) {
            FunctionStepEnum targetStep = currentFunctionType.getSteps()[preStepIndex];

            //设置当前步骤
            selectStep(targetStep, false);
        }
    }

    /**
     * 执行下一步操作
     */
    private void dealNextStep() {
        //校验当前步骤数据，同时设置数据至缓存
        StepPageInfo settingStep = getOrCacheSettingStep(null);
        Function functionData = getOrCacheFunctionData(null);
        String errorInfo = selectStepData(settingStep, functionData, true);
        if (notEmpty(errorInfo)) {
            this.getView().showTipNotification(errorInfo);
            return;
        }
        getOrCacheFunctionData(functionData);

        //获取下一页的step
        int stepIndex = settingStep.stepEnum.getStepIndex();
        FunctionEnum currentFunctionType = getCurrentFunctionType();
        if (currentFunctionType.getSteps().length > stepIndex + 1) {
            FunctionStepEnum targetStep = currentFunctionType.getSteps()[stepIndex + 1];

            //设置当前步骤
            selectStep(targetStep, false);
        }
    }

    /**
     * Returns null on success. With check false, the step data is taken even if the step reports
     * an error. "step page error" means the child view is gone or has no AbstractStepPlugin.
     */
    private String selectStepData(StepPageInfo stepPageInfo, Function functionData, boolean check){
        String result = null;

        AbstractStepPlugin stepPagePlugin = getStepPagePlugin(stepPageInfo);
        if (stepPagePlugin != null) {
            StepCheckResult checkResult = stepPagePlugin.checkAndSelectStepData(check);
            if (check && (checkResult == null || notEmpty(checkResult.getErrorInfo()))) {
                result = checkResult == null ? "step data error" : checkResult.getErrorInfo();
            } else {
                FunctionStepData stepData = checkResult.getStepData();
                functionData.setStepData(stepData);
            }
        } else {
            result = "step page error";
        }

        return result;
    }

    /**
     * The first AbstractStepPlugin on the child view is used; any later ones are ignored.
     */
    private AbstractStepPlugin getStepPagePlugin(StepPageInfo settingStep) {
        //获取当前页
        String stepPageId = settingStep.pageId;
        IFormView stepView = this.getView().getView(stepPageId);
        AbstractStepPlugin stepPlugin = null;
        if (stepView != null) {
            FormViewPluginProxy curproxy = stepView.getService(FormViewPluginProxy.class);
            for (IFormPlugin plugin : curproxy.getPlugIns()){
                if (plugin instanceof AbstractStepPlugin) {
                    stepPlugin = ((AbstractStepPlugin) plugin);
                    break;
                }
            }
        }

        return stepPlugin;
    }

    /**
     * 步骤条，展示步骤，初始化步骤信息
     */
    private void updateStepGuides(FunctionEnum functionEnum, FunctionStepEnum nowStep) {
        GuideData guideData = new GuideData();
        List<GuideItem> stepsOptions = new ArrayList<>(16);
        if (functionEnum != null) {
            FunctionStepEnum[] functionSteps = functionEnum.getSteps();
            int seq = 1;
            for (FunctionStepEnum stepEnum : functionSteps) {
                GuideItem guideItem = new GuideItem();
                guideItem.setKey(stepEnum.name());
                guideItem.setTitle(stepEnum.getName());
                stepsOptions.add(guideItem);

                if (stepEnum == nowStep) {
                    guideData.setEditIndex(seq);
                }

                seq++;
            }
            guideData.setItemList(stepsOptions);
        }

        // The guide data is stored before selectStep, so the guide has its item list when the step
        // is marked as view or edit.
        getOrCacheGuideData(guideData);

        //设置默认显示页
        selectStep(nowStep, false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only Save operations are checked; a non-empty message cancels the save and is shown as a
        // tip.
        if (source instanceof Save) {
            String result = checkBeforeSave();
            if (notEmpty(result)) {
                args.setCancel(true);
                getView().showTipNotification(result);
            }
        }
    }

    private String checkBeforeSave() {
        String errorInfo;
        GuideData guideData = getOrCacheGuideData(null);

        // For example, with three steps and edit index 2, saving is refused; with edit index 3 the
        // field checks run.
        if (guideData.getEditIndex() != guideData.getItemList().size()) {
            errorInfo = ResManager.loadKDString("当前步骤不是最后一步，不可保存", "AnalyseReportFunctionPlugin_2", "epm-eb-formplugin");
        } else {
            // 检查编码
            String number = (String) this.getValue("number", null);
            // Each check returns at its first failure, so only one message is shown at a time.
            errorInfo = NumberCheckUtils.checkNumberRule(number);
            if (notEmpty(errorInfo)) {
                return errorInfo;
            }
            Long id = (Long) this.getValue("id", null);
            QFBuilder qb = new QFBuilder();
            qb.add("model", "=", getModelId());
            qb.add("bizmodel", "=", getBusModelId());
            qb.add("number", "=", number);

            // The number must be unique within the same model and business model; the record's own
            // id is passed so an edit does not clash with itself.
            if (NumberCheckUtils.checkNumberExist(VariableTypeEnum.Function.getMetadata(),
                    qb.toArray(), id)) {
                return ResManager.loadKDString("当前体系和业务模型下已存在相同的编码", "AnalyseReportFunctionPlugin_5",
                        "epm-eb-formplugin");
            }

            // 检查名称
            OrmLocaleValue name = (OrmLocaleValue) this.getValue("name", null);
            // The name is multilingual; a missing value or an empty value for the current locale
            // is rejected.
            if (isEmpty(name) || isEmpty(name.getLocaleValue())) {
                return ResManager.loadKDString("名称不能为空", "AnalyseReportFunctionPlugin_4", "epm-eb-formplugin");
            }

            //检查步骤数据
            Function functionData = getOrCacheFunctionData(null);
            StepPageInfo settingStep = getOrCacheSettingStep(null);
            errorInfo = selectStepData(settingStep, functionData, true);

            if (isEmpty(errorInfo)) {
                // The fields are copied to the model only when every check has passed, so a
                // cancelled save does not change them.
                upVal2Obj4Save(functionData);
            }
        }

        return errorInfo;
    }

    private void upVal2Obj4Save(Function functionData) {
        //设置展示名称，展示是用id,存储需要持久化的name
        ShowLayout showLayout = (ShowLayout)functionData.getStepData(FunctionStepEnum.SHOWSETTING);
        String showfields = null;
        if (showLayout != null && showLayout.getFieldLayoutList().size() > 0) {
            StringBuilder sb = new StringBuilder();
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            showLayout.getFieldLayoutList().forEach(fieldLayout -> {
                String fieldName = AnalyseRptFuncUtil.getShowFieldName(fieldLayout.getFieldType(), fieldLayout.getShowField(),
                        modelCacheHelper);
                // Each field adds its name, or a blank char when no name is found, followed by
                // '@'; for example, A, unknown, B gives "A@ @B@", and the trailing '@' is removed
                // below.
                sb.append(fieldName == null ? (Object)' ' : fieldName).append('@');
            });
            sb.deleteCharAt(sb.length() - 1);
            showfields = sb.toString();
        }
        // Stays null when there is no SHOWSETTING layout or it has no fields.
        getModel().setValue("showfields", showfields);

        //保存step数据
        getModel().setValue("allstepdata_tag", functionData.getStepDataStr());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    public void clientCallBack(ClientCallBackEvent e) {}

    public void selectStep(FunctionStepEnum stepEnum, boolean isView) {
        StepPageInfo stepPageInfo = new StepPageInfo();
        stepPageInfo.stepEnum = stepEnum;
        // Each visit gets a new page id made from the parent page id plus nanoTime, so a fresh
        // child page opens; earlier input survives only in allstepdata_tag.
        stepPageInfo.pageId = this.getView().getPageId() + System.nanoTime();
        stepPageInfo.isView = isView;

        int stepIndex = stepEnum.getStepIndex();
        FunctionEnum currentFunctionType = getCurrentFunctionType();
        // Step indexes start at 0 and follow the step order of the current function type, so index
        // 0 is the first step and length - 1 is the last.
        boolean hidePreStep = (stepIndex == 0);
        boolean hideNextStep = (stepIndex == currentFunctionType.getSteps().length - 1);

        //设置当前步骤
        getOrCacheSettingStep(stepPageInfo);

        //设置按钮状态
        this.getView().setEnable(!stepPageInfo.isView, "stepcontainer");
        this.getView().setEnable(!hideNextStep && !stepPageInfo.isView, "nextstep");
        this.getView().setEnable(!hidePreStep && !stepPageInfo.isView, "prestep");
        this.getView().setEnable(hideNextStep, "finish");

        //设置步骤条状态
        if (isView) {
            setViewItem(stepEnum.name());
        } else {
            setEditItem(stepEnum.name());
        }

        //打开步骤页面
        openStepForm(stepPageInfo);
    }

    private FunctionEnum getCurrentFunctionType() {
        // Returns null when the type is empty or unknown.
        String type = (String) this.getValue(functionTypeKey, null);
        return FunctionEnum.getFunctionEnumByFullName(type);
    }

    @Override
    public Long getModelId() {
        return (Long)this.getValue("model", "id");
    }

    public Long getBusModelId() {
        return (Long) this.getValue("bizmodel", "id");
    }

    @Override
    public String getGuidePanelKey() {
        // Key of the panel where the guide items are rendered.
        return "guildcontainer";
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Guide items are created at runtime and are not in the form metadata, so their controls
        // are supplied here when the framework asks for them.
        Control itemControl = getItemControl(e.getKey());
        if (itemControl != null) {
            e.setControl(itemControl);
        }
    }

    /**
     * 功能步骤信息
     */
    public static class StepPageInfo implements Serializable {
        private FunctionStepEnum stepEnum;
        private String pageId;  //卡片id
        private boolean isView; //是否为查看状态

        public FunctionStepEnum getStepEnum() {
            return stepEnum;
        }

        public void setStepEnum(FunctionStepEnum stepEnum) {
            this.stepEnum = stepEnum;
        }

        public String getPageId() {
            return pageId;
        }

        public void setPageId(String pageId) {
            this.pageId = pageId;
        }

        public boolean isView() {
            return isView;
        }

        public void setView(boolean view) {
            isView = view;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The parent receives "true" on every close, whether or not the record was saved.
        this.getView().returnDataToParent("true");
    }
}
