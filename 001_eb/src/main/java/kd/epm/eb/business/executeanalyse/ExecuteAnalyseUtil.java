/*
 * Shared helpers for the budget execution analysis pages, reached through one stateless instance.
 * Column settings are read from eb_execcolentity by merging the default columns (scheme id 0) with
 * a scheme's own, and are written back through convertSchemeSettingToDyn. convertSettingToCols
 * turns the shown settings and the column dimension's members into grid columns whose keys encode
 * member and column number, and updateGridColumns pushes a new layout to the view. getFlexPanelAp
 * builds the query panel and maps its field keys back to dimension numbers. Filter schemes are
 * matched to a scheme through the pkId stored under schemefilter_tag, and drill-down path items
 * are keyed pathitem0, pathitem1 and so on.
 */
package kd.epm.eb.business.executeanalyse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applyTemplate.helper.CustomControlHelper;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 预算执行分析的公共方法：方案列设置的读写、动态查询面板与分录列的构建、钻取路径、成员显示与各类小工具。
 */
public class ExecuteAnalyseUtil {

    /** 方案分析列设置 */
    private static final String COL_SETTING_ENTITY = "eb_execcolentity";
    /** 提示信息页面（TipShowPlugin），参数 tipInfo */
    private static final String TIP_FORM = "eb_tipshow";
    /** 查询面板及其字段前缀，如 panel_metric */
    private static final String PANEL_KEY = "querypanel";
    private static final String PANEL_FIELD_PREFIX = "panel_";
    /** 分录数据列前缀：entryentity_<成员>_<列编码> */
    private static final String ENTRY_FIELD_PREFIX = "entryentity_";
    /** 钻取路径标签：pathitem<序号>，序号 0 为默认（全部） */
    private static final String PATH_ITEM_PREFIX = "pathitem";
    /** 成员信息的页面缓存键前缀 */
    private static final String MEMBER_INFO_PREFIX = "memberInfo_";
    /** 展开行下级成员的缩进 */
    private static final String CHILD_INDENT = "    ";
    /**
     * Key whose value in a saved filter scheme holds the bound range; inside that value,
     * SCHEME_ID_KEY lists the analysis scheme ids.
     */
    private static final String SCHEME_FILTER_TAG = "schemefilter_tag";
    private static final String SCHEME_ID_KEY = "pkId";

    /**
     * The class has no fields besides constants, so the one instance can be shared by all callers.
     */
    private static final ExecuteAnalyseUtil instance = new ExecuteAnalyseUtil();

    private ExecuteAnalyseUtil() {
    }

    public static ExecuteAnalyseUtil getInstance() {
        return instance;
    }

    /* ---------------- 方案列设置 ---------------- */

    /**
     * 方案的分析列：默认列（方案 id 为 0）加方案自己的列，方案的列替换同编码的默认列；按顺序排列。
     */
    public List<SchemeColSetting> getSchemeColSettingsById(Long schemeId) {
        Set<Long> schemeIds = new HashSet<>(2);
        // Id 0 is always queried, so the default columns are present even when schemeId is null.
        schemeIds.add(0L);
        if (schemeId != null) {
            schemeIds.add(schemeId);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(COL_SETTING_ENTITY,
                "id,number,name,exescheme,analyseinfo,desc,formula,isshow,coltype,order",
                new QFilter[]{new QFilter("exescheme", "in", schemeIds)}, "order");
        Map<String, SchemeColSetting> byNumber = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            SchemeColSetting setting = toSchemeColSetting(row);
            SchemeColSetting same = byNumber.get(setting.getNumber());
            // Any later row replaces a stored default row, but nothing replaces a scheme row. With
            // a default amount at order 1 and a scheme amount at order 3, the scheme's is kept;
            // between two scheme rows with one number, the first read stays.
            if (same == null || same.getSchemeId() == 0L) {
                byNumber.put(setting.getNumber(), setting);
            }
        }
        List<SchemeColSetting> settings = new ArrayList<>(byNumber.values());
        // Final order comes from the kept rows' order values, not from the map's insertion
        // position.
        settings.sort(Comparator.comparingInt(SchemeColSetting::getOrder));
        return settings;
    }

    private SchemeColSetting toSchemeColSetting(DynamicObject row) {
        SchemeColSetting setting = new SchemeColSetting();
        setting.setId(row.getLong("id"));
        setting.setOrder(row.getInt("order"));
        String number = row.getString("number");
        // exescheme.id is 0 for default columns, and that is what switches their texts to the
        // resource lookups below.
        long schemeId = row.getLong("exescheme.id");
        String name = row.getString("name");
        String analyseInfo = row.getString("analyseinfo");
        String desc = row.getString("desc");
        if (schemeId == 0L) {
            // 默认列的名称和描述取多语言资源
            name = ResManager.loadKDString(name, number + "_name", "epm-eb-business");
            // A default column's analysis info is its localized name; the stored analyseinfo is
            // not used.
            analyseInfo = name;
            desc = ResManager.loadKDString(desc, number + "_desc", "epm-eb-business");
        }
        setting.setNumber(number);
        setting.setShowName(name);
        setting.setSchemeId(schemeId);
        setting.setAnalyseInfo(analyseInfo);
        setting.setDesc(desc);
        setting.setFormula(row.getString("formula"));
        setting.setShow(row.getBoolean("isshow"));
        setting.setColType(SchemeColType.getTypeByValue(row.getString("coltype")));
        return setting;
    }

    /**
     * 列设置转为待保存的实体：已存的列（非新建）在其原数据上更新，新列按其 id 新建。
     */
    public List<DynamicObject> convertSchemeSettingToDyn(List<SchemeColSetting> schemeColSettings) {
        List<DynamicObject> result = new ArrayList<>(schemeColSettings.size());
        // Ids of settings marked as already stored are collected first, so their rows can be
        // fetched in one call.
        Set<Object> storedIds = new HashSet<>(16);
        for (SchemeColSetting setting : schemeColSettings) {
            if (!setting.isNew() && setting.getId() != null && setting.getId() != 0L) {
                storedIds.add(setting.getId());
            }
        }
        // loadFromCache is skipped for an empty id set; its result maps primary key to row.
        Map<Object, DynamicObject> stored = storedIds.isEmpty() ? new HashMap<>(0)
                : BusinessDataServiceHelper.loadFromCache(storedIds.toArray(), COL_SETTING_ENTITY);
        for (SchemeColSetting setting : schemeColSettings) {
            DynamicObject row = stored.get(setting.getId());
            // A setting with no stored row, including a new one, gets a fresh object. A non-zero
            // id is set on it, so the saved row takes the setting's id.
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(COL_SETTING_ENTITY);
                if (setting.getId() != null && setting.getId() != 0L) {
                    row.set("id", setting.getId());
                }
            }
            row.set("number", setting.getNumber());
            row.set("name", setting.getShowName());
            row.set("exescheme", setting.getSchemeId());
            row.set("analyseinfo", setting.getAnalyseInfo());
            row.set("desc", setting.getDesc());
            row.set("formula", setting.getFormula());
            row.set("isshow", setting.getShow());
            // A null column type is written as null instead of dereferencing it.
            row.set("coltype", setting.getColType() == null ? null : setting.getColType().getValue());
            row.set("order", setting.getOrder());
            result.add(row);
        }
        return result;
    }

    /**
     * 公式列是否为比率：其公式的格式（fm）以 % 结尾。列编码为 formula<列 id>。
     */
    public boolean isRateFormula(String number, Map<Long, SchemeColSetting> colSettingMap) {
        // Formula columns are numbered formula<id>, for example formula123; any other number is
        // never a rate.
        if (number == null || colSettingMap == null || !number.startsWith("formula")) {
            return false;
        }
        SchemeColSetting setting = null;
        String idText = number.substring("formula".length());
        // The id part is looked up in the map directly. If it is not numeric or not found, the
        // settings are searched for one whose number equals the whole column number.
        if (StringUtils.isNumeric(idText) && !idText.isEmpty()) {
            setting = colSettingMap.get(Long.parseLong(idText));
        }
        if (setting == null) {
            setting = colSettingMap.values().stream().filter(e -> number.equals(e.getNumber())).findFirst().orElse(null);
        }
        if (setting == null || StringUtils.isEmpty(setting.getFormula())) {
            return false;
        }
        // The formula is stored as JSON, and only its fm entry matters: fm 0.0% makes a rate,
        // #,##0.00 does not.
        JSONObject formula = JSON.parseObject(setting.getFormula());
        String fm = formula == null ? null : formula.getString("fm");
        return fm != null && fm.endsWith("%");
    }

    /** 格式串的小数位数，如 #,##0.00 为 2，0.0% 为 1，无小数点为 0。 */
    public int getScaleByFm(String fm) {
        if (StringUtils.isEmpty(fm)) {
            return 0;
        }
        int dot = fm.indexOf('.');
        if (dot < 0) {
            return 0;
        }
        int scale = 0;
        // Stops at the first character that is neither 0 nor #, so a trailing % or unit never
        // counts toward the scale.
        for (int i = dot + 1; i < fm.length(); i++) {
            char c = fm.charAt(i);
            if (c == '0' || c == '#') {
                scale++;
            } else {
                break;
            }
        }
        return scale;
    }

    /* ---------------- 分录列 ---------------- */

    /**
     * 按列维的成员和显示的分析列生成数据列：每个成员一组（组标题为成员名称），组内每个分析列一列，
     * 列标识为 entryentity_<成员编码（. 换为 _，小写）>_<列编码>，并记入 colKeyMap（列标识 -> 列编码）和 colKeyList。
     */
    public List<BaseColumn> convertSettingToCols(List<SchemeColSetting> schemeColSettings, Dimension dimension,
            Map<String, String> colKeyMap, List<String> colKeyList, IFormView view) {
        List<BaseColumn> columns = new ArrayList<>(16);
        // A null dimension yields no columns and leaves colKeyMap and colKeyList untouched.
        if (dimension == null) {
            return columns;
        }
        for (Member member : expandMembers(dimension, view)) {
            // Members are expanded by their range first, so each expanded member gets its own
            // group. A number such as A.B01 becomes the key part a_b01.
            addColumn(colKeyMap, colKeyList, schemeColSettings, columns, memberKey(member.getNumber()), member.getName(), null);
            if (colKeyMap != null) {
                // the member part of a column key names its member (the query reads the column's period from it)
                colKeyMap.put(memberKey(member.getNumber()), member.getNumber());
            }
        }
        return columns;
    }

    /**
     * 加入一组分析列。
     *
     * @param memberKey  列标识中的成员部分（如 amountrange）
     * @param memberName 成员名称，无组标题时作组标题
     * @param groupTitle 组标题，为空时用成员名称
     */
    public void addColumn(Map<String, String> colKeyMap, List<String> colKeyList, List<SchemeColSetting> schemeColSettings,
            List<BaseColumn> columns, String memberKey, String memberName, String groupTitle) {
        // An explicit group title overrides the member name for every column in this group.
        String title = groupTitle != null ? groupTitle : memberName;
        for (SchemeColSetting setting : schemeColSettings) {
            // Hidden columns produce neither a grid column nor a key entry.
            if (!setting.getShow()) {
                continue;
            }
            // For example, member part amountrange and column number formula12 give
            // entryentity_amountrange_formula12, which callers split back through colKeyMap.
            String key = ENTRY_FIELD_PREFIX + memberKey + "_" + setting.getNumber();
            TextColumn column = new TextColumn();
            column.setKey(key);
            column.setTitle(setting.getShowName());
            column.setGrouptitle(title);
            column.setType(ColumnEnum.Text);
            column.setFieldtype(FieldTypeEnum.TextField);
            column.setIsmustinput(false);
            // Display-only columns: not bound to a database field and not editable.
            column.setIgnoreDB(true);
            column.setBaseVisible(true);
            column.setEnable(false);
            columns.add(column);
            // Both outputs are optional; pass null to skip recording keys.
            if (colKeyMap != null) {
                colKeyMap.put(key, setting.getNumber());
            }
            if (colKeyList != null) {
                colKeyList.add(key);
            }
        }
    }

    private String memberKey(String memberNumber) {
        return memberNumber.replace(".", "_").toLowerCase();
    }

    /** 维度选的成员按其范围展开（有模型时），无模型时原样返回。 */
    private List<Member> expandMembers(Dimension dimension, IFormView view) {
        // A null member list is treated as empty.
        List<Member> members = dimension.getMembers() == null ? new ArrayList<>(0) : dimension.getMembers();
        Long modelId = getModelId(view);
        // Without a model id from the view there is no member cache to expand against, so members
        // are returned as selected.
        if (modelId == null || modelId == 0L) {
            return members;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Member> expanded = new LinkedHashMap<>(16);
        for (Member member : members) {
            // Range 0 means the member alone. Otherwise the model cache supplies the members of
            // that range under the member's view, in its sorted order.
            List<kd.epm.eb.common.cache.impl.Member> range = member.getRange() == 0 ? null
                    : modelCacheHelper.getMemberSort(dimension.getNumber(), member.getViewId(), member.getNumber(), member.getRange());
            if (range == null || range.isEmpty()) {
                // putIfAbsent keeps a member number at its first position, so a member reached
                // through two selected ranges appears once.
                expanded.putIfAbsent(member.getNumber(), member);
            } else {
                range.forEach(e -> expanded.putIfAbsent(e.getNumber(), Member.loadFormCache(e)));
            }
        }
        return new ArrayList<>(expanded.values());
    }

    private Long getModelId(IFormView view) {
        if (view == null) {
            return null;
        }
        // The custom parameter wins. The form's model field is read only when the entity type
        // declares a model property, so forms without one skip getValue.
        Object model = view.getFormShowParameter().getCustomParam("model");
        if (model == null && view.getModel() != null && view.getModel().getDataEntityType() != null
                && view.getModel().getDataEntityType().getProperties().containsKey("model")) {
            model = view.getModel().getValue("model");
        }
        if (model instanceof DynamicObject) {
            // A base-data value is reduced to its primary key before parsing.
            model = ((DynamicObject) model).getPkValue();
        }
        if (model == null || StringUtils.isEmpty(model.toString())) {
            return null;
        }
        // A non-numeric value makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(model.toString());
    }

    /** 用新的分录布局替换表格的列：下发元数据，并重建运行时的列控件。 */
    public void updateGridColumns(EntryAp entryAp, IFormView view, String entryKey) {
        // The client gets the new metadata first; then the server-side grid's items are rebuilt
        // from the same layout, so both sides agree on the columns.
        view.updateControlMetadata(entryKey, entryAp.createControl());
        Control control = view.getControl(entryKey);
        if (control instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid) control;
            grid.getItems().clear();
            List<Control> fieldEdits = entryAp.buildRuntimeControl().getItems();
            addThisViewToEntryGrid(grid, fieldEdits, view);
        }
    }

    public void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> controls, IFormView view) {
        for (Control control : controls) {
            control.setView(view);
            entryGrid.getItems().add(control);
        }
    }

    public void addThisViewToContainer(Container container, List<Control> controls, IFormView view) {
        for (Control control : controls) {
            control.setView(view);
            container.getItems().add(control);
        }
    }

    /* ---------------- 查询面板 ---------------- */

    /**
     * 查询面板：列维、行维（多选）和页面维（单选）各一个成员字段，标识为 panel_<维度编码小写>；
     * 给出映射时记下 面板字段标识 -> 维度编码。
     */
    public FlexPanelAp getFlexPanelAp(DynamicKeyMapping dynamicKeyMapping, SchemeDimension schemeDimension) {
        // Column and row dimensions get multi-select fields and page dimensions get single-select
        // fields, added to the panel in that order.
        FlexPanelAp panelAp = CustomControlHelper.createDynamicFlexPanelAp(PANEL_KEY);
        Map<String, String> panelKeyMapping = new LinkedHashMap<>(16);
        addPanelFields(panelAp, panelKeyMapping, schemeDimension.getColDimensions(), true);
        addPanelFields(panelAp, panelKeyMapping, schemeDimension.getRowDimensions(), true);
        addPanelFields(panelAp, panelKeyMapping, schemeDimension.getPageDimensions(), false);
        if (dynamicKeyMapping != null) {
            dynamicKeyMapping.setPanelKeyMapping(panelKeyMapping);
        }
        return panelAp;
    }

    private void addPanelFields(FlexPanelAp panelAp, Map<String, String> panelKeyMapping, List<Dimension> dimensions,
            boolean multiple) {
        if (dimensions == null) {
            return;
        }
        for (Dimension dimension : dimensions) {
            // A dimension numbered Entity gives key panel_entity; the field's base entity is the
            // dimension's member model, so it picks from that dimension's members.
            String key = PANEL_FIELD_PREFIX + dimension.getNumber().toLowerCase();
            BasedataField field = multiple ? new MulBasedataField() : new BasedataField();
            field.setId(key);
            field.setKey(key);
            field.setName(new LocaleString(dimension.getName()));
            field.setBaseEntityId(dimension.getMemberModel());
            FieldAp fieldAp = CustomControlHelper.createDynamicFieldAp(key, dimension.getName(), field);
            panelAp.getItems().add(fieldAp);
            panelKeyMapping.put(key, dimension.getNumber());
        }
    }

    /** 映射（控件标识 -> 维度编码）中维度对应的控件标识，无则为 null。 */
    public String getControlKey(String dimNumber, Map<String, String> keyMapping) {
        if (keyMapping == null) {
            return null;
        }
        // Reverse lookup by scanning; if several keys map to one dimension, the first in the map's
        // iteration order is returned.
        for (Map.Entry<String, String> entry : keyMapping.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equals(dimNumber)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public Dimension getDimension(List<Dimension> dimensions, String dimNumber) {
        List<Dimension> found = getDimensions(dimensions, dimNumber);
        return found.isEmpty() ? null : found.get(0);
    }

    public List<Dimension> getDimensions(List<Dimension> dimensions, String dimNumber) {
        List<Dimension> found = new ArrayList<>(2);
        if (dimensions == null) {
            return found;
        }
        for (Dimension dimension : dimensions) {
            // Dimensions without a number never match, and a null dimNumber matches nothing.
            if (dimension.getNumber() != null && dimension.getNumber().equals(dimNumber)) {
                found.add(dimension);
            }
        }
        return found;
    }

    /** 维度的成员存入页面缓存（memberInfo_<维度编码>）。 */
    public void cacheMemberInfo(IPageCache pageCache, String dimNumber, List<Member> members) {
        // The members are copied into an ArrayList, so that list type is what gets serialized to
        // Base64, whatever list the caller passed.
        pageCache.put(MEMBER_INFO_PREFIX + dimNumber, SerializationUtils.serializeToBase64(new ArrayList<>(members)));
    }

    /* ---------------- 过滤方案 ---------------- */

    /** 绑定到该分析方案（其 schemefilter_tag 的 pkId）的过滤方案。 */
    public List<FilterScheme> filterSchemeByPkId(List<FilterScheme> filterSchemes, long pkId) {
        List<FilterScheme> result = new ArrayList<>(16);
        if (filterSchemes == null) {
            return result;
        }
        for (FilterScheme filterScheme : filterSchemes) {
            // The pkId entry of the stored range lists the scheme ids a filter scheme is bound to;
            // schemes without it are left out. The primitive pkId is boxed for contains.
            List<Long> ids = getQueryRangeFromFilterScheme(filterScheme).get(SCHEME_ID_KEY);
            if (ids != null && ids.contains(pkId)) {
                result.add(filterScheme);
            }
        }
        return result;
    }

    /** 过滤方案里存的范围（schemefilter_tag 的值）：维度编码或设置项 -> 成员 id 等。 */
    public Map<String, List<Long>> getQueryRangeFromFilterScheme(FilterScheme filterScheme) {
        Map<String, List<Long>> range = new HashMap<>(16);
        // Schemes with no text, or with no tag found, yield an empty map.
        if (filterScheme == null || StringUtils.isEmpty(filterScheme.getScheme())) {
            return range;
        }
        String tag = findSchemeFilterTag(JSON.parse(filterScheme.getScheme()));
        if (StringUtils.isEmpty(tag)) {
            return range;
        }
        // Each key maps to a list of Longs: arrays keep their non-null items and a single value
        // becomes a one-item list. {"pkId":[5,7],"Entity":9} gives pkId -> [5, 7] and Entity ->
        // [9]; a non-numeric item throws NumberFormatException.
        JSONObject tagObj = JSON.parseObject(tag);
        for (String key : tagObj.keySet()) {
            List<Long> ids = new ArrayList<>(16);
            Object value = tagObj.get(key);
            if (value instanceof JSONArray) {
                for (Object id : (JSONArray) value) {
                    if (id != null) {
                        ids.add(Long.valueOf(id.toString()));
                    }
                }
            } else if (value != null) {
                ids.add(Long.valueOf(value.toString()));
            }
            range.put(key, ids);
        }
        return range;
    }

    /** 在方案 JSON 中找 schemefilter_tag 的值：直接的键，或 {FieldName: schemefilter_tag, Value: ...} 的过滤项。 */
    private String findSchemeFilterTag(Object json) {
        if (json instanceof String) {
            String text = ((String) json).trim();
            // JSON held as text inside a string is parsed and searched again; any other string
            // ends this branch with null.
            return text.startsWith("{") || text.startsWith("[") ? findSchemeFilterTag(JSON.parse(text)) : null;
        }
        if (json instanceof JSONObject) {
            JSONObject obj = (JSONObject) json;
            // Checks run in order and the first hit wins: a direct schemefilter_tag key, then a
            // filter item whose value names the tag and which carries Value or value, then a
            // depth-first search of nested values.
            Object direct = obj.get(SCHEME_FILTER_TAG);
            if (direct != null) {
                return tagValue(direct);
            }
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                if (SCHEME_FILTER_TAG.equals(entry.getValue())) {
                    for (String valueKey : new String[]{"Value", "value"}) {
                        if (obj.get(valueKey) != null) {
                            return tagValue(obj.get(valueKey));
                        }
                    }
                }
            }
            for (Object value : obj.values()) {
                String found = findSchemeFilterTag(value);
                if (found != null) {
                    return found;
                }
            }
        } else if (json instanceof JSONArray) {
            for (Object value : (JSONArray) json) {
                String found = findSchemeFilterTag(value);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String tagValue(Object value) {
        // Array values use their first element, and non-string values are written back to JSON
        // text so the caller can parse them uniformly.
        if (value instanceof JSONArray && !((JSONArray) value).isEmpty()) {
            value = ((JSONArray) value).get(0);
        }
        return value instanceof String ? (String) value : JSON.toJSONString(value);
    }

    /* ---------------- 钻取路径 ---------------- */

    public PathItem createDefaultPathItem() {
        PathItem pathItem = new PathItem();
        // Index 0 is reserved for this root item, labelled with the localized text for "all".
        pathItem.setKey(pathItemKey(0));
        pathItem.setName(ResManager.loadKDString("全部", "ExecuteAnalyseUtil_0", "epm-eb-business"));
        return pathItem;
    }

    public boolean isDefaultPathItem(String key) {
        return pathItemKey(0).equals(key);
    }

    /**
     * 钻取路径项。
     *
     * @param member     钻取的成员
     * @param dimKey     钻取的维度编码
     * @param memberList 钻取行各行维的成员编码
     * @param controlKey 钻取的列控件标识
     * @param index      在路径中的序号
     */
    public PathItem createPathItem(Member member, String dimKey, List<String> memberList, String controlKey, int index) {
        PathItem pathItem = new PathItem();
        pathItem.setKey(pathItemKey(index));
        pathItem.setName(member.getName());
        pathItem.setDimKey(dimKey);
        // The member list is copied, so later changes to the caller's list do not alter the stored
        // path.
        pathItem.setMemberList(memberList == null ? null : new ArrayList<>(memberList));
        return pathItem;
    }

    /** 路径项是否就是该序号上、钻取到该成员的项。 */
    public boolean isPathItemEquals(PathItem pathItem, String memberNumber, int index) {
        // Matches only when the key carries the same index and the member number is in the item's
        // member list; an item without a member list never matches.
        if (pathItem == null || !pathItemKey(index).equals(pathItem.getKey())) {
            return false;
        }
        return pathItem.getMemberList() != null && pathItem.getMemberList().contains(memberNumber);
    }

    /** 标识为 key 的路径项的位置，没有为 -1。 */
    public int getPathItemIndex(String key, List<PathItem> pathItems) {
        // First match wins; -1 when no item has the key.
        for (int i = 0; i < pathItems.size(); i++) {
            if (pathItems.get(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private String pathItemKey(int index) {
        return PATH_ITEM_PREFIX + index;
    }

    /* ---------------- 显示 ---------------- */

    /** 页面缓存中选的成员显示方式（showType），没有时显示名称。 */
    public MemberShowType getShowType(IFormView view) {
        String showType = view.getPageCache().get("showType");
        // An absent or unrecognised cached value falls back to showing names.
        MemberShowType type = showType == null ? null : MemberShowType.getEnumByValue(showType);
        return type == null ? MemberShowType.NAME : type;
    }

    /** 成员显示方式按钮的标题，未知的显示方式为 null。 */
    public String getMemberShowTypeShow(String showTypeNumber) {
        MemberShowType type = MemberShowType.getEnumByValue(showTypeNumber);
        if (type == null) {
            return null;
        }
        switch (type) {
            case NUMBER:
                return ResManager.loadKDString("显示编码", "ExecuteAnalyseUtil_1", "epm-eb-business");
            case NAME_NUMBER:
                return ResManager.loadKDString("显示编码和名称", "ExecuteAnalyseUtil_2", "epm-eb-business");
            // NAME and any other value share the "show name" title.
            default:
                return ResManager.loadKDString("显示名称", "ExecuteAnalyseUtil_3", "epm-eb-business");
        }
    }

    /** 空行按钮的标题。 */
    public String getEmptyTypeShow(boolean showEmpty) {
        return showEmpty ? ResManager.loadKDString("显示空行", "ExecuteAnalyseUtil_4", "epm-eb-business")
                : ResManager.loadKDString("不显示空行", "ExecuteAnalyseUtil_5", "epm-eb-business");
    }

    public String getMemberShowValue(Member member, MemberShowType showType) {
        if (member == null) {
            return "";
        }
        if (showType == MemberShowType.NUMBER) {
            return member.getNumber();
        }
        if (showType == MemberShowType.NAME_NUMBER) {
            // Number first, then name, separated by one space, for example M01 January.
            return member.getNumber() + " " + member.getName();
        }
        return member.getName();
    }

    /**
     * 行维成员的显示值；行展开时，展开维度上主成员之外的（下级）成员缩进显示。
     */
    public String getDimMemberShowValue(kd.epm.eb.common.cache.impl.Member member, String mainDimKey, String dimKey,
            String mainMember, MemberShowType showType) {
        String show = getMemberShowValue(Member.loadFormCache(member), showType);
        // Only members of the expanded dimension other than its main member are indented. With
        // main member A on that dimension, A1 shows as four spaces followed by its text, while A
        // itself is not indented.
        if (mainDimKey != null && mainDimKey.equals(dimKey) && mainMember != null && !mainMember.equals(member.getNumber())) {
            return CHILD_INDENT + show;
        }
        return show;
    }

    /* ---------------- 其它 ---------------- */

    public Long getBizModelId(Long dataSetId) {
        return DatasetServiceHelper.getBusModelIdByDataset(dataSetId);
    }

    public Long getViewIdByDim(String dimNumber, Long bizModelId) {
        return DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizModelId, dimNumber);
    }

    /** 当前应用的编号（报表类型），取自页面的应用；未知时为 null。 */
    public String getCurBizAppIndex(IFormView view) {
        ApplicationTypeEnum app = ModelUtil.queryApp(view);
        return app == null ? null : app.getIndex();
    }

    /** 复制时编码的后缀：_1、_2……中体系内（加上给定条件）尚未用过的第一个。 */
    public String getCopyIndex(String number, String entityName, Long modelId, QFilter filter) {
        // Only numbers starting with number plus underscore are read. For T01 with T01_1 and T01_3
        // taken, the loop stops at 2 and returns _2; the optional filter narrows which rows count
        // as taken.
        QFilter qFilter = new QFilter("model", "=", modelId).and(new QFilter("number", "like", number + "_%"));
        if (filter != null) {
            qFilter.and(filter);
        }
        Set<String> used = new HashSet<>(16);
        QueryServiceHelper.query(entityName, "number", qFilter.toArray()).forEach(e -> used.add(e.getString("number")));
        int index = 1;
        while (used.contains(number + "_" + index)) {
            index++;
        }
        return "_" + index;
    }

    public String getCopyIndex(String number, String entityName, Long modelId) {
        return getCopyIndex(number, entityName, modelId, null);
    }

    /**
     * An optional non-digit prefix followed by digits to the end, so M03 splits into M and 03.
     */
    private static final Pattern PERIOD_PATTERN = Pattern.compile("^(\\D*)(\\d+)$");

    /** 同一年内两个期间编码（如 M03、M05）中靠后的一个。 */
    public String comparePeriod(String period1, String period2) {
        // A null on either side returns the other one.
        if (period1 == null) {
            return period2;
        }
        if (period2 == null) {
            return period1;
        }
        Matcher m1 = PERIOD_PATTERN.matcher(period1);
        Matcher m2 = PERIOD_PATTERN.matcher(period2);
        // With the same prefix the numbers decide, so M10 beats M9, which plain text order would
        // rank lower. Otherwise the text comparison decides, and ties return period1.
        if (m1.matches() && m2.matches() && m1.group(1).equals(m2.group(1))) {
            return Integer.parseInt(m1.group(2)) >= Integer.parseInt(m2.group(2)) ? period1 : period2;
        }
        return period1.compareTo(period2) >= 0 ? period1 : period2;
    }

    /** 打开提示页面。 */
    public void openTipPage(String tipInfo, IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(TIP_FORM);
        showParameter.setCustomParam("tipInfo", tipInfo);
        // Opened modally; closeCallBack is handed to the framework, so the caller hears when the
        // tip page closes.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /** 删除流式导出工作簿的临时文件。 */
    public void deleteSXSSFTempFiles(SXSSFWorkbook workbook) {
        if (workbook != null) {
            // dispose removes the streaming workbook's temporary files; a null workbook is
            // ignored.
            workbook.dispose();
        }
    }
}
