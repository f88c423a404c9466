/*
 * Opens modal dialogs for the difference-analysis form, chosen by the key given at construction: a
 * formula editor, a scheme save or save-as dialog, and a multi-select account picker. It uses the
 * inherited formPlugin and formView fields. For saving, the form's entry rows and cached
 * selections are turned into an eb_diffanalyzescheme object. Each row becomes an entry carrying
 * its own JSON config, and the cached account range, entity, budget period and audit trail
 * selections are merged into one scheme JSON. Each dialog registers a close callback on the plugin
 * under its own key, so the plugin can tell the results apart.
 */
package kd.epm.eb.formplugin.analyze.command;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.olap.enums.DataRowEnum;

public class ShowFormCommand extends DiffAnalyzeCommand {

    /**
     * Selects the dialog in doExecute. In the account-range path it also serves as the page-cache
     * key for earlier selections and as the close-callback id.
     */
    private String key;

    public ShowFormCommand(String key) {
        this.key = key;
    }

    @Override
    public void doExecute(IDiffAnalyzePlugin formPlugin) {
        // Any key not listed reaches the empty default, so nothing opens.
        switch (key) {
            case "editcol":// 编辑公式
                showFormEditExpr();
                break;
            case "btn_savescheme":// 方案保存
                showFormSchemeSave(false);
                break;
            case "btn_saveschemeas":// 方案另存为
                showFormSchemeSave(true);
                break;
            case "account_range":// 科目范围
                showFormAccountRange();
                break;
            default:
        }
    }

    /**
     * 科目范围：弹出科目选择弹窗
     */
    private void showFormAccountRange() {
        IModelCacheHelper modelCacheHelper = formPlugin.getModelCacheHelper();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(formPlugin.getModelId(),
                modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber()).getId());
        f7Param.setMustSelected(false);
        f7Param.setReturnClassName(ListSelectedRow.class.getName());
        f7Param.setDatasetId(formPlugin.getDatasetId());
        // Limits the picker to members of the current model and dataset.
        f7Param.addCustomFilter(Lists.newArrayList(new QFilter("model", "=", formPlugin.getModelId()),
                new QFilter("dataset", "=", Long.valueOf(formPlugin.getDatasetId()))));

        // 构建pagecache记录中已选择的科目id
        String selectedItems_str = formView.getPageCache().get(key);
        // The cache holds a JSON list of maps with an "id" entry. Those ids are preselected, and
        // the LinkedHashSet keeps their order while dropping duplicates.
        if (StringUtils.isNotEmpty(selectedItems_str)) {
            List<Map<String, String>> list = SerializationUtils.fromJsonString(selectedItems_str, List.class);
            if (list != null) {
                f7Param.setSelectIds(new LinkedHashSet<Long>(list.stream()
                        .map(e -> IDUtils.toLong(e.get("id"))).collect(Collectors.toList())));
            }
        }
        // The callback id is "account_range", the same key that is read from the page cache above.
        NewF7Utils.openF7(formPlugin.getView(), f7Param, new CloseCallBack(formPlugin, key));
    }

    /**
     * 方案保存/另存为
     * 
     * @param createNew
     */
    private void showFormSchemeSave(boolean createNew) {
        // 创建弹出窗口
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(createNew ? ResManager.loadKDString("方案另存为", "DiffAnalyzePlugin_1", "epm-eb-formplugin", new Object[0])
                : ResManager.loadKDString("保存方案", "DiffAnalyzePlugin_2", "epm-eb-formplugin", new Object[0]));
        // 单据 eb_diffanalyzescheme
        formShowParameter.setFormId("eb_diffanalyzescheme");
        // The whole scheme is built before the dialog opens, so a plain save with no selected
        // scheme fails here and no dialog is shown.
        DynamicObject dynamicObject = getSchemeEntityFromDataModel(createNew);
        DiffAnalyzeHelper.validateSchemeEntity(dynamicObject);
        if (dynamicObject != null) {
            // The entity is passed as a Base64 string because custom params carry serialized
            // values.
            formShowParameter.setCustomParam("schemeEntity", SerializationUtils.serializeToBase64(dynamicObject));
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "showFormSchemeSave"));

        // 显示窗口
        formView.showForm(formShowParameter);
    }

    /**
     * 取数据模型
     * 
     * @param createNew
     *            true：保存为新，false：保存
     */
    private DynamicObject getSchemeEntityFromDataModel(boolean createNew) {
        IDataModel dataModel = formView.getModel();
        DynamicObjectCollection cols = dataModel.getEntryEntity("entryentity");
        DynamicObject ob = dataModel.getDataEntity();
        DynamicObject dynamicObject = null;
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        // Save-as builds a new object with fresh ids, while plain save loads the stored scheme.
        // Both paths then share the modifier, config and entry rebuild below.
        if (createNew) {
            // 保存为新
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_diffanalyzescheme");
            // 主键
            long id = DBServiceHelper.genGlobalLongId();
            dynamicObject.set("id", id);

            // 为分录重新生成id
            long[] ids = DBServiceHelper.genLongIds("t_eb_analyzeschemecols", cols.size());
            // 创建旧id与新id的映射关系的map集合
            Map<String, String> oldAndNewIds = new HashMap<>(16);
            //给重新生成的ids赋值到单据体的ID中
            for (int i = 0; i < cols.size(); i++) {
                // The old id is mapped before the row id is overwritten. The form's own rows take
                // the new ids too, not just the saved copy.
                oldAndNewIds.put(cols.get(i).getString("id"), String.valueOf(ids[i]));
                cols.get(i).set("id", ids[i]);
            }

            //更新公式中的id为新id
            for (DynamicObject col : cols) {
                // 自定义列才需要更新公式内容
                if (DataRowEnum.CUSTOM.getIndex() == col.getInt("col_type")) {
                    String expr = col.getString("col_expr");
                    // 判断expr中是否有字段
                    // 判断expr中的字段有没有是复制出来的字段
                    // 更新这个字段为新的ID
                    if (StringUtils.isNotEmpty(expr)) {
                        for (Map.Entry<String, String> entry : oldAndNewIds.entrySet()) {
                            // Every text occurrence of each old id in a custom column's expression
                            // is replaced. For example, if row 1001 became 5005, an expression
                            // referring to 1001 now refers to 5005. This keeps copied formulas
                            // pointing at the copied columns.
                            expr = expr.replaceAll(entry.getKey(), entry.getValue());
                        }
                    }
                    col.set("col_expr", expr);
                }
            }

            // 编码
            dynamicObject.set("number", "S-" + id);
            // 创建人
            dynamicObject.set("creator", userId);
            // 创建时间
            dynamicObject.set("createtime", now);

            // 模型
            dynamicObject.set("model", ob.getString("model.id"));
            // 数据集
            dynamicObject.set("dataset", ob.getString("dataset.id"));
            // 类型
            if (dataModel.getValue("analyzescheme") != null) {
                // The type is copied only when a scheme is selected on the form; otherwise it
                // stays unset.
                dynamicObject.set("type", ((DynamicObject) dataModel.getValue("analyzescheme")).getString("type"));
            }
        } else {// 保存
            DynamicObject analyzescheme = (DynamicObject) formView.getModel().getValue("analyzescheme");
            if (analyzescheme == null) {
                // A plain save needs a selected scheme. Without one, a business exception with a
                // localized message stops the save.
                throw new KDBizException(ResManager.loadKDString("请选择分析方案。", "DiffAnalyzePlugin_7", "epm-eb-formplugin", new Object[0]));
            }
            // Loads the persisted scheme by id, so fields not set below keep their stored values.
            dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(analyzescheme.getLong("id")),
                    "eb_diffanalyzescheme");
        }

        // 修改人、修改时间
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifytime", now);

        // 方案配置
        dynamicObject.set("configjson", getSchemeConfigJson());

        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        // Old entries are dropped and rebuilt from the grid, so the saved entries match the
        // current rows and their order exactly.
        entryentity.clear();
        for (DynamicObject col : cols) {
            // 添加分录
            DynamicObject entry = entryentity.addNew();
            Object entryId = col.get("id");
            // 列id
            entry.set("id", entryId);
            // 列序号
            entry.set("seq", col.get("seq"));
            // 列类型
            entry.set("coltype", col.get("col_type"));
            // 列名
            entry.set("colname", col.get("col_name"));
            // 列配置
            entry.set("colconfigjson", getColConfigJson(col));
        }
        // Returns the entity without persisting it; only the dialog receives it.
        return dynamicObject;
    }

    /**
     * 列配置json
     * 
     * @param col
     */
    private String getColConfigJson(DynamicObject col) {
        // A null row yields null instead of JSON.
        if (col == null) {
            return null;
        }
        Map<String, String> configMap = new HashMap<>(16);
        Set<String> schemeDims = formPlugin.getSchemeDims();
        Map<String, String> dimCtrlKeyMap = formPlugin.getDimCtrlKeyMap();
        Map<String, Long> entryDimemsionViews = formPlugin.getEntryDimensionViews();
        String memNumber;
        // Data columns store a member number per dimension. Custom columns store their expression
        // and format. Any other column type serializes an empty map.
        if (DataRowEnum.DATA.getIndex() == col.getInt("col_type")) {
            // 数据行
            // 维度
            for (String key : DiffAnalyzePlugin.getF7KeysCard()) {
                // The control key without its "col_" prefix is looked up to find the dimension
                // number, e.g. "col_x" uses key "x".
                String dimNumber = dimCtrlKeyMap.get(key.replaceAll("col_", ""));
                DynamicObject dynamicObject = col.getDynamicObject(key);
                Long viewId;
                // 维度无成员时，方案维度取二级页面
                if (dynamicObject == null || (memNumber = dynamicObject.getString("number")) == null) {
                    if (schemeDims != null && schemeDims.contains(dimNumber)) {
                        configMap.put(dimNumber, "_SECOND_PAGE");// 二级页面
                    }
                    continue;
                }
                configMap.put(dimNumber, memNumber);// 保存编码
                if (entryDimemsionViews != null &&
                        (viewId = entryDimemsionViews.get(dimNumber + "_" + "A" + col.getString("id"))) != null) {
                    configMap.put("_DIMVIEW_" + dimNumber, String.valueOf(viewId));
                }
            }
            // 期间偏移Y/M
            if (!StringUtils.isEmpty(col.getString("col_periodoffset"))) {
                // The offset is trimmed and upper-cased, e.g. " m " becomes "M".
                configMap.put("_PERIOD_OFFSET", col.getString("col_periodoffset").trim().toUpperCase());
            }
        } else if (DataRowEnum.CUSTOM.getIndex() == col.getInt("col_type")) {
            // 自定义列
            formPlugin.getColIndexNameMap();
            // The id-based expression is kept next to its display text, since the ids change on
            // save-as.
            configMap.put("_EXPRESSION", col.getString("col_expr"));// 表达式+id
            configMap.put("_EXPRESSION_DISP", col.getString("col_exprdisplay"));// 表达式
            // 显示格式
            configMap.put("_DISP_FORMAT", col.getString("col_fm"));
        }
        return SerializationUtils.toJsonString(configMap);
    }

    /**
     * 方案配置json
     */
    private String getSchemeConfigJson() {
        // All values are strings; nested selections are stored as JSON strings inside this JSON.
        Map<String, String> configMap = new HashMap<>(8);
        // 视图
        if (StringUtils.isNotEmpty(formView.getPageCache().get("EntityviewId"))) {
            // The view id is stored only when the cache holds a non-empty value.
            configMap.put("EntityviewId", formView.getPageCache().get("EntityviewId"));
        }
        // 参数
        getConfigParam(configMap, "account_range");// 科目范围
        // 高级选项
        getConfigParam(configMap, "ebf7_page_entity");// 主体
        getConfigParam(configMap, "ebf7_page_budgetperiod");// 预算期间
        getConfigParam(configMap, "ebf7_page_audittrail");// 调整事项

        return SerializationUtils.toJsonString(configMap);
    }

    /**
     * save params
     * 
     * @param configMap
     * @param key
     */
    private Map<String, String> getConfigParam(Map<String, String> configMap, String key) {
        String str;
        // A missing or empty cache entry leaves configMap unchanged.
        if (StringUtils.isNotEmpty((str = (formView.getPageCache().get(key))))) {
            List<Map<String, String>> list = SerializationUtils.fromJsonString(str, List.class);
            List<Map<String, String>> valList = new ArrayList<>(8);
            if (list != null && list.size() > 0) {
                for (Map<String, String> map : list) {
                    Map<String, String> valMap = new HashMap<>(1);

                    // Each cached item is cut down to number and scope. An item with neither still
                    // adds an empty map, so the list length matches the selection.
                    if (StringUtils.isNotEmpty(map.get("number"))) {
                        valMap.put("number", map.get("number"));
                    }
                    if (StringUtils.isNotEmpty(map.get("scope"))) {
                        valMap.put("scope", map.get("scope"));
                    }
                    valList.add(valMap);
                }

                // The account range is stored under "TOP_ITEMS"; the other keys use their own
                // name.
                if (key.equals("account_range")) {
                    configMap.put("TOP_ITEMS", SerializationUtils.toJsonString(valList));
                } else {
                    configMap.put(key, SerializationUtils.toJsonString(valList));
                }
            }
        }
        // Returns the same map it changed, not a copy.
        return configMap;
    }

    /**
     * 编辑公式
     */
    private void showFormEditExpr() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the column index-to-name map as JSON when the plugin provides one.
        Map<String, String> colIndexNameMap = formPlugin.getColIndexNameMap();
        if (colIndexNameMap != null) {
            // 传入列索引与列名
            formShowParameter.setCustomParam("colIndexNameMap", SerializationUtils.toJsonString(colIndexNameMap));
        }
        // 选择行，获取表达式
        EntryGrid entryGrid = (EntryGrid) this.formView.getControl("entryentity");
        if (entryGrid != null) {// 有错误会为null
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {// 有可能选中0行，导致报错
                // Only the first selected row's expression and format go to the editor.
                String expr = (String) formView.getModel().getValue("col_expr", selectRows[0]);
                String fm = (String) formView.getModel().getValue("col_fm", selectRows[0]);
                formShowParameter.setCustomParam("expr", expr);
                formShowParameter.setCustomParam("fm", fm);
                // The row index is cached as a string, e.g. row 2 is stored as "2". With no
                // selection, nothing is cached and the editor opens without expr or fm.
                formView.getPageCache().put("expr_row", selectRows[0] + "");
            }
        }
        formShowParameter.setFormId("eb_diffeditexpr");
        // The callback id "showFormEditExpr" lets the plugin route the editor's result.
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "showFormEditExpr"));
        formView.showForm(formShowParameter);
    }
}
