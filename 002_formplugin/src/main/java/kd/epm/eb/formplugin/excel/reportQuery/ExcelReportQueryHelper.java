/*
 * Builds a flat, pre-ordered list of ExcelViewSolution rows for a model from a template catalog
 * tree, choosing the tree by the "type" parameter: "0" selects the dimension-set catalog and "1"
 * the report catalog of the current user. getSolutionList adds the root row first.
 * getChildrenSolutions then walks the tree depth-first, giving each row its parent id, its level
 * and a "!"-joined long number. It also resolves each row's dataset and business-model ids through
 * the model cache. For type "1", the user's own client solutions are fetched through
 * ExcelReportQuerySchema and appended by getClientSolutions under a synthetic client catalog row
 * of type "2".
 */
package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolution;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelReportTypeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelViewSolution;

/**
 * @Description 根据模型等条件获取报表查询列表
 * @Scene Excel报表查询，eb_reportquery, eb_reportcatalog
 */
public class ExcelReportQueryHelper {

    /**
     * param must carry "modelId" and a non-null "type". For type "1" the map is also modified,
     * since the catalog id and share=false are written into it, and the caller will see those
     * entries afterwards.
     */
    public List<ExcelViewSolution> getSolutionList(Map<String, Object> param) {

        TemplateCataLogTree root = null;
        Long modelId = IDUtils.toLong(param.get("modelId"));
        String type = param.get("type").toString();
        if (StringUtil.equals(type, "0")) {
            root = TemplateCataLogTreeBuilder.getDimSetCataTree(modelId, this.getClass().getName());
            TemplateCataLogTreeBuilder.addDimSetNodes(root);
        } else if (StringUtil.equals(type, "1")) {
            Long userid = UserUtils.getUserId();
            root = TemplateCataLogTreeBuilder.getReportCataTree(modelId,userid, this.getClass().getName());
            TemplateCataLogTreeBuilder.addRptNodes(root,userid, modelId);
        }

        // Any type other than "0" or "1" leaves root unset, so the method returns null rather than
        // an empty list, and callers must check for null.
        if (root == null) {
            return null;
        }

        //根节点处理
        List<ExcelViewSolution> viewSolutions = new ArrayList<>(16);
        ExcelViewSolution viewSolution = new ExcelViewSolution();
        viewSolution.setId(root.getId());
        viewSolution.setNumber(root.getNumber());
        // The root's long number is its plain number, so every descendant's long number starts
        // with it: a root "R" with child "A" and grandchild "B" gives "R!A" and "R!A!B".
        viewSolution.setLongNumber(root.getNumber());   //number和longNumber
        viewSolution.setName(root.getName());
        viewSolution.setParentId(0L);
        viewSolution.setDesq(0);
        viewSolution.setLevel(1);        //根节点1
        viewSolution.setType(type);   //展示类型：0维度集报表，1模型报表，2客户端报表
        viewSolutions.add(viewSolution);

        //后代集合
        viewSolutions.addAll(getChildrenSolutions(viewSolution, root.getChildren(), modelId));

        //类别为1表示 自定义报表查询
        if (StringUtil.equals(type, "1")) {
            //1 自定义报表查询 eb_reportquery本地查询
            param.put(ExcelReportQueryCommon.KEY_CATALOGID, ExcelReportQueryCommon.reportCatalogId);
            // With share=false the schema query reads eb_reportquery, limited to rows created by
            // the current user in this model and, when the id is positive, to the client catalog.
            param.put("share", false);
            new ExcelReportQuerySchema();
            List<AdHocSolution> adHocSolutions = ExcelReportQuerySchema.getSolutionList(param);
            //转换为ExcelViewSolution
            viewSolutions.addAll(getClientSolutions(adHocSolutions, modelId));

        }
        return viewSolutions;
    }

    //客户端报表处理
    private List<ExcelViewSolution> getClientSolutions(List<AdHocSolution> adHocSolutions, Long modelId) {
        // The result always begins with the client catalog row (desq 1, level 1, parent 0), so the
        // client node appears even when there are no solutions. Each solution follows at level 2,
        // with that catalog id as its parent.
        List<ExcelViewSolution> viewSolutions = new ArrayList<>(16);

        //构造一个类型的节点
        new ExcelReportQuerySchema();
        ExcelReportTypeEntity reportType = ExcelReportQuerySchema.getClientReportType();
        ExcelViewSolution viewSolution = new ExcelViewSolution();
        viewSolution.setId(reportType.getCatalogId());
        viewSolution.setNumber(reportType.getCatalogNumber());
        viewSolution.setLongNumber(reportType.getCatalogNumber());   //number和longNumber
        viewSolution.setName(reportType.getCatalogName());
        viewSolution.setParentId(0L);
        viewSolution.setDesq(1);
        viewSolution.setLevel(1);        //根节点1
        viewSolution.setType("2");   //展示类型：0维度集报表，1模型报表，2客户端报表
        viewSolutions.add(viewSolution);

        //后代是个列表，构造处理
        if (adHocSolutions == null || adHocSolutions.size() == 0) {
            return viewSolutions;
        }
        // The cache is fetched once per call and reused for every solution's
        // dataset-to-business-model lookup.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (AdHocSolution adHocSolution : adHocSolutions) {
            viewSolution = new ExcelViewSolution();
            viewSolution.setId(adHocSolution.getId());
            viewSolution.setNumber(adHocSolution.getNumber());
            // With catalog number "C" and solution number "S", this gives "C!S", which matches the
            // two-level pattern used for tree rows.
            viewSolution.setLongNumber(String.format("%s!%s", reportType.getCatalogNumber(), adHocSolution.getNumber()));
            viewSolution.setName(adHocSolution.getName());
            viewSolution.setParentId(reportType.getCatalogId());
            viewSolution.setLevel(2);
            viewSolution.setType("2");
            viewSolution.setDataSetId(adHocSolution.getDataSetId());
            viewSolution.setBizScopeId(getBizModelByDataSet(modelCache,adHocSolution.getDataSetId()));
            viewSolutions.add(viewSolution);
        }
        return viewSolutions;
    }

    //递归处理子节点
    private List<ExcelViewSolution> getChildrenSolutions(ExcelViewSolution parentViewSolution, Set<TemplateCataLogTree> childs, Long modelId) {
        // Rows are produced in pre-order: each child is added before its own descendants, so a
        // parent always precedes its children in the list. Sibling order follows the iteration
        // order of the Set passed in.
        List<ExcelViewSolution> viewSolutions = new ArrayList<>(16);

        //递归停止条件
        if (childs == null || childs.size() == 0) {
            // A null or empty child set ends the recursion with an empty list.
            return viewSolutions;
        }

        //当前节点父节点的数据
        long parentId = parentViewSolution.getId();
        String parentLongNumber = parentViewSolution.getLongNumber();
        // Depth adds one level per step, so the root is level 1, its children are level 2 and
        // their children are level 3.
        int level = parentViewSolution.getLevel() + 1;
        // The type is inherited from the parent, so a whole subtree carries the root's type.
        String type = parentViewSolution.getType();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (TemplateCataLogTree child : childs) {
            ExcelViewSolution viewSolution = new ExcelViewSolution();
            viewSolution.setId(child.getId());
            viewSolution.setNumber(child.getNumber());
            viewSolution.setLongNumber(String.format("%s!%s", parentLongNumber, child.getNumber()));
            viewSolution.setName(child.getName());
            viewSolution.setParentId(parentId);
            viewSolution.setLevel(level);
            viewSolution.setType(type);

            //节点带数据时，拿到其中的数据集ID
            if (child.getData() != null) {
                // Only nodes that carry data receive dataset and business-scope ids, and pure
                // catalog nodes leave both unset. For type "0" the node id itself serves as the
                // dataset id. For any other type, the data must be a Map whose "dataset" entry
                // holds the id.
                if (type.compareTo("0") == 0) {
                    //维度集类型
                    viewSolution.setDataSetId(child.getId());  //等同于数据集
                    viewSolution.setBizScopeId(getBizModelByDataSet(modelCache, child.getId()));  //bizscopeid
                } else  {
                    //模型,map中获得数据
                    Map<String, String> data = (Map) child.getData();
                    long datasetId = IDUtils.toLong(data.get("dataset"));
                    viewSolution.setDataSetId(datasetId);
                    viewSolution.setBizScopeId(getBizModelByDataSet(modelCache, datasetId));  //bizscopeid
                }
            }
            viewSolutions.add(viewSolution);

            //处理子节点
            if (child.getChildren() != null) {
                // Passing this child's row as the parent carries its long number and level down
                // into the next depth.
                viewSolutions.addAll(getChildrenSolutions(viewSolution, child.getChildren(), modelId));
            }
        }
        return viewSolutions;
    }


    /**
     * Resolves the business model for a dataset through the model cache passed in by the caller.
     */
    private Long getBizModelByDataSet(IModelCacheHelper modelCache, Long dataSetId) {
        return modelCache.getBusModelByDataSet(dataSetId);
    }




}
