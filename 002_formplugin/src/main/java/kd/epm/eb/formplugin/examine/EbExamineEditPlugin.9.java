package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin
        implements BeforeF7SelectListener, DynamicPage,
        IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, Serializable {

    /**
     * Builds the account tree under rootTreeNode as one node per data set of the business model,
     * with that data set's account members nested beneath it. If bizModelIdLong is null or 0, or
     * the root has no children, both maps stay empty. The query then returns no rows and the
     * method adds nothing.
     */
    private void buildAccountTree(TreeNode rootTreeNode, Long bizModelIdLong, Member rootAccountMember) {
        //key 数据集ID，value 数据集下成员集合
        Map<Long, List<Member>> dataSetMemberMap = new HashMap<>(16);
        //key 数据集ID，value 数据集下最小成员顺序号
        Map<Long, Integer> dataSetIdMinMemberSeqMap = new HashMap<>(16);
        if (bizModelIdLong != null && !bizModelIdLong.equals(0L)
                && rootAccountMember.getChildren() != null) {
            List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            for (Member member : rootAccountMember.getChildren()) {
                // Children whose data set does not belong to the business model are left out of
                // the tree entirely.
                if (!dataSetIdLongList.contains(member.getDatasetId())) {
                    continue;
                }
                dataSetMemberMap.computeIfAbsent(member.getDatasetId(), k -> new ArrayList<>(16)).add(member);
                Integer minMemberSeqInteger = dataSetIdMinMemberSeqMap.get(member.getDatasetId());
                // Keeps the smallest seq seen for each data set. On a tie the first value stays.
                // For example, members with seq 5, 2 and 7 leave 2, which later decides where that
                // data set node sits.
                if (minMemberSeqInteger != null && minMemberSeqInteger <= member.getSeq()) {
                    continue;
                }
                dataSetIdMinMemberSeqMap.put(member.getDatasetId(), member.getSeq());
            }
        }
        String selectFieldArrayString = "id,name,number";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getdataset", "eb_dataset",
                selectFieldArrayString, new QFilter("id", "in", dataSetMemberMap.keySet()).toArray(), null)) {
            // Rows are keyed by the id column as a string, so lookups below must convert the Long
            // id with ObjUtils.getString.
            Map<String, Map<String, Object>> columnMap = DbUtils.getColumnMap(dataSet, selectFieldArrayString, "id");
            if (MapUtils.isEmpty(columnMap)) {
                return;
            }
            //按成员顺序号排序得到数据集ID集合
            List<Long> dataSetIdLongList = dataSetIdMinMemberSeqMap.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            //新报表时根节点名称显示为 ”科目编码 科目名称“
            String rootNodeText = isNewEbForm() ? SysDimensionEnum.Account.getNumber() + " "
                    + SysDimensionEnum.Account.getChineseName() : null;
            for (Long dataSetIdLong : dataSetIdLongList) {
                Map<String, Object> map = columnMap.get(ObjUtils.getString(dataSetIdLong));
                // The "_D" suffix keeps data set node ids apart from member node ids, which are
                // bare numeric ids.
                TreeNode dataSetTreeNode = new TreeNode(rootTreeNode.getId(), dataSetIdLong + "_D",
                        rootNodeText == null ? ObjUtils.getString(map.get("name")) : rootNodeText);
                dataSetTreeNode.setIsOpened(true);
                rootTreeNode.addChild(dataSetTreeNode);
                List<Member> memberList = dataSetMemberMap.get(dataSetIdLong);
                if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberList)) {
                    continue;
                }
                //成员先按照顺序号排序
                memberList = memberList.stream()
                        .sorted(Comparator.comparing(BaseCache::getSeq))
                        .collect(Collectors.toList());
                for (Member member : memberList) {
                    dataSetTreeNode.addChild(buildTreeNode(member, dataSetIdLong.toString()));
                }
            }
        }
    }

    /**
     * Recursively turns a member and all its descendants into tree nodes. Each child's parent id
     * is the id of the node just created, which is the member id as a string. Node text is "number
     * name".
     */
    private TreeNode buildTreeNode(Member parentMember, String parentIdString) {
        TreeNode treeNode = new TreeNode(parentIdString, String.valueOf(parentMember.getId()),
                parentMember.getNumber() + " " + parentMember.getName());
        List<Member> memberList = parentMember.getChildren();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberList)) {
            return treeNode;
        }
        //成员先按照顺序号排序
        memberList = memberList.stream()
                .sorted(Comparator.comparing(BaseCache::getSeq))
                .collect(Collectors.toList());
        for (Member member : memberList) {
            treeNode.addChild(buildTreeNode(member, treeNode.getId()));
        }
        return treeNode;
    }

    /**
     * 增加维度选择按钮回调
     *
     * @param evt
     */
    private void addDimensionCallBack(ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (returnData != null && returnData.size() > 0) {
            // The pojo is rebuilt from its JSON in the page cache. The additions only reach the
            // page through invokeCustom below.
            String examineModelPojoString = (String) this.getPageCache().get("examineModelPojo");
            ExamineModelPojo examineModelPojo = (ExamineModelPojo) JsonUtils.readValue(examineModelPojoString,
                    ExamineModelPojo.class);
            List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo
                    .getExamineDimensionExamineRangePojoList();
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            for (ListSelectedRow selectedRow : returnData) {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                Dimension dimension = modelCacheHelper
                        .getDimension(Long.valueOf(Long.parseLong(selectedRow.getPrimaryKeyValue().toString())));
                if (dimension == null)
                    continue;
                examineRangePojo.setNameString(dimension.getName());
                examineRangePojo.setNumberString(dimension.getNumber());
                List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                examineDimensionExamineRangePojoList.add(examineRangePojo);
            }
            invokeCustom(examineModelPojo, this.getView());
        }
    }

    /**
     * 维度范围F7选择回调
     *
     * @param evt
     */

    private void clickExamineRangeCallBack(ClosedCallBackEvent evt) {
        String dimNumber = (String) this.getPageCache().get("dimNumber");
        long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("businessmodel");
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(Long.valueOf(bizModelId), "eb_businessmodel");
        List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream()
                .filter(p -> dimNumber.equalsIgnoreCase(p.getDynamicObject("dimension").getString("number")))
                .map(p -> p.getLong("view_id")).collect(Collectors.toList());
        // The view id is that of the first view entry bound to this dimension, or 0 when the
        // business model binds none.
        Long viewid = Long.valueOf(0);
        if (views.size() > 0) {
            viewid = views.get(0);
        }
        String examineModelPojoString = (String) this.getPageCache().get("examineModelPojo");
        ExamineModelPojo examineModelPojo = (ExamineModelPojo) JsonUtils.readValue(examineModelPojoString,
                ExamineModelPojo.class);
        if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            closeCallBackMetricSel(examineModelPojo, evt);
        } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            closeCallBackOrgSel(examineModelPojo, evt);
        } else {
            closeCallBackOtherDimSel(dimNumber, examineModelPojo, evt);
        }
    }

    /**
     * Writes the picked entity members into the range field named by the part of key before the
     * first "_". It also stores them on the matching dimension in the range cache.
     */
    private void fillDataToOrgEntry(ClosedCallBackEvent evt, String key) {
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData != null && returnData.size() > 0) {
            long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("businessmodel");
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(Long.valueOf(bizModelId), "eb_businessmodel");
            List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream()
                    .filter(p -> SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(p.getDynamicObject("dimension").getString("number")))
                    .map(p -> p.getLong("view_id")).collect(Collectors.toList());
            // The view id is that of the first entity view entry, or 0 when none is bound. Members
            // are resolved inside this view.
            Long viewid = Long.valueOf(0);
            if (views.size() > 0) {
                viewid = views.get(0);
            }
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

            Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());

            // Entries are "memberId_scope". The linked set drops a member picked twice with the
            // same scope and keeps the pick order.
            Set<String> valueSet = new LinkedHashSet<>(16);
            for (DynamicObject returnDatum : returnData) {
                String scope = returnDatum.getString("scope");
                // A property pick is expanded into every entity member holding that property
                // value. Members absent from the chosen view are skipped.
                if (RangeF7PropertyCataEnum.Property.getIndex().equals(returnDatum.getString("type"))) {
                    // 属性
                    MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
                    long relationId = returnDatum.getLong("mid");
                    List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(), Long.valueOf(relationId));
                    if (CollectionUtils.isNotEmpty(members)) {
                        for (Member member : members) {
                            Member dimensionMember = dimension.getMember(viewid, member.getNumber());
                            if (dimensionMember == null) {
                                continue;
                            }
                            valueSet.add(dimensionMember.getId() + "_" + scope);
                        }
                    }
                } else {
                    valueSet.add(returnDatum.getString("memberid") + "_" + scope);
                }
            }
            DynamicInfoCollection memberInfo = new DynamicInfoCollection(
                    ResManager.loadKDString("范围维度成员", "EbExamineEditPlugin_1", "epm-eb-formplugin", new Object[0]),
                    new String[]{"id", "number", "name", "pid", "scope"});
            StringBuilder sb = new StringBuilder();
            for (String s : valueSet) {
                String[] split = s.split("_");
                // Only entries of exactly two parts are used.
                if (split.length == 2) {
                    String id = split[0];
                    int scope = Integer.parseInt(split[1]);
                    String pid = "";
                    Member member = dimension.getMember(Long.valueOf(Long.parseLong(id)));
                    String number = member.getNumber();
                    String name = member.getName();
                    memberInfo.addInfo(new Object[]{id, number, name, pid, scope});
                    // A scope of ONLY shows the bare name. Any other scope shows the name followed
                    // by the scope's range name.
                    if (RangeEnum.ONLY.getIndex() == scope) {
                        sb.append(name).append(',');
                    } else {
                        sb.append(name).append(ResManager.loadKDString("的", "EbExamineEditPlugin_13", "epm-eb-formplugin", new Object[0]))
                                .append(RangeEnum.getRangeByVal(scope).getName()).append(',');
                    }
                }
            }
            if (sb.length() > 0) {
                // Drops the trailing comma left by the loop.
                sb.setLength(sb.length() - 1);
            }
            this.getModel().setValue(key.split("_")[0], sb.toString());
            DynamicInfoCollection dimInfo = this.getDimRangeInfo();
            DynamicInfoCollection.InfoObject dim = dimInfo.getInfoByOneProp("showCtrlKey", key.split("_")[0]);
            if (dim != null) {
                // An empty result is stored as null rather than as an empty collection.
                if (memberInfo.isEmpty()) {
                    memberInfo = null;
                }
                dim.setValueByPropName("members", memberInfo);

                this.updateDimRangeCache(dimInfo);
            }
        }
    }

    /**
     * Builds the display text "dimension|member" for the formula control and saves the member info
     * under a formula key. showType "1", or no value, shows names, "2" shows numbers, and anything
     * else shows "name:number".
     */
    private void newDealFormulaMembBackInfo(DynamicInfoCollection formulaMemberInfo, String backKey) {
        String showType = StringUtils.isEmpty(this.getPageCache().get("showType")) ? "1"
                : this.getPageCache().get("showType");
        StringBuilder showVal = new StringBuilder();
        // 处理内容范围维度成员 目前暂支持单个维度取值
        Object maindimension = this.getView().getModel().getValue("maindimension");
        if (maindimension == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        // maindimension is read as "dimensionId-..."; only the part before the first '-' is used
        // as the dimension id.
        String[] split = maindimension.toString().split("-");
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(Long.parseLong(split[0])));
        if ("1".equals(showType)) {
            showVal.append(dimension.getName());
        } else if ("2".equals(showType)) {
            showVal.append(dimension.getNumber());
        } else {
            showVal.append(dimension.getName()).append(":").append(dimension.getNumber());
        }
        showVal.append('|');
        // Only the first member info of the main dimension is appended. Infos of other dimensions
        // are ignored.
        for (DynamicInfoCollection.InfoObject info : formulaMemberInfo.getValues()) {
            if (!dimension.getNumber().equals((String) info.getValueByPropName("dimNum"))) {
                continue;
            }
            if ("1".equals(showType)) {
                showVal.append((String) info.getValueByPropName("name"));
            } else if ("2".equals(showType)) {
                showVal.append((String) info.getValueByPropName("number"));
            } else {
                showVal.append((String) info.getValueByPropName("name")).append(":")
                        .append((String) info.getValueByPropName("number"));
            }
            showVal.append('|');
            break;
        }
        if (showVal.length() != 0) {
            CustomControl customControl = this.getView().getControl("examineformultext");
            // A new formula gets a time-based key. Editing reuses the key cached as
            // currentmemberkey, so the existing entry is overwritten and not duplicated.
            String memberKey = "formult" + System.currentTimeMillis();
            Map<String, ExamineFormulaInfo> formultInfo = getFormulaInfo();
            // Strips the final '|' separator.
            String newShowVal = showVal.substring(0, showVal.length() - 1);
            if (backKey.equals("formulaEdit")) {
                memberKey = (String) this.getPageCache().get("currentmemberkey");
                JSONObject data = new JSONObject();
                data.put("operate", "updateText");
                StringBuilder sb = new StringBuilder();
                sb.append("{\"");
                sb.append(memberKey);
                sb.append("\",\"").append(newShowVal).append("\"}");
                data.put("data", sb.toString());
                customControl.setData(data);
            } else {
                customControl.setData(packAddText(memberKey, newShowVal));
            }
            formulaMemberInfo.setName(newShowVal);
            ExamineFormulaInfo examineFormulaInfo = new ExamineFormulaInfo();
            examineFormulaInfo.setDynamicInfoCollection(formulaMemberInfo);
            formultInfo.put(memberKey, examineFormulaInfo);
            updataFormulaInfoCache(formultInfo);
            // Flags the page as changed.
            getPageCache().put("datachange", "true");
        } else {
            throw new KDBizException(ResManager.loadKDString("成员信息返回出错",
                    "EbExamineEditPlugin_18", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 该方法主要是将需要向customControl传值的内容封装成对应格式json对象
     */
    public static Object packAddText(String key, String text) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append(key);
        sb.append("\",\"");
        sb.append(text);
        sb.append("\"}");
        JSONObject data = new JSONObject();
        data.put("operate", "addText");
        data.put("data", sb.toString());
        return data;
    }

    /**
     * 返回模型ID，优先读取页面缓存
     */
    @Override
    public Long getModelId() {
        // The model id is read from the custom parameter "model" on the first call and then kept
        // as a string in the page cache. Later calls parse the cached value.
        Long modelId = Long.valueOf(0L);
        String modelIdString = (String) this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelIdString)) {
            modelId = Long.parseLong(PluginUtils.getCustomParams(getView(), "model").toString());
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            return modelId;
        } else {
            return Long.parseLong(modelIdString);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (tabKey == null)
            return;
        // On tabap1 the tab key is a template id. Type "1" templates open as a dynamic template
        // and type "4" as a preview. Other types, unknown tabs and deleted templates do nothing.
        if ("tabap1".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
            // Remembers the last active template tab.
            getPageCache().put("tab1_lastActiveTab", tabKey);
            getTabManager().getSelectedTabInfo();
            getTabManager().setSelectTabInfo(tabKey);
            TabInfo tabInfo = getTabManager().searchTab(tabKey);
            if (tabInfo != null) {
                DynamicObject dyna = BusinessDataServiceHelper.loadSingle(tabKey,
                        "eb_templateentity");
                if (dyna == null) {
                    return;
                }
                if ("1".equals(dyna.getString("templatetype"))) {
                    showDynaTemplate(dyna);
                } else if ("4".equals(dyna.getString("templatetype"))) {
                    showPreviewForm(dyna);
                }
            }
        } else if ("tabap".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
            // 关联模板树
            if ("relatetemplate".equals(tabKey)) {
                initRelationTempateTree();
            } else if ("selecttemplate".equals(tabKey)) {
                initTree(this.getModelId(), null);
            }
        }
    }

    /**
     * Rebuilds the related-template tree: a root with id "0" and one child per template. Children
     * come both from the ebtemplates field and from saved formulas that carry a template id.
     * getTreeNode keeps a template from appearing twice.
     */
    private void initRelationTempateTree() {
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setParentid("");
        root.setText("test");
        Map<String, Object> data = new HashMap<String, Object>(16);
        data.put("id", root.getId());
        data.put("name", root.getText());
        data.put("level", "1");
        root.setData(data);

        MulBasedataDynamicObjectCollection ebtemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("ebtemplates");
        if (ebtemplates != null) {
            for (DynamicObject dynamicObject : ebtemplates) {
                TreeNode treeNode = root.getTreeNode(dynamicObject.getDynamicObject("fbasedataid").getString("id"));
                if (treeNode == null) {
                    treeNode = new TreeNode();
                    treeNode.setParentid(root.getId());
                    treeNode.setId(dynamicObject.getDynamicObject("fbasedataid").getString("id"));
                    treeNode.setText(dynamicObject.getDynamicObject("fbasedataid").getString("name"));
                    Map<String, Object> nodeData = new HashMap<String, Object>(16);
                    nodeData.put("id", treeNode.getId());
                    nodeData.put("name", treeNode.getText());
                    nodeData.put("level", "2");
                    treeNode.setData(nodeData);
                    root.addChild(treeNode);
                }
            }
        }

        Map<String, ExamineFormulaInfo> examineFormulaInfoMap = getFormulaInfo();
        if (examineFormulaInfoMap != null) {
            for (ExamineFormulaInfo examineFormulaInfo : examineFormulaInfoMap.values()) {
                if (examineFormulaInfo.getTemplateId() == null) {
                    continue;
                }
                TreeNode treeNode = root.getTreeNode(examineFormulaInfo.getTemplateId().toString());
                if (treeNode == null) {
                    treeNode = new TreeNode();
                    treeNode.setParentid(root.getId());
                    treeNode.setId(examineFormulaInfo.getTemplateId().toString());
                    treeNode.setText(examineFormulaInfo.getTemplateName());
                    Map<String, Object> nodeData = new HashMap<String, Object>(16);
                    nodeData.put("id", treeNode.getId());
                    nodeData.put("name", treeNode.getText());
                    nodeData.put("level", "2");
                    treeNode.setData(nodeData);
                    root.addChild(treeNode);
                }
            }
        }
        // The tree is also cached as JSON under treeviewapCacheKey1 so it can be restored from the
        // page cache.
        this.getPageCache().put("treeviewapCacheKey1", SerializationUtils.toJsonString(root));
        TreeView tree = this.getView().getControl("treeviewap1");

        // Clears the control before adding, so repeated tab switches do not stack copies of the
        // tree.
        tree.deleteAllNodes();
        tree.addNode(root);
        // 选中根节点
        tree.focusNode(root);
        // 展开根节点
        tree.expand(root.getId());
        // The root and every template node are expanded. Templates have no children, so the whole
        // tree is shown.
        if (root.getChildren() != null) {
            for (TreeNode treeNode : root.getChildren()) {
                tree.expand(treeNode.getId());
            }
        }
    }
}
