/*
 * Backs a dialog where the user views, reorders, shows or hides, adds, edits and deletes the
 * analysis columns of one execution scheme, then saves them to eb_execcolentity. The column list
 * is loaded once from the database as the default rows (scheme id 0) merged with the current
 * scheme's rows. It is kept in the page cache as a Base64 string, and each grid action rebuilds
 * the list, redraws the entry grid and writes the list back. Formula columns are created and
 * edited in a modal eb_diffeditexpr page, and closedCallBack merges what that page returns. Saving
 * writes every row, deletes the ids queued in the page cache and closes; closing while the
 * isModify flag is set asks for confirmation first.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * The two lists start empty on each instance and are filled lazily from the page cache keys
 * schemeColSetting and removeList, which hold the state between events together with isModify. The
 * boolean flag is switched off around every grid fill done by code so that propertyChanged ignores
 * those writes.
 */
public class ExecColSettingPlugin extends AbstractFormPlugin {

    /**
     * 用于缓存方案列数据全集合
     */
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

    /**
     * 用于收集执行方案分析列废弃的id
     */
    private final List<Long> removeIds = new ArrayList<>(16);

    /**
     * 标记当前是否需要对属性改变事件做处理
     * 在界面重新初始化数据的时候，不需要处理
     */
    private boolean needDealPropertyChange = true;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is wired here; click routes it to saveSchemeSetting, and the grid
        // buttons arrive as operations in beforeDoOperation.
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化数据
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        // While this is false, the setValue calls in initColData do not reach the list, do not
        // call updateSchemeId and do not set isModify.
        setDealPropertyChange(false);
        initColData(schemeColSettings);
        setDealPropertyChange(true);
    }

    /**
     * 初始化分析列数据
     */
    private void initColData(List<SchemeColSetting> schemeColSettings) {
        // All rows are cleared first so the grid always mirrors the given list exactly; with null
        // input the grid is simply left empty.
        getModel().deleteEntryData("entryentity");
        if (schemeColSettings == null) {
            return;
        }
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            // Rows are appended in list order, so grid row i shows list element i; each lookup
            // that indexes the list by the grid focus row depends on this.
            int newEntryRow = getModel().createNewEntryRow("entryentity");
            getModel().setValue("number", schemeColSetting.getNumber(), newEntryRow);
            getModel().setValue("analyseinfo", schemeColSetting.getAnalyseInfo(), newEntryRow);
            getModel().setValue("showname", schemeColSetting.getShowName(), newEntryRow);
            getModel().setValue("isshow", schemeColSetting.getShow(), newEntryRow);
            getModel().setValue("desc", schemeColSetting.getDesc(), newEntryRow);

            SchemeColType colType = schemeColSetting.getColType();
            // 对于预设列的描述列不可编辑
            if (SchemeColType.PRESET == colType) {
                getView().setEnable(false, newEntryRow, "desc");
            }
        }
        getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operate key picks the action; any other key passes through with no change here, and
        // the operation is never cancelled.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "addcol":
                // 新增列
                openFormulaPage(true);
                break;
            case "editcol":
                // 编辑列
                openFormulaPage(false);
                break;
            case "delcol":
                // 删除列
                deleteFormulaCol();
                break;
            case "move_up":
            case "move_down":
            case "move_top":
            case "move_bottom":
                // 移动列位置
                movePosition(operateKey);
                break;
            default:
                break;
        }
    }

    /**
     * 删除公式列操作
     */
    private void deleteFormulaCol() {
        // The focus row is -1 when nothing is selected, which is checked before the list is
        // indexed.
        int selectRow = getSelectRow();
        if (selectRow == -1) {
            getView().showTipNotification(ResManager
                    .loadKDString("请先选择一行", "ExecColSettingPlugin_0", "epm-eb-formplugin"));
            return;
        }

        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
        if (SchemeColType.FORMULA != schemeColSetting.getColType()) {
            getView().showTipNotification(ResManager
                    .loadKDString("请选择公式列", "ExecColSettingPlugin_1", "epm-eb-formplugin"));
            return;
        }

        // lastRow is taken before the move because changeToBottom returns a list of the same size,
        // so the same index then holds the moved column. Example: with 5 columns and row 1
        // selected, the column moves to index 4, rows 2 to 4 move up one place, and remove(4)
        // drops it.
        int lastRow = schemeColSettings.size() - 1;
        if (selectRow != lastRow) {
            // 删除的不是最后一行，先将要删除的列换到最后一行
            schemeColSettings = changeToBottom(schemeColSettings, selectRow);
        }
        // 删除最后一行
        schemeColSettings.remove(lastRow);
        // Only columns already in the database go into the delete queue; a column created in
        // closedCallBack is flagged new and exists only in the cached list. An id already queued
        // is not added twice.
        if (!schemeColSetting.getNew()) {
            List<Long> removeIds = getCacheRemoveList();
            Long id = schemeColSetting.getId();
            if (!removeIds.contains(id)) {
                removeIds.add(id);
                cacheRemoveList(removeIds);
            }
        }
        // The grid is rebuilt from the shortened list with change handling off, and then the list
        // is cached so the next event sees the deletion.
        setDealPropertyChange(false);
        initColData(schemeColSettings);
        setDealPropertyChange(true);
        // 更新缓存集合
        cacheSchemeColSetting(schemeColSettings);
    }

    /**
     * 从界面缓存中获取废弃集合
     */
    private List<Long> getCacheRemoveList() {
        // The list is filled from the removeList JSON only while it is empty, so repeated calls in
        // one instance reuse the same list object that cacheRemoveList then stores.
        if (removeIds.size() == 0) {
            String result = getPageCache().get("removeList");
            if (result != null) {
                removeIds.addAll(SerializationUtils.fromJsonString(result, List.class));
            }
        }
        return removeIds;
    }

    /**
     * 缓存废弃的列id
     */
    private void cacheRemoveList(List<Long> removeIds) {
        // The whole queue is written on every call, replacing the previous entry.
        getPageCache().put("removeList", SerializationUtils.toJsonString(removeIds));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            // 保存设置的方案分析列数据
            saveSchemeSetting();
        }
    }

    /**
     * Every cached column is converted and saved, including default rows that were rebound to this
     * scheme with new ids; afterwards the queued ids are deleted and isModify is removed so
     * beforeClosed lets the close through without asking.
     */
    private void saveSchemeSetting() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        List<DynamicObject> schemeSetting = ExecuteAnalyseUtil.getInstance().convertSchemeSettingToDyn(schemeColSettings);
        // 保存方案列分析数据
        SaveServiceHelper.save(schemeSetting.toArray(new DynamicObject[0]));
        // 删除标记为删除的列
        List<Long> cacheRemoveList = getCacheRemoveList();
        // With an empty queue no delete is issued.
        if (cacheRemoveList.size() != 0) {
            QFilter qFilter = new QFilter("id", "in", cacheRemoveList);
            DeleteServiceHelper.delete("eb_execcolentity", new QFilter[]{qFilter});
        }
        // 重置修改标记
        getPageCache().remove("isModify");

        // 关闭界面
        getView().close();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Returns at once while code fills the grid, so only user edits reach the list.
        if (!needDealPropertyChange()) {
            return;
        }
        // 当前行
        int selectRow = this.getSelectRow();
        // 改变属性名
        String name = e.getProperty().getName();
        List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings();
        SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
        // Only these three properties are copied into the setting; a change to any other property
        // still runs updateSchemeId and marks the page as modified.
        if ("showname".equals(name)) {
            // 分析列名称
            schemeColSetting.setShowName(e.getChangeSet()[0].getNewValue().toString());
        } else if ("desc".equals(name)) {
            // 描述
            schemeColSetting.setDesc(e.getChangeSet()[0].getNewValue().toString());
        } else if ("isshow".equals(name)) {
            // 勾选框变化
            schemeColSetting.setShow(Convert.toBool(e.getChangeSet()[0].getNewValue()));
        }

        // A default row being edited is rebound to this scheme with a new id, so saving inserts a
        // scheme copy instead of changing the shared default row.
        updateSchemeId(schemeColSetting, schemeColSettings);

        // 更新缓存集合
        cacheSchemeColSetting(schemeColSettings);
        // 记录模型已经存在修改
        getPageCache().put("isModify", "true");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        String actionId = event.getActionId();
        // These action ids are the ones openFormulaPage sets on its close callback; if the return
        // data is not a Map, handling ends with nothing changed.
        if ("new".equals(actionId) || "modify".equals(actionId)) {
            if (!(returnData instanceof Map)) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, String> retData = (Map<String, String>) returnData;
            // 公式设置界面返回的数据
            List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
            int rowIndex;
            SchemeColSetting schemeColSetting = null;
            if ("new".equals(actionId)) {
                // 新增
                rowIndex = getModel().createNewEntryRow("entryentity");
                schemeColSetting = new SchemeColSetting();
                // The number is built from the new global id, so each formula column gets its own
                // number.
                long id = DB.genGlobalLongId();
                schemeColSetting.setId(id);
                schemeColSetting.setNumber("formula" + id);
                schemeColSetting.setNew(true);
                // 列类型为公式
                schemeColSetting.setColType(SchemeColType.FORMULA);
                // 列排序为当前最后一位
                schemeColSetting.setOrder(rowIndex + 1);
                // 所属方案
                schemeColSetting.setSchemeId(this.getSchemeId());
                // 勾选框默认选中
                schemeColSetting.setShow(true);

            } else {
                // 编辑
                rowIndex = this.getSelectRow();
                // The edit path takes the focus row, which openFormulaPage already checked to be a
                // formula column before it opened the page.
                schemeColSetting = schemeColSettings.get(rowIndex);
            }
            // 分析列名称
            String exprDisplay = retData.get("exprdisplay");
            schemeColSetting.setShowName(exprDisplay);
            // 分析方案名称
            schemeColSetting.setAnalyseInfo(exprDisplay);
            // The formula is stored as JSON with the keys expr and fm, the same shape that
            // openFormulaPage reads back and updateFormula parses.
            Map<String, String> formulaMap = new HashMap<>(16);
            formulaMap.put("expr", retData.get("expr"));
            formulaMap.put("fm", retData.get("fm"));
            schemeColSetting.setFormula(SerializationUtils.toJsonString(formulaMap));
            // 修改模型当前值
            setDealPropertyChange(false);
            getModel().setValue("analyseinfo", exprDisplay, rowIndex);
            getModel().setValue("showname", exprDisplay, rowIndex);
            setDealPropertyChange(true);

            // Only a new column extends the list; an edited column was changed in place.
            if (rowIndex >= schemeColSettings.size()) {
                schemeColSettings.add(schemeColSetting);
            }
            // 更新缓存集合
            cacheSchemeColSetting(schemeColSettings);
            // 记录模型已经存在修改
            getPageCache().put("isModify", "true");
        }
    }

    /**
     * 从数据库中获取对应的数据集合
     */
    private List<SchemeColSetting> getSchemeColSettings(Long pkId) {
        // Ids are fetched for both the default rows (scheme id 0) and the given scheme, then
        // loaded and merged so that a scheme row overrides an equal default row.
        List<SchemeColSetting> settings = new ArrayList<>(16);

        // 过滤条件为   默认行   当前方案对应的数据集合
        Set<Long> schemeIds = new HashSet<>(16);
        // Because a Set is used, a pkId of 0 leaves only the default rows in the filter.
        schemeIds.add(0L);
        schemeIds.add(pkId);
        QFilter qFilter = new QFilter("exescheme", "in", schemeIds);
        List<Object> idList = CentralAppBillService.getInstance()
                .getIdList(qFilter, "eb_execcolentity", "order");

        if (idList.size() == 0) {
            return settings;
        }

        DynamicObject[] colEntities = BusinessDataServiceHelper
                .load(idList.toArray(), MetadataServiceHelper.getDataEntityType("eb_execcolentity"));

        if (colEntities == null || colEntities.length == 0) {
            return settings;
        }

        // Merge rule: the first setting seen is kept unless it is a default row, which a later
        // equal setting replaces. When the scheme row comes first, an equal default row after it
        // is dropped. Equality is whatever SchemeColSetting.equals defines.
        for (DynamicObject colEntity : colEntities) {
            SchemeColSetting setting = convertToSchemeSetting(colEntity);

            SchemeColSetting sameSetting = getContainValue(settings, setting);

            // 已存在相同的默认列时，用当前方案的列替换
            if (sameSetting == null) {
                settings.add(setting);
            } else if (sameSetting.getSchemeId() == 0) {
                settings.remove(sameSetting);
                settings.add(setting);
            }
        }

        // The merged rows are put in position by their order values, which sortByOrder expects to
        // run from 1 to the list size.
        return sortByOrder(settings);
    }

    /**
     * 从集合中获取相同的值
     * @param settings 集合
     * @param setting 要判断的元素
     * @return   返回值，在集合中则返回，否则返回null
     */
    private SchemeColSetting getContainValue(List<SchemeColSetting> settings, SchemeColSetting setting) {
        for (SchemeColSetting schemeColSetting : settings) {
            if (setting.equals(schemeColSetting)) {
                return schemeColSetting;
            }
        }
        return null;
    }

    /**
     * 根据顺序字段重新排序
     */
    private List<SchemeColSetting> sortByOrder(List<SchemeColSetting> settings) {
        // Each slot of the array is one position and holds the list index of the setting with that
        // order. Example: orders [2, 1, 3] give the array [1, 0, 2], so the result is the second,
        // first, then third setting. An order outside 1..size throws
        // ArrayIndexOutOfBoundsException.
        int[] order = new int[settings.size()];
        for (int i = 0; i < settings.size(); i++) {
            SchemeColSetting schemeColSetting = settings.get(i);
            int seq = schemeColSetting.getOrder();
            order[seq - 1] = i;
        }
        List<SchemeColSetting> afterSort = new ArrayList<>(16);
        for (int index : order) {
            afterSort.add(settings.get(index));
        }
        return afterSort;
    }

    /**
     * 将实体转为模型
     * @param colSetting 实体数据
     * @return 模型数据
     */
    private SchemeColSetting convertToSchemeSetting(DynamicObject colSetting) {
        SchemeColSetting schemeColSetting = new SchemeColSetting();
        schemeColSetting.setOrder(colSetting.getInt("order"));
        schemeColSetting.setId(colSetting.getLong("id"));

        String number = colSetting.getString("number");
        long schemeId = colSetting.getLong("exescheme.id");
        String name = colSetting.getString("name");
        String analyseInfo = colSetting.getString("analyseinfo");
        String desc = colSetting.getString("desc");

        // Default rows get their name and description from the resource bundle under the keys
        // number_name and number_desc, with the stored text as the fallback, and their analyse
        // info shows the same localized name.
        if (schemeId == 0) {
            // 默认列的名称和描述从多语言资源中获取
            String nameSourceKey = number + "_name";
            name = ResManager.loadKDString(name, nameSourceKey, "epm-eb-business");
            analyseInfo = name;

            String descSourceKey = number + "_desc";
            desc = ResManager.loadKDString(desc, descSourceKey, "epm-eb-business");
        }
        schemeColSetting.setShowName(name);
        schemeColSetting.setSchemeId(schemeId);
        schemeColSetting.setAnalyseInfo(analyseInfo);
        schemeColSetting.setNumber(number);
        schemeColSetting.setFormula(colSetting.getString("formula"));
        schemeColSetting.setShow(colSetting.getBoolean("isshow"));
        // The stored coltype string is mapped to the enum that decides whether a row is preset
        // (description locked) or formula (editable and deletable).
        schemeColSetting.setColType(SchemeColType.getTypeByValue(colSetting.getString("coltype")));
        schemeColSetting.setDesc(desc);
        return schemeColSetting;
    }

    /**
     * 获取当前方案和默认方案的分析列设置
     * @return 列表为执行方案列设置信息
     */
    private List<SchemeColSetting> getSchemeColSettings() {
        // Lookup goes from the field to the page cache and then to the database. A database result
        // is cached at once, so later events keep working on the same list, including edits not
        // yet saved.
        if (schemeColSettings.size() == 0) {
            // 从界面缓存中读取，如果没有则从数据库中读取，并缓存到界面缓存中
            String schemeColSetting = getPageCache().get("schemeColSetting");
            if (StringUtils.isEmpty(schemeColSetting)) {
                // 用于缓存方案列数据全集合
                schemeColSettings.addAll(getSchemeColSettings(getSchemeId()));
                cacheSchemeColSetting(schemeColSettings);
            } else {
                // 用于缓存方案列数据全集合
                schemeColSettings.addAll(SerializationUtils.deSerializeFromBase64(schemeColSetting));
            }
        }

        return schemeColSettings;
    }

    /**
     * 获取父页面传递到当前页面的方案id
     * @return 方案id
     */
    private Long getSchemeId() {
        // The opening page passes the scheme id as the custom parameter schemeId; it becomes the
        // owner of new and rebound rows.
        Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");
        return ConvertUtils.toLong(schemeId);
    }

    /**
     * 缓存方案列数据全集合
     */
    private void cacheSchemeColSetting(List<SchemeColSetting> schemeColSettings) {
        getPageCache().put("schemeColSetting", SerializationUtils.serializeToBase64(schemeColSettings));
    }

    /**
     * 打开公式编辑界面
     * @param isNew 是否为新增
     */
    private void openFormulaPage(boolean isNew) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_diffeditexpr");

        // A new column opens the formula page empty; editing requires a selected formula column
        // and passes its stored expr and fm back in.
        if (!isNew) {
            int selectRow = getSelectRow();
            if (selectRow == -1) {
                getView().showTipNotification(ResManager
                        .loadKDString("请先选择一行", "ExecColSettingPlugin_0", "epm-eb-formplugin"));
                return;
            }
            List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
            SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
            if (SchemeColType.FORMULA != schemeColSetting.getColType()) {
                getView().showTipNotification(ResManager
                        .loadKDString("请选择公式列", "ExecColSettingPlugin_1", "epm-eb-formplugin"));
                return;
            }
            String formula = schemeColSetting.getFormula();
            // A column with no formula opens without expr or fm.
            if (StringUtils.isNotEmpty(formula)) {
                Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
                formShowParameter.setCustomParam("expr", formulaMap.get("expr"));
                formShowParameter.setCustomParam("fm", formulaMap.get("fm"));
            }
        }
        // 传递方案列名称
        formShowParameter.setCustomParam("colIndexNameMap", SerializationUtils.toJsonString(getColNameMap()));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id tells closedCallBack whether to append a new column or update the
        // selected one.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, isNew ? "new" : "modify"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * key:  列id
     * value: 分析信息
     * @return 公式编辑界面使用的编码和列名对应的map集合
     */
    private Map<String, String> getColNameMap() {
        // 只传递预设列，并排除 BUD_ACT_RATE 与 BALANCE 列
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        // Keys are column ids as strings, the same text updateFormula replaces when a default row
        // gets a new id. Collectors.toMap rejects duplicate keys and null values, so each preset
        // id must be unique and each preset column needs an analyse info.
        return schemeColSettings.stream().filter(e -> SchemeColType.PRESET == e.getColType()
                        && !AnalysePreColType.BUD_ACT_RATE.getNumber().equals(e.getNumber())
                        && !AnalysePreColType.BALANCE.getNumber().equals(e.getNumber()))
                .collect(Collectors.toMap(e -> e.getId().toString(), SchemeColSetting::getAnalyseInfo));
    }

    /**
     * 获取分录当前选中行
     * @return 当前选中行
     */
    private int getSelectRow() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // Returns the focused grid row, which callers treat as -1 when nothing is selected.
        return entryGrid.getEntryState().getFocusRow();
    }

    /**
     * 移动方案列位置
     * @param operateKey 操作字符串
     *    move_up 上移一位
     *    move_down 下移一位
     *    move_top 上移到第一位
     *    move_bottom 下移到最后一位
     */
    private void movePosition(String operateKey) {
        // 获取当前选中行
        int selectRow = getSelectRow();
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        int exchangeRow;

        // The bounds check covers the first and last row. Example: with 4 rows, move_down on row 3
        // gives exchangeRow 4, which is not below the size 4, so a tip is shown and nothing moves.
        if ("move_up".equals(operateKey) || "move_down".equals(operateKey)) {
            if ("move_up".equals(operateKey)) {
                exchangeRow = selectRow - 1;
            } else {
                exchangeRow = selectRow + 1;
            }
            if (exchangeRow < 0 || exchangeRow >= schemeColSettings.size()) {
                getView().showTipNotification(ResManager
                        .loadKDString("当前为第一行或最后一行，无法移动", "ExecColSettingPlugin_3", "epm-eb-formplugin"));
                return;
            }
            schemeColSettings = exchangePosition(schemeColSettings, selectRow, exchangeRow);
        } else if (selectRow == -1) {
            getView().showTipNotification(ResManager
                    .loadKDString("请先选择一行", "ExecColSettingPlugin_0", "epm-eb-formplugin"));
            return;
        } else if ("move_top".equals(operateKey)) {
            if (selectRow == 0) {
                getView().showTipNotification(ResManager
                        .loadKDString("当前为第一行，无法移动", "ExecColSettingPlugin_4", "epm-eb-formplugin"));
                return;
            }
            schemeColSettings = changeToTop(schemeColSettings, selectRow);
        } else {
            // This branch is move_bottom, which is refused when the row is already last.
            if (selectRow == schemeColSettings.size() - 1) {
                getView().showTipNotification(ResManager
                        .loadKDString("当前为最后一行，无法移动", "ExecColSettingPlugin_5", "epm-eb-formplugin"));
                return;
            }
            schemeColSettings = changeToBottom(schemeColSettings, selectRow);
        }
        // The rebuilt list is shown with change handling off and is then cached, replacing the
        // previous order.
        setDealPropertyChange(false);
        // 重新初始化列数据
        initColData(schemeColSettings);
        setDealPropertyChange(true);

        // 缓存当前最新的方案列数据全集合
        cacheSchemeColSetting(schemeColSettings);
    }

    /**
     * 交换方案列位置
     * @param schemeColSettings 原方案列顺序
     * @param selectRow 当前行索引
     * @param exchangeRow 交换行索引
     * @return 完成交换后的列排序
     */
    private List<SchemeColSetting> exchangePosition(List<SchemeColSetting> schemeColSettings, int selectRow,
            int exchangeRow) {
        // 移动之后的方案列集合
        List<SchemeColSetting> afterMove = new ArrayList<>(16);

        // A new list is built that copies every entry except the two swapped ones, which trade
        // places and take orders matching their new positions. Example: A(1), B(2), C(3), with
        // rows 0 and 1, gives B(1), A(2), C(3).
        for (int i = 0; i < schemeColSettings.size(); i++) {
            SchemeColSetting schemeColSetting = schemeColSettings.get(i);
            if (i == selectRow) {
                schemeColSetting = schemeColSettings.get(exchangeRow);
                schemeColSetting.setOrder(i + 1);
                // A default row whose order changes must become a scheme row, or the save would
                // alter the shared default.
                updateSchemeId(schemeColSetting, schemeColSettings);
            } else if (i == exchangeRow) {
                schemeColSetting = schemeColSettings.get(selectRow);
                schemeColSetting.setOrder(i + 1);
                updateSchemeId(schemeColSetting, schemeColSettings);
            }
            afterMove.add(schemeColSetting);
        }
        return afterMove;
    }

    /**
     * 如果是默认行则更新对应的方案id，以及对应的pkId
     * @param schemeColSetting 当前方案分析列
     */
    private void updateSchemeId(SchemeColSetting schemeColSetting, List<SchemeColSetting> schemeColSettings) {
        // Only rows still owned by the default scheme are rebound. updateFormula runs before setId
        // because it needs the old id to find references to it.
        if (schemeColSetting.getSchemeId() == 0) {
            schemeColSetting.setSchemeId(this.getSchemeId());
            // A fresh global id makes the save insert a new record for this scheme instead of
            // overwriting the default record.
            Long pkId = DB.genGlobalLongId();
            updateFormula(schemeColSetting.getId(), pkId, schemeColSettings);
            schemeColSetting.setId(pkId);
        }
    }

    /**
     * 更新方案列设置集合中公式编码的编码id信息
     * @param oldPkId 旧方案分析列主键id
     * @param pkId 新分析列列主键
     * @param schemeColSettings 方案分析列设置集合
     */
    private void updateFormula(Long oldPkId, Long pkId, List<SchemeColSetting> schemeColSettings) {
        // Every non-preset column has its formula JSON parsed and its expr checked for the old id.
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            SchemeColType colType = schemeColSetting.getColType();
            // 跳过预设列
            if (SchemeColType.PRESET == colType) {
                continue;
            }
            String formula = schemeColSetting.getFormula();
            Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
            String expr = formulaMap.get("expr");
            // Every occurrence of the old id text in expr is replaced. Example: with old id 100
            // and new id 200, each 100 in the expression becomes 200, and fm is left as it was.
            if (!expr.contains(oldPkId.toString())) {
                continue;
            }

            String replace = expr.replace(oldPkId.toString(), pkId.toString());
            formulaMap.put("expr", replace);

            schemeColSetting.setFormula(SerializationUtils.toJsonString(formulaMap));
        }
    }

    /**
     * 将指定的方案列移动到第一位
     * @param schemeColSettings 原方案列顺序
     * @param selectRow 当前行索引
     * @return 完成移动后的列排序
     */
    private List<SchemeColSetting> changeToTop(List<SchemeColSetting> schemeColSettings, int selectRow) {
        // 移动之后的方案列集合
        List<SchemeColSetting> afterMove = new ArrayList<>(16);
        // Example: A(1), B(2), C(3), D(4) with row 2 selected gives C(1), A(2), B(3), D(4); rows
        // above the selection move down one place and rows below keep their order.
        SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
        schemeColSetting.setOrder(1);
        afterMove.add(schemeColSetting);
        updateSchemeId(schemeColSetting, schemeColSettings);

        for (int i = 0; i < schemeColSettings.size(); i++) {
            if (i != selectRow) {
                SchemeColSetting schemeSetting = schemeColSettings.get(i);
                // Rows below the selected row keep their order value, so they are not rebound.
                if (i < selectRow) {
                    // 小于移动行的需要后移一位
                    schemeSetting.setOrder(schemeSetting.getOrder() + 1);
                    updateSchemeId(schemeSetting, schemeColSettings);
                }
                afterMove.add(schemeSetting);
            }
        }
        return afterMove;
    }

    /**
     * 将指定的方案列移动到最后一位
     * @param schemeColSettings 原方案列顺序
     * @param selectRow 当前行索引
     * @return 完成移动后的列排序
     */
    private List<SchemeColSetting> changeToBottom(List<SchemeColSetting> schemeColSettings, int selectRow) {
        // 移动之后的方案列集合
        List<SchemeColSetting> afterMove = new ArrayList<>(16);

        // Example: A(1), B(2), C(3), D(4) with row 1 selected gives A(1), C(2), D(3), B(4); only
        // rows after the selection get a new order.
        for (int i = 0; i < schemeColSettings.size(); i++) {
            if (i != selectRow) {
                SchemeColSetting schemeSetting = schemeColSettings.get(i);
                if (i > selectRow) {
                    // 大于移动行的需要前移一位
                    schemeSetting.setOrder(schemeSetting.getOrder() - 1);
                    updateSchemeId(schemeSetting, schemeColSettings);
                }
                afterMove.add(schemeSetting);
            }
        }
        SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
        // The moved row takes the size as its order, which is the last 1-based position.
        schemeColSetting.setOrder(schemeColSettings.size());
        updateSchemeId(schemeColSetting, schemeColSettings);
        afterMove.add(schemeColSetting);
        return afterMove;
    }

    private void setDealPropertyChange(Boolean propertyChange) {
        this.needDealPropertyChange = propertyChange;
    }

    private Boolean needDealPropertyChange() {
        return needDealPropertyChange;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // isModify is set by propertyChanged and closedCallBack and removed only just before a
        // close the code itself starts.
        String isModify = getPageCache().get("isModify");
        if (isModify != null) {
            // 关闭前检查是否需要弹出提示是否放弃保存
            e.setCancel(true);
            getView().showConfirm(ResManager
                            .loadKDString("分析列存在修改未保存内容，是否退出？", "ExecColSettingPlugin_6", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("closeConfirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only the confirmation raised by beforeClosed is handled here.
        if (!"closeConfirm".equals(callBackId)) {
            return;
        }
        MessageBoxResult result = event.getResult();
        // On OK the flag is removed before the close, so beforeClosed lets this second close
        // through instead of asking again.
        if (MessageBoxResult.Cancel == result) {
            return;
        }
        // 重置修改标记
        getPageCache().remove("isModify");
        // 关闭界面
        getView().close();
    }
}
