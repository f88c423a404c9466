/*
 * Builds a tree of dataset catalogs and datasets for one model and stores it in the calling form's
 * page cache. initTree queries catalogs and datasets, turns each row into a string map through
 * createMemberMap, and sorts all the maps by creation time. setEntryNode then groups the maps by
 * parent id, and createNode attaches the children under the root catalog recursively. The setters
 * must supply the tree control key and the cache keys before initTree runs, because initTree uses
 * them to find the control and to store the member list, the root node, the root id and the
 * focused node id.
 */
package kd.epm.eb.formplugin.utils.BizRuleGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 数据集构建树结构公共类
 */
public class DataSetTreeCommon {

    /**
     * These values are stored under the "type" key of every member map and node data map, and they
     * tell catalog nodes apart from dataset nodes.
     */
    public static final String TREE_MAPKEY_CATEGORY = "catalog";
    public static final String TREE_MAPKEY_DATA = "dataset";
    public static final String TREE_MAPKEY_TYPE = "type";

    private String treeViewctrlName;//树插件标识

    private AbstractFormPlugin plugIn;//调用方插件

    /**
     * Page-cache keys set by the caller. initTree writes the root id and the focused node id under
     * these keys, the serialized member list under the list key, and the root as JSON under the
     * list key followed by "1".
     */
    private String cache_headnodeid;//头节点存储
    private String cache_focusnodeid;//选中的成员id
    private String cache_treeList;



    public void setCache_focusnodeid(String cache_focusnodeid) {
        this.cache_focusnodeid = cache_focusnodeid;
    }

    public void setCache_headnodeid(String cache_headnodeid) {
        this.cache_headnodeid = cache_headnodeid;
    }

    public void setCache_treeList(String cache_treeList) {
        this.cache_treeList = cache_treeList;
    }

    public void setTreeViewctrlName(String treeViewctrlName) {
        this.treeViewctrlName = treeViewctrlName;
    }



    /**
     * 初次加载目录树
     * @param newId 需要定位的节点id
     * @param modelId 体系id
     * @param isDataCube 是否是数据集编辑页面
     */
    public void initTree(String newId, Long modelId, Boolean isDataCube, AbstractFormPlugin plugIn) {

        this.plugIn = plugIn;
        String rootId= null;

        // A model id of zero leaves the tree control and the cache untouched.
        if (modelId != 0){
            TreeNode root = new TreeNode();//创建根节点

            QFBuilder qb = new QFBuilder();
            qb.add(new QFilter("model", "=", modelId));

            //准备需要的数据
            DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_datasetcatalog", "id,number,name,parent,createtime", qb.toArrays(),"createtime asc");

            // The business-model filter is added after the catalog query has run, so it narrows
            // only the datasets; both queries share the model filter already held in qb.
            List<Long> bizmodel = (List<Long>) plugIn.getView().getFormShowParameter().getCustomParam("bizmodel");
            if(CollectionUtils.isNotEmpty(bizmodel)){
                qb.add(new QFilter("businessmodel", "in", bizmodel));
            }
            DynamicObjectCollection dataset = QueryServiceHelper.query("eb_dataset", "id,number,name,catalog,createdate as createtime", qb.toArrays(),"createdate asc");

            List<Map<String, String>> treeList = new ArrayList<>(16);
            // With no catalogs, nothing is cached or drawn, and the control keeps its previous
            // nodes.
            if (catalogs.isEmpty()) {
                return;
            }
            for (DynamicObject catalog : catalogs){//将目录层级放入treeList中
                Map<String, String> memberMap = createMemberMap(catalog, TREE_MAPKEY_CATEGORY);
                treeList.add(memberMap);
                // The catalog whose parent is "0" becomes the root; if several catalogs have that
                // parent, the last one in creation order wins.
                if ("0".equals(catalog.getString("parent"))) {
                    rootId = catalog.getString("id");
                }
            }
            if(!dataset.isEmpty()){
                for (DynamicObject data : dataset){//将数据集放入treeList中
                    Map<String, String> memberMap = createMemberMap(data, TREE_MAPKEY_DATA);
                    treeList.add(memberMap);
                }
            }

            //将所有成员按创建时间排序
            treeList.sort(Comparator.comparing(t -> t.get("createtime")));

            if (cache_treeList != null) {
                plugIn.getPageCache().put(cache_treeList, ObjectSerialUtil.toByteSerialized(treeList));
            }



            // The root takes the top catalog's id so that the catalog's children hang directly
            // from it; the top catalog's own map, with parent "0", never becomes a node.
            root.setId(rootId);//root 成员id
            root.setParentid("");//root 无父节点
            root.setText(ResManager.loadKDString("数据集", "DataSetTreeCommon_0", "epm-eb-formplugin"));//root 成员名称

            Map<String, String> dataMap = new HashMap<>(16);//设置成员自定义值
            dataMap.put("type", TREE_MAPKEY_CATEGORY);
            root.setData(dataMap);

            //构造菜单目录树的结构
            setEntryNode(root, treeList, rootId);
            EpmTreeUtils.spreadAllNode(root);

            setTreeCache(root);
            plugIn.getPageCache().put(cache_headnodeid, rootId);

            //更新树节点和选中状态
            TreeView tree = (TreeView) plugIn.getControl(treeViewctrlName);
            tree.deleteAllNodes();
            tree.addNode(root);
            if (newId != null) {
                // If newId is not found under the root, no node is focused in this branch.
                TreeNode newNode = root.getTreeNode(newId, 20);//尝试查找该节点
                if (newNode != null) {
                    tree.focusNode(newNode);//尝试定位该节点
                }
            } else {
                tree.focusNode(root);
            }

            String rootJson = SerializationUtils.toJsonString(root);
            plugIn.getPageCache().put(cache_treeList+"1", rootJson);
            // Stores whatever node the control reports as focused after the focus calls above.
            plugIn.getPageCache().put(cache_focusnodeid, tree.getTreeState().getFocusNodeId());
        }
    }

    /**
     * 存储菜单目录结构对象Base64字符串
     *
     * @param root 根节点动态对象
     */
    private void setTreeCache(TreeNode root) {
        plugIn.getPageCache().put("treelist", SerializationUtils.serializeToBase64(root));
    }

    /**
     * 根据加工的数据生成Map
     *
     * @param dynamicObject 树结构节点对象
     * @return Map对象
     */
    private Map<String, String> createMemberMap(DynamicObject dynamicObject, String type) {
        // Returns an empty map for a null object. A missing createtime is replaced by the current
        // time, so the sort never compares null. Catalogs take their parent id from "parent", and
        // datasets from "catalog".
        Map<String, String> memberMap = new HashMap<>();
        if (dynamicObject != null) {
            memberMap.put("id", dynamicObject.getString("id"));//id作为map的id
            memberMap.put("number", dynamicObject.getString("number"));//number作为map的number
            memberMap.put("name", dynamicObject.getString("name"));//name作为map的name
            String createtime = dynamicObject.getString("createtime");
            if(createtime==null){
                createtime = TimeServiceHelper.now().toString();
            }
            memberMap.put("createtime",createtime);

            if (TREE_MAPKEY_CATEGORY.equals(type)){
                memberMap.put("parentid", dynamicObject.getString("parent"));//parent作为map的parentid
                memberMap.put("type", TREE_MAPKEY_CATEGORY);
            }else{
                memberMap.put("parentid", dynamicObject.getString("catalog"));
                memberMap.put("type", TREE_MAPKEY_DATA);
            }

        }
        return memberMap;
    }

    /**
     * 获取 List<TreeNode> 的目录结构
     *
     * @param root         根节点对象
     * @param rootNodeList 处理后的数据
     * @param headId       根节点id
     * @return TreeNode
     */
    private TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        //按目录分类
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(16);
        // Groups the maps by parent id and keeps their input order. For example, catalogs C1 and
        // C2 under root R, plus dataset D under C1, give {R:[C1,C2], C1:[D]}.
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<>(16);
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        return createNode(root, nodeMap, headId);

    }

    /**
     * @param root    根节点
     * @param nodeMap Map<父节点id, 树节点数据>，所有节点数据，按父级分组
     * @param headId  当前节点的id
     * @return TreeNode
     */
    private TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        // Builds the tree depth-first, so each child is complete before it is added. Continuing
        // the example, R gets C1, which has D as its child, and then C2. Members whose parent
        // chain never reaches headId are left out. Every node's data holds its type and its number
        // under "dataset_number", and this holds for catalogs too.
        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = new ArrayList<>(16);
                root.setChildren(children);
            }
            //循环当前目录下的子级
            for (Map<String, String> map : list) {
                Map<String, String> dataMap = new HashMap<>(16);
                TreeNode entry = new TreeNode();//当前节点
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                dataMap.put("type", map.get("type"));
                dataMap.put("dataset_number", map.get("number"));
                entry.setData(dataMap);



                String entryHeadId = map.get("id");
                createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
        return root;
    }



}
