/*
 * Drives the edit form of a whitelist record. The record has an entry grid of business-data rows
 * (type, number, name and id, plus an optional auxiliary set of the same), an org entry and a bill
 * collection. On each bind, one query of registered mapping bills fills both type combo boxes, and
 * the auxiliary columns are shown or hidden from the useextbiz flag. Clicking a number cell opens
 * a multi-select lookup list for that row's type, and its close callback writes the picks into
 * consecutive rows starting at the focused row. Save is blocked when validate fails. Bill numbers
 * from before and after the save are gathered through the page cache so that control caches are
 * cleared for both.
 */
package kd.epm.eb.formplugin.mapping;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.utils.BgControlWhiteUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Serves as click listener for the number cells of the main grid and as item-click listener for
 * the toolbars, routing each event by control key or item key.
 */
public class WhiteListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener {

  private static final Log log = LogFactory.getLog(WhiteListPlugin.class);
  
  /**
   * Toolbar item keys handled in itemClick. BTN_SET_ORG is also reused as the close-callback
   * action id of the org dialog.
   */
  private static final String BTN_SAVE = "btnsave";
  private static final String BTN_REGISTER = "btnregister";
  private static final String BTN_ENABLE = "btnenable";
  private static final String BTN_DISABLE = "btndisable";
  /**
   * Checkbox field key. Its value controls whether the auxiliary type, number and name columns are
   * visible, and unticking it also empties those columns on every row.
   */
  private static final String SEL_USEEXTBIZ = "useextbiz";
  private static final String BIZTYPE = "biztype";
  private static final String EXTBIZTYPE = "extbiztype";
  private static final String BIZNUMBER = "biznumber";
  private static final String EXTBIZNUMBER = "extbiznumber";
  private static final String BTN_SET_ORG = "btnsetorg";
  private static final String ADVCONTOOLBARAP = "advcontoolbarap";
  private static final String ORG_TOOL_BARAP = "advcontoolbarap1";
  /**
   * Entry filled only from the org dialog's returned tree. Each row keeps the node id, number,
   * name and a business type shared by all rows.
   */
  private static final String ORG_ENTRY_ENTITY = "orgentryentity";
  private static final String ORG_BIZ_TYPE = "orgbiztype";
  private static final String ORG_BIZ_NUMBER = "orgbiznumber";
  private static final String ORG_BIZ_NAME = "orgbizname";
  private static final String ORG_BIZ_ID = "orgbizid";
  
  @Override
  public void initialize() {
    super.initialize();
  }
  
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Item clicks from both the main toolbar and the org toolbar end up in itemClick, so their
    // item keys must not collide.
    addItemClickListeners("toolbarap", ORG_TOOL_BARAP);
    // Only the two number cells of entryentity raise click events; the type, name and id cells do
    // not.
    addClickListeners("entryentity", BIZNUMBER, EXTBIZNUMBER);
    addItemClickListeners(ADVCONTOOLBARAP);
  }
  
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // 新建白名单设置默认模型
    Long modelId = IDUtils.toLong(this.getFormCustomParam("MODELID"));
    if (!IDUtils.isNull(modelId)) {
      this.getModel().setValue("model", modelId);
    } else {
      this.getModel().setValue("model", 0L);
    }

    // The business model follows the same rule as the model, but reads the lowercase busmodelid
    // parameter.
    Long busModelId = IDUtils.toLong(this.getFormCustomParam("busmodelid"));
    if (!IDUtils.isNull(busModelId)) {
      this.getModel().setValue("busmodel", busModelId);
    } else {
      this.getModel().setValue("busmodel", 0L);
    }
  }
  
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // Runs on every bind, so reopened records also get their combo items. The combos are loaded
    // before the visibility step.
    this.initRegisterBiz();
    this.showExtBiz();
  }
  
  /**
   * One query feeds both combo boxes, so main and auxiliary types always offer the same registered
   * list. This method is called again when the registration list closes.
   */
  private void initRegisterBiz() {
    DynamicObjectCollection registerBiz = this.queryRegisterBiz();
    this.initBizType(registerBiz);
    this.initExtBizType(registerBiz);
  }
  
  private void showExtBiz() {
    // Visibility follows the stored flag, so a reopened record shows the auxiliary columns exactly
    // when it was saved with them enabled.
    Boolean useExtBiz = (Boolean) this.getModel().getValue(SEL_USEEXTBIZ);
    if (useExtBiz) {
      this.getView().setVisible(Boolean.TRUE, EXTBIZTYPE, EXTBIZNUMBER, "extbizname");
    } else {
      this.getView().setVisible(Boolean.FALSE, EXTBIZTYPE, EXTBIZNUMBER, "extbizname");
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent evt) {
    
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    // Each case matches an action id set on a CloseCallBack in this class: the type string passed
    // to clickBizType, "register" from itemClick_register, and BTN_SET_ORG from openSetOrgPage.
    switch(evt.getActionId()) {
    case EXTBIZNUMBER:
      closedCallBack_extBizData(evt.getReturnData());
      break;
    case BIZNUMBER:
      closedCallBack_bizData(evt.getReturnData());
      break;
    case "register":
      closedCallBack_register(evt.getReturnData());
      break;
    case BTN_SET_ORG:
      closedCallBackSetOrg(evt);
      break;
    default:
      break;
    }
  }

  /**
   * The dialog returns a Base64-serialized map. It holds a bizType string and a rightRoot tree as
   * JSON, and the nodes of that tree are walked through the queue from TreeSearchUtil.getQueue.
   */
  private void closedCallBackSetOrg(ClosedCallBackEvent evt) {
    String returnData = (String) evt.getReturnData();
    // An empty return value means nothing was sent back, and the org entry is left untouched.
    if(StringUtils.isEmpty(returnData)) {
      return;
    }
    Map<String, String> returnDataMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(returnData);
    String bizType = returnDataMap.get("bizType");
    TreeNode rightRoot = SerializationUtils.fromJsonString(returnDataMap.get("rightRoot"), TreeNode.class);
    Queue<TreeNode> queue = TreeSearchUtil.getQueue(rightRoot);
    while (!queue.isEmpty()) {
      TreeNode node = queue.poll();
      List<TreeNode> children = node.getChildren();
      if (children != null) {
        // The clear sits inside the loop. It runs for each polled node whose children list is
        // non-null, not once before the walk, so each such node replaces the rows written before
        // it.
        getModel().deleteEntryData(ORG_ENTRY_ENTITY);
        for (TreeNode child : children) {
          child.setParentid(node.getId());
          String id = child.getId();
          //自定义节点参数类型 Map<String,Object>
          String name = (String) ((Map<String, Object>) child.getData()).get("name");
          String number = (String) ((Map<String, Object>) child.getData()).get("number");
          int newEntryRow = getModel().createNewEntryRow(ORG_ENTRY_ENTITY);
          DynamicObject entryRowEntity = getModel().getEntryRowEntity(ORG_ENTRY_ENTITY, newEntryRow);
          entryRowEntity.set(ORG_BIZ_ID, id);
          entryRowEntity.set(ORG_BIZ_NUMBER, number);
          entryRowEntity.set(ORG_BIZ_NAME, name);
          // Every row gets the same bizType taken from the returned map, not a type per node.
          entryRowEntity.set(ORG_BIZ_TYPE, bizType);
        }
        // Values were set on the row entities directly rather than through setValue, so the grid
        // is refreshed explicitly to show them.
        getView().updateView(ORG_ENTRY_ENTITY);
      }
    }
  }

  /**
   * Handles picks from the main lookup list. Rows are written from the focused row downward, one
   * selected record per row, in selection order.
   */
  private void closedCallBack_bizData(Object returnData) {
    // 注册的业务资料
    if (returnData instanceof ListSelectedRowCollection) {
      ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
      if (!rows.isEmpty()) {
        // 获取选择行
        int rowIndex = this.getSelectRowIndex();
        int maxCount = this.getModel().getEntryRowCount("entryentity");
        // 收集所有选择的列表项的主键
        Set<Object> primaryKeys = Sets.newHashSetWithExpectedSize(rows.size());
        for (ListSelectedRow row : rows) {
          primaryKeys.add(row.getPrimaryKeyValue());
        }
        // 获取实体
        String bizType = (String) this.getModel().getValue(BIZTYPE, rowIndex);
        // 如果选择数多于分录行数，批量创建新行
        if (rowIndex + rows.size() > maxCount) {
          // Example: with focus on row 2 of a 4-row grid and 3 picks, 2 + 3 = 5 > 4, so 1 row is
          // appended and rows 2, 3 and 4 are filled.
          this.getModel().batchCreateNewEntryRow("entryentity", rowIndex + rows.size() - maxCount);
        }
        // When the entity has both name and number properties, the records are reloaded by primary
        // key. Otherwise number and name are taken from the selected list rows.
        boolean nameAndNumberPropertyFlag = isBizTypeNameAndNumberPropertyExist(bizType);
        if (nameAndNumberPropertyFlag) {//业务资料类型存在编码,属性和名称属性
          // 批量查询主键对应的数据
          Map<Object, DynamicObject> bizs = this.queryBiz(primaryKeys, bizType);
          if (bizs != null) {
            for (int i = 0, in = rows.size(), _rowIndex = rowIndex; i < in; i++, _rowIndex++) {
              // 取出主键对应的数据
              DynamicObject biz = bizs.get(rows.get(i).getPrimaryKeyValue());
              if (biz != null) {
                // The type is set before the number because a type change fires
                // propertyChanged_bizType. For a row whose type differs, that handler clears
                // number, name and id, and would wipe them if they were written first.
                this.getModel().setValue(BIZTYPE, bizType, _rowIndex);
                this.getModel().setValue(BIZNUMBER, biz.getString("number"), _rowIndex);
                this.getModel().setValue("bizname", biz.getString("name"), _rowIndex);
                // The id comes from the reloaded record as a long. The branch without name and
                // number uses the list row's primary key value as it stands.
                this.getModel().setValue("bizid", biz.getLong("id"), _rowIndex);
              } else {
                this.getModel().setValue(BIZNUMBER, null, _rowIndex);
                this.getModel().setValue("bizname", null, _rowIndex);
                this.getModel().setValue("bizid", null, _rowIndex);
              }
            }
          }
        } else {//类型不存在编码，名称属性
          if (rows != null) {
            for (int i = 0, in = rows.size(), _rowIndex = rowIndex; i < in; i++, _rowIndex++) {
              // 取出主键对应的数据
              ListSelectedRow row = rows.get(i);
              if (row != null) {
                this.getModel().setValue(BIZTYPE, bizType, _rowIndex);
                // Number and name come straight from the list's selected row, with no reload and
                // no check for empty values.
                this.getModel().setValue(BIZNUMBER, row.getNumber(), _rowIndex);
                this.getModel().setValue("bizname", row.getName(), _rowIndex);
                this.getModel().setValue("bizid", row.getPrimaryKeyValue(), _rowIndex);
              } else {
                this.getModel().setValue(BIZNUMBER, null, _rowIndex);
                this.getModel().setValue("bizname", null, _rowIndex);
                this.getModel().setValue("bizid", null, _rowIndex);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Loads the entity metadata of the form id and takes the entity stored under that same id in
   * getAllEntities. It returns true only when both a name and a number property are found there.
   */
  private boolean isBizTypeNameAndNumberPropertyExist(String bizType) {
    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizType);
    Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
    EntityType entityType = allEntities.get(bizType);
    IDataEntityProperty nameProperty = entityType.findProperty("name");
    IDataEntityProperty numberProperty = entityType.findProperty("number");
    return nameProperty!=null&&numberProperty!=null;
  }

  /**
   * Mirrors closedCallBack_bizData for the auxiliary columns. The row-filling rule and its example
   * are the same, but it reads and writes the ext fields.
   */
  private void closedCallBack_extBizData(Object returnData) {
    // 注册的业务资料
    if (returnData instanceof ListSelectedRowCollection) {
      ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
      if (!rows.isEmpty()) {
        // 获取选择行
        int rowIndex = this.getSelectRowIndex();
        int maxCount = this.getModel().getEntryRowCount("entryentity");
        // 收集所有选择的列表项的主键
        Set<Object> primaryKeys = Sets.newHashSetWithExpectedSize(rows.size());
        for (ListSelectedRow row : rows) {
          primaryKeys.add(row.getPrimaryKeyValue());
        }
        // 获取实体
        String bizType = (String) this.getModel().getValue(EXTBIZTYPE, rowIndex);
        // 如果选择数多于分录行数，批量创建新行
        if (rowIndex + rows.size() > maxCount) {
          this.getModel().batchCreateNewEntryRow("entryentity", rowIndex + rows.size() - maxCount);
        }
        boolean nameAndNumberPropertyFlag = isBizTypeNameAndNumberPropertyExist(bizType);
        if (nameAndNumberPropertyFlag) {//业务资料类型存在编码,属性和名称属性
          // 批量查询主键对应的数据
          Map<Object, DynamicObject> bizs = this.queryBiz(primaryKeys, bizType);
          if (bizs != null) {
            for (int i = 0, in = rows.size(), _rowIndex = rowIndex; i < in; i++, _rowIndex++) {
              // 取出主键对应的数据
              DynamicObject biz = bizs.get(rows.get(i).getPrimaryKeyValue());
              if (biz != null) {
                // The auxiliary type is written first for the same reason as the main type:
                // propertyChanged_extBizType clears number, name and id when the type changes.
                this.getModel().setValue(EXTBIZTYPE, bizType, _rowIndex);
                this.getModel().setValue(EXTBIZNUMBER, biz.getString("number"), _rowIndex);
                this.getModel().setValue("extbizname", biz.getString("name"), _rowIndex);
                this.getModel().setValue("extbizid", biz.getLong("id"), _rowIndex);
              } else {
                this.getModel().setValue(EXTBIZNUMBER, null, _rowIndex);
                this.getModel().setValue("extbizname", null, _rowIndex);
                this.getModel().setValue("extbizid", null, _rowIndex);
              }
            }
          }
        } else {//类型不存在编码，名称属性
          if (rows != null) {
            for (int i = 0, in = rows.size(), _rowIndex = rowIndex; i < in; i++, _rowIndex++) {
              // 取出主键对应的数据
              ListSelectedRow row = rows.get(i);
              if (row != null) {
                this.getModel().setValue(EXTBIZTYPE, bizType, _rowIndex);
                this.getModel().setValue(EXTBIZNUMBER, row.getNumber(), _rowIndex);
                this.getModel().setValue("extbizname", row.getName(), _rowIndex);
                this.getModel().setValue("extbizid", row.getPrimaryKeyValue(), _rowIndex);
              } else {
                this.getModel().setValue(EXTBIZNUMBER, null, _rowIndex);
                this.getModel().setValue("extbizname", null, _rowIndex);
                this.getModel().setValue("extbizid", null, _rowIndex);
              }
            }
          }
        }
      }
    }
  }

  /**
   * The returned data is ignored. Only the combo boxes are reloaded, so types registered in the
   * list tab appear without reopening the form.
   */
  private void closedCallBack_register(Object returnData) {
    this.initRegisterBiz();
  }

  /**
   * 批量查询基础资料 对应主键的数据
   */
  private Map<Object,DynamicObject> queryBiz(Set<Object> primaryKeys, String entityNumber) {
    // A null or empty key set returns null without a tip, unlike the failure cases below.
    if (primaryKeys == null || primaryKeys.isEmpty()) {
      return null;
    }
    // 构造查询条件，仅查询主键、编码和名称
    QFBuilder builder = new QFBuilder();
    builder.add(new QFilter("id", "in", primaryKeys));
    // Loads only id, name and number, filtered to the selected keys. The result is a map keyed by
    // primary key.
    Map<Object, DynamicObject> bizs = BusinessDataServiceHelper.loadFromCache(entityNumber,
        "id,name,number", builder.toArrays());
    if (bizs != null && !bizs.isEmpty()) {
      // All or nothing: the first record with an empty number, checked before name, shows a tip
      // and discards every loaded record.
      for (DynamicObject biz : bizs.values()) {
        if (biz.getString("number") == null || biz.getString("number").isEmpty()) {
          this.getView().showTipNotification(ResManager.loadKDString("该数据没有编码字段或编码为空，请联系管理员添加","WhiteSetPlugin_2", "epm-eb-formplugin"));
          return null;
        }
        if (biz.getString("name") == null || biz.getString("name").isEmpty()) {
          this.getView().showTipNotification(ResManager.loadKDString("该数据没有名称字段或名称为空，请联系管理员添加","WhiteSetPlugin_3", "epm-eb-formplugin"));
          return null;
        }
      }
      return bizs;
    } else {
      // An empty load also returns null, so callers never receive an empty map.
      this.getView().showTipNotification(ResManager.loadKDString("该数据没有编码字段或编码为空，或者没有名称字段或名称为空，请联系管理员","WhiteSetPlugin_4", "epm-eb-formplugin"));
      return null;
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    // The source key is the cell's field key, as registered for the two number columns.
    Control source = (Control)evt.getSource();
    switch(source.getKey()) {
    case EXTBIZNUMBER:
      this.clickExtBiz(evt);
      break;
    case BIZNUMBER:
      this.clickBiz(evt);
      break;
    default:
      break;
    }
  }

  private void clickBiz(EventObject evt) {
    // checkSelectEntry already shows a message when no row is focused, so a negative index just
    // ends the click.
    int rowIndex = this.checkSelectEntry();
    if (rowIndex >= 0) {
      // 获取业务类型
      Object _bizType = this.getModel().getValue(BIZTYPE, rowIndex);
      // The combo value is the basedatafield string set in initComboBox. It is used both as the
      // form id of the lookup list and as the entity number for queries.
      String _formId = (String) _bizType;
      // 为空弹出提示信息
      if (StringUtils.isEmpty(_formId)) {
        this.getView().showTipNotification(ResManager.loadKDString("请先选择业务基础资料。", "WhiteListPlugin_22", "epm-eb-formplugin"));
        return;
      }
      // BIZNUMBER becomes the callback action id, which routes the lookup's result to
      // closedCallBack_bizData.
      this.clickBizType(BIZNUMBER, _formId);
    }
  }

  private void clickExtBiz(EventObject evt) {
    int rowIndex = this.checkSelectEntry();
    if (rowIndex >= 0) {
      // 获取业务类型
      Object _bizType = this.getModel().getValue(EXTBIZTYPE, rowIndex);
      String _formId = (String) _bizType;
      // 为空弹出提示信息
      if (StringUtils.isEmpty(_formId)) {
        // Same guard as the main column. No lookup opens until the auxiliary type of the focused
        // row is chosen.
        this.getView().showTipNotification(ResManager.loadKDString("请先选择辅助业务基础资料。", "WhiteListPlugin_23", "epm-eb-formplugin"));
        return;
      }
      this.clickBizType(EXTBIZNUMBER, _formId);
    }
  }

  private int getSelectRowIndex() {
    EntryGrid entryGrid = this.getControl("entryentity");
    // The focus row from the entry state is negative when no row is focused, which
    // checkSelectEntry relies on.
    return entryGrid.getEntryState().getFocusRow();
  }

  private int checkSelectEntry() {
    int rowIndex = this.getSelectRowIndex();
    if (rowIndex < 0) {
      this.getView().showMessage(ResManager.loadKDString("请选择分录行", "WhiteListPlugin_5", "epm-eb-formplugin"));
    }
    return rowIndex;
  }

  private void clickBizType(String type, String formId) {
    if (StringUtils.isEmpty(type) || StringUtils.isEmpty(formId)) {
      return;
    }
    ListShowParameter showParameter = new ListShowParameter();
    showParameter.setBillFormId(formId);
    // A missing list configuration means the entity has no list to pick from, so a tip is shown
    // instead of a dialog.
    FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
    if (formConfig != null) {
      // Opens the entity's configured F7 list form rather than a default list, with the bill form
      // id set to the entity.
      String f7ListFormId = formConfig.getF7ListFormId();
      showParameter.setFormId(f7ListFormId);
      showParameter.setLookUp(true);
      // Multi-select lets the callback receive several rows, which is why the close handlers fill
      // consecutive grid rows.
      showParameter.setMultiSelect(true);
      showParameter.setShowApproved(false);
      showParameter.setShowTitle(false);
      // The type string doubles as the action id, so closedCallBack can tell main and auxiliary
      // picks apart.
      CloseCallBack closeCallBack = new CloseCallBack(this, type);
      showParameter.setCloseCallBack(closeCallBack);
      showParameter.setStatus(OperationStatus.VIEW);
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      StyleCss css = new StyleCss();
      // The modal opens at 900 by 560 through inline CSS.
      css.setHeight("560");
      css.setWidth("900");
      showParameter.getOpenStyle().setInlineStyleCss(css);
      this.getView().showForm(showParameter);
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("列表不存在，请通知管理员设置当前基础资料的列表", "WhiteSetPlugin_7", "epm-eb-formplugin"));
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    switch (itemKey) {
    case BTN_SAVE:
      this.itemClick_save(evt);
      break;
    case BTN_REGISTER:
      this.itemClick_register(evt);
      break;
    case BTN_ENABLE:
      this.itemClick_enable(evt);
      break;
    case BTN_DISABLE:
      this.itemClick_disable(evt);
      break;
    case BTN_SET_ORG:
      // 打开设置管控组织页面
      openSetOrgPage(evt);
      break;
    default:
      break;
    }
  }

  private void openSetOrgPage(ItemClickEvent evt) {
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("eb_whitelist_setorg");
    DynamicObjectCollection selectOrg = this.getModel().getEntryEntity(ORG_ENTRY_ENTITY);
    // Passes the current org entry rows, serialized to Base64, under setOrg. The constant source
    // value marks this page as the caller.
    parameter.setCustomParam("setOrg", SerializationUtils.serializeToBase64(selectOrg));
    parameter.setCustomParam("source", "whitePage");
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    // BTN_SET_ORG as action id routes the dialog's result to closedCallBackSetOrg.
    CloseCallBack closeCallBack = new CloseCallBack(this, BTN_SET_ORG);
    parameter.setCloseCallBack(closeCallBack);
    this.getView().showForm(parameter);
  }
  
  private void itemClick_save(ItemClickEvent evt) {
    
  }
  
  private void itemClick_register(ItemClickEvent evt) {
    ListShowParameter param = new ListShowParameter();
    // Opens the registration list in a new main tab. Closing it triggers the "register" callback,
    // which reloads the type combos.
    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    param.setBillFormId("eb_registmappingbill");
    param.setCloseCallBack(new CloseCallBack(this, "register"));
    this.getView().showForm(param);
  }
  
  private void itemClick_enable(ItemClickEvent evt) {
    DynamicObjectCollection entitys = this.getModel().getEntryEntity("entryentity");
    if (CollectionUtils.isNotEmpty(entitys)) {
      for (int i = 0; i < entitys.size(); i++) {
        // Writes through setValue row by row, so each change raises a property-changed event. A
        // null or empty entry does nothing.
        this.getModel().setValue("entrystatus", true, i);
      }
    }
  }
  
  private void itemClick_disable(ItemClickEvent evt) {
    DynamicObjectCollection entitys = this.getModel().getEntryEntity("entryentity");
    if (CollectionUtils.isNotEmpty(entitys)) {
      for (int i = 0; i < entitys.size(); i++) {
        // Same as enable, but writes false into entrystatus on every row.
        this.getModel().setValue("entrystatus", false, i);
      }
    }
  }
  
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // These handlers also fire when the close callbacks write values through setValue, which sets
    // the order those callbacks follow.
    super.propertyChanged(e);
    String propName = e.getProperty().getName();
    switch (propName) {
    case BIZNUMBER:
      this.propertyChanged_bizNumber(e);
      break;
    case EXTBIZNUMBER:
      this.propertyChanged_extBizNumber(e);
      break;
    case BIZTYPE:
      this.propertyChanged_bizType(e);
      break;
    case EXTBIZTYPE:
      this.propertyChanged_extBizType(e);
      break;
    case SEL_USEEXTBIZ:
      this.propertyChanged_useExtBiz(e);
      break;
    default:
      break;
    }
  }
  
  private void propertyChanged_bizNumber(PropertyChangedArgs e) {
    ChangeData[] changeSets = e.getChangeSet();
    if (changeSets == null || changeSets.length == 0) {
      return;
    }
    // Only the first change in the set is handled, so a change spanning several rows clears only
    // the first of them.
    ChangeData data = changeSets[0];
    // Blanking the number clears name and id, so a row never keeps an id without a number. A
    // non-empty number leaves them as they are.
    if (data.getNewValue() == null || StringUtils.isEmpty((String)data.getNewValue())) {
      this.getModel().setValue("bizname", null, data.getRowIndex());
      this.getModel().setValue("bizid", null, data.getRowIndex());
    }
  }

  private void propertyChanged_extBizNumber(PropertyChangedArgs e) {
    ChangeData[] changeSets = e.getChangeSet();
    if (changeSets == null || changeSets.length == 0) {
      return;
    }
    ChangeData data = changeSets[0];
    if (data.getNewValue() == null || StringUtils.isEmpty((String)data.getNewValue())) {
      this.getModel().setValue("extbizname", null, data.getRowIndex());
      this.getModel().setValue("extbizid", null, data.getRowIndex());
    }
  }

  private void propertyChanged_bizType(PropertyChangedArgs e) {
    ChangeData[] changeSets = e.getChangeSet();
    if (changeSets == null || changeSets.length == 0) {
      return;
    }
    ChangeData data = changeSets[0];
    // Clears on an empty value or on any change to a different type. Picking the same type again
    // keeps the row's number, name and id.
    if (data.getNewValue() == null || StringUtils.isEmpty((String)data.getNewValue()) || !data.getNewValue().equals(data.getOldValue())) {
      this.getModel().setValue("bizname", null, data.getRowIndex());
      this.getModel().setValue(BIZNUMBER, null, data.getRowIndex());
      this.getModel().setValue("bizid", null, data.getRowIndex());
    }
  }

  private void propertyChanged_extBizType(PropertyChangedArgs e) {
    ChangeData[] changeSets = e.getChangeSet();
    if (changeSets == null || changeSets.length == 0) {
      return;
    }
    ChangeData data = changeSets[0];
    // Same rule as the main type, applied to the auxiliary name, number and id of the changed row.
    if (data.getNewValue() == null || StringUtils.isEmpty((String)data.getNewValue()) || !data.getNewValue().equals(data.getOldValue())) {
      this.getModel().setValue("extbizname", null, data.getRowIndex());
      this.getModel().setValue(EXTBIZNUMBER, null, data.getRowIndex());
      this.getModel().setValue("extbizid", null, data.getRowIndex());
    }
  }

  private void propertyChanged_useExtBiz(PropertyChangedArgs e) {
    ChangeData[] changeSets = e.getChangeSet();
    if (changeSets == null || changeSets.length == 0) {
      return;
    }
    ChangeData data = changeSets[0];
    // A non-Boolean new value is ignored, and visibility stays as it was.
    if (data.getNewValue() instanceof Boolean) {
      Boolean useExtBiz = (Boolean) data.getNewValue();
      if (useExtBiz) {
        this.getView().setVisible(Boolean.TRUE, EXTBIZTYPE, EXTBIZNUMBER, "extbizname");
      } else {
        this.getView().setVisible(Boolean.FALSE, EXTBIZTYPE, EXTBIZNUMBER, "extbizname");
        // 辅助业务基础资料缓存初始化处理
        IDataModel dataModel = this.getModel();
        int rowCount = dataModel.getEntryRowCount("entryentity");
        // beginInit suppresses change events, so clearing each row's auxiliary type does not fire
        // propertyChanged_extBizType once per row. That is also why the view is refreshed
        // explicitly afterwards.
        dataModel.beginInit();
        for (int i = 0; i < rowCount; i++) {
          dataModel.setValue(EXTBIZTYPE, null, i);
          dataModel.setValue(EXTBIZNUMBER, null, i);
          dataModel.setValue("extbizname", null, i);
        }
        dataModel.endInit();
        this.getView().updateView();
      }
    }
  }
  
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    // Only the save operation is intercepted. Other operations pass through unchanged.
    if (args.getSource() instanceof AbstractOperate) {
      AbstractOperate operate = (AbstractOperate)args.getSource();
      if ("save".equals(operate.getOperateKey())) {
        // A failed validate cancels the save. The bill-number cache below is still written either
        // way.
        args.setCancel(!this.validate());
        this.setBillNumberSetCache();
      }
    }
  }

  private void setBillNumberSetCache() {
    // An id of 0 marks a record not yet stored. It has no earlier bills, so nothing is cached.
    Long id = Convert.toLong(getModel().getValue("id"));
    if (id == 0L) {
      return;
    }
    // Reads the stored record rather than the model. The cached set therefore holds bills linked
    // before this save, including ones the user has just removed.
    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_whitelist");
    DynamicObjectCollection bills = (DynamicObjectCollection)dynamicObject.get("bill");
    Set<String> billNumberSet = new HashSet<>(16);

    for (DynamicObject bill : bills) {
      // Each row of the bill collection holds its referenced bill under fbasedataid. Rows whose
      // reference is empty are skipped.
      DynamicObject billDynamicObject = (DynamicObject)bill.get("fbasedataid");
      if (billDynamicObject == null) {
        continue;
      }
      billNumberSet.add(billDynamicObject.getString("number"));
    }
    // The page cache carries the set from beforeDoOperation to afterDoOperation, since the two run
    // as separate events.
    getPageCache().put("billNumberSet", SerializationUtils.serializeToBase64(billNumberSet));
  }
  
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs evt) {
    super.afterDoOperation(evt);
    String key = evt.getOperateKey();
    switch(key) {
      case "save":
        clearCacheByBillSet(evt);
  	    break;
      default:
        break;
    }
  }

  //清除单据缓存   
  private void clearCacheByBillSet(AfterDoOperationEventArgs evt) {
	// Caches are cleared only after a successful save. Example: old bills {A, B} and new bills {B,
	// C} give {A, B, C}, so removed and added bills are both cleared.
	if (evt.getOperationResult().isSuccess()) {
		String billNumberSetStr = getPageCache().get("billNumberSet");
		Set<String> billNumberSet = new HashSet<>(16);
		// When nothing was cached, as for a new record, only the bills now in the model are
		// cleared.
		if (StringUtils.isNotEmpty(billNumberSetStr)) {
			billNumberSet = (Set<String>) SerializationUtils.deSerializeFromBase64(billNumberSetStr);
		}
		DynamicObjectCollection bills = (DynamicObjectCollection)getModel().getValue("bill");
		for (DynamicObject bill : bills) {
			DynamicObject billDynamicObject = (DynamicObject)bill.get("fbasedataid");
			if (billDynamicObject == null) {
				continue;
			}
			billNumberSet.add(billDynamicObject.getString("number"));
      }
      BgControlWhiteUtils.clearCacheByWhiteList(billNumberSet);
      // The cache entry is removed after use, so a later save does not reuse this set.
      getPageCache().remove("billNumberSet");
    }
  }
  
  protected boolean validate() {
    //检查单据编码是否有重复
    QFilter qFilter = new QFilter("number", "=", getModel().getValue("number"));
    if (getModel().getValue("id") != null) {
      qFilter.and(new QFilter("id", "!=", IDUtils.toLong(getModel().getValue("id"))));
    }
    boolean exists = QueryServiceHelper.exists("eb_whitelist", qFilter.toArray());
    if (exists) {
      this.getView().showTipNotification(ResManager.loadKDString("存在相同编码。", "WhiteListPlugin_24", "epm-eb-formplugin"));
      return false;
    }
    //验证组合
    DynamicObject whiteList = BusinessDataServiceHelper.newDynamicObject("eb_whitelist");
    whiteList.set("number", getModel().getValue("number"));
    whiteList.set("name", getModel().getValue("name"));
    whiteList.set("useextbiz", getModel().getValue("useextbiz"));
    whiteList.set("bill", getModel().getValue("bill"));
    DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
    DynamicObjectCollection _entrys = whiteList.getDynamicObjectCollection("entryentity");
    for (int i = 0, in = entrys.size(); i < in; i++) {
      DynamicObject entry = entrys.get(i);
      DynamicObject _entry = _entrys.addNew();
      // seq is one-based, so the first row gets 1.
      _entry.set("seq", (i + 1));
      _entry.set("biztype", entry.getString("biztype"));
      _entry.set("biznumber", entry.getString("biznumber"));
      _entry.set("bizname", entry.getString("bizname"));
      _entry.set("extbiztype", entry.getString("extbiztype"));
      _entry.set("extbiznumber", entry.getString("extbiznumber"));
      _entry.set("extbizname", entry.getString("extbizname"));
      _entry.set("entrystatus", entry.getString("entrystatus"));
    }
    // Messages collect in validateStr. Any non-empty text means failure and is shown as one tip.
    CheckResult validateStr = WhiteListUtils.Check.validate(whiteList, 0);
    if(validateStr!=null&&validateStr.validateStr.length()>0) {
    	getView().showTipNotification(validateStr.validateStr.toString());
    	return false;
    }
    return true;
    
  }

  private String getWhiteKey(DynamicObject white, boolean useExtBiz) {
    if (useExtBiz) {
      // 如果使用辅助业务资料，返回主业务资料的编码和辅助业务资料的编码
      return white.getString(BIZNUMBER) + '@' + white.getString(EXTBIZNUMBER);
    } else {
      // 返回主业务资料编码
      return white.getString(BIZNUMBER);
    }
  }

  private DynamicObjectCollection queryRegisterBiz() {
    // Loads every registered mapping bill, with no filter, reading only the value field and the
    // display name.
    return QueryServiceHelper.query("eb_registmappingbill", "basedatafield, basename", null);
  }
  // 初始化业务类型
  private void initBizType(DynamicObjectCollection registerBiz) {
    this.initComboBox((ItemClassTypeEdit)this.getControl(BIZTYPE), registerBiz);
  }
  
  private void initExtBizType(DynamicObjectCollection registerBiz) {
    this.initComboBox((ItemClassTypeEdit)this.getControl(EXTBIZTYPE), registerBiz);
  }
  
  /**
   * A null control or a null result leaves the combo as it is. Otherwise its items are replaced,
   * with basename as the caption and basedatafield as the value.
   */
  private void initComboBox(ItemClassTypeEdit edit, DynamicObjectCollection bizTypes) {
    if (edit == null || bizTypes == null) {
      return;
    }
    
    List<ComboItem> combos = Lists.newArrayListWithExpectedSize(bizTypes.size());
    for (DynamicObject bizType : bizTypes) {
      ComboItem item = new ComboItem();
      item.setCaption(new LocaleString(bizType.getString("basename")));
      item.setValue(bizType.getString("basedatafield"));
      combos.add(item);
    }
    edit.setComboItems(combos);
  }
}
