/*
 * Builds the analysis model tree. A root "all" node holds a multi-dimensional node and an execute
 * node. Under each of these go business-model nodes, and under those the business data models
 * (datasets) that still have data for that analysis type. Implementers supply only the two lists
 * of data-model ids that have data; every other method is a default. For a new EB app or model the
 * tree stops at the two analysis nodes. Each child id is its parent id joined to its own id with
 * "_".
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dataSet.BusinessModel;
import kd.epm.eb.common.execanalyse.AnalyseType;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.formplugin.executeanalyse.entity.BizModel;

public interface AnalyseCommonMethod {
    /**
     * 获取所有模型树节点
     */
   default TreeNode getRootNode(Long modelId, IFormView view) {
       //执行与多维通用
        TreeNode root = new TreeNode();
        AnalyseType all = AnalyseType.ALL;
        root.setId(all.getValue());
        root.setParentid("");
        root.setText(all.getDesc());
        List<TreeNode> children = new ArrayList<>(16);
        root.setChildren(children);
        addAnalyseNodes(children);
        // This returns before getBizModels, so no dataset query runs, and both analysis nodes are
        // left with no children.
        if (NewEbAppUtil.isNewEbApp(view) || NewEbAppUtil.isNewEbModel(modelId)) {
            return root;
        }
        //业务模型
        List<BizModel> bizModels = getBizModels(null, modelId);
        //根据多维分析和执行分析的业务模型和业务数据模型添加节点
        children.forEach(e -> {
            // The same bizModels list is walked under both analysis nodes, so one business model
            // can appear under each branch. The return inside the lambda skips only the current
            // business model, as continue would.
            bizModels.forEach(k -> {
                // 把没有数据的模型节点过滤掉
                List<BusinessModel> busModels = getExistDataBusModels(k.getBusModels(), e.getId());
                if (busModels.size() == 0) {
                    return;
                }

                addNodeToChild(e, k, busModels);
            });
        });
        return root;
    }

    /**
     * 在分析节点下添加业务模型节点及其业务数据模型节点
     */
   default void addNodeToChild(TreeNode node, BizModel bizModel, List<BusinessModel> busModels) {
        String parentId = node.getId();
        List<TreeNode> children = node.getChildren();
        if (children == null) {
            children = new ArrayList<>(16);
            node.setChildren(children);
        }

        TreeNode bizModelNode = new TreeNode();
        // Under an analysis node with id P, business model 5 gets id "P_5" and its data model 9
        // gets "P_5_9". This keeps ids unique across the two analysis branches.
        String bizModelNodeId = parentId + "_" + bizModel.getId();
        bizModelNode.setId(bizModelNodeId);
        bizModelNode.setParentid(parentId);
        bizModelNode.setText(bizModel.getName());
        children.add(bizModelNode);

        List<TreeNode> bizChildren = new ArrayList<>(16);
        bizModelNode.setChildren(bizChildren);
        busModels.forEach(e -> {
            TreeNode busModelNode = new TreeNode();
            busModelNode.setId(bizModelNodeId + "_" + e.getId());
            busModelNode.setParentid(bizModelNodeId);
            busModelNode.setText(e.getName());
            bizChildren.add(busModelNode);
        });
    }

    //去掉当前分析类型下没有数据的业务数据模型
   default List<BusinessModel> getExistDataBusModels(List<BusinessModel> busModels, String nodeId) {
        // A copy is filtered while the original is iterated, so the BizModel's own list is left
        // unchanged and no element is removed from the list being looped over. Any node id other
        // than the multi-dimensional or execute value leaves busModelIds empty, which removes
        // every data model.
        List<BusinessModel> existBusModels = new ArrayList<>(busModels);
        List<Long> busModelIds = new ArrayList<>(16);
        AnalyseType analyseType = AnalyseType.getEnumByValue(nodeId);
        if (AnalyseType.MULTI_DIM == analyseType) {//多维分析
            busModelIds.addAll(getBusModelIdsByMultiDim());
        } else if (AnalyseType.EXECUTE == analyseType) {//执行分析
            busModelIds.addAll(getBusModelIdsByExecute());
        }

        busModels.forEach(e -> {
            long id = e.getId();
            // The primitive id is boxed to Long for contains, so the match is by value.
            if (!busModelIds.contains(id)) {
                existBusModels.remove(e);
            }
        });

        return existBusModels;
    }

    List<Long> getBusModelIdsByExecute();

    List<Long> getBusModelIdsByMultiDim();

    /**
     * Multi-dimensional comes first and execute second, and both take the ALL value as their
     * parent id.
     */
    default void addAnalyseNodes(List<TreeNode> children) {
        TreeNode multiNode = new TreeNode();
        multiNode.setId(AnalyseType.MULTI_DIM.getValue());
        multiNode.setParentid(AnalyseType.ALL.getValue());
        multiNode.setText(AnalyseType.MULTI_DIM.getDesc());
        children.add(multiNode);

        TreeNode executeNode = new TreeNode();
        executeNode.setId(AnalyseType.EXECUTE.getValue());
        executeNode.setParentid(AnalyseType.ALL.getValue());
        executeNode.setText(AnalyseType.EXECUTE.getDesc());
        children.add(executeNode);
    }

    /**
     * 获取模型下面的所有业务模型和业务数据模型
     *
     * @param bizModelIds 业务模型标识集合，为空时不过滤
     * @param modelId 模型标识
     * @return List<BizModel>
     */
   default List<BizModel> getBizModels(List<Long> bizModelIds, Long modelId) {
        List<BizModel> bizModels = new ArrayList<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        // A null bizModelIds list means no business-model filter; an empty but non-null list is
        // still added as an "in" condition.
        if (bizModelIds != null) {
            qFilter.and("businessmodel", "in", bizModelIds);
        }

        DynamicObjectCollection query = QueryServiceHelper.query("eb_dataset",
                "id, name, number, businessmodel.id, businessmodel.name, businessmodel.number",
                new QFilter[]{qFilter});
        if (query == null || query.size() == 0) {
            return bizModels;
        }
        // Each dataset row becomes a BusinessModel. Rows that share a business-model id are
        // grouped under one BizModel, found through getBizModel. BizModels therefore appear in the
        // order their first row is returned.
        query.forEach(e -> {
            Long bizModelId = e.getLong("businessmodel.id");
            //判断是否已经生成BizModel解决如果多个数据集在同一个BizModel的问题
            BizModel bizModel = getBizModel(bizModels, bizModelId);
            if (bizModel == null) {
                bizModel = new BizModel();
                bizModel.setId(bizModelId);
                bizModel.setName(e.getString("businessmodel.name"));
                bizModel.setNumber(e.getString("businessmodel.number"));
                bizModels.add(bizModel);
            }

            BusinessModel businessModel = new BusinessModel();
            businessModel.setId(e.getLong("id"));
            businessModel.setName(e.getString("name"));
            businessModel.setNumber(e.getString("number"));
            bizModel.addBusModel(businessModel);
        });

        return bizModels;
    }

    /**
     * 获取业务模型
     *
     * @param bizModels 业务模型集合
     * @param bizModelId 业务模型标识
     * @return BizModel
     */
   default BizModel getBizModel(List<BizModel> bizModels, Long bizModelId) {
        // This is a linear search that returns the first BizModel whose id matches, or null if
        // none does. bizModelId must not be null, because equals is called on it.
        BizModel bizModel = null;
        for (BizModel bizModelIter : bizModels) {
            Long id = bizModelIter.getId();
            if (bizModelId.equals(id)) {
                bizModel = bizModelIter;
                break;
            }
        }

        return bizModel;
    }
}
