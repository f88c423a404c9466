package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.page.model.Area;
import kd.epm.eb.business.page.model.Page;
import kd.epm.eb.business.page.model.TextEditElement;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import org.apache.commons.lang.StringUtils;

/**
 * 勾稽编辑页面，单据插件
 */
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod , TabSelectListener, TreeNodeClickListener
        , Serializable {

    /**
     * 回退勾稽关系维度时置为true
     */
    private boolean notChange = false;
    private List<Dimension> bizAllDims;

    private String getMainDimensionNumber() {
        // The page cache is read before the model. So after a rebuild, a value cached earlier wins
        // over the current model value until confirmCallBack removes the cache entry. Whichever
        // value is found is written back to the cache.
        String maindimension = getPageCache().get("maindimension");
        if (StringUtils.isBlank(maindimension)) {
            maindimension = (String) getModel().getValue("maindimension");
        }
        if (!StringUtils.isBlank(maindimension)) {
            getPageCache().put("maindimension", maindimension);
            // Only the part after the first "-" is returned, so the stored value is expected to
            // look like "<dimension id>-<dimension number>". For example, "123-Account" yields
            // "Account". A value with no "-" makes split return one element, and s[1] then throws.
            String[] s = maindimension.split("-");
            if (s != null && s.length > 0) {
                return s[1];
            }
        }
        // When no relation dimension is chosen yet, the account dimension is treated as the
        // relation dimension.
        return SysDimensionEnum.Account.getNumber();
    }

    private void showParamSettingF7() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The current parameter values are passed in so the modal opens prefilled. The result
        // returns through the "examineParamSetting" callback.
        formShowParameter.setCustomParam("failoverval", getModel().getValue("failoverval"));
        formShowParameter.setCustomParam("failoverway", getModel().getValue("failoverway"));
        formShowParameter.setCustomParam("remarkcolor", getModel().getValue("remarkcolor"));
        formShowParameter.setCustomParam("isViewStatus", isViewStatus());
        formShowParameter.setFormId("examine_param_setting");
        formShowParameter.setCaption(ResManager.loadKDString("勾稽参数设置", "EbExamineEditPlugin_53", "epm-eb-formplugin",
                new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "examineParamSetting"));
        getView().showForm(formShowParameter);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing skips the unsaved-change prompt. Any confirmation is handled by the "barclose"
        // callback.
        e.setCheckDataChange(false);
    }

    private void showCheckRangeScopeAndFormula(String showType) {
        getPageCache().put("showType", showType);

        String json = getPageCache().get("examineModelPojo");

        // The model JSON must already be in the page cache. It is rebuilt from the cache so that
        // only the display mode changes.
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);

        examineModelPojo.setShowType(showType);

        invokeCustom(examineModelPojo, getView());

        showAllFormula(showType);
    }

    /**
     * 按显示方式拼接各公式的勾稽关系维度及其成员的展示文本【公式key|展示内容】，更新到公式文本控件。
     *
     * @param showType 1：名称，2：编码，其他：名称:编码
     */
    private void showAllFormula(String showType) {

        Map<String, ExamineFormulaInfo> formultInfo = getFormulaInfo();
        if (formultInfo.isEmpty()) {
            return;
        }
        CustomControl customControl = (CustomControl)getView().getControl("examineformultext");

        JSONObject data = new JSONObject();
        data.put("operate", "updateText");

        StringBuilder sb = new StringBuilder();
        sb.append("{\"");

        for (Map.Entry<String, ExamineFormulaInfo> entry : formultInfo.entrySet()) {

            StringBuilder showVal = new StringBuilder();

            // The relation dimension is read again for every formula. If it is missing, the method
            // returns without sending anything, even for entries already built.
            Object maindimension = getView().getModel().getValue("maindimension");
            if (maindimension == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin", new Object[]{}));
                return;
            }
            String[] split = maindimension.toString().split("-");
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            Dimension dimension = modelCacheHelper.getDimension(Long.parseLong(split[0]));

            if ("1".equals(showType)) {
                showVal.append(dimension.getName());
            } else if ("2".equals(showType)) {
                showVal.append(dimension.getNumber());
            } else {
                showVal.append(dimension.getName()).append(":").append(dimension.getNumber());
            }

            showVal.append('|');

            for (DynamicInfoCollection.InfoObject info : entry.getValue().getDynamicInfoCollection().getValues()) {
                // Only the first info entry of the relation dimension is shown per formula, and
                // the rest are skipped by the break.
                if (!dimension.getNumber().equals((String) info.getValueByPropName("dimNum"))) {
                    continue;
                }
                if ("1".equals(showType)) {
                    showVal.append((String) info.getValueByPropName("name"));
                } else if ("2".equals(showType)) {
                    showVal.append((String) info.getValueByPropName("number"));
                } else {
                    showVal.append((String) info.getValueByPropName("name")).append(":").append((String) info.getValueByPropName("number"));
                }
                showVal.append('|');
                break;
            }

            // This drops the final '|'. The text is "dimension|member" when a member matched, or
            // just "dimension" when no info of that dimension exists.
            String newShowVal = showVal.substring(0, showVal.length() - 1);

            sb.append(entry.getKey());
            sb.append("\",\"");
            sb.append(newShowVal);
            sb.append("\",\"");
        }

        // This trims the trailing "\",\"" left by the last entry, giving {"k1","v1","k2","v2"}.
        // That is a flat key/value pair string passed to the custom control, not a JSON object.
        // Keys and texts are not escaped, so a quote inside a name would break the format.
        sb = new StringBuilder(sb.substring(0, sb.length() - "\",\"".length()));
        sb.append("\"}");

        data.put("data", sb.toString());

        customControl.setData(data);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "confirmDimSetChoose":
                if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
                }
                break;
            // 重新构建
            case "changeDimenson":
                // For "changeDimenson", only an explicit No rolls back. Any other result,
                // including a close, rebuilds the range and formulas.
                int value = evt.getResult().getValue();
                if (value == MessageBoxResult.No.getValue()) {
                    String cacheMaindimension = getPageCache().get("maindimension");
                    String maindimension = (String) getModel().getValue("maindimension");
                    // On "No" the model value is put back to the cached relation dimension.
                    // notChange marks this setValue as a rollback, so the change handler does not
                    // ask again.
                    if (!cacheMaindimension.equals(maindimension)) {
                        notChange = true;
                        getModel().setValue("maindimension", cacheMaindimension);
                    }
                } else {
                    // --- 重新构建 ---

                    getPageCache().remove("maindimension");

                    invokeCustom(initExamineModelPojo(), getView());

                    initDimMemberTree();

                    // 重建公式文本控件
                    CustomControl custom = (CustomControl) getView().getControl("examineformultext");
                    JSONObject data = new JSONObject();
                    data.put("operate", "rebuildText");
                    // A timestamp is sent so that each rebuild carries distinct data, unlike the
                    // empty string used on a new bill.
                    data.put("data", TimeServiceHelper.getTimeStamp());
                    custom.setData(data);
                    Tab tab = getView().getControl("tabap2");
                    tab.activeTab("formlasetting");
                }
                break;
            // 确认后关闭页面
            case "barclose":
                if (MessageBoxResult.Yes.getValue() == evt.getResult().getValue()) {
                    this.getView().close();
                }
                break;
            // 其他不处理
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String groupId = (String) getView().getFormShowParameter().getCustomParam("group");
        // The group from the show parameter wins. The page cache is the fallback, and the result
        // can still be null.
        if (groupId == null) {
            groupId = getPageCache().get("groupId");
        }

        Long modelId = getModelId();
        if (modelId == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在", "BizModelSelectPlugin_2", "epm-eb-formplugin", new Object[]{}));
        }

        getModel().setValue("model", modelId);

        getView().setVisible(false, new String[]{"spreadap"});

        // The formula and range caches are reset before the controls are built, because the
        // builders below read from them.
        updataFormulaInfoCache(null);
        updateDimRangeCache(null);

        CustomControl customControl = (CustomControl) getControl("examineformultext");
        JSONObject data = new JSONObject();
        data.put("operate","rebuildText");
        data.put("data","");
        customControl.setData(data);

        // 构建业务模型下的维度列表
        buildDimList();

        // 取数范围 -> 系统维度内容列表
        initDimensionList(modelId);

        // 勾稽指标 / 勾稽公式
        initDimList(null, Long.valueOf(modelId.toString()));

        // 左侧的模板目录树
        initTree(Long.valueOf(modelId.toString()), null);

        // 右侧维度成员树
        initDimMemberTree();

        // 初始化模板页签
        initTemplate();

        // 显示模板字段
        getView().setVisible(true, "ebtemplates");
        getModel().setValue("number", "");
        getModel().setValue("group", groupId);
        getModel().setValue("mutigroup", new Object[]{groupId});
        getModel().setValue("remarkcolor", "red");

        // 初始化值
        getModel().setDataChanged(false);

        // 缓存自定义维度
        cacheUserdefinedDims();

        // This must run after "mutigroup" is set, because initExamineModelPojo reads the group ids
        // from it.
        ExamineModelPojo examineModelPojo = this.initExamineModelPojo();
        invokeCustom(examineModelPojo, getView());
    }

    /**
     * 维度的tab数据构建，
     */
    public void buildDimList() {

        getView().setVisible(false, "flexpanelap811");

        // Business model dimensions are loaded once per plugin instance and reused on later calls.
        if (bizAllDims == null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            bizAllDims = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
        }

        Page page = new Page();

        Area area = new Area("flexpanelap13");

        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("10px");
        mg.setBottom("0");
        mg.setRight("20px");
        mg.setLeft("5px");
        sl.setMargin(mg);

        // 构建动态列表
        for (Dimension info : bizAllDims) {
            String number = info.getNumber();
            String name = info.getName();
            String id = info.getId().toString();
            String membermodel = info.getMemberModel();
            // Each business model dimension becomes a text field that is not saved to the database
            // (dbIgnore). Its id, number and name are kept as user objects for later lookups.
            TextEditElement f7 = new TextEditElement(name, getControlKey(info), membermodel);
            f7.setDbIgnore(true);
            f7.addUserObject("id", id);
            f7.addUserObject("number", number);
            f7.addUserObject("displayName", number);
            f7.addUserObject("name", name);
            f7.setLabelDirection("v");
            f7.setMustInput(false);
            f7.setWidth(new LocaleString("90%"));
            f7.setStyle(sl);
            f7.setQuickAddNew(false);
            area.addElement(f7);
        }
        page.addArea(area);

        setPage(getView(),page);
        page.updatePage(getView());
    }

    /**
     * 获取维度信息：优先按数据集，其次按业务模型，否则取体系下全部维度
     *
     * @param dataSetId 数据集id
     * @param bizModel 业务模型id
     * @return 维度项列表
     */
    private List<DimensionItem> getAllDims(Long dataSetId, Long bizModel) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        //根据数据集获取维度信息
        List<Dimension> dimensionList;
        // The data set takes priority. A business model id of null or 0 falls back to every
        // dimension of the model.
        if (dataSetId != null) {
            dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        } else if (bizModel != null && bizModel != 0) {
            dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModel);
        } else {
            dimensionList = modelCacheHelper.getDimensionList();
        }

        List<DimensionItem> dimensionItems = dimensionList.stream()
                .map(d -> new DimensionItem(d.getId(), d.getName(), d.getNumber(), d.getMemberModel(), d.getSeq(),"flexpanelap13"))
                .collect(Collectors.toList());
        return dimensionItems;
    }

    /**
     * Returns the business model dimension whose field key equals key, or null if none matches.
     */
    private DimensionItem findItemByKey(String key) {
        List<DimensionItem> allDimension = getAllDims(null, getBizModelId());
        Optional<DimensionItem> optional =
                allDimension.stream().filter(d -> d.getFieldKey().equals(key)).findFirst();
        return optional.orElse(null);
    }


    /**
     * 按模板构建页签并激活
     * @param template 模板
     */
    private void handleTabs(DynamicObject template) {

        if (template == null) {
            return;
        }

        List<TabInfo> tabInfos = new ArrayList<>(16);
        String tabName = template.getString("name");
        getPageCache().put("templatetype", template.getString("templatetype"));


        TabInfo tabInfo = new TabInfo(template.getString("id"), tabName);
        tabInfo.putUserObject("templateObj", template);
        tabInfos.add(tabInfo);

        // This cannot be true here, because exactly one tab was just added.
        if (tabInfos.isEmpty()) {
            return;
        }

        TabAp tabap = new TabAp();
        tabap.setKey("tabap1");
        tabap.setName(new LocaleString("tabap1"));
        tabap.setGrow(0);

        TabManager tabManager = getTabManager();
        // The return value is not used.
        tabManager.getSelectedTabInfo();

        String tabKey = null;
        // Tabs already known to the cached manager are kept. Only new template keys are added, so
        // reopening the same template does not duplicate its page. tabKey ends as the key of the
        // last template handled.
        for (TabInfo t : tabInfos) {
            tabKey = t.getTabKey();
            TabInfo tabInfo1 = tabManager.searchTab(tabKey);
            if (tabInfo1 == null) {
                tabManager.addTabInfo(t);
            }
        }

        List<String> keys = new ArrayList<>(16);

        TabPageAp page;
        // Pages are rebuilt from every tab in the manager, not only the new one, because
        // updateControlMetadata replaces the whole tab control.
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[]{}));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("tabap1", features);

        Map<String, Object> closeMap = new HashMap<>(1);
        closeMap.put("closable", true);
        keys.forEach(key -> getView().updateControlMetadata(key, closeMap));
        getPageCache().put("tabKey", tabKey);
        tabManager.setSelectTabInfo(tabKey);

        // The manager is stored back serialized in the page cache, because plugin fields do not
        // survive between requests.
        cacheTabManager(tabManager);

        Tab reporttab = getView().getControl("tabap1");
        if (reporttab != null) {
            String tab1_lastActiveTab = getPageCache().get("tab1_lastActiveTab");
            //同一个界面刷新，激活当前tab事件
            if (StringUtil.equals(tabKey, tab1_lastActiveTab)) {
                TabSelectEvent event = new TabSelectEvent(reporttab, tabKey);
                tabSelected(event);
            } else {
                reporttab.activeTab(tabKey);
            }
        }
    }

    public void cacheTabManager(TabManager tabManager) {
        getPageCache().put("tabManager", ObjectSerialUtil.toByteSerialized(tabManager));
    }

    public TabManager getTabManager() {
        TabManager tabManager = null;
        //优先从页面缓存中获取
        String str = getPageCache().get("tabManager");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(str)) {
            tabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        }
        // A missing or undeserializable cache gives an empty manager.
        if (tabManager == null) {
            tabManager = new TabManager();
        }
        return (TabManager) tabManager;
    }

    /**
     * 有模板时按第一个模板构建页签，否则隐藏模板面板。
     */
    private void initTemplate() {

        MulBasedataDynamicObjectCollection ebtemplates = (MulBasedataDynamicObjectCollection) getModel().getValue("ebtemplates");

        // Only the first selected template is shown. Without templates the template panel is
        // hidden.
        if (ebtemplates == null || ebtemplates.size() <= 0) {
            getView().setVisible(false, "flexpanelap10");
            return;
        } else {
            DynamicObject template = ebtemplates.get(0).getDynamicObject("fbasedataid");
            handleTabs(template);
        }
    }


    private void initTree(Long modelId, TreeNode selecttreeNode) {
        //树控件
        TreeView treeview = getControl("treeviewap");
        //获取左侧的目录树
        TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(modelId, getClass().getName());

        if (root == null) {
            return;
        }
        TreeModel treeModel = new TreeModel((ITreeNode) root);
        TreeNode treeNode = treeModel.buildEntryTree(treeview);

        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity",
                "id,name,templatecatalog",
                new QFilter("model", "=", modelId).and("isreadonly", "!=", "1").and("dataset.businessmodel" +
                        ".id", "=", getBizModelId()).toArray());
        HashMap<String, List<TreeNode>> maps = new HashMap<>();
        for (DynamicObject dyn : query) {
            List<TreeNode> templates = maps.get(dyn.getString("templatecatalog"));
            if (templates == null) {
                templates = new ArrayList<>(16);
                maps.put(dyn.getString("templatecatalog"), templates);
            }
            TreeNode treeNode1 = new TreeNode();
            treeNode1.setData(dyn);
            treeNode1.setText(dyn.getString("name"));
            treeNode1.setId(dyn.getString("id"));
            treeNode1.setParentid(dyn.getString("templatecatalog"));
            templates.add(treeNode1);
        }

        // Templates whose catalog node is not found in the tree are silently dropped.
        for (Map.Entry<String, List<TreeNode>> entry : maps.entrySet()) {
            TreeNode treeNode1 = treeNode.getTreeNode(entry.getKey());
            if (treeNode1 != null) {
                treeNode1.addChildren(entry.getValue());
            }
        }

        //缓存处理
        getPageCache().put("treeviewapCacheKey", SerializationUtils.toJsonString(treeNode));
        // Cached search state is cleared so that a search started on the previous tree does not
        // point at stale nodes.
        TreeSearchUtil.clearSearchPageCache(getPageCache(),
                new TreeSearchUtil.TreeSearchParam("treeviewap", "treeviewapCacheKey", "treeviewapList",
                        "treeviewapFocus", "treeviewapOldNodeCache"));
        // 缓存左侧的目录树
        treeModel.cache2page(getPageCache());

        // 聚焦
        if (selecttreeNode == null) {
            treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));
        } else {
            treeview.focusNode(selecttreeNode);
        }
    }

    /**
     * 构建勾稽模型：默认取数范围维度（非勾稽关系维度的度量、科目）及所属勾稽组
     * @return ExamineModelPojo
     */
    private ExamineModelPojo initExamineModelPojo() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        ExamineModelPojo examineModelPojo = new ExamineModelPojo();
        examineModelPojo.setRemarkColor("red");
        examineModelPojo.setShowType("1");

        List<ExamineRangePojo> examineDimensionExamineRangePojoList = new ArrayList<>();
        examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);

        String mainDimensionNumber = getMainDimensionNumber();
        // Metric and account become default range dimensions unless either of them is itself the
        // relation dimension. Metric defaults to the single member "Money".
        if (!SysDimensionEnum.Metric.getNumber().equals(mainDimensionNumber)) {
            examineDimensionExamineRangePojoList.add(LambdaUtils.get(() -> {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                examineRangePojo.setNameString(SysDimensionEnum.Metric.getChineseName());
                examineRangePojo.setNumberString(SysDimensionEnum.Metric.getNumber());
                List<MemberCondition> memberConditionList = new ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(memberConditionList);
                memberConditionList.add(LambdaUtils.get(() -> {
                    MemberCondition memberCondition = new MemberCondition();
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), "Money");
                    // If "Money" is missing from the model, an empty condition is still added.
                    if (member != null) {
                        memberCondition.setId(member.getId().toString());
                        memberCondition.setName(member.getName());
                        memberCondition.setNumber(member.getNumber());
                        memberCondition.setRange(String.valueOf(RangeEnum.ONLY.getIndex()));
                    }
                    return memberCondition;
                }));
                return examineRangePojo;
            }));
        }
        if (!SysDimensionEnum.Account.getNumber().equals(mainDimensionNumber)) {
            examineDimensionExamineRangePojoList.add(LambdaUtils.get(() -> {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                examineRangePojo.setNameString(SysDimensionEnum.Account.getChineseName());
                examineRangePojo.setNumberString(SysDimensionEnum.Account.getNumber());
                List<MemberCondition> memberConditionList = new ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(memberConditionList);
                return examineRangePojo;
            }));
        }

        DynamicObjectCollection rows = (DynamicObjectCollection) getModel().getValue("mutigroup");
        // Every group row must reference a base data object, otherwise getDynamicObject returns
        // null and this throws.
        Set<Long> ids = rows.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        Set<ExamineGroup> examineGroups = ExamineServiceImpl.getInstance().listExamineGroupByIds(getModelId(), ids);
        examineModelPojo.setExamineGroupExamineRangePojoList(examineGroups);

        return examineModelPojo;
    }
}
