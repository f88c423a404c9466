package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements
        SearchEnterListener,
        TabSelectListener,
        BeforeF7SelectListener,
        AfterF7SelectListener,
        ClickListener,
        ItemClickListener,
        TreeNodeClickListener,
        IReportBySchemePlugin,
        EbMembPerm,
        IRptMutexSupport,
        FilterContainerInitListener,
        EntryGridBindDataListener,
        MainPage {

    private void buildTemplateTree() {
        TreeView treeView = this.getControl("templatetree");
        treeView.deleteAllNodes();
        this.deleteAllNodeInCache("templatetab");

        TreeNode catalogRootNode = buildTemplateNodes();
        if (catalogRootNode == null) {
            return;
        }
        treeView.updateNode(catalogRootNode);
        treeView.addNode(catalogRootNode);
        treeView.expand(catalogRootNode.getId());
        // Insertion order matters here. cacheAllNode fills the map depth-first, so the loop below
        // meets catalogs top-down and stops at the first template.
        Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        this.setTemplateTreeNodesCacheMap(treeNodeMap);
        this.getPageCache().put("templatetree", SerializationUtils.toJsonString(catalogRootNode));

        List<TreeNode> children = catalogRootNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            // Catalogs passed on the way are expanded. The first node without data, a template, is
            // focused, and the walk stops there.
            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {

                TreeNode value = entry.getValue();
                Object data = value.getData();
                if (data == null) {
                    //数据节点是第一个叶子节点
                    treeView.focusNode(value);
                    treeView.expand(value.getId());
                    break;
                }
                treeView.expand(value.getId());
            }
        } else {
            treeView.focusNode(catalogRootNode);
            treeView.expand(catalogRootNode.getId());
        }
        // The template tab has no export or batch import. Both are disabled and hidden.
        if (this.getCurrentTab().equals("templatetab")) {
            this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
            this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
        }
    }

    private void rebuildTemplateTreeNodeCache() {
        String templateRootNodeStr = this.getPageCache().get("templatetree");
        if (StringUtils.isEmpty(templateRootNodeStr)) {
            return;
        }
        TreeNode catalogRootNode = SerializationUtils.fromJsonString(templateRootNodeStr, TreeNode.class);
        // Only used for lookup by id, so the order of entries does not matter here.
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        this.setTemplateTreeNodesCacheMap(treeNodeMap);
    }

    private void rebuildTemplateCataLogTreeNodeCache() {
        String templateRootNodeStr = this.getPageCache().get("templatecatalogtree");
        if (StringUtils.isEmpty(templateRootNodeStr)) {
            return;
        }
        TreeNode catalogRootNode = SerializationUtils.fromJsonString(templateRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        this.setTemplateCataLogTreeNodeCacheMap(treeNodeMap);
    }

    private TreeNode buildTemplateNodes() {
        ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
        Long modelId = this.getModelId();
        TreeNode catalogRootNode = reportPreparationListHelper.getTemplateRootNode(modelId);

        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        // With no templates in scope, only the bare root is shown, with no catalogs.
        if (templateIdSet.size() == 0) {
            return catalogRootNode;
        }

        // Catalog nodes are keyed by id as a string, so they can be matched against the "parent"
        // and "templatecatalog" values read as strings.
        Map<String, TreeNode> catalogMap = new HashMap<>(16);

        QFilter filter = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection templateCatalog = QueryServiceHelper.query("eb_templatecatalog",
                "id,name,number,parent", filter.toArray(), "level,sequence");
        if (templateCatalog == null) {
            return catalogRootNode;
        }

        // First pass only creates the nodes. Linking waits until every catalog is in the map.
        for (DynamicObject catalogObjValue : templateCatalog) {
            Object catalogId = catalogObjValue.get("id");
            String parentId = catalogObjValue.getString("parent");
            String name = catalogObjValue.getString("name");

            TreeNode node = new TreeNode();
            node.setId(catalogId.toString());
            node.setText(name);
            node.setParentid(parentId);

            catalogMap.put(catalogId.toString(), node);
        }


        // Second pass. Every catalog node already exists, so a parent is found whichever row comes
        // first. Catalogs get a data map with hasTemplate "0"; template nodes never get data.
        // Later steps rely on that difference.
        for (DynamicObject catalogObjValue : templateCatalog) {

            Object catalogId = catalogObjValue.get("id");
            String parentId = catalogObjValue.getString("parent");
            String number = catalogObjValue.getString("number");

            TreeNode node = catalogMap.get(catalogId.toString());
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("hasTemplate", "0");
            node.setData(dataMap);

            TreeNode parentNode = catalogMap.get(parentId);
            //根节点数据
            if (StringUtils.equals("root", number)
                    && StringUtils.equals("0", parentId)
                    && StringUtils.isEmpty(catalogRootNode.getId())) {

                catalogRootNode = node;
                catalogRootNode.setParentid("");
            } else if (parentNode != null) {
                parentNode.addChild(node);
            }
        }

        QFilter filter1 = new QFilter("id", "in", templateIdSet);
        DynamicObjectCollection templateEntity = QueryServiceHelper.query("eb_templateentity",
                "id,name,number,templatecatalog", filter1.toArray(), "number");
        for (DynamicObject templateObj : templateEntity) {
            Object templateId = templateObj.get("id");
            String templatecatalog = templateObj.getString("templatecatalog");

            TreeNode node = new TreeNode();
            node.setId(templateId.toString());
            node.setText(templateObj.getString("name"));
            node.setParentid(templatecatalog);
            node.setLongNumber(templateObj.getString("number"));

            // A template whose catalog is not among this model's catalogs is hung directly under
            // the root.
            TreeNode catalogNode = catalogMap.get(templatecatalog);
            //模板没有目录,挂在根节点
            if (catalogNode == null) {
                catalogRootNode.addChild(node);
            } else {
                Map<String, String> data = (Map<String, String>) catalogNode.getData();
                data.put("hasTemplate", "1");
                catalogNode.addChild(node);
            }
        }
        // A catalog can be listed more than once, because the walk starts again from every catalog
        // in the map. The root catalog is never anyone's child, so it is never listed.
        List<TreeNode> needToDeleteNodes = new ArrayList<>(16);
        for (Map.Entry<String, TreeNode> catalogEntry : catalogMap.entrySet()) {
            TreeNode value = catalogEntry.getValue();
            if (value.getData() == null) {
                continue;
            }
            //深度遍历,找到子节点才回填到父节点,否则后面需要删除
            templateCatalogNodeHasTemp(value, needToDeleteNodes);
        }
        for (TreeNode needToDeleteNode : needToDeleteNodes) {
            String id = needToDeleteNode.getId();
            catalogRootNode.getTreeNode(id, 20);
            catalogRootNode.deleteChildNode(id);
        }

        return catalogRootNode;
    }

    /**
     * Post-order walk: each child is resolved before its flag is read, so a hasTemplate of "1"
     * rises from any depth to every catalog above it. Children that end with "0" are listed for
     * removal. Template nodes carry no data map, which is how they are told apart from catalogs.
     */
    private void templateCatalogNodeHasTemp(TreeNode catalogNode, List<TreeNode> needToDeleteNodes) {
        if (catalogNode == null || CollectionUtils.isEmpty(catalogNode.getChildren())) {
            return;
        }
        List<TreeNode> children = catalogNode.getChildren();
        for (TreeNode child : children) {
            templateCatalogNodeHasTemp(child, needToDeleteNodes);
            Map<String, String> data = (Map<String, String>) child.getData();
            if (data == null) {
                //说明是模板
                continue;
            }
            String hasTemplate = data.get("hasTemplate");
            //有子节点或本身有模板的都不删
            if (StringUtils.equals("1", hasTemplate)) {
                Map<String, String> data1 = (Map<String, String>) catalogNode.getData();
                data1.put("hasTemplate", "1");
            } else {
                //需要删除的节点
                needToDeleteNodes.add(child);
            }
        }
    }

    private void buildOrgTree() {
        TreeView orgTreeView = this.getControl("orgtree");
        orgTreeView.deleteAllNodes();
        this.deleteAllNodeInCache("orgtab");
        TreeNode node = buildOrgNodes();
        orgTreeView.updateNode(node);
        orgTreeView.addNode(node);
        orgTreeView.expand(node.getId());

        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(node, treeNodesCache);
        this.setOrgTreeNodesCacheMap(treeNodesCache);
        this.getPageCache().put("orgtree", SerializationUtils.toJsonString(node));
        List<TreeNode> children = node.getChildren();
        // Focus goes to the first organisation. Export and batch import are offered only when the
        // tree has at least one organisation.
        if (CollectionUtils.isNotEmpty(children)) {
            TreeNode treeNode = children.get(0);
            orgTreeView.focusNode(treeNode);
            orgTreeView.expand(treeNode.getId());
            this.getView().setEnable(true, "btn_export_data", "btn_batch_import_data");
            this.getView().setVisible(true, "btn_export_data", "btn_batch_import_data");
        } else {
            orgTreeView.focusNode(node);
            this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
            this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
        }
    }

    private void rebuildOrgTreeCache() {
        String orgTreeRootNodeStr = this.getPageCache().get("orgtree");
        if (StringUtils.isEmpty(orgTreeRootNodeStr)) {
            return;
        }
        TreeNode rootNode = SerializationUtils.fromJsonString(orgTreeRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(rootNode, treeNodesCache);
        this.setOrgTreeNodesCacheMap(treeNodesCache);
    }

    /**
     * A node is stored under its own id only if it has children, or as its parent's child. A root
     * with no children is therefore never stored.
     */
    private void cacheAllNode(TreeNode node, Map<String, TreeNode> treeNodesCache) {
        if (node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }
        treeNodesCache.put(node.getId(), node);
        List<TreeNode> children = node.getChildren();
        for (TreeNode child : children) {
            treeNodesCache.put(child.getId(), child);
            cacheAllNode(child, treeNodesCache);
        }
    }

    /**
     * Each tab name maps to the page-cache key holding that tree's serialized root. Unknown names
     * do nothing.
     */
    private void deleteAllNodeInCache(String tabName) {
        if ("orgtab".equals(tabName)) {
            // 组织缓存
            this.getPageCache().remove("orgtree");
        } else if ("templatetab".equals(tabName)) {
            // 模板缓存
            this.getPageCache().remove("templatetree");
        } else if ("templatecatalogtree".equals(tabName)) {
            // 模板目录缓存
            this.getPageCache().remove("templatecatalogtree");
        }
    }

    /**
     * 按方案的组织视图构建组织树,父成员不在范围内时挂到最近的范围内上级或根节点
     */
    private TreeNode buildOrgNodes() {

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        TreeNode rootNode = this.getReportPreparationListHelper().getEntityRootNode(getModelCacheHelper());
        if (modelCacheHelper == null) {
            return rootNode;
        }

        Long schemeId = this.getSchemeId();
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();

        if (CollectionUtils.isEmpty(entityIdSet)) {
            return rootNode;
        }
        // Pass one creates a node for every member found, so a parent can be looked up by id
        // whatever order the set is read in. It also gathers disabled ids for a single query.
        Map<Long, TreeNode> treeNodeMap = new HashMap<>(16);
        Long schemeOrgViewId = this.getSchemeOrgViewId();
        Set<Long> disableMemberIds = new HashSet<>(entityIdSet.size());
        for (Long entityId : entityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, entityId);
            if (member == null) {
                continue;
            }
            if (member.isDisable()) {
                disableMemberIds.add(member.getId());
            }
            Long parentId = member.getParentId();
            TreeNode treeNode = this.buildOrgTreeNode(parentId, schemeId + "",
                    entityId, member.getName(), member.getNumber());
            treeNodeMap.put(entityId, treeNode);
        }
        DynamicObject schemeObj = getCurrentSchemeAssign();
        // With no scheme assignment or no create date, createtime stays 0. Then every disabled
        // member with a disable date at or after 0 is shown.
        long createtime = 0L;
        if (schemeObj != null) {

            Date createDate = schemeObj.getDate("createdate");
            if (createDate != null) {
                createtime = createDate.getTime();
            }
        }
        QFilter qFilter = new QFilter("id", "in", disableMemberIds);
        DynamicObjectCollection disableMembers = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(),
                "id,number,disabledate", qFilter.toArray());
        Map<Long, DynamicObject> disableMembersMap = disableMembers.stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        for (Long entityId : entityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, entityId);
            if (member == null) {
                continue;
            }
            //无效的成员需要根据禁用日期进行判断,禁用日期不早于任务创建时间的数据,才展示
            if (member.isDisable()) {
                DynamicObject memberObj = disableMembersMap.get(entityId);
                // A disabled member with no row or no disable date counts as disabled at
                // Long.MAX_VALUE, so it is always shown.
                long disabletime = Long.MAX_VALUE;
                if (memberObj != null) {
                    Date disabledate = memberObj.getDate("disabledate");
                    if (disabledate != null) {
                        disabletime = disabledate.getTime();
                    }
                }
                // Only members disabled strictly before the assignment was created are dropped.
                // Example: created at 1000 and disabled at 1000 is kept; disabled at 999 is
                // dropped.
                if (disabletime < createtime) {
                    continue;
                }
            }

            Long parentId = member.getParentId();
            TreeNode parentNode = treeNodeMap.get(parentId);
            TreeNode node = treeNodeMap.get(entityId);

            // The direct parent is not in scope. The first ancestor in getParents order that is in
            // entityIdSet is used instead. If there is none, or its member lookup failed, the node
            // goes under the root.
            if (parentNode == null) {
                Member orgParentMember = null;
                List<Member> parents = modelCacheHelper.getParents(schemeOrgViewId, member, false);
                for (Member parent : parents) {
                    if (entityIdSet.contains(parent.getId())) {
                        orgParentMember = parent;
                        break;
                    }
                }
                if (orgParentMember == null) {
                    rootNode.addChild(node);
                    continue;
                }
                TreeNode node1 = treeNodeMap.get(orgParentMember.getId());
                if (node1 == null) {
                    rootNode.addChild(node);
                    continue;
                }
                node1.addChild(node);

            } else {
                parentNode.addChild(node);
            }
        }
        sortOrgNodeByDimManger(rootNode, getOrgSeqOfDeep());
        return rootNode;
    }

    /**
     * Children are sorted before their parent's list, so every level ends up ordered. The key is
     * the org id after "#" in the node id, looked up in the sequence map.
     */
    private void sortOrgNodeByDimManger(TreeNode node, Map<Long, Integer> entityViewMemberSeq) {
        if (node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }
        List<TreeNode> children = node.getChildren();
        children.forEach(child -> {
            sortOrgNodeByDimManger(child, entityViewMemberSeq);
        });
        children.sort(new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                String[] split1 = o1.getId().split("#");
                String[] split2 = o2.getId().split("#");
                if (split1.length > 1 && split2.length > 1) {
                    Integer seq1 = entityViewMemberSeq.get(IDUtils.toLong(split1[1]));
                    Integer seq2 = entityViewMemberSeq.get(IDUtils.toLong(split2[1]));
                    // Nodes missing a sequence, or with ids that have no "#", compare equal.
                    // List.sort is stable, so those keep their insertion order.
                    if (seq1 == null || seq2 == null || seq1.compareTo(seq2) == 0) {
                        return 0;
                    }
                    return seq1.compareTo(seq2);
                }
                return 0;
            }
        });
    }

    /**
     * Returns 0, not null, when no scheme is selected. The next getters do the same.
     */
    protected Long getSchemeId() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0L;
        }
        return ((DynamicObject) schemecondition).getLong("id");
    }

    private DynamicObject getSchemeObj() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return null;
        }
        return (DynamicObject) schemecondition;
    }

    protected Long getSchemeOrgViewId() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0L;
        }
        return ((DynamicObject) schemecondition).getLong("orgview.id");
    }

    private Long getSchemeBizRange() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0L;
        }
        return ((DynamicObject) schemecondition).getLong("bizrange.id");
    }

    private Map<Long, Member> buildOrgMemberMap() {

        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();

        Map<Long, Member> orgMemberMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if (modelCacheHelper == null) {
            return orgMemberMap;
        }

        for (Long entityId : entityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), this.getSchemeOrgViewId(), entityId);
            if (member == null) {
                continue;
            }
            orgMemberMap.put(entityId, member);
        }
        return orgMemberMap;
    }

    private TreeNode buildOrgTreeNode(Long parentId, String schemeId, Long orgId, String nodeName, String number) {
        TreeNode treeNode = new TreeNode();
        // Ids join scheme and org, for example scheme 12 and org 345 give "12#345". The sort
        // comparator splits on "#" to get the org id back.
        treeNode.setId(schemeId + "#" + orgId.toString());
        treeNode.setData(schemeId);
        treeNode.setText(nodeName);
        treeNode.setLongNumber(number);
        treeNode.setParentid(parentId.toString());
        return treeNode;
    }


    /**
     * Candidates are members of a lower level whose subtree holds the entity. The one with the
     * highest level wins, meaning the deepest such ancestor. Returns null when none qualifies or
     * an argument is null.
     */
    private Member getOrgParentMember(Member entity, Map<Long, Member> orgMemberMap) {
        if (orgMemberMap != null && entity != null) {

            List<Member> allParentMembers = new ArrayList<>(16);
            for (Member value : orgMemberMap.values()) {
                if (value == null) {
                    continue;
                }
                //自己与自己不做对比
                if (value.getId().equals(entity.getId())) {
                    continue;
                }
                //父级成员层级一定比子集小
                if (value.getLevel() >= entity.getLevel()) {
                    continue;
                }
                Member member = compareAllChildIsParent(value, entity);
                if (member == null) {
                    continue;
                }
                allParentMembers.add(value);
            }
            return allParentMembers.stream().max(Comparator.comparing(Member::getLevel)).orElse(null);
        }
        return null;
    }

    /**
     * Returns non-null when entity is in parent's subtree. On a match it returns the entity's
     * direct parent, not necessarily the member passed in, so callers should test only for null.
     */
    private Member compareAllChildIsParent(Member parent, Member entity) {
        if (parent == null || entity == null) {
            return null;
        }
        List<Member> children = parent.getChildren();
        // A leaf matches only when it is the entity itself.
        if (CollectionUtils.isEmpty(children)) {
            if (parent.getId().equals(entity.getId())) {
                return parent;
            }
            return null;
        }
        for (Member child : children) {

            if (child.getId().equals(entity.getId())) {
                return parent;
            }

            Member member = compareAllChildIsParent(child, entity);
            if (member != null) {
                return member;
            }
        }

        return null;
    }

    /**
     * The scheme is set last, after year, version and data type.
     */
    private void setSearchValue(Long yearId, Long versionId, Long datatypeId, Long schemeId) {
        this.getModel().setValue("year", yearId);
        this.getModel().setValue("version", versionId);
        this.getModel().setValue("datatype", datatypeId);
        this.getModel().setValue("schemecondition", schemeId);
    }

    /**
     * 取值顺序,先从传入的任务记录取值
     * 如果没有的话,就从表单上用户的最近一次选择取值
     * 再没有的话,就从参与任务的最新一条记录取值
     * 如果也没有最新任务记录的话,就直接给空值
     */
    private void initSearchValue() {
        ReportPreparationSchemeAssignFilter listFilter = this.getListSchemeAssignFilter();
        if (listFilter == null) {
            // Each key may be missing from the saved selection, so its field is set to null.
            Map<String, Long> userSelect = UserSelectUtils.getWholeUserSelectByBusinessModelId(this.getView(), this.getModelId(), Map.class);
            if (userSelect != null) {
                this.setSearchValue(userSelect.get("year"), userSelect.get("version"), userSelect.get("datatype"), userSelect.get("schemecondition"));
            } else {
                DynamicObject newestSchemeAssign = this.getNewestSchemeAssign();
                if (newestSchemeAssign != null) {
                    this.setSearchValue(newestSchemeAssign.getLong("year"), newestSchemeAssign.getLong("version"),
                            newestSchemeAssign.getLong("datatype"), newestSchemeAssign.getLong("scheme"));
                } else {
                    this.setSearchValue(null, null, null, null);
                }
            }
        } else {
            this.setSearchValue(listFilter.getPeriodId(), listFilter.getVersionId(), listFilter.getDataTypeId(), listFilter.getSchemeId());
        }

    }

    private ReportPreparationSchemeAssignFilter getListSchemeAssignFilter() {
        DynamicObject dynamicObject = this.getSchemeAssignRecord();
        if (dynamicObject == null) {
            return null;
        }
        // Constructor arguments are positional: scheme, year, data type, version. The year is read
        // back through getPeriodId.
        return new ReportPreparationSchemeAssignFilter(
                dynamicObject.getLong("scheme"), dynamicObject.getLong("year"),
                dynamicObject.getLong("datatype"), dynamicObject.getLong("version")
        );
    }

}
