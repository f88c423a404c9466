/*
 * Moves the templates handed in by the calling view into a template category the user picks from a
 * tree. Before binding, the model's categories are queried, built into a tree under the row whose
 * parent is "0", and the root is cached as JSON. The search box reads that cached root, opens
 * every node and focuses the first name match. Clicking bar_add reads the focused node, rewrites
 * the category of the chosen templates in one SQL update, returns the new category id to the
 * parent view and closes.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.EPMTreeUtils;
import kd.epm.eb.common.constant.MessageConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ApplyTemplateMovePlugin extends AbstractFormPlugin {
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
                // Non-empty text is lowercased and trimmed before searching; empty input clears
                // the cached match list and shows a prompt instead.
                if (event.getText() != null && !"".equals(event.getText())) {
                    searchMember(event.getText().toLowerCase().trim());
                } else {
                    getPageCache().put(ROWLIST, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });
    }

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "bar_add", "bar_cancel"});
	}
	 @Override
	    public void beforeBindData(EventObject e) {
		 super.beforeBindData(e);
		 this.initTree();
	 }
	    
	private void initTree() {
		TreeNode templatecatalog = new TreeNode();
		//查询出来模板分类并设置为树组件的模型
		String algoKey = this.getClass().getName();
		// The model id comes from the KEY_MODEL_ID custom parameter, and rows are ordered by
		// sequence so the tree keeps the stored order.
		String modelID = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		String entityName = "eb_applytemplatelog";
		String selectFields = "id,name,number,parent";
		QFilter fmodelid = new QFilter("model","=",IDUtils.toLong(modelID));
		QFilter[] filters =  new QFilter[] { fmodelid };
		String orderBys = "sequence";
		String headid = "";
		DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
		
		List<Map<String, String>> treeList =  new ArrayList<Map<String, String>>(16);
        if (dcs != null &&  dcs.size()>0 ) {

            for (DynamicObject task : dcs) {
            	Map<String, String> memberMap = new HashMap<String, String>();
                memberMap.put("id",task.get("id").toString());
                memberMap.put("number", (String) task.get("number"));
                memberMap.put("name", (String) task.get("name"));
                memberMap.put("parentid", task.get("parent").toString());
                treeList.add(memberMap);
                // The row with parent "0" becomes the root; if several have it, the last one read
                // wins, and if none does, headid stays empty and the root gets no id.
                if("0".equals(task.get("parent").toString())) {
                	headid = task.get("id").toString();
                	templatecatalog.setId(headid);
                	templatecatalog.setText(task.getString("name"));
                    getPageCache().put("focusnodeid", headid);
                    getPageCache().put("headnodeid", headid);
                }
            }
        }
        templatecatalog.setParentid("");
        // The flat id/number/name/parentid list is cached alongside the tree built from it.
        this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        EPMTreeUtils.setEntryNode(templatecatalog, treeList, headid);
        EPMTreeUtils.spreadAllNode(templatecatalog);
        TreeView tree = this.getControl(TEMPLATECATALOG);
        tree.addNode(templatecatalog);
        // Focusing the root gives the tree a focus node before the user picks one; movetemplate
        // reads the focus state to find the target.
        tree.focusNode(templatecatalog);
        // searchMember deserializes this cached root, so a search depends on initTree having run
        // first.
        this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(templatecatalog));
        
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		final Control control = (Control) evt.getSource();
		final String key = control.getKey();
		switch (key) {
		case "bar_add":
			movetemplate();
			break;
		default:
			break;
		}
		
	}

	private void movetemplate() {
		
		//获取移动到的目标模板分类
        TreeView tree = this.getControl(TEMPLATECATALOG);
        // The focused node's id is the target category, converted with IDUtils.toLong when bound
        // as the first SQL parameter.
        Map<String, Object> map= tree.getTreeState().getFocusNode();
        String newnodeId = (String)map.get("id");
        Object[] pkids = new Object[0];
        // The caller passes the template ids as a serialized Object array; without it pkids stays
        // empty.
        String serial = (String)this.getView().getFormShowParameter().getCustomParam("focustemplateids");
        if (StringUtils.isNotEmpty(serial)) {
        	pkids= (Object[])ObjectSerialUtil.deSerializedBytes(serial);
        }
        // 为每个模板ID生成一个参数占位符
        String  idstrings = toListString(Collections.<Object>nCopies(pkids.length, "?").iterator());
        Object[] params = new Object[pkids.length + 1];
        params[0] = IDUtils.toLong(newnodeId);
        System.arraycopy(pkids, 0, params, 1, pkids.length);
  
        final StringBuilder sql = new StringBuilder();
        sql.append("update t_eb_applytemplate set ftemplatetypeid = ?")
        .append(" where FID in ")
        .append(idstrings);
         
        // The update runs against the epm route; the target category id is then returned to the
        // parent as the string read from the tree.
        DB.execute(DBRoute.of("epm"), sql.toString(), params);
        this.getView().returnDataToParent(newnodeId);
		this.getView().close();
	}
	

	/**
	 * Joins the iterator's elements as "(a, b, c)"; an empty iterator gives "()".
	 */
	public String toListString(Iterator<Object> iterator) {
	    if (! iterator.hasNext()) {
	        return "()";
	    }
	    final StringBuilder sb = new StringBuilder();
	    sb.append('(');
	    for (;;) {
	        final Object e = iterator.next();
	        sb.append(e);
	        if (! iterator.hasNext()) {
	            return sb.append(')').toString();
	        }
	        sb.append(',').append(' ');
	    }
	}
    /**
     * Collects the matches and, with empty text, every node, marks all nodes opened and pushes
     * them to the tree, then focuses the first match and caches the match list with focus index 0.
     */
    private void searchMember(String text) {
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT),TreeNode.class);
        TreeView mTree = this.getControl(TEMPLATECATALOG);
        List<TreeNode> treeNodes = new ArrayList<>(16);
        treeNodes = getTreeNodeListByText(root, treeNodes, text);
        List<TreeNode> alltreeNodes = new ArrayList<>(16);
        // Every string contains "", so this walk collects the whole tree.
        alltreeNodes= getTreeNodeListByText(root, alltreeNodes, "");
        for(TreeNode treeNode:alltreeNodes) {
        	treeNode.setIsOpened(true);
        }
        mTree.updateNodes(alltreeNodes);
        if(treeNodes.size()>0) {
        	getPageCache().put(ROWLIST,SerializationUtils.toJsonString(treeNodes.toArray()));
        	TreeNode firstNode = treeNodes.get(0);
        	getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(0));
        	mTree.updateNode(firstNode);
        	mTree.focusNode(firstNode);
        }else {
        	this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ApplyTemplateMovePlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }
    /**
     * Pre-order depth-first walk with a case-insensitive substring test: a node is added before
     * its children, so the first match is the highest, leftmost one. The same list is filled and
     * returned.
     */
    private List<TreeNode> getTreeNodeListByText(TreeNode node,List<TreeNode> treeNodes,String text){
        if(node.getText().toLowerCase().contains(text.toLowerCase())) {
        	treeNodes.add(node);
        }
        if(node.getChildren()!=null) {
        	for(TreeNode child:node.getChildren()) {
        		getTreeNodeListByText(child, treeNodes,text);
        	}
        }
        return treeNodes;
    }

}
