/*
 * Drives a member multi-select F7 dialog whose behaviour depends on the form id of the parent
 * view. With the cost-type parent, most events go to the superclass, and a root-scope check runs
 * before members are added. With the shared-dimension-data parent, any number of members may be
 * moved. With other parents, only one member may be added unless the "isvisible" custom param is
 * "true". Existing members arrive through the "dataToF7" param and fill the entry grid. The grid
 * goes back to the parent on "btnok". Selection, search results and focus are read from the page
 * cache under "memberlist", "rowlist", "focus" and "treeroot".
 */
package kd.epm.eb.formplugin.template.project.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.MultipleMemberF7TemPlugin;

public class EbMultipleMemberF7TemPlugin extends MultipleMemberF7TemPlugin {
    private static final String TREELEFT = "treeleft";
    private static final String ROWLIST = "rowlist";
    private static final String FOCUS = "focus";
    private static final String COLOR = "#fc8055";
    private static final String ADDCOSTTYPE = "eb_costtype";
    private static final String SHAREDIMENSIONDATA = "eb_sharedimensiondata";

    @Override
    public void initialize() {
        String sign = (String) getView().getFormShowParameter().getCustomParam("sign");
        // Superclass initialization runs only when the dialog was opened from the cost-type form;
        // for every other parent it is skipped.
        if (isCostType()){
            super.initialize();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A cost-type parent keeps the superclass layout and data, so the rest of this method
        // applies only to the other parents.
        if (isCostType()) {
            return;
        }
        // Forcing "isvisible" to "true" here means the checks below leave the range combo enabled
        // and the fill-type column visible for shared dimension data, whatever the caller passed.
        if (isShareDimensionData()) {
            getView().getFormShowParameter().setCustomParam("isvisible", "true");
        }
        // 弹出F7隐藏不必要的控件
        getView().setVisible(true, new String[]{"membertreeap"});
        getView().setVisible(false, new String[]{"splitcontainerap1"});
        getView().setVisible(true, new String[]{"flexpanelap31"});
        String isivible = (String) getView().getFormShowParameter().getCustomParam("isvisible");
        if (!"true".equals(isivible)) {// 如果等于true才能让多选成员树改变范围，否则则不允许改变。
            getView().setEnable(Boolean.valueOf(false), new String[]{"memrangdecombo"});
            getView().setVisible(false, new String[]{"filltypevalue1"});// 如果等于true才能让填入方式在右侧拖动后改变填入值，否则，不允许改变填入的方式
        }
        // 把传入的维度成员数据填入到F7的页面表格中
        Object dataToF7 = getView().getFormShowParameter().getCustomParam("dataToF7");
        if (dataToF7 != null) {
            // Each map is expected to carry mname1, mnum1, mid1 and filltypevalue1. The rows are
            // created in one batch and then filled in order, so two maps give two rows, with row 0
            // taking map 0.
            List<Map<String, Object>> datas = SerializationUtils.fromJsonString(dataToF7.toString(), List.class);// 模板已有成员数据
            getModel().batchCreateNewEntryRow(entryentity, datas.size());
            int i = 0;
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryentity);
            for (DynamicObject object : entryEntity) {
                object.set("mname1", datas.get(i).get("mname1"));
                object.set("mnum1", datas.get(i).get("mnum1"));
                object.set("mid1", datas.get(i).get("mid1"));
                object.set("filltypevalue1", datas.get(i).get("filltypevalue1"));
                i++;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // For a cost-type parent, only the add buttons get the extra root-scope check. Every key
        // then goes to the superclass handler, and nothing further below runs.
        if (isCostType()){
            if ("addoneb".equals(key) || "addallb".equals(key)){
                costTypeBeforeMoveRight(key);
            }
            super.click(evt);
            return;
        }
        super.setCurrentTabPage();
        // The "dimension" custom param must be present, since it is converted with toString
        // without a null check.
        String dimension = getView().getFormShowParameter().getCustomParam("dimension").toString();
        IDataModel model = getModel();
        DynamicObjectCollection doc = model.getEntryEntity(entryentity);
        String isivible = (String) getView().getFormShowParameter().getCustomParam("isvisible");

        if ("addoneb".equals(key) || "addallb".equals(key)) {
            // 选中成员
            String mlist = getPageCache().get("memberlist");
            getPageCache().put("key", key);
            TreeView tree = (TreeView) this.getControl("membertreeap");
            List<String> ids = tree.getTreeState().getSelectedNodeId();
            // By operator precedence, the tip appears when no member list is cached, or when
            // "addoneb" is pressed with nothing selected. "addallb" with no tree selection still
            // proceeds as long as a member list is cached.
            if (mlist == null || ids.size() == 0 && "addoneb".equals(key)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的成员。", "EbMultipleMemberF7TemPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // 按钮状态
            String val = (String) this.getModel().getValue("radio");// 添加方式
            // Only the first existing row is tested against the chosen radio mode; if isAllowMove
            // rejects it, nothing is added.
            if(doc.size()>0){
                DynamicObject firstRow = doc.get(0);// 第一行成员方向
                if (!isAllowMove(firstRow, val)) {// 若当前行不可移动，则下面代码不执行。
                    return;
                }
            }
            // 校验
            int size = getModel().getEntryEntity(entryentity).size();
            if (isShareDimensionData()){//共享维度数据不需要做校验
                MoveMembers(mlist, key, model, doc, val);
                return;
            }
            // When "isvisible" was passed, both limits apply only if it is not "true". When it was
            // not passed, both limits always apply. For example, with "isvisible" set to "false"
            // and one row already present, any further add is refused.
            if (isivible != null) {
                // This parses as (more than one selected tree node, or add-all with more than one
                // cached member) and not visible.
                if ((ids.size() > 1 || "addallb".equals(key) && getSelectMember(mlist, key).size() > 1) && !"true".equals(isivible)) {// 不显示的维度只能选中一条成员
                    this.getView().showTipNotification(ResManager.loadKDString("状态为不显示的维度，维度成员只能单选!", "EbMultipleMemberF7TemPlugin_2", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                if (!"true".equals(isivible) && size > 0) {// 不显示的维度已经添加了数据
                    this.getView().showTipNotification(ResManager.loadKDString("维度成员已经存在一条，请删除后重新选择！", "EbMultipleMemberF7TemPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            } else {
                if (ids.size() > 1 || "addallb".equals(key) && getSelectMember(mlist, key).size() > 1) {// 只能选中一条成员
                    this.getView().showTipNotification(ResManager.loadKDString("状态为不显示的维度，维度成员只能单选!", "EbMultipleMemberF7TemPlugin_2", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                if (size > 0) {// 已经添加了数据
                    this.getView().showTipNotification(ResManager.loadKDString("维度成员已经存在一条，请删除后重新选择！", "EbMultipleMemberF7TemPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
            MoveMembers(mlist, key, model, doc, val);
        } else if (key.equals("deloneb")) {
            EntryGrid eg = (EntryGrid) this.getControl(entryentity);
            int row = eg.getEntryState().getFocusRow();
            // A negative focus row means no grid row is focused.
            if (row < 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择操作数据行。", "EbMultipleMemberF7TemPlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }
            if ("19".equals(dimension)) {// 维度为19时不允许删掉必选成员"金额"
                DynamicObject dob = this.getModel().getEntryRowEntity(entryentity, row);
                if ("Money".equals(dob.getString("mnum1"))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("“金额”是度量维的必选成员，不能删除！", "EbMultipleMemberF7TemPlugin_5", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
            model.deleteEntryRow(entryentity, row);
        } else if (key.equals("delallb")) {
            DynamicObject money = null;
            // The loop keeps the last row numbered "Money". After all rows are deleted, that saved
            // object is added back as a new row, so delete-all leaves it in place and shows a tip.
            if ("19".equals(dimension)) {// 维度为19时保留必选成员"金额"
                DynamicObjectCollection entryEntitys = getModel().getEntryEntity(entryentity);
                for (DynamicObject entryEntity : entryEntitys) {
                    if ("Money".equals(entryEntity.getString("mnum1"))) {
                        money = entryEntity;
                    }
                }
            }
            model.deleteEntryData(entryentity);
            if (money != null) {
                getModel().createNewEntryRow(entryentity, money);
                this.getView().showTipNotification(
                        ResManager.loadKDString("已经略过必选成员“金额”！", "EbMultipleMemberF7TemPlugin_6", "epm-eb-formplugin", new Object[0]));
            }
        } else if (key.equals("btnok")) {
            // The entry collection is returned to the parent as it is, with no checks, and then
            // the dialog closes.
            this.getView().returnDataToParent(doc);
            this.getView().close();
        } else if ("imageup".equals(key) || "imagedown".equals(key)) {
            // The up and down images step through search results. These are cached as a serialized
            // TreeNode array under "rowlist", with the current index stored as serialized bytes
            // under "focus".
            String serial = getPageCache().get("rowlist");
            if (StringUtils.isEmpty(serial)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "EbMultipleMemberF7TemPlugin_7", "epm-eb-formplugin", new Object[0]));
                return;
            }

            TreeNode[] list = SerializationUtils.fromJsonString(serial, TreeNode[].class);
            if (list == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "EbMultipleMemberF7TemPlugin_7", "epm-eb-formplugin", new Object[0]));
                return;
            }
            serial = getPageCache().get("focus");
            // "focus" is expected to be cached whenever "rowlist" is, and to hold an index within
            // the array.
            int oldfocus = (Integer) ObjectSerialUtil.deSerializedBytes(serial);
            int newfocus = 0;

            TreeNode oldnode = list[oldfocus];
            TreeNode newnode = new TreeNode();
            // At the ends, a tip is shown and focus stays put. For example, with three results and
            // focus 2, down shows the last-item tip, while up moves focus to 1.
            if ("imageup".equals(key)) {
                if (0 == oldfocus) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前选中的是第一条内容。", "EbMultipleMemberF7TemPlugin_8", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                newfocus = oldfocus - 1;
            } else if ("imagedown".equals(key)) {
                if (list.length - 1 == oldfocus) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "EbMultipleMemberF7TemPlugin_9", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                newfocus = oldfocus + 1;
            }
            newnode = list[newfocus];
            // The new index is saved first, so the next click continues from the node highlighted
            // now.
            getPageCache().put("focus", ObjectSerialUtil.toByteSerialized(Integer.valueOf(newfocus)));
            TreeView mTree = (TreeView) this.getControl("membertreeap");
            // The highlight colour moves from the old node to the new one, and both nodes are kept
            // expanded.
            newnode.setColor("#fc8055");// 改变该节点的背景颜色
            newnode.setIsOpened(true);

            oldnode.setColor("");
            oldnode.setIsOpened(true);
            // Checked ids are read before the nodes are updated. Each id is then looked up in the
            // cached tree root, and the ids are re-checked after the new node is focused.
            List<String> ids = mTree.getTreeState().getCheckedNodeIds();
            mTree.updateNode(oldnode);
            mTree.updateNode(newnode);
            List<TreeNode> nodes = new ArrayList<>(ids.size());
            TreeNode root = SerializationUtils.fromJsonString(getPageCache().get("treeroot"), TreeNode.class);
            for (String l : ids) {
                TreeNode node = root.getTreeNode(l, 10);
                nodes.add(node);
            }
            mTree.focusNode(newnode);
            mTree.checkNodesWithoutChild(nodes);
        } else if (key.equals("btntop")) {
            // The ordering buttons are handled entirely by the superclass.
            super.moveTop();
        } else if (key.equals("btnup")) {
            super.moveUp();
        } else if (key.equals("btndown")) {
            super.moveDown();
        } else if (key.equals("btnbottom")) {
            super.moveBottom();
        }
    }

    public void grandpaClick() {
    }

    /**
     * 根据一个map传另一个map的属性赋值,往第二个列表里面抛数据
     */
    protected void MoveMembers(String mlist, String key, IDataModel model, DynamicObjectCollection doc, String val) {
        // The range combo value is passed on as the fill type, together with the radio value, to
        // move2right.
        String filltypenum = (String) getModel().getValue("memrangdecombo");
        List<Map<String, String>> selectmemberlist = null;// 备选库中需要选中的成员。
        if (key.equals("addoneb")) {// 一次仅加一条需要先选中一条
            selectmemberlist = getSelectMember(mlist, "addoneb");
        } else {
            selectmemberlist = getSelectMember(mlist, "addallb");
        }
        move2right(selectmemberlist, val, doc, model, filltypenum);
    }

    /**
     * 在左侧树中获取选择的成员
     */
    protected List<Map<String, String>> getSelectMember(String mlist, String key) {
        // "mlist" is a JSON list of member maps from the left tree. Each map is read by "id", and
        // the cost-type check also reads "parentid".
        List<Map<String, String>> oldmemberlist = SerializationUtils.fromJsonString(mlist, List.class);// 从左侧备选库中勾选的成员以及成员显示方式
        List<Map<String, String>> selectmemberlist = new ArrayList<>(16);
        if ("addoneb".equals(key)) {// 只保留左树中选中的成员
            TreeView tree = (TreeView) this.getControl("membertreeap");
            List<String> ids = tree.getTreeState().getSelectedNodeId();// 左边树选中的成员集合
            Set<String> idset = new HashSet(ids);

            for (Map<String, String> map : oldmemberlist) {
                // Set.add returns false when the id is already in the set built from the selected
                // tree ids, so only selected members are kept. For example, with selection {a, b}
                // and maps a and c, only a is kept.
                if (!idset.add(map.get("id"))) {// 成员id在选中集合中
                    selectmemberlist.add(map);
                }
            }
        } else {
            // Add-all returns the whole cached list unfiltered.
            selectmemberlist = oldmemberlist;
        }
        return selectmemberlist;
    }
    private String getParentView(){
        // Assumes the dialog was opened with a parent view; its form id chooses the mode used by
        // the two checks below.
        return getView().getParentView().getFormShowParameter().getFormId();
    }
    private boolean isCostType(){
        return ADDCOSTTYPE.equals(getParentView());
    }
    private boolean isShareDimensionData(){
        return SHAREDIMENSIONDATA.equals(getParentView());
    }
    private void costTypeBeforeMoveRight(String btnkey){
        if (isCostType()) {
            String mlist = getPageCache().get("memberlist");
            List<Map<String, String>> selectmemberlist = getSelectMember(mlist, btnkey);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity1");
            // The check only applies when the grid is still empty and exactly one member would be
            // added.
            if (entryEntity.isEmpty() && selectmemberlist.size()==1){
                Map<String, String> member = selectmemberlist.get(0);
                String parentid = member.get("parentid");
                String scope = (String) getModel().getValue("memrangdecombo");
                // The exception propagates out of click, so the superclass never moves the member.
                if ("0".equals(parentid) && "10".equals(scope)){
                    throw new KDBizException(ResManager.loadKDString("根节点范围不能为仅自己！", "EbMultipleMemberF7TemPlugin_10", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        DynamicObjectCollection entryentity1 = getModel().getEntryEntity("entryentity1");
        // When the dialog closes with no rows in "entryentity1", the parent view receives "empty"
        // as return data; otherwise nothing is set here.
        if(entryentity1.isEmpty()){
            getView().getParentView().setReturnData("empty");
        }
    }
}
