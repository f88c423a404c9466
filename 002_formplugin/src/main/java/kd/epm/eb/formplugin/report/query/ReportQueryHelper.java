/*
 * Static helpers behind a report query form. They look up models, datasets, dimension views and
 * view members through the platform query services. They build the small string maps that describe
 * a chosen dimension member, and they open or close tree nodes and push the change to the client.
 * They also save templates, report query data, report shares and per-user query schemes. Saving a
 * user query scheme deletes that user's existing rows for the same model and dataset before
 * inserting a new enabled row, which getUserQuerySchemeDy can then find.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TemplateUpdateStatus;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;

public class ReportQueryHelper {

    private static final String PAGEPANEL_PREFIX = "pagedim";
    private static final String ROWPANEL_PREFIX = "rowdim";
    private static final String COLPANEL_PREFIX = "coldim";
    private static final String METRICPANEL_PREFIX = "metricdim";

    /**
     * Returns the ids of account member tree rows for the dataset that are in status "C" and
     * enabled as "1", in query order; when nothing matches, the result is an empty ArrayList
     * rather than null.
     */
    public static List<Long> getAccountByDataSet(Long datasetId) {
        List<Long> result = new ArrayList<>(16);
        QFilter idFilter = new QFilter("dataset", "=", datasetId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        String dimFields = "id,number";
        DynamicObjectCollection accountDys = QueryServiceHelper.query("epm_accountmembertree",
                dimFields, new QFilter[]{idFilter, statusFilter,enableFilter});
        if (accountDys.size() > 0) {
            result = accountDys.stream().map(dy->dy.getLong("id")).collect(Collectors.toList());
        }
        return result;
    }
    /**
     * Passes when the current user holds root permission on the model or when the dimension needs
     * no data-permission check for that model; either condition alone is enough.
     */
    public static Boolean isPassCheckPerm(String dimNum,Long modelId) {
        long userId = getUserId();
        Boolean isPass = false;
        Boolean isHasRootPerm = ModelServiceHelper.isUserHasRootPermByModel(userId, modelId);
        Boolean isNeedCheckDataPerm = DimMembPermUtil.needCheckDataPerm(dimNum, modelId);
        if (isHasRootPerm || !isNeedCheckDataPerm) {
            isPass = true;
        }
        return isPass;
    }

    /**
     * Fills the caller's hasPermMembIds list as a side effect and also returns the permission
     * tree; the list is appended to, not cleared, so a reused list can collect duplicate ids.
     */
    public static DimMembPermTreeNode getPermTreeNode(String dimNum,List<Long> hasPermMembIds,Long busModelId,Long modelId) {
        Long userId = getUserId();
        Boolean isPass = isPassCheckPerm(dimNum,modelId);
        DimMembPermTreeNode permTree = DimMembPermUtil.getPermTree(userId, modelId, busModelId, dimNum, PermGroupEnum.DATA);
        // When isPass is true, every node visited by the iteration is added; otherwise only nodes
        // carrying READ permission are added.
        permTree.iterate(20, node -> {
            if (node.hasPerm(DimMembPermType.READ) || isPass) {
                hasPermMembIds.add(node.getMembId());
            }
        });
        return permTree;
    }

    /**
     * Returns null when the object's type lacks either a "name" or a "number" property, so callers
     * must check the result before use.
     */
    public static Map<String, String> getDimMapByDy(DynamicObject dy) {
        Map<String, String> map = null;
        DataEntityPropertyCollection propertyCollection = dy.getDynamicObjectType().getProperties();
        if(propertyCollection.containsKey("name")&&propertyCollection.containsKey("number")) {
            // A LinkedHashMap keeps the keys in the order id, scope, number, name, pid; scope is
            // always the ONLY range index and pid is always empty.
            map = new LinkedHashMap<>();
            map.put("id", dy.getString("id"));
            map.put("scope",String.valueOf( RangeEnum.ONLY.getIndex()));
            map.put("number", dy.getString("number"));
            map.put("name", dy.getString("name"));
            map.put("pid", "");
        }
        return map;
    }

    /**
     * Same layout as getDimMapByDy, with an extra "sign" entry holding the control key; id must be
     * non-null because toString is called on it.
     */
    public static Map<String, String> getDimMap(Long id,String num,String name,String ctrlKey){
        Map<String, String> map = new LinkedHashMap<>();
        map.put("id",id.toString());
        map.put("scope",String.valueOf( RangeEnum.ONLY.getIndex()));
        map.put("number", num);
        map.put("name", name);
        map.put("sign", ctrlKey);
        map.put("pid", "");
        return map;
    }
    /**
     * Returns 0L when neither a selected model nor a default model is found.
     */
    public static Long getDefaultModel(IFormView view) { //选中的模型优先，默认模型后置。
        Long modelId = 0L;
        String selectFields =  "model.id as id,model.number as number,model.name as name ";
        List<QFilter> selFilters = getSelModelFilter();
        // First looks for the current user's saved selection for this form; the model fields are
        // aliased so the id can be read as "id".
        DynamicObject selModelDy = QueryServiceHelper.queryOne("epm_userselect", selectFields, selFilters.toArray(new QFilter[selFilters.size()]));
        if(selModelDy!=null) {

            return selModelDy.getLong("id");
        }
        List<QFilter> defFilters = getDefModelFilter(view);
        selectFields =  "id,number,name ";
        // Falls back to the first epm_model row that passes the application filter, has status "C"
        // and is not disabled.
        DynamicObject defModelDy = QueryServiceHelper.queryOne("epm_model", selectFields, defFilters.toArray(new QFilter[defFilters.size()]));
        if(defModelDy!=null) {
            return defModelDy.getLong("id");
        }
        return modelId;
    }
    /**
     * Matches the row last modified by the current user for the BGM application and the report
     * query process form.
     */
    private static List<QFilter> getSelModelFilter(){
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("modifier", QCP.equals, getUserId()));
        filters.add(new QFilter("application", QCP.equals, ApplicationTypeEnum.BGM.getIndex()));
        filters.add(new QFilter("formid", QCP.equals, "eb_reportqueryprocess"));
        return filters;
    }
    /**
     * Combines the application-specific model filter with status "C" and enable not equal to "0".
     */
    public static List<QFilter> getDefModelFilter(IFormView view){
        List<QFilter> filters = new ArrayList<>(16);
        QFilter qcf = ModelUtil.getModelQfilterByApp(view);
        filters.add(qcf);
        filters.add(new QFilter("status", QCP.equals, "C"));
        filters.add(new QFilter("enable", QCP.not_equals, "0"));
        return filters;
    }

    /**
     * Replaces the "report" spread content with an empty book of one sheet, after turning virtual
     * mode off for the named callback.
     */
    public static void initReportContent(IFormView view) {
        SpreadContainer spContainer = new SpreadContainer(view, "report");
        spContainer.setVirtualMode("virtualModelCallBack", false);
        IEBook book = new EBook(new String[]{" "});
        book.addSheet(new ESheet());
        spContainer.rebuildSpread(book.getEmptyJson());
    }

    //全展
    public static void spreadAll(TreeView tree, TreeNode root) {
        // A null root is ignored, so an empty tree causes no client update.
        if (root ==null) {
            return;
        }
        root.setIsOpened(true);
        // The recursion sets the root again and then every descendant, depth first; only the root
        // is then sent to the client, which carries the whole subtree.
        spreadOrcollapseAllNode(root, true);
        tree.updateNode(root);
    }

    //全折
    public static void collapseAll(TreeView tree, TreeNode root) {
        if (root ==null) {
            return;
        }
        // The root is closed first; then each direct child and all of its descendants are closed.
        root.setIsOpened(false);

        // Leaf nodes return null children, so the null check keeps the loop from failing on a root
        // with no children.
        if (null != root.getChildren()) {
            root.setIsOpened(false);
            List<TreeNode> secondLevelNodes = root.getChildren();
            for (TreeNode node : secondLevelNodes) {
                spreadOrcollapseAllNode(node, false);

            }
        }
        tree.updateNode(root);
    }

    //展当前下级
    public static void expandCurrentNode(TreeView tree, TreeNode root,IFormView view) {
        // The focus check runs before the root check, so a missing selection always produces the
        // notification, even when the tree has no root.
        if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
            view.showErrorNotification(ResManager.loadKDString("请选中节点后再展开当前下级。","ReportQueryHelper_0","epm-eb-formplugin"));
            return;
        }
        if (root ==null) {
            return;
        }

        // Looks the focused node up under the root by id; only that node's subtree is opened,
        // updated and refocused.
        TreeNode currentNode = root.getTreeNode(tree.getTreeState().getFocusNodeId(), 20);
        spreadOrcollapseAllNode(currentNode, true);
        tree.updateNode(currentNode);
        tree.focusNode(currentNode);
    }

    //收缩当前下级
    public static void shrinkCurrentNode(TreeView tree, TreeNode root,IFormView view) {
        // Mirrors expandCurrentNode, with the subtree closed instead of opened.
        if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
            view.showErrorNotification(ResManager.loadKDString("请选中节点后再收缩当前下级。","ReportQueryHelper_1","epm-eb-formplugin"));
            return;
        }
        if (root ==null) {
            return;
        }
        TreeNode currentNode = root.getTreeNode(tree.getTreeState().getFocusNodeId(), 20);
        spreadOrcollapseAllNode(currentNode, false);
        tree.updateNode(currentNode);
        tree.focusNode(currentNode);
    }

    /**
     * Recursive, depth-first: each node's state is set before its children, and a null node or a
     * null child list ends that branch.
     */
    private static void spreadOrcollapseAllNode(TreeNode treenode, boolean state) {
        if (treenode == null) {
            return;
        }
        treenode.setIsOpened(state);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode node : nodes) {
                spreadOrcollapseAllNode(node, state);
            }
        }
    }
    /**
     * Focuses the first child and fires a node click for it, so click handlers run as if the user
     * had selected it; root must not be null.
     */
    private static void focusFirstChildNode(TreeView tree, TreeNode root) {
        if (root.getChildren() != null && !root.getChildren().isEmpty() && root.getChildren().get(0) !=null ) {
            tree.focusNode(root.getChildren().get(0));
            tree.treeNodeClick(root.getId(), root.getChildren().get(0).getId());
        }
    }

    /**
     * Sends an "updateControlMetadata" client action whose parameters are the control key and its
     * metadata map.
     */
    public static void updateControlMetadata(String key, Map<String, Object> ctl, IFormView view) {
        List<Object> paras = new ArrayList<>(2);
        paras.add(key);
        // Gives the metadata an "items" entry when it has none, so the client always receives one;
        // this changes the caller's map.
        if (ctl.get("items") == null) {
            ctl.put("items", new Object[0]);
        }
        paras.add(ctl);
        view.getService(IClientViewProxy.class).addAction("updateControlMetadata", paras);
    }

    /**
     * Adds a text field at runtime in two layers: a TextProp on the data entity type, and a
     * FieldAp/TextField pair that becomes a control in the container.
     */
    public static void addTextFieldToMainEntity(Container targContainer,MainEntityType targetEntity
            ,EntityMetadata entityMeta,String fieldKey,IDataModel model,IFormView view){
        TextProp fieldprop = new TextProp();
        fieldprop.setName(fieldKey);
        targetEntity.addProperty(fieldprop);
        // Inside an entry grid the property must also go on the entry's row type, found by the
        // grid's key; otherwise rows would have no such field.
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(((EntryGrid) targContainer).getKey()))._collectionItemPropertyType.addProperty(fieldprop);
        }
        Control control;
        FieldAp field = new FieldAp();
        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);
        TextField textField = new TextField();
        textField.setKey(fieldKey);
        textField.setEntityMetadata(entityMeta);
        // The TextField is registered in the entity metadata before the runtime control is built,
        // and the control is bound to the model and view before it is added to the container.
        entityMeta.getItems().add(textField);
        field.setField(textField);
        control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);

    }

    /**
     * Strips the last "_segment" only when it is row, col, page or position; for example
     * "ebf7_dept_row" gives "ebf7_dept", while "ebf7_dept_x" is returned unchanged.
     */
    public static String getF7BaseKey(String ctrlKey){
        String baseKey = ctrlKey;
        int lastPos = ctrlKey.lastIndexOf("_");
        String suffix = ctrlKey.substring(lastPos+1);
        if(suffix.equals("row")||suffix.equals("col")||suffix.equals("page")||suffix.equals("position")){
            baseKey = ctrlKey.substring(0,lastPos);
        }
        return  baseKey;
    }

    /**
     * Finds the share of the given report received by the current user; returns null when no row
     * matches all four filters.
     */
    public static DynamicObject getShareReport(Long tempId ,Long modelId,String reportNum ){
        QFilter filter1 = new QFilter("receiver", "=", getUserId());
        QFilter filter2 = new QFilter("reportcatalog", "=", tempId);
        QFilter filter3 = new QFilter("modelid", "=", modelId);
        QFilter filter4 = new QFilter("number", "=", reportNum);

        DynamicObject dyna =  QueryServiceHelper.queryOne("eb_reportshare",
                "id,dataset as dataset_id,reportcatalog,name,number,data,templatetype,0",
                new QFilter[] { filter3,filter1,filter2,filter4 });
        return dyna;
    }
    /**
     * Returns 0L for any other tab or when no row is found; id must parse as a long, or
     * Long.parseLong throws NumberFormatException.
     */
    public static Long getCatalogId(String tab,String id,Boolean isShare){
        Long catalogId = 0L;
        // On the report query tab, id is a template id and the catalog comes from the template's
        // templatecatalog field.
        if(tab.equals("tab_rptquery")){
            QFilter filter1 = new QFilter("id", "=", Long.parseLong(id));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity","templatecatalog", new QFilter[] { filter1});
            if(dynamicObject!=null){
                catalogId = dynamicObject.getLong("templatecatalog");
            }
        }else if(tab.equals("tab_myinterest")){
            QFilter filter1 = new QFilter("id", "=", Long.parseLong(id));
            // On the interest tab, id is a share or a report query id, depending on isShare, and
            // its reportcatalog is read.
            String formId = isShare?"eb_reportshare":"eb_reportquery";
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(formId,"reportcatalog", new QFilter[] { filter1});
            if(dynamicObject!=null){
                catalogId = dynamicObject.getLong("reportcatalog");
            }
        }
        return catalogId;
    }
    /**
     * Unlike the other getDimMap overloads, this one uses an unordered HashMap and also carries
     * seq, entity and panel; numbers are stored as strings, so a null id becomes "null".
     */
    public static Map<String, String> getDimMap(Long id, String number, String name, int seq, String entity,String sign,String panel) {
        Map<String, String> map = new HashMap<>(16);
        map.put("id", id + "");
        map.put("number", number);
        map.put("name", name);
        map.put("seq", seq + "");
        map.put("entity", entity);
        map.put("sign", sign);
        map.put("panel", panel);
        return map;
    }

    public static void setViewValue(IFormView view, String key, Object value, Boolean isFireChange) {
        IDataModel model = view.getModel();
        // Without change events, the assignment is wrapped in beginInit/endInit and the control is
        // refreshed by hand with updateView; otherwise setValue runs directly.
        if(!isFireChange) {
            model.beginInit();
            model.setValue(key, value);
            view.updateView(key);
            model.endInit();
        }else {
            model.setValue(key, value);
        }
    }
    /**
     * Collects every descendant id of nodeId, depth first, by scanning the whole collection at
     * each level; for rows A(parent 0), B(parent A), C(parent B), a call with "0" adds A, B, C in
     * that order.
     */
    public static void getDataDimChilds(String nodeId, DynamicObjectCollection docs, List<String> dataDimChilds) {
        for (DynamicObject doc : docs) {
            if (doc.getString("parent").equals(nodeId)) {
                dataDimChilds.add(doc.get("id").toString());
                // Recursion follows parent links, so a cycle in the parent values would never end.
                getDataDimChilds(doc.get("id").toString(), docs, dataDimChilds);
            }
        }
    }

    /**
     * Only shares from this sharer to the given receivers for this report are counted; receivers
     * with no existing share do not appear in the map.
     */
    public static Map<Long,Set<Long>> judgeIsRepeatShare(Long sharer, List<Long> receivers, String reportid, Boolean isCheckStatus) {
    	Map<Long,Set<Long>> result =  new HashMap<>(16); // key为接收人，value为重复的共享记录id
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("sharers", QCP.equals, sharer));
        filters.add(new QFilter("receiver", QCP.in, receivers));
        filters.add(new QFilter("reportid", QCP.equals, reportid));
        // When isCheckStatus is true, only shares with sharestatus "A" count as repeats.
        if(isCheckStatus) {
        	filters.add(new QFilter("sharestatus", QCP.equals, "A"));
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_reportshare","id,name,number,receiver",
                filters.toArray(new QFilter[filters.size()]));
        for(DynamicObject dynamicObject:dynamicObjects) {
        	Long id = dynamicObject.getLong("id");
        	Long reciverId = dynamicObject.getLong("receiver");
        	if(result.containsKey(reciverId)) {
        		result.get(reciverId).add(id);
        	}else {
        		Set<Long> reportShareIds = new HashSet<>(16);
        		reportShareIds.add(id);
        		result.put(reciverId, reportShareIds);
        	}
        }
        return result;
    }
    /**
     * 删除重复共享数据
     */
    public static int delRepeatShare(List<Long> ids) {
    	if(ids==null||ids.size()==0) {return 0;}
    	QFilter filter = new QFilter("id", "in", ids);
        QFilter[] filters = { filter };
        return DeleteServiceHelper.delete("eb_reportshare", filters);
    }
    /**
     * Serializes, in control order, the keys that start with "ebf7_" as a JSON array; returns ""
     * for a null or empty list but "[]" when controls exist and none match.
     */
    public static String getF7KeyByControls(List<ControlAp<?>> controlAps) {
        List<String> keys = new ArrayList<>(16);
        if(controlAps!=null&&controlAps.size()!=0) {
            for(ControlAp<?> ap:controlAps) {
                if(checkControlKey(ap.getKey())) {
                    keys.add(ap.getKey());
                }
            }
            return SerializationUtils.toJsonString(keys);
        }
        return "";
    }

    /**
     * A null key never matches.
     */
    public static boolean checkControlKey(String controlKey){
        if(controlKey==null) {
            return false;
        }
        return controlKey.startsWith("ebf7_");
    }
    /**
     * Returns the text after the last underscore, such as "row" for "ebf7_dept_row"; a key with no
     * underscore is returned whole.
     */
    public static String getCtrlKeySuffix(String ctrlKey) {
        int pos = ctrlKey.lastIndexOf("_");
        return ctrlKey.substring(pos+1);
    }
    /**
     * Returns the text before the last underscore; a key with no underscore gives index -1 and
     * substring throws StringIndexOutOfBoundsException.
     */
    public static String getCtrlKeyPrefix(String ctrlKey) {

        return ctrlKey.substring(0,ctrlKey.lastIndexOf("_"));
    }
    /**
     * Returns a set, so repeated ids collapse to one; a non-numeric string throws
     * NumberFormatException.
     */
    public static Set<Long> getLongList(List<String> idStrs) {
        Set<Long> result  = new HashSet<>(16);
        if(idStrs!=null&&idStrs.size()>0){
            result = idStrs.stream().map(id->Long.parseLong(id)).collect(Collectors.toSet());
        }
        return result;
    }
    public static long getUserId() {
    	return UserUtils.getUserId();
    }

    /**
     * Dataset id 0 returns 0 without a query; 0 is also returned when the dataset row is not
     * found.
     */
    public static long getDataModelByDataSetId(long dataSetId) {
    	long dataModlId = 0L;
    	if(dataSetId==0L) {return 0L;}
    	List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("id", QCP.equals, dataSetId));
        String selectFields = "businessmodel_id as dataModlId";
        DynamicObject dy = QueryServiceHelper.queryOne("eb_dataset", selectFields, filters.toArray(new QFilter[filters.size()]));
        if(dy!=null) {dataModlId = dy.getLong("dataModlId");}
        return dataModlId;
    }

    /**
     * Considers views of every source.
     */
    public static long getDimViewId(long dataSet,long dimensionId){
        return getDimViewId(dataSet,dimensionId,true);
    }
    /**
     * Returns 0 for dimension id 0 or when no view entry matches; with isAll false, only views
     * whose source is "0" qualify, and queryOne keeps a single row.
     */
    public static long getDimViewId(long dataSet,long dimensionId,Boolean isAll){
        long viewId = 0l;
        if(dimensionId==0L) {return 0L;}
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("id", QCP.equals, dataSet));
        filters.add(new QFilter("businessmodel.viewentry.dimension", QCP.equals, dimensionId));
        if(!isAll){filters.add(new QFilter("businessmodel.viewentry.view.source", QCP.equals, "0"));}
        String selectFields = "businessmodel.viewentry.view as viewId";
        DynamicObject dy = QueryServiceHelper.queryOne("eb_dataset", selectFields, filters.toArray(new QFilter[filters.size()]));
        if(dy!=null) {viewId = dy.getLong("viewId");}
        return viewId;
    }

    public static long getDimViewId(long dataSet,String dimNumber){
        return getDimViewId(dataSet,dimNumber,true);
    }
    /**
     * Same lookup as the id overload, matched on the dimension number; a null number returns 0
     * without a query.
     */
    public static long getDimViewId(long dataSet,String dimensionNumber,Boolean isAll){
        long viewId = 0l;
        if(dimensionNumber==null) {return 0L;}
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("id", QCP.equals, dataSet));
        filters.add(new QFilter("businessmodel.viewentry.dimension.number", QCP.equals, dimensionNumber));
        if(!isAll){filters.add(new QFilter("businessmodel.viewentry.view.source", QCP.equals, "0"));}
        String selectFields = "businessmodel.viewentry.view as viewId";
        DynamicObject dy = QueryServiceHelper.queryOne("eb_dataset", selectFields, filters.toArray(new QFilter[filters.size()]));
        if(dy!=null) {viewId = dy.getLong("viewId");}
        return viewId;
    }

    /**
     * One row per view entry of the dataset, with dimId and viewId aliases, copied into a plain
     * list.
     */
    public static List<DynamicObject> getDimViewIds(long dataSet) {
    	QFilter filter1 = new QFilter("id", QCP.equals, dataSet);
    	QFilter[] filters = { filter1};
    	String selectFields = "id,businessmodel.viewentry.dimension as dimId,businessmodel.viewentry.view as viewId";
    	DynamicObjectCollection dys = QueryServiceHelper.query("eb_dataset", selectFields, filters);
    	return  dys.stream().collect(Collectors.toList());
    }
    /**
     * Loads only the view entries of the dataset and keys view ids by dimension number; a later
     * entry with the same number overwrites an earlier one.
     */
    public static Map<String, Long> getDimensionViews(long dataSet){

    	Map<String, Long> dimemsionViews =  new HashMap<>(16);
    	DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataSet, "eb_dataset", "businessmodel.viewentry");
    	DynamicObjectCollection dimViews = dynamicObject.getDynamicObjectCollection("businessmodel.viewentry");
    	if(dimViews!=null) {
    		for(DynamicObject dimView:dimViews) {
        		dimemsionViews.put(dimView.getString("dimension.number"), dimView.getLong("view.id"));
        	}
    	}
    	return dimemsionViews;
    }
    
    /**
     * Keys each view entry row by dimension id; when two rows share a dimension, the last one read
     * wins.
     */
    public static Map<Long, DynamicObject> getViewByDataSet(long dataSetId ) {
    	Map<Long, DynamicObject> result = new HashMap<>(16);
    	String selectFields = "businessmodel.viewentry.dimension as dimid,businessmodel.viewentry.dimension.number as dimnum,businessmodel.viewentry.view as viewId,businessmodel.viewentry.view.number as viewnum,businessmodel.viewentry.view.source as source ";
    	List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", QCP.equals, dataSetId));
    	DynamicObjectCollection dataSetViewDys = QueryServiceHelper.query("eb_dataset", selectFields, filters.toArray(new QFilter[filters.size()]));
    	for(DynamicObject dy:dataSetViewDys) {
    		result.put(dy.getLong("dimid"),dy);
    	}
    	return result;
    }
    /**
     * Returns the enabled members of one view and dimension, keyed by member id; the key is
     * aliased from memberid, not from the row id.
     */
    public static Map<Long, DynamicObject> getMemsByDataSet(long view ,long dimid ) {
    	Map<Long, DynamicObject> result = new HashMap<>(16);
    	String selectFields = "memberid as memid,dimension.number as dimnum,dimension as dimid ,id ,aggoprt,level,name,number";
    	   	
    	List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("view", QCP.equals, view));
        filters.add(new QFilter("dimension", QCP.equals, dimid));
        filters.add(new QFilter("enable", QCP.equals, "1"));
    	DynamicObjectCollection memDys = QueryServiceHelper.query("eb_viewmember", selectFields, filters.toArray(new QFilter[filters.size()]));
    	for(DynamicObject dy:memDys) {
    		result.put(dy.getLong("memid"),dy);
    	}
    	return result;
    }

    /**
     * Defaults to the members at level "2"; only when none exist does it fall back to level "1",
     * and it returns an empty list when neither level is present.
     */
    public static List<DynamicObject>  getDefDys(Map<Long, DynamicObject> memDysMap ){
    	List<DynamicObject> result = new ArrayList<>(16);
    	result = memDysMap.values().stream().filter(dy->"2".equalsIgnoreCase(dy.getString("level"))).collect(Collectors.toList());
    	if(result.size()==0) {
    		result = memDysMap.values().stream().filter(dy->"1".equalsIgnoreCase(dy.getString("level"))).collect(Collectors.toList());
    	}
    	return result;
    }

    /**
     * Builds and saves a new template row with a freshly generated global id and returns that id.
     */
    public static Long saveTemplate(ITemplateModel templateModel,String data){
        BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();

        DynamicObject t = ORM.create().newDynamicObject("eb_templateentity");

        Long tempId = DBServiceHelper.genGlobalLongId();
        t.set("id",String.valueOf(tempId));
        t.set("modifier", UserUtils.getUserId());
        t.set("creator", UserUtils.getUserId());
        t.set("name", bgTemplate.getName());
        t.set("number", bgTemplate.getNumber());
        t.set("model",bgTemplate.getModelID());
        t.set("dataunit", bgTemplate.getDataunit());
        t.set("dataset",bgTemplate.getDatasetID());
        // Catalog "-1" and the DYNAMIC type mark this template as created from a query rather than
        // filed in a catalog.
        t.set("templateCatalog","-1");
        t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
        // Each timestamp calls now separately, so the three values can differ slightly.
        t.set("createTime",TimeServiceHelper.now());
        t.set("modifyTime",TimeServiceHelper.now());
        t.set("effectivedate",TimeServiceHelper.now());
        t.set("templatetype", BgTemplateTypeEnum.DYNAMIC.getNumber());
        t.set("data",data);
        // isrelation is true only when the template's dimension relation flag is exactly "1".
        t.set("isrelation","1".equals(bgTemplate.getIsDimRelation()));
        // Each relation id becomes one entry in the multi-value dimrelationinfo2 collection; a
        // null relation list leaves it empty.
        DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
        List<Long> dimRelations = bgTemplate.getDimRelations();
        if(dimRelations!=null){
            for(Long dimRelation:dimRelations){
                DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                basedata.set("fbasedataid", dimRelation);
                dimrelationinfos.add(basedata);
            }
        }

        SaveServiceHelper.save(new DynamicObject[]{t});
        return tempId;
    }
    /**
     * Overwrites only the "data" field of an existing report query or share row with the
     * serialized template model; does nothing when the model is null or the row is not found.
     */
    public static void saveReportQuery(long id, ITemplateModel templateModel, Boolean isShareRpt){
        if(templateModel!=null) {
            String entryName = isShareRpt?"eb_reportshare":"eb_reportquery";
            DynamicObject reportQueryDy = BusinessDataServiceHelper.loadSingleFromCache(entryName,"id,data",
                    new QFBuilder("id","=",id).toArray());
            if(reportQueryDy!=null) {
                String data = TemplateModelJSONUtil.toJSONString(templateModel);
                reportQueryDy.set("data",data);
                BusinessDataServiceHelper.save( reportQueryDy.getDataEntityType(), new Object[]{ reportQueryDy });
            }
        }
    }

    /**
     * Collects the distinct "dim" values of scheme entries whose "posfix" equals sign, in the
     * order the scheme map returns them.
     */
    public static List<String> getDimsByQueryScheme(String sign, Map<String,Map<String,String>> queryScheme,Boolean isLower){
        List<String> dimList = new ArrayList<>(16);
        if(queryScheme!=null) {
            String dim = "";
            for(Map<String,String> queryDim:queryScheme.values()){
                dim = queryDim.get("dim");
                if(sign.equals(queryDim.get("posfix"))&&!dimList.contains(dim)) {
                    dimList.add(dim);
                }
            }
        }
        // With no matching entries, rowdim defaults to Account and coldim to BudgetPeriod then
        // Metric; for example, a scheme holding only row entries and sign "coldim" gives those two
        // numbers, and any other sign gives an empty list.
        if(dimList.size()==0) {
            if (sign.equals("rowdim")) {
                dimList.add( SysDimensionEnum.Account.getNumber());
            } else if (sign.equals("coldim")) {
                dimList.add(SysDimensionEnum.BudgetPeriod.getNumber());
                dimList.add(SysDimensionEnum.Metric.getNumber());
            }
        }
        if(isLower) {
        	dimList = dimList.stream().map(dim->dim.toLowerCase()).collect(Collectors.toList());
        }
        return dimList;
    }
    /**
     * Joins the member ids with commas, so ["1","2"] becomes "1,2".
     */
    public static Map<String,String> getQueryDimMap(String dim,List<String> memIds,String posfix,String pos){
    	Map<String,String> result = new HashMap<>(16);
    	result.put("dim", dim);
    	result.put("mem", String.join(",", memIds));
    	result.put("posfix", posfix);
    	result.put("pos", pos);
    	return result;
    }
    /**
     * Parses the JSON in the enabled scheme row's "data" field; a missing row or a blank value
     * gives an empty map.
     */
    public static Map<String,Map<String,String>> getUserQueryScheme(long userId ,long modelId,long datasetId) {
    	Map<String,Map<String,String>> result = new HashMap<>(16);
    	DynamicObject querySchemeDy = getUserQuerySchemeDy(userId ,modelId,datasetId,false);
    	if(querySchemeDy!=null&&!StringUtils.isEmpty(querySchemeDy.getString("data"))) {
    		result = SerializationUtils.fromJsonString(querySchemeDy.getString("data"),Map.class);
    	}
    	return result;
    }
    /**
     * With all set to false, only rows enabled as "1" are returned.
     */
    public static DynamicObject getUserQuerySchemeDy(long userId ,long modelId,long datasetId,Boolean all) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("userid", QCP.equals, userId));
        filters.add(new QFilter("formid", QCP.equals, "eb_reportqueryprocess")); //和方案清除的formid要保持一致
        filters.add(new QFilter("model", QCP.equals, modelId));
        filters.add(new QFilter("dataset", QCP.equals, datasetId));
        if(!all) {
	        filters.add(new QFilter("enable", QCP.equals, "1"));
        }
        return QueryServiceHelper.queryOne("eb_userparameter", "id,data,templatemodel,paramtype", filters.toArray(new QFilter[filters.size()]));
    }
    /**
     * Deletes the scheme rows of this user, form and model for any of the given datasets; with all
     * set to false, disabled rows are kept.
     */
    public static void deleleUserQuerySchemeDys(long userId ,long modelId,List<Long>  datasetIds ,Boolean all) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("userid", QCP.equals, userId));
        filters.add(new QFilter("formid", QCP.equals, "eb_reportqueryprocess")); //和方案清除的formid要保持一致
        filters.add(new QFilter("model", QCP.equals, modelId));
        filters.add(new QFilter("dataset", QCP.in, datasetIds));
        if(!all) {
	        filters.add(new QFilter("enable", QCP.equals, "1"));
        }
        DeleteServiceHelper.delete("eb_userparameter", filters.toArray(new QFilter[filters.size()]));
    }
    public static void deleleUserQuerySchemeDy(long userId ,long modelId,long datasetId,Boolean all) {
    	List<Long>  datasetIds = Collections.singletonList(datasetId);
    	deleleUserQuerySchemeDys(userId ,modelId,datasetIds,all);
    }
    /**
     * Replaces the user's scheme for this model and dataset: every existing row, including
     * disabled ones, is deleted, then one enabled row is saved, holding the serialized template
     * model in templatemodel.
     */
    public static void SaveUserQueryScheme(long userId ,long modelId,long datasetId,ITemplateModel templateModel) {
    	//先删除旧的方案
    	deleleUserQuerySchemeDy(userId ,modelId,datasetId,true);
    	Date nowDate = TimeServiceHelper.now();
    	DynamicObject rootDy = BusinessDataServiceHelper.newDynamicObject("eb_userparameter");
        rootDy.set("model", modelId);
        rootDy.set("dataset",datasetId);
        rootDy.set("userid", userId);                                     //用户id
        rootDy.set("formid", "eb_reportqueryprocess");
        rootDy.set("paramtype", "0");            //类型
        rootDy.set("templatemodel", TemplateModelJSONUtil.toJSONString(templateModel));
        rootDy.set("status", "C");
        rootDy.set("enable", "1");
        rootDy.set( "creator", userId);
        rootDy.set("createtime", nowDate);
        rootDy.set("number", "");
        rootDy.set("name","");
        DynamicObject[] rootDys = {rootDy};
        SaveServiceHelper.save(rootDys);
    }
    
    /**
     * Puts the dimensions listed in orderDims first, in that order, then the remaining keys in the
     * source map's order; for keys {A,B,C} and orderDims [C,X,A], the result is C, A, B, and X is
     * skipped.
     */
    public static Map<String,List<DynamicObject>> orderMapByQuery(Map<String,List<DynamicObject>> datasetDimMap,List<String> orderDims){
    	Map<String,List<DynamicObject>> result = new  LinkedHashMap<>(datasetDimMap.size());
    	for(String orderDim:orderDims) {
    		// A dimension repeated in orderDims keeps its first position, because putting an
    		// existing key into a LinkedHashMap does not move it.
    		if(datasetDimMap.containsKey(orderDim)) {
    			result.put(orderDim, datasetDimMap.get(orderDim));
    		}
    	}
        List<String> lastDims = datasetDimMap.keySet().stream().filter(dim->!result.containsKey(dim)).collect(Collectors.toList()) ;
    	for(String lastDim:lastDims) {
    			result.put(lastDim, datasetDimMap.get(lastDim));
    	}
    	return result;
    }
}
