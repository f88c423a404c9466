/*
 * Shows a tree of approval templates grouped under their catalogs for one model and business
 * model, and saves the checked templates onto a set of approval bills. Both the model pair and the
 * bill ids come from the form's custom parameters. On bind, initLeftTree builds the tree through
 * getAllNode and prunes it with deleteNoTempCatalog. getAllNode also stores the template ids in
 * the page cache, and saveData later uses them to tell templates from catalogs among the checked
 * nodes. saveData runs in one transaction that deletes the bills' old links, updates the plan
 * rows, inserts new links, clears the entity cache and closes the view.
 */
package kd.epm.eb.formplugin.centralapproval;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

/**
 * 单据流程节点绑定模板
 */
public class ApproveBillSeTemplate extends AbstractBaseFormPlugin implements TreeNodeCheckListener {

    /**
     * Used only by getTableTiled; the static SQL helpers build their own route with
     * DBRoute.of("epm").
     */
    private static final DBRoute epm = BgBaseConstant.epm;
    private static final String TEMPLATETREE = "treeviewap";
    /**
     * Depth limit passed to TreeNode.getTreeNode when pruning empty catalogs.
     */
    private static final int MAX_LEVEL = 20;
    //缓存树形节点
    private static final String TEMPLATECACHEIDS = "templatecacheids";

    public static final String BIZMODEL = "bizmodel";
    public static final String MODEL = "model";
    public static final String templateEntity="eb_applytemplate";
    /**
     * templatetype is aliased as templatecatalog so getAllNode can read each template's catalog id
     * under that name when grouping.
     */
    public static final String queryFiled = "id,name,number,templatetype as templatecatalog,templatestatus";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these keys are handled in click below.
        this.addClickListeners("searchbefore", "searchnext","save");
        TreeView treeView = this.getView().getControl(TEMPLATETREE);
        treeView.addTreeNodeCheckListener(this);

        Search search = this.getView().getControl("searchap");
        // Empty text only shows a tip; otherwise the lower-cased, trimmed text is matched in the
        // tree by TreeSearchUtil, which keeps its match state in the page cache for the previous
        // and next buttons.
        search.addEnterListener(new SearchEnterListener() {
            public void search(SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    ApproveBillSeTemplate.this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "ApprovePlanEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), ApproveBillSeTemplate.this.getView(), ApproveBillSeTemplate.this.getPageCache(), new TreeSearchUtil.TreeSearchParam("treeviewap"));

            }
        });

    }

    /**
     * The "modelAndbus" parameter must hold "<modelId>!!<businessModelId>"; this parses the text
     * before the last "!!", e.g. "101!!202" gives 101, and a non-numeric part throws
     * NumberFormatException.
     */
    public Long getmodelId() {
        String modelAndbus = (String)this.getView().getFormShowParameter().getCustomParam("modelAndbus");
        return Long.parseLong(modelAndbus.substring(0,modelAndbus.lastIndexOf("!!")));
    }
    /**
     * Parses the text after the last "!!": for "101!!202" lastIndexOf is 3, so parsing starts at
     * index 5 and gives 202.
     */
    public Long getbussModelId() {
        String modelAndbus = (String)this.getView().getFormShowParameter().getCustomParam("modelAndbus");
        return Long.parseLong(modelAndbus.substring(modelAndbus.lastIndexOf("!!")+2));
    }

    /**
     * The "ids" parameter is a Base64-serialized set of bill ids; these are the fid values
     * saveData deletes, updates and links.
     */
    public Set<Long> getIdSet() {
        String ids= (String) this.getView().getFormShowParameter().getCustomParam("ids");
        return (Set<Long>) SerializationUtils.deSerializeFromBase64(ids);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            //查询上节点按钮
            case "searchbefore":
                // Both search buttons step through the matches stored by the Enter search; LEFT
                // goes to the previous match and RIGHT to the next.
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            //查询下一节点按钮
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            //保存模板
            case "save":
                TreeView treeView = this.getControl(TEMPLATETREE);
                // The count is of checked node ids as the tree state reports them, and it must be
                // from 1 to 10 before anything is written.
                if(treeView.getTreeState().getSelectedNodeId().size()<1){
                    throw new KDBizException(ResManager.loadKDString("请至少选择一个节点。","ApproveBillSeTemplate_2","epm-eb-formplugin",new Object[0]));
                }
                if(treeView.getTreeState().getSelectedNodeId().size() > 10){
                    throw new KDBizException(ResManager.loadKDString("分配的模板不能超过10个。","ApproveBillSeTemplate_2","epm-eb-formplugin",new Object[0]));
                }
                saveData();
                break;
        }
    }

    /**
     * 保存模板信息
     */
    private void saveData(){
        // 事务所有create的insert/updata都要放在这一个事务里面
        TXHandle th = TX.required();
        // Any exception in this block marks the transaction for rollback, so the deletes and
        // updates below are undone together.
        try{
            String tablename = "t_eb_centralappplan";
            String tablename_bill = "t_eb_centralappplanbill";
            String tablename_entry = "t_eb_centralappplanentity";

            TreeView treeView = this.getControl(TEMPLATETREE);

            List<Object[]> deletelist = new ArrayList<>(16);
            List<Object[]> updateList = new ArrayList<>(16);

            //将所有选中的模板名称字段保存
            StringBuilder templateName = new StringBuilder();
            // Collects the display names of checked leaf nodes; node text is "number name", so
            // "T01 Budget" contributes "Budget", and a name containing spaces keeps only its last
            // word.
            List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
            for (Map<String, Object> map : selectedNodes) {
                if(!(Boolean) map.get("isParent")){
                    String text = map.get("text").toString();
                    templateName.append(text.substring(text.lastIndexOf(' ')+1)).append(',');
                }
            }
            // Drops the trailing comma; with no checked leaf the builder is empty, this throws,
            // and the catch rolls back and reports it.
            templateName.deleteCharAt(templateName.length()-1);

            //获取传递过来的所有单据数据，遍历组装数据
            Set<Long> idSet = getIdSet();
            // Each bill id gets one delete parameter [id] and one update parameter [names, id];
            // the order follows the set's iteration order.
            for (int i = 0;i < idSet.size();i++){
                deletelist.add(new Object[]{idSet.toArray()[i]});
                updateList.add(new Object[]{templateName.toString(),idSet.toArray()[i]});
            }

            // Catalog ids can be among these, so each id is checked against the cached template
            // ids below.
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();

            //填充insert信息
            List<Object[]> insertenlist = new ArrayList<>(16);
            List<Object[]> insertLaList = new ArrayList<>(16);

            String tableTiled_bill = "fpkid,fid,fbasedataid";
            String tableTiled_entry = "fid,fentryid,fseq,fbilltemplateid";
            // Only checked ids found in the cached template set produce rows; if the cache entry
            // is missing the set stays empty and nothing is inserted.
            for (String id : selectedNodeId) {
                String templateStrs = getPageCache().get(TEMPLATECACHEIDS);
                Set<String> templateIds = new HashSet<>(16);
                if(StringUtil.isNotEmpty(templateStrs)){
                    templateIds = JSON.parseObject(templateStrs, Set.class);
                }
                if(templateIds.contains(id)){
                    // 附表插入
                    for (int i = 0;i < idSet.size();i++){
                        // For each template and bill, the bill table gets (new id, bill id,
                        // template id) and the entry table gets (bill id, new id, seq, template
                        // id); seq is the bill's position, so three bills give 1, 2, 3 for every
                        // template.
                        insertLaList.add(new Object[]{getGenId(tablename_bill), idSet.toArray()[i], Long.parseLong(id)});
                        // 子表插入
                        insertenlist.add(new Object[]{idSet.toArray()[i], getGenId(tablename_bill), i+1, Long.parseLong(id)});
                    }
                }
            }
            //清除信息
            deleteRows(tablename_bill,deletelist);
            deleteRows(tablename_entry,deletelist);
            //修改单据
            updateRows(tablename, updateList);
            //插入新值
            insertRows(tableTiled_entry,tablename_entry,insertenlist);
            // Column order in each row array must match the field string passed here.
            insertRows(tableTiled_bill,tablename_bill,insertLaList);

            // Cache entries of eb_centralappplanentity are dropped so later reads of that entity
            // do not see rows from before this save.
            refreshApprovePlanModelCache();

            getView().close();
        }catch(Exception e1){
            // The original exception is rethrown as KDBizException carrying only its message; the
            // finally block closes the handle on both paths.
            th.markRollback();
            throw new KDBizException(e1.getMessage());
        }finally{
            th.close();
        }
    }

    /**
     * Removes both the data cache and the filter cache for the plan-entry entity type.
     */
    private void refreshApprovePlanModelCache() {
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("eb_centralappplanentity");
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
        cacheManager.removeByDt();
        // 同时移除过滤属性的缓存信息
        cacheManager.removeByFilterDt();
    }

    /**
     * 动态获取表字段
     *
     * @param tablename 表名
     * @return 字段
     */
    private String getTableTiled(String tablename){
        // Builds a comma-separated list of the table's columns from database metadata, e.g.
        // columns fid and fname give "fid,fname".
        StringBuilder filed = new StringBuilder();
        List<String> columnNames = DB.getColumnNames(epm,tablename);
        for(String s : columnNames){
            filed.append(s).append(',');
        }
        filed = filed.deleteCharAt(filed.length() - 1);
        return filed.toString();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The tree is rebuilt from the database each time data is bound.
        this.initLeftTree();
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
    }

    /**
     * 批量修改数据
     *
     * @param tableName 表名
     * @param paramsList 参数列表
     */
    public static void updateRows(String tableName, List<Object[]> paramsList) {
        // Null or empty input returns without touching the database.
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("update  ");
        sql.append(tableName);
        // Each parameter array must be ordered [fapptemplate value, fid].
        sql.append("  set fapptemplate = ? where fid = ?");
        executeOrBatch(DBRoute.of("epm"), sql.toString(), paramsList, true);
    }

    /**
     * 批量删除数据
     *
     * @param tableName 表名
     * @param paramsList 参数列表
     */
    public static void deleteRows(String tableName, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // 1.拼接SQL语句
        StringBuilder sql = new StringBuilder();
        sql.append("delete  from ");
        sql.append(tableName);
        // Each parameter array holds a single fid.
        sql.append(" where fid = ? ");
        executeOrBatch(DBRoute.of("epm"), sql.toString(), paramsList, true);
    }

    /**
     * With isBatch true every parameter array is run; with false only the first one is executed.
     */
    private static void executeOrBatch(DBRoute route, String sql, List<Object[]> paramsList,boolean isBatch) {
        if (isBatch){
            DB.executeBatch(route, sql, paramsList);
        } else {
            DB.execute(route, sql, paramsList.get(0));
        }
    }

    /**
     * 根据表名生成id
     *
     * @param table 表
     * @return id
     */
    private Long getGenId(String table){
        // Asks DB.genLongId for a new long id for the given table name.
        return DB.genLongId(table);
    }

    /**
     * 数据插入
     *
     * @param fieldStr 字段
     * @param tableName 表名
     * @param paramsList 参数
     */
    public static void insertRows(String fieldStr, String tableName, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // 1.拼接SQL语句
        StringBuilder sql = new StringBuilder();
        // One placeholder is added per field name: "fid,fentryid,fseq,fbilltemplateid" has 4
        // names, so the statement ends with values(?,?,?,?).
        sql.append("insert into ").append(tableName).append("(").append(fieldStr).append(")").append(" values(");
        // 操作字段个数
        int length = fieldStr.split(",").length;
        for (int i = 0; i < length; i++) {
            sql.append("?,");
        }
        // 删除尾部","
        sql.deleteCharAt(sql.length() - 1).append(")");
        // 2.批量保存插入数
        DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
    }

    /**
     * 页面数据准备
     */
    private void initLeftTree() {
        // Clears the tree, builds it from templates and catalogs, prunes catalogs without
        // templates, caches it as JSON under "treeCacheName", then shows and expands the root.
        TreeView treeView = this.getControl(TEMPLATETREE);
        treeView.deleteAllNodes();
        List<TreeNode> selectedTreeNode = new ArrayList<>();
        //获取全部模板和模板目录
        TreeNode allNode = getAllNode(selectedTreeNode);
        //将空目录删除
        deleteNoTempCatalog(allNode);
        //将树缓存
        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(allNode));
        if (allNode != null) {
            // An empty parent id makes the root catalog a top-level node of the view.
            allNode.setParentid("");
            treeView.updateNode(allNode);
            treeView.addNode(allNode);
            treeView.expand(allNode.getId());
            if (selectedTreeNode.size() > 0) {
                treeView.checkNodes(selectedTreeNode);
            }
        }
        // Resets stored search state so matches from an earlier tree do not carry over.
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE));
    }

    /**
     * 获取全部模板和模板目录
     *
     * @param selectedTreeNode 选择树节点
     * @return 树节点
     */
    private TreeNode getAllNode(List<TreeNode> selectedTreeNode) {
        // 添加参数
        QFilter modelQf = new QFilter(MODEL, "=", getmodelId());

        // Templates must belong to a dataset of the passed business model and model, besides
        // matching the model and not having status "0".
        QFilter busiModelQf = new QFilter("dataset.businessmodel", "=", getbussModelId());
        busiModelQf.and(new QFilter("dataset" + "." + MODEL, "=", getmodelId()));

        QFilter tempStatusQf = new QFilter("templatestatus", "!=", "0");

        // 收集所有模板目录信息
        Map<String, List<TreeNode>> map = new HashMap<>(16);
        TreeNode root;

        // Every template id read here is cached as JSON so saveData can tell templates from
        // catalogs.
        Set<String> templateIds = new HashSet<>(16);
        //筛选出所有单据模板
        DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryebtemplate", templateEntity,
                queryFiled, new QFilter[]{modelQf, busiModelQf, tempStatusQf}, null);
        try {
            // First pass: each template becomes a node with flag "1" and is grouped in map under
            // its catalog id, which also becomes its parent id.
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                String id = next.getString("id");
                treeNode.setId(id);
                templateIds.add(id);
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "1");
                treeNode.setData(dataMap);
                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                // 将模板放入模板目录中
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
            }
        } finally {
            if (templateDataSet != null) {
                templateDataSet.close();
            }

        }
        //缓存所有模板id
        this.getPageCache().put(TEMPLATECACHEIDS,JSON.toJSONString(templateIds));

        root = null;
        // 收集全部模板目录信息
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        // Catalogs are read ordered by level and sequence, so a parent row is expected before its
        // children; catalogMap.get(parent) relies on that.
        DataSet catalogDataSet = QueryServiceHelper.queryDataSet("querytemplatecatalog", "eb_applytemplatelog",
                "id,name,number,parent", modelQf.toArray(), "level,sequence");
        try {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "templatecatalog");
                dataMap.put("flag", "0");
                treeNode.setData(dataMap);

                catalogMap.put(next.getString("id"), treeNode);
                String parent = next.getString("parent");
                // 根目录为0或null
                if (StringUtils.isEmpty(parent) || "0".equals(parent)) {
                    root = treeNode;
                } else {
                    // 加入父目录中
                    treeNode.setParentid(parent);
                    // A parent not read earlier would make parentNode null here.
                    TreeNode parentNode = catalogMap.get(parent);
                    List<TreeNode> children = parentNode.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        parentNode.setChildren(children);
                    }
                    children.add(treeNode);
                }
                // 在模板目录中挂载模板
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }
                // Each catalog is cached as JSON under its own id as it stands at this point,
                // before later sub-catalogs are added to it.
                this.getPageCache().put(next.getString("id"), JSON.toJSONString(treeNode));
            }
        } finally {
            if (catalogDataSet != null) {
                catalogDataSet.close();
            }
        }
        return root;
    }

    /**
     * 将空目录删除
     *
     * @param root 根节点
     */
    private void deleteNoTempCatalog(TreeNode root) {
        // Collects catalogs with no template anywhere below them and removes each from the tree by
        // id; a null root gives an empty list and returns.
        List<TreeNode> list = new ArrayList<>(16);
        getNeedDeleteList(root, list);
        if (list.size() == 0) {
            return;
        }
        for (TreeNode treeNode : list) {
            String nodeId = treeNode.getId();
            root.getTreeNode(nodeId, MAX_LEVEL);
            root.deleteChildNode(nodeId);
        }
    }

    /**
     * 需要删除的空目录树节点集合
     *
     * @param root     根节点
     * @param list 树结点集合
     */
    private void getNeedDeleteList(TreeNode root, List<TreeNode> list) {
        // Walks children post-order: each child is visited first, so its flag is final before
        // being read here.
        if (root == null || root.getChildren() == null || root.getChildren().size() == 0) {
            return;
        }
        List<TreeNode> childs = root.getChildren();
        Iterator<TreeNode> it = childs.iterator();
        while (it.hasNext()) {
            TreeNode child = it.next();
            getNeedDeleteList(child, list);
            // Catalogs start with flag "0" and templates with "1".
            Map<String, String> dataMap = (Map<String, String>) child.getData();
            // A child flagged "1" marks its parent "1", so a template sets its catalog and every
            // ancestor; e.g. catalog A holding catalog B holding a template leaves both kept,
            // while an empty B is added to the list.
            if ("1".equals(dataMap.get("flag"))) {
                Map<String, String> rootMap = (Map<String, String>) root.getData();
                rootMap.put("flag", "1");
            } else {
                list.add(child);
            }
        }
    }
}
