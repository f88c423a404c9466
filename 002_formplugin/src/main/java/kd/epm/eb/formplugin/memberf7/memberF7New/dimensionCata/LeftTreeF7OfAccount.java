/*
 * Builds the account member tree for a member selector, grouping accounts under one node per data
 * set, and turns a click on a tree node into query filters. createNode tags each member with its
 * data set id, read from the extra "dataset" field that getSelectFields adds. bulidTree then uses
 * that tag to hang members under nodes made by queryDateSetNodes. getClickQfilters reads the tree
 * back from the "wholeTreeCache" page cache entry and builds its filters from the ids and the
 * "longnumber", "number" and "dataSetId" values stored in each node's data.
 */
package kd.epm.eb.formplugin.memberf7.memberF7New.dimensionCata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.entity.memberF7.BaseF7Parameter;
import kd.epm.eb.formplugin.memberf7.memberF7New.MemberLeftTreeF7;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class LeftTreeF7OfAccount extends MemberLeftTreeF7 {

    /**
     * 查询数据集节点
     */
    private List<TreeNode> queryDateSetNodes(String parentid){
        // Loads the data sets whose ids come from the F7 parameter, ordered by number, and makes
        // one node per data set under the given parent. Each node is marked with isDataSet "1" so
        // getClickQfilters does not add its own number to the filter. Its longnumber is "Account",
        // so an all-children click matches "Account!%", which covers every account.
        BaseF7Parameter f7Parameter = getF7Parameter();
        List<Long> dataSetIds = f7Parameter.getDataSetIds();

        QFilter filter = new QFilter("id", "in", dataSetIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dataset", "id,number,name", new QFilter[]{filter}, "number");

        List<TreeNode> nodes = new ArrayList<>(10);
        for (DynamicObject object : query) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(object.getString("id"));
            treeNode.setParentid(parentid);
            treeNode.setText(ResManager.loadResFormat("数据集 ：%1", "LeftTreeF7OfAccount_0", "epm-eb-formplugin", object.getString("name")));

            Map<String,Object> data = new HashMap<>(10);
            data.put("isDataSet","1");
            data.put("number",object.getString("number"));
            data.put("dataSetId",object.getString("id"));
            data.put("longnumber","Account");
            treeNode.setData(data);

            nodes.add(treeNode);
        }

        return nodes;
    }

    /**
     * 将数据集与科目的层级关系拼接在一起，以满足多数据集的样式。
     *
     * @param members  所有树形结构
     * @param root     主树形结构根节点
     */
    @Override
    protected TreeNode bulidTree(Map<String, TreeNode> members, TreeNode root) {
        // When variables are requested, the member keyed "11" is moved directly under the main
        // root. Its dataSetId is blanked so both loops below skip it rather than attach it a
        // second time.
        boolean IsNeedVar = TemplateVarCommonUtil.checkIsVar((String) getView().getFormShowParameter().getCustomParam("isNeedVar"), "");
        if (IsNeedVar) {
            TreeNode vatRoot = members.get("11");
            if(vatRoot!=null) {
                //变量节点挂到主树根节点下
                Map<String,Object> varData = (Map)vatRoot.getData();
                varData.put("dataSetId", "");
                varData.put("parentid", root.getId());
                vatRoot.setParentid(root.getId());
                vatRoot.setData(varData);
                root.addChild(vatRoot);
            }
        }

        //存在变量顶层根节点时，成员根节点为其第一个子节点
        TreeNode memberRoot = root;
        if ("ID-9527".equals(root.getId())) {
            memberRoot = root.getChildren().get(0);
        }
        // The member root is taken out of members so neither loop attaches it to itself or to a
        // data set node.
        String rootId = memberRoot.getId();
        members.remove(rootId);

        //先构建数据集节点，再将科目挂在对应的数据集下。 BgModel不存在数据集的属性。
        if (!ModelUtil.isBGModel(baseInfo.getModelId())&&!this.isNewEbForm()) {
            List<TreeNode> childNodes = queryDateSetNodes(rootId);
            memberRoot.addChildren(childNodes);

            // Data set nodes are grouped by id so a member's dataSetId leads straight to its node;
            // each list's first entry is used.
            Map<String, List<TreeNode>> dataSets = memberRoot
                    .getChildren()
                    .stream()
                    .collect(Collectors.groupingBy(child -> child.getId()));


            for (Map.Entry<String, TreeNode> entry : members.entrySet()) {
                TreeNode memberNode = entry.getValue();
                Map<String, Object> data = (Map<String, Object>) memberNode.getData();
                // createNode always stores dataSetId, so the value exists for nodes it built.
                String dataSetId = data.get("dataSetId").toString();

                String parentid = memberNode.getParentid();
                TreeNode parentNode = members.get(parentid);

                // Top-level accounts, and accounts whose parent is not in members, go under their
                // data set node and take its id as their parentid. If no node exists for that data
                // set id, the account is left out of the tree.
                if (parentid.equals(rootId) || parentNode == null) {
                    List<TreeNode> treeNodes = dataSets.get(dataSetId);
                    if(treeNodes==null){
                        continue;
                    }
                    parentNode  = treeNodes.get(0);
                    memberNode.setParentid(dataSetId);
                }
                parentNode.addChild(memberNode);
            }
        }else {
            //对没有层级关系的节点，都归入主树形结构下
            for (Map.Entry<String, TreeNode> entry : members.entrySet()) {

                TreeNode node = entry.getValue();
                Map<String, Object> data = (Map<String, Object>) node.getData();
                if(data!=null) {
                    //变量已经指定在主树下
                    String dataSetId = String.valueOf(data.get("dataSetId"));
                    if(StringUtils.isEmpty(dataSetId)){
                        continue;
                    }
                }
                String parentid = node.getParentid();
                TreeNode parentNode = members.get(parentid);
                // Members with no known parent, or whose parent is the root, are attached to the
                // member root.
                if (!parentid.equals(rootId) && parentNode != null) {
                    parentNode.addChild(node);
                } else {
                    node.setParentid(rootId);
                    memberRoot.addChild(node);
                }
            }
        }
        return root;
    }


    @Override
    protected TreeNode createNode(DynamicObject member) {
        // The dataset value is stored as the node's dataSetId. Member types without a dataset
        // property get "11" instead, the same key bulidTree reads for the variable node.
        TreeNode node = super.createNode(member);
        Map<String,Object> data = (Map<String,Object>)node.getData();
        if(member.getDynamicObjectType().getProperty("dataset")!=null) {
            data.put("dataSetId", member.getString("dataset"));
        }else{
            data.put("dataSetId", "11");
        }
        return node;
    }

    @Override
    protected String getSelectFields(){
        // createNode needs the dataset field, so it is added to the selected columns.
        return super.getSelectFields()+", dataset";
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // baseInfo is refreshed here before other methods use it.
        baseInfo = getBaseDataInfo();
        evt.setOrderBy("number asc");
        // A search over all members in a business model is limited to the data sets passed in the
        // F7 parameter.
        if(this.isSaerchAll()&& baseInfo.isExistBusModel() ){
            //按数据集进行过滤
            evt.getCustomQFilters().add(new QFilter("dataset","in",this.getF7Parameter().getDataSetIds()));
        }
    }

    @Override
    protected List<QFilter> getClickQfilters() {
        // 找到当前的树形结构 (全部模式)
        TreeView control = (TreeView) getControl("lefttree");
        String focusNodeId = control.getTreeState().getFocusNodeId();
        // The whole tree is read back from the page cache; with no focused node, the click is
        // treated as a click on the root.
        TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("wholeTreeCache"));
        if(focusNodeId==null){
            focusNodeId = root.getId();
        }
        List<QFilter> qfilters = new ArrayList<>(4);
        // 根节点
        TreeNode treeNode = root.getTreeNode(focusNodeId, MAX_LEVEL);
        QFilter clickQfilter = null;
        if (treeNode == root) {
            // A root click matches accounts in the allowed data sets. When not all descendants are
            // wanted, it is also limited to direct children of the root id.
            clickQfilter = new QFilter("dataset", "in", getF7Parameter().getDataSetIds());
            if (!isAllChilden()) {
                clickQfilter.and(new QFilter("parent", "=", Long.valueOf(root.getId())));
            }
            //查询一级节点，判断是否存在缓存，存在话以缓存进行查询，不用子节点
            String accountIdCache = getPageCache().get("accountIds");
            // A cached accountIds list, if present, replaces the root filter with a plain id
            // filter on those accounts.
            if (StringUtils.isNotEmpty(accountIdCache)) {
                List<Long> accountIds = (List<Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("accountIds"));
                if (accountIds != null) {
                    List<Long> memberIds = new ArrayList<>(10);
                    for (Long accountId : accountIds) {
                        memberIds.add(accountId);
                        clickQfilter = new QFilter("id", "in", memberIds);
                    }
                }
            }
        } else {//非根节点
            Map<String, Object> data = (Map<String, Object>) treeNode.getData();
            String longnumber = data.get("longnumber").toString();
            String number = data.get("number").toString();
            String dataSetId = data.get("dataSetId").toString();
            if (isAllChilden()) {
                //查询所有子节点
                clickQfilter = new QFilter("longnumber", "like", longnumber + "!%");

                //查询背景的话，不追加数据集
                if(!TemplateVarCommonUtil.checkIsVar((String) getView().getFormShowParameter().getCustomParam("isNeedVar"), "")){
                    clickQfilter.and(new QFilter("dataset","=",Long.parseLong(dataSetId)));
                }
            } else {
                //直接子节点
                List<Long> memberIds = new ArrayList<>(10);
                List<TreeNode> children = treeNode.getChildren();

                if (children != null) {
                    for (TreeNode child : children) {
                        memberIds.add(Long.valueOf(child.getId()));
                    }
                }
                clickQfilter = new QFilter("id", "in", memberIds);
            }

            //非数据集节点时，当前节点也参与查询
            if(data.get("isDataSet")==null) {
                clickQfilter.or(new QFilter("number", "=", number));
            }
        }
        setOptionalQfilter(clickQfilter);
        qfilters.add(clickQfilter);
        return qfilters;
    }


}
