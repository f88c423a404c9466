/*
 * Lets a user pick records from a selectable source entity and attach them as new members under
 * the focused node of a right-hand dimension member tree. The left tree shows the source's group
 * hierarchy. The bill list shows that source's records, filtered by the clicked group, the chosen
 * org and an enabled flag. selectGoRight and allgo copy list rows into the right tree through
 * goRight. State needed across events lives in the page cache (bound entity number, serialized
 * source enum, org id, clicked group id), and initialize reads it back into the fields.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.dimensionEnums.DefinedImpSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;

/**
 * @Description 客户自定义维度导入 UserDefinedSysImport DimSysImportBasePlugin
 */
public class UserDefinedSysImport extends DimSysImportBasePlugin implements TreeNodeClickListener, PagerClickListener {

  private static final String billlistap = "billlistap";
  /**
   * Page-cache key for the entity number the list was last bound to; setBilllistFormId does
   * nothing while this key is absent.
   */
  private static final String preSource = "preSource";
  private static final String orgunitStr = "orgunit";
  /**
   * Id of the clicked left-tree group; "0" (the root) or empty means no group filter in setFilter.
   */
  private StringBuilder leftClickNodeId = new StringBuilder();
  /**
   * Entity number that pagerClick rebinds the list to; it is filled only in initialize from the
   * preSource cache entry.
   */
  private StringBuilder source = new StringBuilder();
  /**
   * Selected org id, 0 when no org is chosen, in which case setFilter adds no org filter.
   */
  private long orgunit;
  /**
   * Current source; it is replaced from the "source" model field in expandleftNextLevel and from
   * the base64 cache entry in setBilllistFormId.
   */
  private DefinedImpSourceEnum sourceEntity = DefinedImpSourceEnum.customer;


  @Override
  public void initialize() {
    super.initialize();
    BillList billList = this.getView().getControl(billlistap);

    // Seeds preSource with the customer entity on first load, so the setBilllistFormId call below
    // always finds the key and binds the list.
    if (getPageCache().get(preSource) != null) {
      source = new StringBuilder(getPageCache().get(preSource));
    } else {
      source = new StringBuilder(DefinedImpSourceEnum.customer.getEntityNum());
      getPageCache().put(preSource, DefinedImpSourceEnum.customer.getEntityNum());
    }

    // The org id is cached as JSON by propertyChanged; with no entry it falls back to 0, meaning
    // no org filter.
    orgunit =
        getPageCache().get(orgunitStr) == null ? 0L
            : SerializationUtils.fromJsonString(getPageCache().get(orgunitStr), Long.class);

    if (getPageCache().get("leftClickNodeId") != null) {
      leftClickNodeId = new StringBuilder(getPageCache().get("leftClickNodeId"));
    }

    // The list is bound only when it has no form id yet, so a binding restored on later requests
    // is not reset to the default source.
    if (StringUtils.isEmpty(billList.getBillFormId())) {
      this.setBilllistFormId();
    }

    this.getView().setVisible(false, "searchflex");
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    BillList billList = this.getView().getControl(billlistap);
    TreeView treeleft = this.getView().getControl("treeleft");
    treeleft.addTreeNodeClickListener(this);
    // setFilter runs on every list refresh, adding group, org and enable conditions to the query.
    billList.addSetFilterListener(this::setFilter);
    billList.addPagerClickListener(this::pagerClick);
  }

  // 翻页时确保列表绑定当前来源实体
  @Override
  public void pagerClick(PagerClickEvent pagerClickEvent) {
    BillList billList = this.getView().getControl(billlistap);
    // Rebinding is skipped when the list already shows the source entity, so the entry DTOs are
    // cleared only on a real switch.
    if (StringUtils.isEmpty(billList.getBillFormId())
        || !billList.getBillFormId().equals(source.toString())) {
      billList.setBillFormId(source.toString());
      billList.getContext().getEntryEntityDtos().clear();
      billList.setEntityId(source.toString());
    }
  }

  private void setFilter(final SetFilterEvent e) {
    // The org is re-read from the model on every filter pass instead of relying on the cached
    // field.
    orgunit = this.getModel().getValue("org") != null
        ? ((DynamicObject) this.getModel().getValue("org")).getLong("id") : 0L;
    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(sourceEntity.getEntitytNum());
    DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
    // Example: after clicking group node "123" the query gets group.id = 123; after clicking the
    // "0" root no group condition is added.
    if (!"0".equals(leftClickNodeId.toString())
        && StringUtils.isNotEmpty(leftClickNodeId.toString())) {
      DynamicProperty property = dynamicObjectType.getProperty("group");
      // Returning here also skips the org and enable conditions below, so an entity without a
      // group property gets no filter at all when a group is clicked.
      if (property == null) {
        return;
      }
      e.getQFilters().add(
          new QFilter("group.id", "=", Long.parseLong(leftClickNodeId.toString().trim())));
    }
    // The org condition applies only when an org is chosen and the source enum marks this entity
    // as org-filtered.
    if (orgunit != 0L && DefinedImpSourceEnum.isOrgFilter(sourceEntity.getEntityNum())) {
      DynamicProperty property = dynamicObjectType.getProperty("org");
      if (property == null) {
        return;
      }
      e.getQFilters().add(new QFilter("org.id", "=", orgunit));
    }

    DynamicProperty property = dynamicObjectType.getProperty("enable");
    // Entities without an enable field are listed unfiltered; otherwise only rows whose enable
    // value is "1" are shown.
    if (property == null) {
      return;
    }
    QFilter filter = new QFilter("enable", "=", "1");
    e.getQFilters().add(filter);
  }

  /**
   * 点击左侧树节点
   */
  @Override
  public void treeNodeClick(TreeNodeEvent evt) {
    String key = ((Control) evt.getSource()).getKey();
    String clickNodeId = (String) evt.getNodeId();
    if ("treeleft".equals(key)) {
      BillList billList = this.getView().getControl(billlistap);
      // The clicked id is stored in both the field and the cache, because setFilter reads the
      // field during the refresh below and later requests read the cache.
      leftClickNodeId = new StringBuilder();
      leftClickNodeId.append(clickNodeId);
      getPageCache().put("leftClickNodeId", leftClickNodeId.toString());

      this.setBilllistFormId();

      billList.refresh();
    } else {
      // Clicks on other trees, such as the right tree, are handled by the base plugin.
      super.treeNodeClick(evt);
    }
  }

  @Override
  public void propertyChanged(final PropertyChangedArgs e) {
    BillList billList = this.getView().getControl(billlistap);
    String propName = e.getProperty().getName();

    // Every property change recomputes the org id and caches it, whichever field changed.
    orgunit = this.getModel().getValue("org") != null
        ? ((DynamicObject) this.getModel().getValue("org")).getLong("id") : 0L;

    getPageCache().put(orgunitStr, SerializationUtils.toJsonString(orgunit));
    if ("org".equals(propName)) {
      this.initLeftTree();
      this.setBilllistFormId();
    }
    if ("source".equals(propName)) {
      String sourceIndex = (String) this.getModel().getValue("source");
      // The chosen source enum is cached as base64 under "source"; setBilllistFormId prefers this
      // entry over the field.
      this.sourceEntity = DefinedImpSourceEnum.getDefinedSourceEnum(sourceIndex);
      getPageCache().put("source", SerializationUtils.serializeToBase64(sourceEntity));
      // Switching source drops the group selection, since group ids of the old source mean nothing
      // for the new one; the empty field and the cached "0" both disable the group filter.
      leftClickNodeId = new StringBuilder();
      getPageCache().put("leftClickNodeId", "0");
      this.initLeftTree();
      this.setBilllistFormId();
      // Another setFilter listener is registered here, on top of the one added in
      // registerListener.
      billList.addSetFilterListener(this::setFilter);
      // The org field is shown only for sources that filter by org.
      if (!DefinedImpSourceEnum.isOrgFilter(sourceEntity.getEntityNum())) {
        this.getView().setVisible(false, "org");
      } else {
        this.getView().setVisible(true, "org");
      }
    }
    // Refreshes for every property, which re-runs setFilter with the new org, source or group.
    billList.refresh();
  }

  @Override
  public void afterCreateNewData(final EventObject e) {
    // 初始化dimensionNumber
    super.afterCreateNewData(e);
    // Copies the dimension number passed by the opening form into the page cache.
    getPageCache().put("dimensionNumber",
        this.getView().getFormShowParameter().getCustomParam("dimensionNumber"));
  }

  /**
   * 初始化左树
   */
  @Override
  protected void initLeftTree() {
    TreeView treeleft = getView().getControl("treeleft");
    treeleft.deleteAllNodes();
    TreeNode rootleft = this.getLeftRoot();
    if (rootleft == null) {
      return;
    }

    // Passing true loads the whole group hierarchy at once, not only the first level.
    this.expandleftNextLevel(rootleft, true);
    // 缓存左树内容
    this.cacheLeftRoot(rootleft);
    treeleft.addNode(rootleft);
    // The root is expanded so the first-level groups are visible straight after a rebuild.
    treeleft.expand(rootleft.getId());
    this.getView().updateView("treeleft");
  }

  @Override
  protected TreeNode getLeftRoot() {
    TreeNode rootleft = new TreeNode();
    // Id "0" is the parent id of top-level groups in expandleftNextLevel and also the "no group
    // filter" value in setFilter.
    rootleft.setId("0");
    rootleft.setText(ResManager.loadKDString("全部", "UserDefinedSysImport_0", "epm-eb-formplugin"));

    Map<String, String> data = new HashMap<String, String>();
    data.put("isNew", "1");
    data.put("name", ResManager.loadKDString("全部", "UserDefinedSysImport_0", "epm-eb-formplugin"));
    data.put("number", "all");
    data.put("id", "0");
    rootleft.setData(data);
    return rootleft;
  }

  /**
   * 树父节点展开下一级节点
   */
  private void expandleftNextLevel(TreeNode parentNode, boolean isAll) {

    // The source is read from the model, so the tree always follows the current source field
    // value.
    String sourceIndex = (String) this.getModel().getValue("source");
    this.sourceEntity = DefinedImpSourceEnum.getDefinedSourceEnum(sourceIndex);

    // Sources without a group entity get no children, so the left tree holds only the "all" root.
    if (StringUtils.isNotEmpty(sourceEntity.getGroupEntityNum())) {
      QFBuilder qfBuilder = new QFBuilder();
      // Node ids are numeric record ids, or "0" for the root; the query loads the direct children
      // of this node.
      qfBuilder.add("parent.id", "=", Long.parseLong(parentNode.getId()));
      DynamicObject[] dys = BusinessDataServiceHelper.load(sourceEntity.getGroupEntityNum(),
          "id,name,number,parent,isleaf", qfBuilder.toArrays());
      for (DynamicObject dy : dys) {
        TreeNode orgLeft = new TreeNode();
        orgLeft.setId(dy.getString("id"));
        orgLeft.setText(dy.getString("number") + ' ' + dy.getString("name"));
        orgLeft.setParentid(dy.getString("parent.id") == null ? "0" : parentNode.getId());
        Map<String, String> data = new HashMap<String, String>();
        data.put("isNew", "1");
        data.put("name", dy.getString("name"));
        data.put("number", dy.getString("number"));
        data.put("id", dy.getString("id"));
        orgLeft.setData(data);
        // Non-leaf groups are either expanded recursively (one load query per non-leaf group) or
        // given an empty child list as a marker that children exist but are not loaded.
        if (!dy.getBoolean("isleaf") || "0".equals(dy.getString("isleaf"))) {
          if (isAll) {
            expandleftNextLevel(orgLeft, true);
          } else {
            List<TreeNode> noChildren = new ArrayList<TreeNode>();
            orgLeft.setChildren(noChildren);
          }
        }
        parentNode.addChild(orgLeft);
      }
    }
  }

  private void setBilllistFormId() {
    String cache = getPageCache().get("source");
    // The cached enum wins over the field; without a cache entry the field value (default
    // customer) is used.
    if (!StringUtils.isEmpty(cache)) {
      this.sourceEntity =
          (DefinedImpSourceEnum) SerializationUtils.deSerializeFromBase64(cache);
    }
    if (getPageCache().get(preSource) != null) {
      BillList billList = this.getView().getControl(billlistap);
      billList.setBillFormId(sourceEntity.getEntitytNum());
      // Entry DTOs of the previous entity are cleared before the entity id changes, so none are
      // carried over to the new entity.
      billList.getContext().getEntryEntityDtos().clear();
      billList.setEntityId(sourceEntity.getEntitytNum());
      billList.setEntryEntity(sourceEntity.getEntitytNum());
      // Recording the bound entity number lets the next request's initialize load it into the
      // source field, which pagerClick compares against.
      getPageCache().put(preSource, sourceEntity.getEntitytNum());
    }
  }

  /**
   * 选择成员至右树
   */
  @Override
  protected void selectGoRight() {
    TreeView treeright = this.getView().getControl("treeright");
    String rightFocusId = treeright.getTreeState().getFocusNodeId();
    if (StringUtils.isEmpty(rightFocusId)) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "UserDefinedSysImport_1", "epm-eb-formplugin"));
      return;
    }
    TreeNode rightRoot = getCacheRightRoot();
    // The node is taken from the cached right tree, not from the control, so later changes to it
    // are saved by cacheRightRoot.
    TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 20);
    BillList billList = this.getView().getControl(billlistap);
    ListSelectedRowCollection selectedObjs = billList.getSelectedRows();
    if (selectedObjs.size() == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择成员记录。", "UserDefinedSysImport_2", "epm-eb-formplugin"));
      return;
    }

    // Runs only after a focus node and at least one selected row are confirmed.
    if (!canAddUnder(rightFocusNode, rightFocusId)) {
      return;
    }

    // hasSkip is true when any selected row's number already exists in the right tree; those rows
    // are left out and explained in the message.
    boolean hasSkip = this.goRight(treeright, rightRoot, rightFocusNode, billList, selectedObjs);
    if (hasSkip) {
      this.getView().showMessage(ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：",
          "DimSysImportBasePlugin_2",
          "epm-eb-formplugin"), getNoticeMessage(), MessageTypes.Default);
    }

  }

  @Override
  protected void selectGoLeft() {
    TreeView treeright = this.getView().getControl("treeright");
    String rightFocusId = treeright.getTreeState().getFocusNodeId();
    if (StringUtils.isEmpty(rightFocusId)) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "UserDefinedSysImport_1", "epm-eb-formplugin"));
      return;
    }

    TreeNode rightRoot = getCacheRightRoot();
    // The root cannot be removed.
    if (rightFocusId.equals(rightRoot.getId())) {
      this.getView().showTipNotification(ResManager.loadKDString("不可移除根节点。", "UserDefinedSysImport_3", "epm-eb-formplugin"));
      return;
    }

    TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 20);
    boolean hasSkip = false;

    // Numbers are collected before the removal so removeRightCache can drop those of the removed
    // subtree.
    Set<String> rightNumbers = getNodeNumber(rightRoot);

    // Nodes added in this form (isNew "1") are simply deleted; other nodes are reverted to their
    // model state through nodeBack.
    if (this.isNewNode(rightFocusNode)) {
      // 新增节点
      // 删除焦点节点
      TreeNode parentNode = rightRoot.deleteChildNode(rightFocusId);
      // 缓存减少
      this.removeRightCache(rightNumbers, rightFocusNode);

      // 删除节点
      treeright.deleteNode(rightFocusId);
      // 更新焦点节点
      if (parentNode.getChildren() == null || parentNode.getChildren().size() == 0) {
        parentNode.setChildren(null);
      }
      treeright.focusNode(parentNode);
      // Simulates a click so the right tree's focus-dependent state follows the parent.
      treeright.treeNodeClick(null, parentNode.getId());
      treeright.updateNode(parentNode);

      treeright.expand(parentNode.getId());
    } else {
      // 回退至原始模型加载
      this.nodeBack(rightRoot, rightFocusNode, rightNumbers, false);

      // 更新节点显示
      rightFocusNode.setExpend(true);
      treeright.updateNode(rightFocusNode);
      treeright.expand(rightFocusId);
      treeright.focusNode(rightFocusNode);

      hasSkip = true;
    }

    // 缓存树节点
    this.cacheRightRoot(rightRoot);
    if (hasSkip) {
      this.getView().showTipNotification(getBackSlipMsg());
    }

  }

  private boolean canAddUnder(TreeNode rightFocusNode, String rightFocusId) {
    // New nodes accept children without a permission check or the ADDCHILD pre-action.
    if (isNewNode(rightFocusNode)) {
      return true;
    }
    String permInfo = this.checkEbMemAddNewPerm(rightFocusNode);
    // A non-empty message means add-child permission is missing; it is shown and the move stops.
    if (!permInfo.equals("")) {
      this.getView().showTipNotification(permInfo);
      return false;
    }

    DimManagerInfo dimInfo = new DimManagerInfo(getModelId(), getDimId(),
        Long.parseLong(rightFocusId));
    IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD, getView(),
        this, getModel(), getPageCache(), dimInfo);
    // Whether the pre-action allows adding children is read from isBeforeAction after beforeAction
    // runs.
    action.beforeAction();
    return action.isBeforeAction();
  }

  /**
   * 全部选择至右树
   */
  @Override
  protected void allgo() {
    TreeView treeright = this.getView().getControl("treeright");
    String rightFocusId = treeright.getTreeState().getFocusNodeId();
    if (StringUtils.isEmpty(rightFocusId)) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "UserDefinedSysImport_1", "epm-eb-formplugin"));
      return;
    }

    // 当前焦点节点(右树)
    TreeNode rightRoot = getCacheRightRoot();
    TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 10);

    // Unlike selectGoRight, permission is checked before the list rows are examined.
    if (!canAddUnder(rightFocusNode, rightFocusId)) {
      return;
    }

    BillList billList = this.getView().getControl(billlistap);

    // Takes every row of the current list result, not just the checked rows.
    ListSelectedRowCollection selectedObjs = billList.getCurrentListAllRowCollection();

    if (selectedObjs.size() == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择成员记录。", "UserDefinedSysImport_2", "epm-eb-formplugin"));
      return;
    }

    boolean hasSkip = this.goRight(treeright, rightRoot, rightFocusNode, billList, selectedObjs);
    if (hasSkip) {
      this.getView().showMessage(ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：",
          "DimSysImportBasePlugin_2",
          "epm-eb-formplugin"), getNoticeMessage(), MessageTypes.Default);
    }

  }

  /**
   * 选择成员列表加载到右树
   */
  private boolean goRight(TreeView treeright, TreeNode rightRoot, TreeNode rightFocusNode,
      BillList billList, ListSelectedRowCollection selectedObjs) {
    boolean hasSkip = false;
    // 右树节点判断跳过
    Set<String> rightNumbers = this.getRightNodeNumber();

    // 候选节点
    ListSelectedRowCollection actSelectObjs = new ListSelectedRowCollection();
    for (ListSelectedRow selectedRow : selectedObjs) {
      // Example: rows numbered A and B with B already in the right tree add only A, and the method
      // returns true.
      if (this.isNodeExists(selectedRow.getNumber(), rightNumbers)) {
        // 跳过已存在节点
        hasSkip = true;
        continue;
      }
      actSelectObjs.add(selectedRow);
    }

    List<TreeNode> actNodes = new ArrayList<>();
    for (ListSelectedRow selectedRow : actSelectObjs) {
      TreeNode treeNode = this.assemTreeNode(selectedRow, rightFocusNode);
      actNodes.add(treeNode);
    }

    // 添加至右树
    wholeOne(treeright, rightRoot, rightFocusNode, rightNumbers, actNodes, false);

    // 缓存右树内容
    this.cacheRightRoot(rightRoot);


    treeright.focusNode(rightFocusNode);

    // 取消选择
    billList.clearSelection();

    return hasSkip;
  }


  private boolean isNodeExists(String number, Set<String> rightNumbers) {
    if (rightNumbers.contains(number)) {
      return true;
    }
    return false;
  }

  private TreeNode assemTreeNode(ListSelectedRow selectedRow, TreeNode parentNode) {
    TreeNode treeNode = new TreeNode();
    // The node id is the row's primary key, and isNew "1" lets selectGoLeft delete it directly
    // instead of calling nodeBack.
    treeNode.setId(String.valueOf(selectedRow.getPrimaryKeyValue()));
    treeNode.setText(selectedRow.getNumber() + ' ' + selectedRow.getName());
    treeNode.setParentid(parentNode.getId());
    Map<String, String> data = new HashMap<String, String>();
    data.put("isNew", "1");
    data.put("name", selectedRow.getName());
    data.put("number", selectedRow.getNumber());
    data.put("id", String.valueOf(selectedRow.getPrimaryKeyValue()));
    treeNode.setData(data);
    return treeNode;
  }

  @Override
  protected String getTreeModelType() {
    // Entity number of the member tree model this import writes to, as required by the base
    // plugin.
    return "epm_userdefinedmembertree";
  }

  @Override
  protected void setMemberOtherInfo(DynamicObject treeMem) {
    // Each imported member gets both the aggregation operator and the data type set to the code
    // "1".
    treeMem.set("aggoprt", "1");// 聚合运算符
    treeMem.set("datatype", "1");// 数据类型
  }


}
