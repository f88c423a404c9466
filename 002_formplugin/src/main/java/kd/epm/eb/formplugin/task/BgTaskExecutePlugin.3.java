package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener
        , IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage {
    private AbstractReportPlugin abstractReportPlugin = null;
   private void loadReport(TreeNode node) {
        if (node == null) {
            return;
        }
        Long tempId = IDUtils.toLong(getPageCache().get("current_rpt"));
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,dataset.businessmodel,isreadonly," +
                "isrelation,dimrelationinfo2,data,dimmemdefaultdisplaytype,floatcalculate,varbaseforeb";
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields,
                new QFilter("id", "=", tempId).toArray());

        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model_id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog_id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset_id"));
        // Boolean flags are cached and passed on as the strings "1" and "0".
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));
        DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        List<Long> dimRelations = dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        getPageCache().put("varbaseforeb", dyna.getString("varbaseforeb"));
        Long busModelId = dyna.getLong("dataset.businessmodel_id");
        templateBaseInfo.setBizModel(busModelId);

        // 组装模板模型
        ITemplateModel templateModel = null;
        String data = dyna.getString("data");
        if (!StringUtils.isEmpty(data)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }
        templateModel.setTemplateBaseInfo(templateBaseInfo);

        // 校验模板的行列分区
        if (templateBaseInfo.getTemplatetype() == 1 && (templateModel.getPartitionSetting() == null || templateModel.getPartitionSetting().getColPartition().size() == 0 || templateModel.getPartitionSetting().getRowPartition().size() == 0)) {
            throw new KDBizException(ResManager.loadKDString("模板未设置行分区或者列分区，不可打开报表。", "BgTaskExecutePlugin_3", "epm-eb-formplugin", new Object[0]));
        }

        getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        getPageCache().put("isreadonly", templateBaseInfo.getIsReadOnly());
        // Holds the raw stored JSON, which is empty when the model was built from the factory
        // defaults above.
        getPageCache().put("TemplateModel", data);
      String taskListIds = getPageCache().get("current_taskp");
      DynamicObject tasklist = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(taskListIds), "eb_tasklist", "year, version, datatype");
      Long year = tasklist.getLong("year.id");
      // Holds the task list's year id, not a period number.
      getPageCache().put("CURRENT_PERIOD", String.valueOf(year));

      /*
       * 如果存在Tab页签,则激活现有的Tab页签
       * 否则创建新的Tab页签
       */
        TabManager tabManager = getTaskTabManager();
        // This lookup has to run before handleTab, which adds the tab. Otherwise isFirstOpen would
        // always be false and the virtual report process would never be reset.
        TabInfo tabInfo = tabManager.searchTab(node.getId());

        boolean isFirstOpen = false;
        if (tabInfo == null) {
            /*
             * 每次打开新页签，把插件强制恢复默认状态
             */
            isFirstOpen = true;
            // Only a newly opened tab resets the virtual report process. Switching back to an
            // existing tab keeps its state.
            cleanVirtualReportProcess();
        }
        Map<String, Long> defaultDimMember = getDefaultFromCustomParam();
        if (defaultDimMember == null) {
            defaultDimMember = BgTaskExecuteHelper.getUserSelectF7FromCache(getView());
        }

        //判断是否有对应的entity维度权限，有则赋值为有权限的组织；无则保持默认组织
        Long hasPermOrg = getHasPermOrg(busModelId, isFirstOpen);
        // For approve bills the Entity default is always overwritten, even with a null org. In
        // other cases it is kept unless a permitted org was found.
        if (isApproveBill() || IDUtils.isNotNull(hasPermOrg)) {
            defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), hasPermOrg);
        }

        handleTab(node);

        // Values from the custom parameter or the user cache take precedence. The task list's data
        // type and version only fill the keys that are missing.
        if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber()) || !defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())) {
            DynamicObject taskP = BusinessDataServiceHelper.loadSingle(getPageCache().get("current_taskp"), "eb_tasklist", "datatype.id, datatype.number, version.id, version.number");
            if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
            }
            if (!defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
            }
        }

        String orgNumber = "";
        String orgLongNumber = "";
        String orgViewId = "";
        if (node.getData() != null) {
            // Node data is expected to be a HashMap of strings, and any other type fails the cast.
            // A missing key leaves an empty string for that entity field.
            HashMap<String, String> dataMap = (HashMap<String, String>) node.getData();
            if (dataMap.containsKey("orgViewId")) {
                orgViewId = dataMap.get("orgViewId");
            }
            if (dataMap.containsKey("orgNumber")) {
                orgNumber = dataMap.get("orgNumber");
            }
            if (dataMap.containsKey("orgLongNumber")) {
                orgLongNumber = dataMap.get("orgLongNumber");
            }
        }

        Map<String, QFilter> extraFilters = new HashMap<>(16);
        extraFilters.put(SysDimensionEnum.Entity.getNumber(), this.setEntityFilter());
        // Account members are limited to the dataset of the template being opened.
        extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=", templateBaseInfo.getDatasetID()));
        //报表插件调用
        if (abstractReportPlugin == null) {
            initReportPlugin(String.valueOf(templateBaseInfo.getTemplatetype()));
        } else {
            abstractReportPlugin.setProcessId(IDUtils.toLong(getPageCache().get("current_report_id")));
        }
        getReportProcessPlugin().setTaskProcessId(IDUtils.toLong(getPageCache().get("current_processid")));
        getReportProcessPlugin().setExtraQfilter(extraFilters);
        getReportProcessPlugin().setDefaultDimMember(defaultDimMember);
        getReportProcessPlugin().setCurrentEntityNumber(orgNumber);
        getReportProcessPlugin().setCurrentEntityLongNumber(orgLongNumber);
        getReportProcessPlugin().setCurrentEntityViewId(orgViewId);
        getReportProcessPlugin().setTemplateModel(null);
        getReportProcessPlugin().afterCreateNewData(null);
    }

    /**
     * 获取默认选中org
     * 取缓存的组织；若为无权限组织，则取其下级中第一个有权限且在模板组织范围内的组织
     *
     * @param busModelId
     * @param isFirstOpen
     * @return
     */
    private Long getHasPermOrg(Long busModelId, boolean isFirstOpen) {
        //默认全局 orgid缓存
        Long orgid = IDUtils.toLong(BgTaskExecuteHelper.getUserSelectF7FromCache(getView(), SysDimensionEnum.Entity.getNumber(), isFirstOpen));
        QFilter orgFilter = new QFilter("id", "=", orgid);
        orgFilter.and("model", "=", getModelId());
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", "id, number, longnumber", orgFilter.toArray());
        // When the cached org is not a member of this model, its id is returned unchecked. It may
        // still be null.
        if (org == null) {
            return orgid;
        }
        //判断是否是非权限公司
        boolean isNopermOrg = BgTaskExecuteHelper.isNopermOrg(getModelId(), busModelId, org.getString("number"));
        if (isNopermOrg) {
            // Cleared up front so that null is returned when no descendant passes both checks,
            // rather than the org without permission.
            orgid = null;
            //查询下级节点
            QFilter qFilter = new QFilter("longnumber", "like", org.getString("longnumber") + "!%");
            qFilter.and("model", "=", getModelId());
            DynamicObject[] orgs = BusinessDataServiceHelper.load("epm_entitymembertree", "id,number,longnumber", qFilter.toArray());
            if(ArrayUtils.isEmpty(orgs)) {
                return null;
            }
            //获取模板的组织范围
            Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
            Long processId = IDUtils.toLong(getPageCache().get("current_processid"));
            Set<Long> tmplOrgs = TemplateModelHelper.parseOrgIdRange(getModelId(), templateId, processId, ProcessTypeEnum.TASK);

            //获取用户实体无权限数据
            boolean isHasRootPerm= MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(),getModelId());
            // A user with root permission gets a null set, which the loop below reads as "no
            // member excluded".
            Set<String> noPermOrgs = isHasRootPerm ? null:
                    MemberPermCacheServiceHelper.build(null, getModelId(), busModelId, new String[]{SysDimensionEnum.Entity.getNumber()})
                            .getNopermMems(SysDimensionEnum.Entity.getNumber());
            //返回第一个有权限的下级节点
            for(DynamicObject d:orgs) {
                if(noPermOrgs == null || !noPermOrgs.contains(d.getString("number"))) {
                    // An empty or null template org range puts no limit on the descendants.
                    if(CollectionUtils.isEmpty(tmplOrgs) || (tmplOrgs.contains(d.getLong("id")))) {
                        orgid = d.getLong("id");
                        break;
                    }
                }
            }
        }
        return orgid;
    }

    private void checkPermDataTypeAndVersion(Long busModelId, ITemplateModel templateModel, String dataTypeMemNumber, String versionMemNumber) {
    }

    private void handleTab(TreeNode node) {
        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);
        //显示页签看tabMap的key值是否已经放入缓存中
        TabManager tabManager = getTaskTabManager();
        String key = node.getId();
        TabInfo tabInfo = tabManager.searchTab(key);
        if (tabInfo == null) {
            // Read-only pages get an analysis prefix on the tab title. The title is fixed when the
            // tab is first created.
            String tabName = isReadonly() ? ResManager.loadResFormat(" 报表分析:%1", "RptPluginCommonLogic_1", "epm-eb-formplugin", node.getText()) : node.getText();
            tabInfo = new TabInfo(key, tabName);
            tabManager.addTabInfo(tabInfo);
        }
        tabManager.setSelectTabInfo(key);
        Tab reporttab = this.getControl("reporttab");
        reporttab.activeTab(key);

        // The whole tab control is rebuilt from every tab the manager holds, not just the new one.
        // Each page is then marked closable one by one.
        List<String> keys = new ArrayList<>(16);
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }

        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("reporttab", features);
        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", Boolean.TRUE);
        keys.forEach(key1 -> getView().updateControlMetadata(key1, closeMap));

        // The manager is written back after the select and add steps, so the next request sees the
        // new tab and selection.
        cacheTaskTabManager();
    }

    private void setItemvisible(boolean isVisible, String... items) {
        getView().setVisible(isVisible, items);
    }

    private String[] enableToolbarItemList() {
        return new String[]{"btn_save", "btn_commit", "btn_calculate", "btn_dataunit"};
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if ("year".equals(name)) {
            Long modelId = getModelId();
            // A model id of 0 means no model has been chosen yet, which is the default that
            // getModelId returns.
            if (modelId == 0) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "BgTaskExecutePlugin_88", "epm-eb-formplugin", new Object[0]));
            }

            Set<Long> ids = new HashSet<>(16);
            String yearIds = (String) this.getView().getPageCache().get("yearIds");
            if (StringUtils.isNotEmpty(yearIds)) {
                // The year ids are cached as a Base64-serialized Set<Long>. Without that entry the
                // F7 is filtered to an empty id set.
                ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(yearIds);
            }

            MemberF7Parameter f7Param = NewF7Utils.singleF7(
                    modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber()),
                    ListSelectedRow.class.getName()
            );
            f7Param.addCustomFilter(new QFilter("id", "in", ids));
            NewF7Utils.openF7(e, f7Param);
        } else {
            RptPluginCommonLogic.getInstance(this).beforeF7Select(e);
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        if (controlKey.equals("spreadf7")) {

            return getPageCache().get("spreadf7_dimNumber");
        } else if ("year".equals(controlKey)) {
            // The year control always maps to the BudgetPeriod dimension, to match the F7 opened
            // in beforeF7Select.
            return "BudgetPeriod";
        }
        return BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), controlKey);
    }

    public Set<Long> getModelIdsByTasks() {
        QFBuilder qb = new QFBuilder();
        filterCurrentUser(qb);
        Set<Long> modelIds = new HashSet<>(16);
        // try-with-resources closes the DataSet even if reading a row throws. Duplicate models
        // across task processes collapse in the set.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_taskprocess",
                "task.tasklist.model as model", qb.toArray(), null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    modelIds.add(row.getLong("model"));
                }
            }
        }
        return modelIds;
    }

    /**
     * 0 means not yet resolved. It is not cached, so every call looks at the page cache again
     * until a non-zero id appears.
     */
    private Long modelId = 0L;

    @Override
    public Long getModelId() {
        if (modelId != 0L) {
            return modelId;
        }
        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        // An empty value or "0" in the page cache leaves the field at 0 instead of storing it.
        if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
            modelId = Long.parseLong(modelIdStr);
        }
        return modelId;
    }

    public void cacheModelId(Long modelId) {
        // Written to the page cache as well as the field, because the field only lives as long as
        // this plugin instance.
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        this.modelId = modelId;
    }

    @Override
    public Long getUserId() {
        return UserUtils.getUserId();
    }

    public String getUserRole() {
        return (String) getView().getFormShowParameter().getCustomParam("role");
    }

    @Override
    public String getBizAppId() {
        return "bgm";
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        checkPermission(this.getView(),evt.getItemKey());
        // The exit items are exempt from the admin-mode check, so the page can still be left while
        // in admin mode.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("exit1","exit"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof Control) {
            checkPermission(this.getView(),((Control) evt.getSource()).getKey());
        }

        // Model switching and the report tree panel toggle are exempt from the admin-mode check.
        AdminModelUtil.checkAdminModeBeforeClick(evt, getModelId(), getView(), Sets.newHashSet("modelswitch","treepanelswitchrpt"));
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

}
