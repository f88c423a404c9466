/*
 * Shows a left tree and a right bill list of rows of one model, and returns the list row the user
 * picks to the parent form. The entity comes from the formid parameter, defaulting to
 * epm_icmembertree, and the model from KEY_MODEL_ID. The focused tree node id is kept serialized
 * in the page cache under treeleftnodeclick; getBillListFilter reads it to narrow the list to that
 * node and the rows below it by long number. After new data is created initLeftTree builds the
 * tree and fires a click on the root, which caches its id and filters the list.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.tree.AbstractTreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ICEntityTreeBuilder;

public class LTreeRListPlugin extends AbstractFormPlugin {
    private static final String TREELEFT = "treeleft";
    private static final String TREELEFTNODECLICK = "treeleftnodeclick";
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok");
        TreeView tree = (TreeView) this.getView().getControl("treeleft");

        BillList billList = (BillList) this.getControl(BILLLISTAP);
        String formId = getBillFormId();
        billList.setBillFormId(formId);
        billList.setEntityId(formId);
        // The filter is rebuilt from the cached node on every list query, so refreshes keep the
        // tree selection.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent event) {
                String serial = getPageCache().get(TREELEFTNODECLICK);
                String formId = getBillFormId();
                QFilter qFilter = getBillListFilter(formId);
                // With a node cached, the node filter is added to the event's existing filters;
                // with none, those are dropped so only the model filter, plus the report catalog
                // limits, applies.
                if (StringUtils.isNotEmpty(serial)) {
                    event.getQFilters().add(qFilter);
                } else {
                    event.getQFilters().clear();
                    event.getQFilters().add(qFilter);
                }
                // 列表按长编码排序
                event.setOrderBy("longnumber");
            }
        });

        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                // Reads the focus node from the tree state rather than the event, then clears the
                // selection so a row picked under the previous node can't be returned.
                treenodeClick(tree);
                billList.setClearSelection(true);
                billList.refresh();
            }
        });
    }

    public <T> T deSerializedBytes(String serial) {
        // The unchecked cast lets callers choose the type; getBillListFilter unboxes it to long,
        // so the cached value must be a serialized Long.
        return serial == null ? null : (T) ObjectSerialUtil.deSerializedBytes(serial);
    }

    public String toByteSerialized(Object t) {
        return ObjectSerialUtil.toByteSerialized(t);
    }



    @Override
    public void click(final EventObject evt) {
        BillList billList = (BillList) this.getControl("billlistap");
        // A click does nothing until a list row is selected.
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() < 1) {
            return;
        }
        ListSelectedRow selectRow = billList.getCurrentSelectedRowInfo();
        // The cast assumes the entity's primary key is a Long.
        long id = (Long) selectRow.getPrimaryKeyValue();
        String formId = this.getBillFormId();
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, formId);
        // 成员列表不允许选择上级
        if ("epm_icmembertree".equalsIgnoreCase(formId) && !dy.getBoolean("isleaf")) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择明细成员。", "LTreeRListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getView().setReturnData(dy);
        this.getView().returnDataToParent(dy);
        this.getView().close();
    }

    /**
     * 树设置数据源和初始化树
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        initLeftTree();
    }

    private void treenodeClick(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        String formId = this.getBillFormId();
        if (state.getFocusNode() != null) {
            // The node id in the tree state is a string and is parsed to long before caching; with
            // no focus node the earlier cached id stays and the list is filtered by it again.
            long id = Long.parseLong((String) state.getFocusNode().get("id"));
            getPageCache().put(TREELEFTNODECLICK, toByteSerialized(id));

        }
        QFilter qFilter = getBillListFilter(formId);
        billList.setFilter(qFilter);
        // 按节点过滤后刷新单据列表，按长编码排序
        billList.setOrderBy("longnumber");
        billList.refresh();
    }

    public void initLeftTree() {
        String formId = this.getBillFormId();
        QFBuilder qfBuilder = this.getTreeFilter(formId);

        // Loads the flat rows picked by getTreeFilter for the current model, which
        // ICEntityTreeBuilder turns into a node hierarchy.
        DynamicObjectCollection doc = QueryServiceHelper.query(formId,
                // storagetype 为补充的常量字段
                "id,name,number,parent,isleaf,0 as storagetype", qfBuilder.toArray());

        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        // When the query yields no root, the tree and list are left as they are.
        if (root != null) {
            TreeView tree = (TreeView) this.getControl("treeleft");
            tree.deleteAllNodes();
            buildLeftTree(root);
            BillList billList = (BillList) this.getControl(BILLLISTAP);
            QFilter qFilter = new QFilter("model", "=", getModelId());
            // Sets a leaf-only model filter and refreshes, after buildLeftTree has already cached
            // and clicked the root.
            qFilter.and(new QFilter("isleaf", "=", '1'));
            billList.setFilter(qFilter);
            billList.refresh();
        }
    }

    private void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = (TreeView) this.getControl("treeleft");
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);
            // Collapses nodes down to depth 999, then reopens depth 0, so only the root starts
            // expanded.
            nodeRoot.iterate(999, v -> v.setIsOpened(false));
            nodeRoot.iterate(0, v -> v.setIsOpened(true));

            // A root with no children is shown but not selected, so no node id is cached.
            if (root.getChildren() == null) {
                return;
            }

            getPageCache().put(TREELEFTNODECLICK, toByteSerialized(root.getId()));
            // Firing a click on the root makes the list start filtered to the root and what lies
            // under it.
            tree.treeNodeClick("", root.getId().toString());
        }
    }

    @Override
    public Long getModelId() {
        // Throws if KEY_MODEL_ID is missing or not numeric; every filter in this class depends on
        // it.
        String modelId = this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID").toString();
        return Long.valueOf(modelId);
    }



    private String getBillFormId() {
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("formid");
        if (StringUtils.isEmpty(formId)) {
            formId = "epm_icmembertree";
        }
        return formId;
    }

    private String getSeparator() {
        String separator = (String) this.getView().getFormShowParameter().getCustomParam("separator");
        if (StringUtils.isEmpty(separator)) {
            // Default separator between segments of a long number when the caller passes none.
            separator = "!";
        }
        return separator;
    }

    private QFBuilder getTreeFilter(String formId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        // Report catalogs show leaf and non-leaf rows in the tree; other entities show only
        // non-leaf rows, leaving leaves to the list.
        if (!"eb_reportcatalog".equalsIgnoreCase(formId)) {
            qfBuilder.add(new QFilter("isleaf", "=", '0'));
        }
        if ("eb_reportcatalog".equalsIgnoreCase(formId)) {
            // Report catalogs are limited to those created by the current user and exclude the one
            // numbered share.
            qfBuilder.add(new QFilter("creator", "=", UserUtils.getUserId()));
            qfBuilder.add(new QFilter("number", "!=", "share"));
        }
        return qfBuilder;
    }

    private QFilter getBillListFilter(String formId) {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        String serial = getPageCache().get(TREELEFTNODECLICK);
        if (StringUtils.isNotEmpty(serial)) {
            long id = deSerializedBytes(serial);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, formId, "number,longnumber");
            // A deleted node yields an empty number and long number, so the like pattern becomes
            // "!%" and matches only long numbers starting with the separator.
            String number = dy == null ? "" : dy.getString("number");
            String longNumber = dy == null ? "" : dy.getString("longnumber");
            String separator = this.getSeparator();
            // Matches descendants by long number, e.g. node long number X!A with separator "!"
            // matches "X!A!B". The node itself is kept by rootFilter.
            QFilter leafFilter = new QFilter("longnumber", "like", longNumber + separator + "%");
            if (!"eb_reportcatalog".equalsIgnoreCase(formId)) {
                leafFilter.and(new QFilter("isleaf", "=", '1'));
            }
            // Matching by number rather than id means any row of the model with that number is
            // included.
            QFilter rootFilter = new QFilter("number", "=", number).and(new QFilter("model", "=", getModelId()));
            // Combined as model AND (descendants OR the node), e.g. node X!A gives rows of the
            // model whose long number starts with X!A! plus the row numbered A.
            qFilter.and(leafFilter.or(rootFilter));
        }
        if ("eb_reportcatalog".equalsIgnoreCase(formId)) {
            qFilter.and(new QFilter("creator", "=", UserUtils.getUserId()));
            qFilter.and(new QFilter("number", "!=", "share"));
        }
        return qFilter;
    }

}
