/*
 * Shows the pre-upgrade check report for the budget models passed in by the opening form, and
 * starts the upgrade only when nothing in the report blocks it. On new data the model ids are read
 * and every check module in EbUpgradeCheckPluginEnum runs over them. The results are cached in the
 * page cache as Base64 strings under resultMap and needConfirm, and one tab page is built per
 * model. Selecting a tab refills the grid from resultMap, and ticking an option box updates
 * currentOption and needConfirm. The OK button refuses while needConfirm still holds items, then
 * refuses while any result has a null ignore option. Otherwise it runs the upgrade in the
 * background and opens a modal progress form whose closing also closes this page.
 */
package kd.epm.eb.formplugin.ebupgrades.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckPluginEnum;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;
import kd.epm.eb.business.ebupgrades.utils.UpgradesServiceImpl;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description: 体系升级前检查结果页面
 */
public class EbModelUpgradeCheckPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * The tab listener makes each tab switch refresh the grid, and btnok is the only button whose
     * click is handled.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab modeltab = this.getControl("modeltab");
        modeltab.addTabSelectListener(this);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Label label = (Label)this.getView().getControl("labelap");
        label.setText(ResManager.loadKDString("费用预算升级前检查结果报告，升级保证历史数据准确迁移，可能有部分配置需要在新费用预算中重新设置,请认真阅读并评估，\n”确定后将开始执行升级“，费用预算升级需要一次性完成所有旧版费用预算体系的升级，请确认并设置每个体系的检查报告。","EbModelUpgradeCheckPlugin_1","epm-eb-formplugin", new Object[0]));

        // modelIds arrives as a Base64-serialized List<Long>. When it is absent or the list is
        // empty, no check runs, no tab is built and no resultMap is cached, so the OK button later
        // does nothing.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object modelIds = customParams.get("modelIds");
        if(modelIds != null) {
            List<Long> models = (List<Long>) SerializationUtils.deSerializeFromBase64((String) modelIds);
            // The list is cached again because startUpgrade and doStartUpgrade read the ids from
            // the page cache, not from the show parameters.
            getPageCache().put("modelIds", SerializationUtils.serializeToBase64(models));
            if(CollectionUtils.isNotEmpty(models)) {
                // validCheck fills the cache that the tab pages read from, so it runs before the
                // tabs are built.
                validCheck(models);
                handleTab(models);
            }
        }
    }

    /**
     * 费用预算升级前检查
     * @param models
     */
    private void validCheck(List<Long> models) {
        // 检查模块的枚举对象
        EbUpgradeCheckPluginEnum[] values = EbUpgradeCheckPluginEnum.values();
        // A set merges results that compare equal, so a result reported twice across check modules
        // appears once in the report.
        Set<EbUpgradeCheckResultPojo> resultPojoSet = new HashSet<>(16);
        // 逐个模块执行检查
        for (EbUpgradeCheckPluginEnum value : values) {
            // Each module checks all models in one call and returns results that carry their own
            // model id; a null or empty list adds nothing.
            EbUpgradeCheck ebUpgradeCheck = value.getEbUpgradeCheck();
            List<EbUpgradeCheckResultPojo> ebUpgradeCheckResultPojos = ebUpgradeCheck.upgradeCheck(models);
            if (CollectionUtils.isNotEmpty(ebUpgradeCheckResultPojos)) {
                resultPojoSet.addAll(ebUpgradeCheckResultPojos);
            }
        }
        // 1、将所有检查结果按模型分组展现
        Map<Long, List<EbUpgradeCheckResultPojo>> collect = resultPojoSet.stream().collect(Collectors.groupingBy(EbUpgradeCheckResultPojo::getModelId));
        // 2、将需要确认的项也进行分组
        Map<Long, List<EbUpgradeCheckResultPojo>> needConfirm = resultPojoSet.stream()
                .filter(e -> e.getIgnoreOption() == Boolean.TRUE)
                .collect(Collectors.toSet())
                .stream().collect(Collectors.groupingBy(EbUpgradeCheckResultPojo::getModelId));
        // Only results whose ignore option is TRUE go into needConfirm. Results with a null flag
        // are the blocking errors that startUpgrade looks for, and results with FALSE are shown
        // but are neither confirmable nor blocking.
        cacheResultMap(collect);
        cacheNeedConfirm(needConfirm);
    }

    /**
     * 缓存待确认的项，包含可忽略的项
     * @param needConfirm
     */
    private void cacheNeedConfirm(Map<Long, List<EbUpgradeCheckResultPojo>> needConfirm) {
        // Builds, per model id, a map from item name to result text. startUpgrade prints it as the
        // list of items still awaiting confirmation, and propertyChanged edits it as boxes are
        // ticked or unticked.
        Map<Long, Map<String, String>>  needConfirmCache = new HashMap<>(needConfirm.size());
        Iterator<Map.Entry<Long, List<EbUpgradeCheckResultPojo>>> iterator = needConfirm.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Long, List<EbUpgradeCheckResultPojo>> next = iterator.next();
            Long key = next.getKey();
            List<EbUpgradeCheckResultPojo> value = next.getValue();
            Map<String, String> stringMap = needConfirmCache.get(key);
            if(stringMap == null) {
                stringMap = new HashMap<>(16);
            }
            for (EbUpgradeCheckResultPojo pojo : value) {
                // The item name is the key, so two results of one model with the same item name
                // keep only the later result text.
                stringMap.put(pojo.getEbUpgradeItem().getItem(), pojo.getResult());
            }
            needConfirmCache.put(key, stringMap);

        }
        // The key is written only when something needs confirming, so an absent needConfirm key is
        // what lets startUpgrade get past the confirmation step.
        if(needConfirmCache.size()!=0) {
            getPageCache().put("needConfirm", SerializationUtils.serializeToBase64(needConfirmCache));
        }
    }

    /**
     * 缓存检查报告
     * @param collect
     */
    private void cacheResultMap(Map<Long, List<EbUpgradeCheckResultPojo>> collect) {
        // The whole grouped report is stored as one Base64 string, because the page cache stores
        // strings, and each later read deserializes it anew.
        getPageCache().put("resultMap", SerializationUtils.serializeToBase64(collect));
    }

    private void handleTab(List<Long> models) {
        // Builds the tab control metadata at runtime with one page per model. Each page is keyed
        // by the model id string, so tabSelected and propertyChanged can parse the current tab key
        // back into a model id.
        TabAp tabap = new TabAp();
        tabap.setKey("modeltab");
        tabap.setName(new LocaleString("modeltab"));
        tabap.setGrow(0);

        List<String> keys = new ArrayList<>(10);
        // models is non-empty here because afterCreateNewData checks it, so the first id always
        // exists and names the page activated at the end.
        final String tabKey = String.valueOf(models.get(0));

        for(Long model : models) {
            TabPageAp tabPageAp = new TabPageAp();
            // Each id is loaded to read its page key and caption; for example model 1001 gets page
            // key "1001" and its name as the caption.
            DynamicObject dynamicObject = ModelUtils.getModel(model);
            keys.add(dynamicObject.getString("id"));
            tabPageAp.setKey(dynamicObject.getString("id"));
            tabPageAp.setName(new LocaleString(dynamicObject.getString("name")));

            tabap.getItems().add(tabPageAp);
        }
        // The generated feature map gets the busy tip added before it is sent as modeltab's new
        // metadata.
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...","EbModelUpgradeCheckPlugin_2","epm-eb-formplugin",new Object[0]));

        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata("modeltab",features);

        // 隐藏关闭按钮
        Map<String, Object> closeMap=new HashMap<>(1);
        closeMap.put("closable", false);
        // The closable flag is applied to each page separately, using the page keys collected in
        // the loop.
        keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));

        // 激活页签
        Tab modelTab = this.getView().getControl("modeltab");
        // Activates the page of the first model in the list.
        modelTab.activeTab(tabKey);
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        refreshEntryEntity(tabKey);
    }

    /**
     * 刷新数据
     * @param tabKey
     */
    private void refreshEntryEntity(String tabKey) {
        // The tab key is parsed as a model id, and the model is loaded so its id value can key
        // into resultMap.
        DynamicObject model = ModelUtils.getModel(Long.valueOf(Long.parseLong(tabKey)));
        Map<Long, List<EbUpgradeCheckResultPojo>> resultMap = getCheckResultMapFromCache();
        if(resultMap == null) {
            return;
        }
        List<EbUpgradeCheckResultPojo> checkResult = resultMap.get(model.getLong("id"));
        // A model with no results gets an emptied grid and no rows.
        if(CollectionUtils.isEmpty(checkResult)) {
            this.getView().getModel().deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return;
        }
        // Rows are sorted by check item before they are numbered, so row positions match the row
        // numbers that cached ticks were recorded against.
        checkResult.sort(Comparator.comparing(EbUpgradeCheckResultPojo::getEbUpgradeItem));
        IDataModel dataModel = this.getView().getModel();
        dataModel.deleteEntryData("entryentity");
        dataModel.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // currentOption maps model id to row number to ticked flag, as written by propertyChanged.
        // It restores the boxes when the user comes back to a tab.
        String selectOption = getPageCache().get("currentOption");
        Map<Long, Map<Integer, Boolean>> currentOption = new HashMap<>(16);
        if(StringUtils.isNotEmpty(selectOption)) {
            currentOption = (Map<Long, Map<Integer, Boolean>>) SerializationUtils.deSerializeFromBase64(selectOption);
        }
        Map<Integer, Boolean> optionMap = currentOption.get(model.getLong("id"));
        if(CollectionUtils.isNotEmpty(checkResult)) {
            for(int i = 0; i < checkResult.size(); i++) {
                EbUpgradeCheckResultPojo pojo = checkResult.get(i);
                vs.set("item", pojo.getEbUpgradeItem().getItem(), i);
                vs.set("checkitem", pojo.getEbUpgradeItem().getBridge(), i);
                vs.set("result", pojo.getResult(), i);
                vs.set("suggest", pojo.getSuggest(), i);
                Boolean ignoreOption = pojo.getIgnoreOption();
                // Row index i is read under key i + 1, so row 0 is found under 1, matching the seq
                // key propertyChanged stores. Rows never ticked start unticked.
                if(optionMap != null && optionMap.containsKey(i + 1)) {
                    vs.set("option", optionMap.get(i + 1), i);
                } else {
                    vs.set("option", false, i);
                }
                // The box is editable only for results whose ignore option is TRUE; null (a
                // blocking error) and FALSE leave it disabled.
                boolean enable = Boolean.FALSE;
                if(ignoreOption != null) {
                    enable = ignoreOption;
                }
                this.getView().setEnable(enable, i, "option");
            }
        }
        ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("entryentity", vs);
        dataModel.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 从缓存中拿检查结果
     * @return
     */
    private Map<Long, List<EbUpgradeCheckResultPojo>> getCheckResultMapFromCache() {
        // Returns an empty map rather than null when nothing is cached, so callers then find no
        // results for any model.
        String resultMap = getPageCache().get("resultMap");
        if(StringUtils.isNotEmpty(resultMap)) {
            return (Map<Long, List<EbUpgradeCheckResultPojo>>)SerializationUtils.deSerializeFromBase64(resultMap);
        }
        return new HashMap<>(16);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if("btnok".equals(key)) {
            startUpgrade();
        }
    }

    /**
     * 显示升级进度页面
     */
    private void showUpgradeProgress() {
        // The progress form is modal, and its close callback carries the action id showProgress,
        // which closedCallBack matches to close this page as well.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_upgradeprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("费用预算升级","EbModelUpgradeCheckPlugin_3","epm-eb-formplugin", new Object[0]));
        showParameter.setCustomParam("msg", ResManager.loadKDString("正在执行费用预算升级","EbModelUpgradeCheckPlugin_4","epm-eb-formplugin", new Object[0]));
        CloseCallBack closeCallBack=new CloseCallBack(this,"showProgress");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    /**
     * 执行升级操作
     */
    private void startUpgrade() {
        // Without a cached report, that is when no models were passed in, the button does nothing.
        String resultMap = getPageCache().get("resultMap");
        if(StringUtils.isNotEmpty(resultMap)) {
            //  首先判断是否存在用户没确定的忽略，再判断是否含有错误
            String needConfirm = getPageCache().get("needConfirm");
            // 确定用户已经点击完所有的忽略项后，下列逻辑才会执行
            if(StringUtils.isNotEmpty(needConfirm)) {
                // The checks run in a fixed order: pending confirmations block first, then
                // blocking errors, then the check on already-upgraded models, and only then the
                // upgrade itself.
                Map<Long, Map<String, String>> confirmMap = (Map<Long, Map<String, String>>) SerializationUtils.deSerializeFromBase64(needConfirm);
                StringBuilder stringBuilder = new StringBuilder();
                // Names for all models in the message are fetched in one call.
                Map<Long, BizModel> model = ModelUtils.getModel(confirmMap.keySet());
                Iterator<Map.Entry<Long, Map<String, String>>> iterator = confirmMap.entrySet().iterator();
                while(iterator.hasNext()) {
                    Map.Entry<Long, Map<String, String>> next = iterator.next();
                    Map<String, String> value = next.getValue();
                    Long key = next.getKey();
                    // Each model is written as name：results, with results joined by ， and models
                    // joined by ；. For example, model A with items x and y and model B with z
                    // gives A：x，y；B：z.
                    stringBuilder.append(model.get(key).getName()).append("：");
                    for (String s : value.values()) {
                        stringBuilder.append(s).append("，");
                    }
                    // Drops the ， after this model's last result.
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    stringBuilder.append("；");
                }
                // Drops the ； after the last model.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                this.getView().showTipNotification(ResManager.loadResFormat("存在以下待确认忽略的项：%1，请先确认后再升级。","EbModelUpgradeCheckPlugin_5","epm-eb-formplugin", new Object[]{stringBuilder.toString()}));
                return;
            }
            Map<Long, List<EbUpgradeCheckResultPojo>> map = (Map<Long, List<EbUpgradeCheckResultPojo>>) SerializationUtils.deSerializeFromBase64(resultMap);
            if(map == null) {
                return;
            }
            // All models' results are merged so that errors can be found across models at once.
            Collection<List<EbUpgradeCheckResultPojo>> values = map.values();
            List<EbUpgradeCheckResultPojo> totalResultPojo = new ArrayList<>(16);
            if(CollectionUtils.isNotEmpty(values)) {
                // 将检查结果合并成一个集合
                for(List<EbUpgradeCheckResultPojo> value : values) {
                    totalResultPojo.addAll(value);
                }
                // 只检查结果中错误的项
                Set<EbUpgradeCheckResultPojo> collect = totalResultPojo.stream().filter(e->e.getIgnoreOption()==null).collect(Collectors.toSet());
                // A result with a null ignore option is a blocking error. Any one of them stops
                // the upgrade, and the message lists them per model in the same name：results
                // format.
                if(!CollectionUtils.isEmpty(collect)) {
                    // 在检查结果中存在错误，则不允许升级，需要将错误修复之后再升级
                    Map<Long, List<EbUpgradeCheckResultPojo>> failedMap = collect.stream().collect(Collectors.groupingBy(EbUpgradeCheckResultPojo::getModelId));
                    if (failedMap == null || failedMap.size() <= 0) {
                        return;
                    }
                    Map<Long, BizModel> model = ModelUtils.getModel(failedMap.keySet());
                    Iterator<Map.Entry<Long, List<EbUpgradeCheckResultPojo>>> iterator = failedMap.entrySet().iterator();
                    StringBuilder stringBuilder = new StringBuilder();
                    while(iterator.hasNext()) {
                        Map.Entry<Long, List<EbUpgradeCheckResultPojo>> next = iterator.next();
                        List<EbUpgradeCheckResultPojo> value = next.getValue();
                        Long key = next.getKey();
                        stringBuilder.append(model.get(key).getName()).append("：");
                        for (EbUpgradeCheckResultPojo pojo : value) {
                            stringBuilder.append(pojo.getResult()).append("，");
                        }
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        stringBuilder.append("；");
                    }
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    this.getView().showTipNotification(ResManager.loadResFormat("存在以下待处理的项：%1，请先处理后再升级。","EbModelUpgradeCheckPlugin_6","epm-eb-formplugin", new Object[]{stringBuilder.toString()}));
                } else {
                    // 在检查结果中各个项都正确，可以进行升级
                    String modelIds = getPageCache().get("modelIds");
                    if(StringUtils.isNotEmpty(modelIds)) {
                        List<Long> models = (List<Long>) SerializationUtils.deSerializeFromBase64(modelIds);
                        // Even with a clean report, the upgrade starts only when isAllBGModel is
                        // false for the selected ids; otherwise the user is told to reopen the
                        // page.
                        boolean allBGModel = ModelUtil.isAllBGModel(models);
                        if(!allBGModel){
                            doStartUpgrade();
                        }else{
                            // 所选体系已全部升级，提示重新进入界面
                            this.getView().showErrorNotification(ResManager.loadKDString("当前所选体系已升级，请重新进入界面","EbModelUpgradeCheckPlugin_7","epm-eb-formplugin",new Object[0]));
                        }

                    }
                }
            }
        }
    }

    /**
     * 执行升级操作
     */
    private void doStartUpgrade() {
        // The ids are read again from the page cache, which is the same list that was checked.
        final String modelIds = getPageCache().get("modelIds");
        if(StringUtils.isNotEmpty(modelIds)) {
            List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(modelIds);
            // The upgrade is handed to the thread pool as a task named upgradeModel, and the
            // progress form is shown right after the hand-off.
            EBThreadPoolExecutor.executeOnce(() -> {
                UpgradesServiceImpl.getInstance().doUpgrades(ids);
            },"upgradeModel");
            showUpgradeProgress();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the progress form's close is handled: its return data is passed on to this page's
        // parent, and this page closes too.
        String actionId = closedCallBackEvent.getActionId();
        //关闭进度弹框后，同时关闭当前页面
        if("showProgress".equals(actionId)) {
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles only changes to the option column, taking the first entry of the change set as
        // the row that changed.
        String name = e.getProperty().getName();
        if("option".equals(name)) {
            DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
            String item = dataEntity.getString("item");
            String result = dataEntity.getString("result");
            Object newValue = e.getChangeSet()[0].getNewValue();
            String needConfirm = getPageCache().get("needConfirm");
            Map<Long, Map<Integer, Boolean>> currentOption = new HashMap<>(16);
            Tab tab = this.getControl("modeltab");
            // The model id comes from the current tab key, so a tick always belongs to the model
            // whose page is shown.
            long modelId = Long.parseLong(tab.getCurrentTab());
            String selectOption = getPageCache().get("currentOption");
            if(StringUtils.isNotEmpty(selectOption)) {
                currentOption = (Map<Long, Map<Integer, Boolean>>) SerializationUtils.deSerializeFromBase64(selectOption);
            }
            Map<Integer, Boolean> integerBooleanMap = currentOption.get(modelId);
            if(integerBooleanMap == null) {
                integerBooleanMap = new HashMap<>(16);
            }
            // The tick is stored under the row's seq, the key refreshEntryEntity reads as i + 1.
            // Any value other than true is stored as false.
            int seq = dataEntity.getInt("seq");
            integerBooleanMap.put(seq, Objects.equals(true, newValue));
            currentOption.put(modelId, integerBooleanMap);
            // currentOption is rewritten on every change, so a tick survives a tab switch.
            getPageCache().put("currentOption", SerializationUtils.serializeToBase64(currentOption));

            // Ticking removes the row's item from that model's pending map. A model with no items
            // left is dropped, and once no model remains the needConfirm key is removed, which
            // lets startUpgrade proceed.
            if(Objects.equals(true, newValue)) {
                if(StringUtils.isNotEmpty(needConfirm)) {
                    Map<Long, Map<String, String>> needConfirmCache = (Map<Long, Map<String, String>>) SerializationUtils.deSerializeFromBase64(needConfirm);
                    Map<String, String> stringMap = needConfirmCache.get(modelId);
                    if(stringMap == null) {
                        stringMap = new HashMap<>(16);
                    }
                    if(Objects.equals(true, newValue)) {
                        stringMap.remove(item);
                    } else {
                        stringMap.put(item, result);
                    }
                    if(stringMap.isEmpty()) {
                        needConfirmCache.remove(modelId);
                    } else {
                        needConfirmCache.put(modelId, stringMap);
                    }

                    if(needConfirmCache.size() == 0) {
                        // 待确认的忽略项被用户点完之后，删除该值
                        getPageCache().remove("needConfirm");
                    } else {
                        getPageCache().put("needConfirm", SerializationUtils.serializeToBase64(needConfirmCache));
                    }
                }
            } else if(Objects.equals(false, newValue)) {
                if(StringUtils.isNotEmpty(needConfirm)) {
                    Map<Long, Map<String, String>> needConfirmCache = (Map<Long, Map<String, String>>) SerializationUtils.deSerializeFromBase64(needConfirm);
                    Map<String, String> stringMap = needConfirmCache.get(modelId);
                    if(stringMap == null) {
                        stringMap = new HashMap<>(16);
                    }
                    stringMap.put(item, result);
                    needConfirmCache.put(modelId, stringMap);
                    getPageCache().put("needConfirm", SerializationUtils.serializeToBase64(needConfirmCache));
                } else {
                    Map<Long, Map<String, String>> needConfirmCache = new HashMap<>(16);
                    Map<String, String> map = new HashMap<>(1);
                    map.put(item, result);
                    needConfirmCache.put(modelId, map);
                    getPageCache().put("needConfirm", SerializationUtils.serializeToBase64(needConfirmCache));
                }
            }
        }

    }
}
