/*
 * Runs a dialog that moves templates into a template catalog chosen from a tree. Before binding,
 * it loads the model's catalog rows, builds them under a localized root node, expands every node,
 * and caches the flat list and the root as JSON. The search box matches node text
 * case-insensitively against the cached root, opens every node and focuses the first match.
 * bar_add rewrites the catalog id of the passed template ids in SQL, clears the template entity
 * cache, returns the focused node id to the parent and closes. isEb picks the old-EB entities and
 * tables by model.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.EPMTreeUtils;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.MessageConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class TemplateMovePlugin extends AbstractFormPlugin {

	/**
	 * Page cache key holding the JSON of the current search hits; FOCUS holds the index of the
	 * focused hit.
	 */
	private static final String ROWLIST = "rowlist";
	private static final String FOCUS = "focus";
	private static final String TREEROOT = "treeroot";
	
	public static final String TEMPLATECATALOG = "templatecatalog";
	
	@Override
	public void initialize() {
		super.initialize();
		
		Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Empty search text clears the cached hits and shows a prompt instead of
                // searching.
                if(event.getText() == null || "".equals(event.getText())){
                	getPageCache().put(ROWLIST, null);
                	getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }else{
                	// Text is lower-cased and trimmed here; the matcher lower-cases it again per
                	// node.
                	searchMember(event.getText().toLowerCase().trim());
                }
            }
        });
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// Only bar_add has a case in click below; other keys go to super.click only.
		addClickListeners("bar_add", "bar_cancel");	
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initTree();
	}
	
	private void initTree(){
		TreeNode templatecatalog = new TreeNode();
			
		String algoKey = this.getClass().getName();
    	Long modelID = this.getModelId();
    	String entityName = "eb_templatecatalog";
    	if(isEb()){
    		entityName = "eb_templatecatalog_bg";
    	}
        String selectFields = "id,name,number,parent";
        QFilter fmodelid = new QFilter("model", "=", modelID);
        QFilter[] filters = new QFilter[]{ fmodelid};
        String orderBys = "sequence";
        String headid = "";
        // Rows come ordered by sequence and filtered to the current model.
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
        List<Map<String, String>> treeList = new ArrayList<Map<String, String>>(16);
        if(dcs!=null && dcs.size()>0){
			for (DynamicObject task : dcs) {
				Map<String, String> memberMap = new HashMap<String, String>();
				memberMap.put("id", task.get("id").toString());
				memberMap.put("number", (String) task.get("number"));
				memberMap.put("name", (String) task.get("name"));
				memberMap.put("parentid", task.get("parent").toString());
				treeList.add(memberMap);
				// A row with parent 0 is the head catalog. Its id becomes the root id and is
				// cached as the focus and head node; if several rows have parent 0, the last one
				// wins, and if none does, headid stays "".
				if("0".equals(task.get("parent").toString())){
					headid = task.get("id").toString();
					templatecatalog.setId(headid);
					getPageCache().put("focusnodeid", headid);
					getPageCache().put("headnodeid", headid);
				}
			} 
		}
        templatecatalog.setParentid("");
        templatecatalog.setText(ResManager.loadKDString("模板分类", "TemplateMovePlugin_0", "epm-eb-formplugin", new Object[0]));
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        EPMTreeUtils.setEntryNode(templatecatalog,treeList,headid);
        //设置树结展开项
        EPMTreeUtils.spreadAllNode(templatecatalog);
        TreeView tree= (TreeView) this.getControl(TEMPLATECATALOG);
        tree.addNode(templatecatalog);
        tree.focusNode(templatecatalog);
        // The root is cached after it is filled and expanded, so searchMember works on the full
        // tree without querying again.
        getPageCache().put("treeroot", SerializationUtils.toJsonString(templatecatalog));
	}
	
	/** 得到模型Id*/
    @Override
    public Long getModelId(){
    	return Convert.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }
    
    private boolean isEb(){
		// true for an old-EB model, which selects the _bg catalog entity, t_eb_ebtemplate and
		// eb_templateentity_bg.
		return NewEbAppUtil.isOldEbModel(getModelId());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
			
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case "bar_add":
			this.movetemplate();
			break;
		}
	}

	 /**确定*/
    private void movetemplate(){

    	TreeView tree= (TreeView) this.getControl(TEMPLATECATALOG);
        @SuppressWarnings("unchecked")
        Map<String, Object> map = tree.getTreeState().getFocusNode();

        // The focused tree node's id is the target catalog id.
        String newNodeId=(String) map.get("id");
        // With justforedit set, no template is updated; only the chosen id is returned.
        if(getFormCustomParam("justforedit")==null) {
        		Object[] pkids = new Object[0];
				String serial = (String) this.getView().getFormShowParameter().getCustomParam("focustemplateids");
				if (StringUtils.isNotEmpty(serial)) {
					// focustemplateids is a serialized Object[] of template ids; when it is empty
					// or missing, nothing is updated.
					pkids = (Object[]) ObjectSerialUtil.deSerializedBytes(serial);
				}
				if (pkids != null && pkids.length > 0) {
					// Builds a parameterised "update ... set FTEMPLATECATALOGID = ? where fid in
					// (...)" over all selected ids.
					SqlBuilder sql = new SqlBuilder();
					if(isEb()){
						sql.append("update t_eb_ebtemplate set FTEMPLATECATALOGID = ?",
								new Object[] { IDUtils.toLong(newNodeId) });	
					}else{
						sql.append("update t_eb_template set FTEMPLATECATALOGID = ?",
								new Object[] { IDUtils.toLong(newNodeId) });	
					}
					sql.append(" where ", new Object[0]);
					sql.appendIn("fid", pkids);
					DB.execute(BgBaseConstant.epm, sql);
					// Removes cached template data so later loads see the new catalog.
					BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(isEb()?"eb_templateentity_bg":"eb_templateentity"));
	        }
        }	
        // Returned in every case, including when no template was moved.
        this.getView().returnDataToParent(newNodeId);

        this.getView().close();
    }
    
	/** 模糊查询，迭代进行查询 */
    private void searchMember(String text){
    	// Depends on the root cached by initTree.
    	TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
        TreeView mTree = (TreeView)getControl(TEMPLATECATALOG);
        
        List<TreeNode> treeNodes = new ArrayList<TreeNode>(16);
        treeNodes = getTreeNodeListByText(root, treeNodes, text);
        //将所有节点展开
        List<TreeNode> alltreeNodes = new ArrayList<TreeNode>(16);
        // An empty string matches every node, so this collects the whole tree to open it.
        alltreeNodes = getTreeNodeListByText(root, alltreeNodes, "");
        for (TreeNode treeNode : alltreeNodes) {
            treeNode.setIsOpened(true);
        }
        mTree.updateNodes(alltreeNodes);
        if(treeNodes.size() > 0){
        	getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode firstNode = treeNodes.get(0);
            // The focus index starts at 0, the first hit.
            getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(0));
            mTree.updateNode(firstNode); 
            mTree.focusNode(firstNode);                           
        }else{
        	this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TemplateMovePlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    	
    }
    /**
     * 按节点文本（不区分大小写）递归查询树结点
     */
    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text){
            // Adds a node before visiting its children, so hits come in pre-order: searching "sal"
            // under a root "Catalog" with child "Sales" yields [Sales].
            if (node.getText().toLowerCase().contains(text.toLowerCase())){
            	treeNodes.add(node);
            }
            if(node.getChildren() == null){
            	return treeNodes;
            }
            for (TreeNode  child : node.getChildren()){
                getTreeNodeListByText(child, treeNodes, text);
            }
            return treeNodes;
    }
}
