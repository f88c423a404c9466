/*
 * Serves the data integration mapping pages with two lookups. getMapCatTree loads a model's
 * mapping categories and builds a tree of them: categories whose parent id is 0 hang under a
 * synthetic root whose id is also "0", and recursiveTree attaches deeper levels by matching parent
 * ids. getMapRefId reports which integration schemes use given member mapping schemes.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMapCat;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * 数据管理 - 数据集成 映射Service
 */
public class DataIntegrationMapService {

    private static class InnerClass{
        private static DataIntegrationMapService instance = new DataIntegrationMapService();
    }

    public static DataIntegrationMapService getInstance(){
        return InnerClass.instance;
    }

    private DataIntegrationMapService(){ }

    /**
     * 映射方案树
     * @param modelId 模型Id
     * @return TreeNode
     */
    public TreeNode getMapCatTree(Long modelId) {
        QFBuilder qb = new QFBuilder();
        qb.add(new QFilter("modelid", "=", modelId));
        // Sorting by creation time fixes sibling order, because the stream filters below keep list
        // order.
        DynamicObjectCollection dys= QueryServiceHelper.query("eb_integration_mapcat",
                "id,number,name,modelid,parentid,createtime", qb.toArrays(), "createtime asc");

        List<DataIntegrationMapCat> mapCatList = DataIntegrationMapCat.of(dys);

        //构建分类树结构
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setText(ResManager.loadKDString("\u7ef4\u5ea6\u6620\u5c04\u5206\u7c7b", "DataIntegrationMapService_0", "epm-eb-business"));
        root.setParentid("");
        // With no categories, the root is returned with no children.
        if(mapCatList.isEmpty()){
            return root;
        }
        List<TreeNode> treeNodes = new ArrayList<>(10);
        mapCatList.forEach(e->{
            // Ids and parent ids become strings through concatenation, so they can be compared
            // with "0" and with getId.
            TreeNode node = new TreeNode(e.getParentid()+"", e.getId()+"", e.getName());
            treeNodes.add(node);
        });
        //递归查询子节点
        List<TreeNode> rootNode = treeNodes.stream().filter(e -> "0".equals(e.getParentid())).collect(Collectors.toList());
        // If categories exist but none has parent 0, the method returns null rather than the root.
        if(rootNode.isEmpty()){
            return null;
        }
        List<TreeNode> rootNodeList = new ArrayList<>(10);
        for (TreeNode rn : rootNode) {
            recursiveTree(rn, treeNodes);
            rootNodeList.add(rn);
        }
        root.setChildren(rootNodeList);
        return root;
    }

    /**
     * Scans the whole list once for each node. Only nodes whose parent chain reaches a top-level
     * category end up in the tree.
     */
    public void recursiveTree(TreeNode parent, List<TreeNode> list) {
        List<TreeNode> children = list.stream().filter(e -> e.getParentid().equals(parent.getId())).collect(Collectors.toList());
        if(children.isEmpty()){
            return;
        }
        // Children are set only when some exist; leaf nodes keep the TreeNode default.
        parent.setChildren(children);
        for (TreeNode child : children) {
            recursiveTree(child, list);
        }
    }

    /**
     * 获取被集成云方案 维度映射方案 引用的id
     * @param dataIntIds 维度映射方案id
     * @return 被引用的 维度映射方案=方案id,方案编码, 方案名称
     */
    public Map<Long, Map<Long, String[]>> getMapRefId(Set<Long> dataIntIds){
        // Null or empty input returns an immutable empty map and skips the query.
        if(dataIntIds==null || dataIntIds.isEmpty()){
            return Collections.emptyMap();
        }
        //key=维度映射方案ID 值=Map<引用它的集成云方案ID=<集成云编码，集成云名称>>
        Map<Long, Map<Long, String[]>> dataIntMapIds = new HashMap<>(dataIntIds.size());

        SqlBuilder sql = new SqlBuilder();
        // distinct collapses repeated rows when one integration scheme refers to the same member
        // mapping scheme on several dimensions.
        sql.append("select distinct t.fid, t.fnumber, t.fname, m.fdimmembmapid from t_eb_integration t join t_eb_integration_mapdim m on t.fid = m.fid where ");
        sql.appendIn("m.fdimmembmapid", dataIntIds.toArray(new Long[0]));
        try (DataSet ds = DB.queryDataSet("queryDataIntMapRef", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Groups rows by member mapping scheme id, in row order; ids that no scheme
                    // refers to are absent from the result.
                    Map<Long, String[]> integrations = dataIntMapIds.computeIfAbsent(row.getLong("fdimmembmapid"), f -> new LinkedHashMap<>());
                    integrations.put(row.getLong("fid"), new String[]{row.getString("fnumber"), row.getString("fname")});
                }
            }
        }
        return dataIntMapIds;
    }
}
