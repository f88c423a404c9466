/*
 * Borrows the organization-view edit plugin's tree building to check a member selection outside
 * that form. checkLevelOk binds the caller's view, writes the dimension number and view id into
 * the page cache, rebuilds and caches the left member tree, turns the chosen ids into entry rows,
 * and runs them through resolvingData. It returns null when all checks pass, or otherwise a string
 * that names the first offending node by id and text. The cache writes must come before
 * initLeftTree, because getRootViewDimMembers and getCurView read the view id back from the page
 * cache.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dimension.view.OrganizationViewEditPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Sets;

public class MainSubCheckUtils extends OrganizationViewEditPlugin {
    /**
     * Field keys of the entryentity rows built by getSelectedMembers. CURVIEWID is also the
     * page-cache key for the current view, and checkLevelOk writes that same literal.
     */
    private static final String CUR_LEVEL = "curlevel";
    private static final String SOURCE = "source";
    private static final String NUMBER = "vnumber";
    private static final String NAME = "vname";
    private static final String RANGE = "range";
    private static final String LEVEL = "level";
    private static final String MEMBERID = "memberid";
    private static final String VIEWTYPES = "viewTypes";
    private static final String CURVIEWID = "curViewId";

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
    }

    /**
     * Queries the members and returns without writing any cache when none are found; otherwise it
     * takes the first row of the parent,dseq-ordered result as the root. The root is cached as
     * JSON under rootNode, and again under lefttreeview once setTreeNode has hung the other
     * members under it; getSelectedMembers reads that lefttreeview entry back.
     */
    @Override
    protected void initLeftTree() {
        TreeNode rootLeft = new TreeNode();

        Long dimensionId = getDimensionId();

        String selectedFields = "id,number,name,longnumber,parent,level,isleaf,aggoprt,dseq,enable,status,membersource,disable";
        DynamicObjectCollection dycoll = getRootViewDimMembers(dimensionId, selectedFields, true);

        if (dycoll.isEmpty()) {
            return;
        }
        DynamicObject rootObj = dycoll.iterator().next();

        String rootId = rootObj.getString("id");
        String rootName = rootObj.getString("name");
        List<Map<String, String>> memberList = createMemberMapList(dycoll, false);

        rootLeft.setId(rootId);
        rootLeft.setText(rootObj.getString("number") + " " + rootName);
        Map<String, String> rootMap = createMap(rootObj);
        rootLeft.setData(rootMap);
        // 缓存leftRoot
        getPageCache().put("rootNode", SerializationUtils.toJsonString(rootLeft));

        Map<String, String> existsNodeIdMap = new HashMap<>(16);
        // 组装左树
        setTreeNode(rootLeft, memberList, existsNodeIdMap);
        setTreeCache("lefttreeview", rootLeft);
        super.cacheBaseTreeNode(dimensionId, selectedFields);
    }

    /**
     * Picks the member source by dimension and by view; the includedisable flag is not used here.
     */
    @Override
    protected DynamicObjectCollection getRootViewDimMembers(Long dimId, String selectedFields, boolean includedisable) {
        QFilter qFilterDimension = new QFilter("dimension", "=", dimId);
        QFilter qFilterModelId = new QFilter("model", "=", getModelId());
        if (SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber())) {
            qFilterDimension.and(new QFilter("isoffsetentry", "=", false));
        }
        // Account members come from the dimension's own member table, filtered to dataset 0 or the
        // current view; for example, view 5 gives dataset in (0, 5). The early return skips the
        // view and simplename handling below.
        if (SysDimensionEnum.Account.getNumber().equals(getDimensionNumber())) {
            qFilterDimension.and(new QFilter("dataset", "in", Sets.newHashSet(0L, getCurView()).toArray()));
            return QueryServiceHelper.query(DimensionServiceHelper.getMemberKeyByDimNum(getDimensionNumber()), selectedFields, new QFilter[]{qFilterDimension, qFilterModelId}, "parent,dseq");
        }
        // Entity, and any dimension for which SysDimensionEnum.include(number, true) is false,
        // also select simplename.
        if (SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber())
                || !SysDimensionEnum.include(getDimensionNumber(), true)) {
            selectedFields = selectedFields + ",simplename";
        }

        String dimensionNumber = getDimensionNumber();
        String viewId = getPageCache().get(CURVIEWID);
        // A view id of "0" reads the dimension's member table without analyze-view members, while
        // any other id reads eb_viewmember for that view.
        if ("0".equals(viewId)) {
            qFilterDimension.and(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));
            QFilter[] qFilters1 = {qFilterDimension, qFilterModelId};
            String memberKey = DimensionServiceHelper.getMemberKeyByDimNum(dimensionNumber);
            if (memberKey.equals("epm_userdefinedmembertree")){
                getNoneMember();
            }
            return QueryServiceHelper.query(memberKey, selectedFields, qFilters1, "parent,dseq");
        } else {
            qFilterDimension.and(new QFilter("view", "=", IDUtils.toLong(viewId)));
            return QueryServiceHelper.query("eb_viewmember", selectedFields, new QFilter[]{qFilterDimension, qFilterModelId}, "parent,dseq");
        }
    }

    private Long getCurView() {
        return IDUtils.toLong(getPageCache().get(CURVIEWID));
    }

    /**
     * currentViewId must be non-null, because it is turned into a string for the cache and
     * compared with zero below. rightMemberIds are the member ids to look up in the rebuilt tree.
     */
    public String checkLevelOk(IFormView formView, String currentDimensionNumber, Long currentViewId, Set<Long> rightMemberIds) {
        setView(formView);
        getPageCache().put("dimensionNumber", currentDimensionNumber);
        getPageCache().put("curViewId", currentViewId.toString());
        initLeftTree();
        // 封装成动态对象
        DynamicObjectCollection dynamicObjectCollection = getSelectedMembers(rightMemberIds, currentDimensionNumber);
        Map<String, TreeNode> selectedTreeMap = this.resolvingData(dynamicObjectCollection, "subModel");
        // When resolvingData returns a different number of nodes than the rows sent in, the first
        // node in the map's iteration order is reported as "id:text".
        if((selectedTreeMap != null) && (dynamicObjectCollection.size() != selectedTreeMap.size())) {
            final List<TreeNode> selectedTreeMapValues = new ArrayList<>(selectedTreeMap.values());
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(selectedTreeMapValues)) {
                TreeNode treeNode = selectedTreeMapValues.get(0);
               return treeNode.getId() + ":" + treeNode.getText();
            }
        }
        final String memberKey = DimensionServiceHelper.getMemberKeyByDimNum(currentDimensionNumber);
        // Applies only to entity and user-defined dimensions inside a real view (id above 0). Each
        // selected node whose membersource is "1" needs at least one child that is also selected,
        // or it is reported as "id&:text". For example, a node with children A and B passes if A
        // is selected, and fails if neither is selected or it has no children.
        if ((memberKey.equals("epm_entitymembertree") || memberKey.equals("epm_userdefinedmembertree"))
                && (selectedTreeMap != null) && (currentViewId.compareTo(Long.valueOf("0")) > 0)) {
            // 视图下选中的目录成员（membersource为1）必须同时选中至少一个下级成员
            for(Map.Entry<String, TreeNode> treeNodeMap : selectedTreeMap.entrySet()) {
                String membersource = (String) ((Map) treeNodeMap.getValue().getData()).get("membersource");
                if ("1".compareTo(membersource) == 0) {
                    boolean isExist = false;
                    final List<TreeNode> children = treeNodeMap.getValue().getChildren();
                    if (children == null || children.size() == 0) {
                        return treeNodeMap.getValue().getId() + "&:" + treeNodeMap.getValue().getText();
                    } else {
                        for (TreeNode treeNode : children) {
                            if (selectedTreeMap.containsKey(treeNode.getId())) {
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            return treeNodeMap.getValue().getId() + "&:" + treeNodeMap.getValue().getText();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds entry rows on a fresh eb_organizationview object from the cached left tree. For the
     * Account dimension the root is added first whenever it is not among the ids, so it is always
     * present. Ids with no matching node give null and are skipped, so there can be fewer rows
     * than ids, and seq numbers only the rows actually added, starting at 1.
     */
    private DynamicObjectCollection getSelectedMembers(Set<Long> rightMemberIds, String currentDimensionNumber) {
        TreeNode leftRoot = getCacheTree("lefttreeview");
        List<TreeNode> actSelectNodes = new ArrayList<>(16);
        if (SysDimensionEnum.Account.getNumber().equals(currentDimensionNumber)) {
            if (!rightMemberIds.contains(Long.parseLong(leftRoot.getId())))
                actSelectNodes.add(leftRoot.getTreeNode(leftRoot.getId()));
        }
        for (Long id : rightMemberIds) {
            TreeNode selectNode = leftRoot.getTreeNode(id.toString(), 20);
            actSelectNodes.add(selectNode);
        }
        //设置实体的集合
        int index = 1;
        DynamicObject dy = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_organizationview"));
        DynamicObjectCollection dyCols = (DynamicObjectCollection) dy.get("entryentity");
        if (actSelectNodes.size() > 0) {
            for (TreeNode actSelectNode : actSelectNodes) {
                if (actSelectNode == null) {
                    continue;
                }
                DynamicObject addNew = dyCols.addNew();
                Map<String, String> map = (Map) actSelectNode.getData();
                addNew.set("seq", index);
                addNew.set(MEMBERID, map.get("id"));
                addNew.set(NUMBER, map.get("number"));
                addNew.set(NAME, map.get("name"));
                addNew.set(RANGE, "0");
                addNew.set(LEVEL, null);
                addNew.set(CUR_LEVEL, map.get("level"));
                // source is "1" only for a member whose number equals the current dimension
                // number.
                addNew.set(SOURCE, getDimensionNumber().equals(map.get("number")) ? "1" : "0");
                index++;
            }
        }
        return dyCols;
    }


}
