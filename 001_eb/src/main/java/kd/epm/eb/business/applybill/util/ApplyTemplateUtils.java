/*
 * Builds apply bill entry grids from an apply template's column config and moves entry rows
 * between the data table and forms. The config is read from the template's JSON as a ColumnList,
 * and variables in dimension columns can be replaced before use. The metadata methods turn each
 * column into an entry field, optionally grouped under a title, a dynamic property and a runtime
 * edit control. The data methods select the fixed fields followed by one field per column, so row
 * arrays, insert SQL and column indexes share one order. Filters then drop rows by organization or
 * by non-leaf members.
 */
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applyTemplate.helper.CustomControlHelper;
import kd.epm.eb.common.applytemplatecolumn.ApplyBillModel;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 申请模板的分录列：从模板读取列配置，按列动态生成分录的界面元数据（列、属性、运行时控件），
 * 以及按列读写单据分录数据表（t_eb_rows*，见 ApplyTemplateHelper.createBillEntityTable）。
 * <p>
 * 数据表的一行读成 Object[]：先是 {@link #FIX_COLUMNS} 的固定字段（0 行id，1 单据类型，2 单据编号，
 * 3 行数据类型，4 创建人，5 创建时间，6 修改人，7 修改时间），其后按列顺序是各列的值（字段名 "f" + 列标识）。
 */
public class ApplyTemplateUtils {

    public static final String FIELD_REJECT_STATUS = "rejectstatus";
    public static final String FIELD_COMBINEDIMENSION = "combinedimension";
    public static final String FIELDSQL_COMBINEDIMENSION = "fcombinedimension";
    public static final String FIELD_DETAILID = "detailid";
    public static final String FIELDSQL_DETAILID = "fdetailid";
    public static final String FIELD_BUSPLANDETAIL = "busplandetail";
    public static final String FIELDSQL_BUSPLANDETAIL = "fbusplandetail";

    /** 分录数据表的固定字段，按行数组中的位置排列。 */
    public static final String[] FIX_COLUMNS = {"fentryid", "fbilltype", "fbillnumber", "fdatatype", "fcreator",
            "fcreatedate", "fmodifier", "fmodifydate"};

    private static final String TEMPLATE_ENTITY = "eb_applytemplate";
    private static final String ENTRY_CFG_FIELD = "entrycfgjson_tag";
    /**
     * Columns whose key ends with this suffix are neither read nor set when stored values are
     * brought into an entry.
     */
    private static final String TEXT_SUFFIX = "_text";

    private ApplyTemplateUtils() {
    }

    /* ---------------- 模板列配置 ---------------- */

    /**
     * 模板的列配置（模板上 entrycfgjson_tag 存的 JSON）；没有配置时为空列集合。
     */
    public static ColumnList getEntrycfgByApplyTemplate(DynamicObject template) {
        // A null template, empty JSON, or JSON without columns all yield a ColumnList with an
        // empty, modifiable column list, so callers can iterate without null checks.
        String json = template == null ? null : template.getString(ENTRY_CFG_FIELD);
        ColumnList columnList = StringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, ColumnList.class);
        if (columnList == null) {
            columnList = new ColumnList();
        }
        if (columnList.getColumns() == null) {
            columnList.setColumns(new ArrayList<>(16));
        }
        return columnList;
    }

    public static ColumnList getEntrycfgByApplyTemplateID(Long templateId) {
        // Only id and the config field are read through the cache; a null id skips the load and
        // gives an empty config.
        DynamicObject template = templateId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(TEMPLATE_ENTITY,
                "id," + ENTRY_CFG_FIELD, new QFilter[]{new QFilter("id", "=", templateId)});
        return getEntrycfgByApplyTemplate(template);
    }

    /**
     * 把维度列成员范围中的变量换成变量的取值。varInfo：维度编码 -> (变量编码 -> 成员编码)。
     */
    public static void changeVarOnColumn(ColumnList columnList, IModelCacheHelper modelCacheHelper,
                                         Map<String, Map<String, String>> varInfo) {
        if (columnList == null || columnList.getColumns() == null || varInfo == null || varInfo.isEmpty()) {
            return;
        }
        for (BaseColumn column : columnList.getColumns()) {
            String dimNumber = getDimNumber(column, modelCacheHelper);
            Map<String, String> vars = dimNumber == null ? null : varInfo.get(dimNumber);
            if (vars == null || vars.isEmpty()) {
                continue;
            }
            // vars is non-null only when getDimNumber found a dimension, which only happens for
            // the two dimension column kinds, so the cast in the else branch only sees a
            // RelationDimensionColumn.
            List<DimensionMemberRange> ranges = column instanceof DimensionColumn
                    ? ((DimensionColumn) column).getDimensionMemberRanges()
                    : ((RelationDimensionColumn) column).getDimensionMemberRanges();
            if (ranges == null) {
                continue;
            }
            for (DimensionMemberRange range : ranges) {
                // A range whose number matches a variable number is replaced by its value. For
                // example, {"V1" -> "M100"} turns range "V1" into "M100"; other ranges stay as
                // they are.
                String value = vars.get(range.getNumber());
                if (value != null) {
                    range.setNumber(value);
                }
            }
        }
    }

    /** 维度列（含关联维度列）的维度编码，其它列为 null。 */
    private static String getDimNumber(BaseColumn column, IModelCacheHelper modelCacheHelper) {
        if (column instanceof DimensionColumn) {
            DimensionColumn dimColumn = (DimensionColumn) column;
            // A stored dimension number is used when present; without a cache the stored value is
            // returned even if empty. Otherwise the number is looked up by the dimension id.
            if (StringUtils.isNotEmpty(dimColumn.getDimNumber()) || modelCacheHelper == null) {
                return dimColumn.getDimNumber();
            }
            Dimension dimension = modelCacheHelper.getDimension(dimColumn.getDimensionId());
            return dimension == null ? null : dimension.getNumber();
        }
        // Relation columns have only an id, so without a cache they give null.
        if (column instanceof RelationDimensionColumn && modelCacheHelper != null) {
            Dimension dimension = modelCacheHelper.getDimension(((RelationDimensionColumn) column).getDimensionId());
            return dimension == null ? null : dimension.getNumber();
        }
        return null;
    }

    /** 维度列（含关联维度列）的标识，按列顺序。 */
    public static List<String> getDimKeyList(List<BaseColumn> columns) {
        List<String> keys = new ArrayList<>(16);
        for (BaseColumn column : columns) {
            if (column instanceof DimensionColumn || column instanceof RelationDimensionColumn) {
                keys.add(column.getKey());
            }
        }
        return keys;
    }

    /** 维度列（含关联维度列）的维度编码，按列顺序。 */
    public static List<String> getRowDimNumList(List<BaseColumn> columns, IModelCacheHelper modelCacheHelper) {
        List<String> dimNumbers = new ArrayList<>(16);
        for (BaseColumn column : columns) {
            String dimNumber = getDimNumber(column, modelCacheHelper);
            if (dimNumber != null) {
                dimNumbers.add(dimNumber);
            }
        }
        return dimNumbers;
    }

    /* ---------------- 界面元数据 ---------------- */

    public static EntryAp createEntryAp(String entryKey, List<BaseColumn> columns) {
        EntryAp entryAp = CustomControlHelper.createDynamicEntryAp(entryKey);
        // A fresh group map means columns with the same group title share one group within this
        // entry; no column is locked by the caller.
        addFieldAps(entryAp, new java.util.HashMap<>(16), columns, false, null);
        return entryAp;
    }

    /** 分录列，字段由调用方设置。 */
    public static EntryFieldAp createEntryFieldAp(String key, String name) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId(key);
        entryFieldAp.setKey(key);
        entryFieldAp.setName(new LocaleString(name));
        return entryFieldAp;
    }

    /**
     * 按列加入分录列。
     *
     * @param groupMap 有分组标题的列放进同名的列组（按标题缓存在此），为空时不分组
     * @param lock     所有列锁定（只读）
     * @param lockKeys 另外要锁定的列标识，可为空
     */
    public static void addFieldAps(EntryAp entryAp, Map<String, EntryFieldGroupAp> groupMap, List<BaseColumn> columns,
                                   boolean lock, Collection<String> lockKeys) {
        if (columns == null) {
            return;
        }
        for (BaseColumn column : columns) {
            addFieldAp(entryAp, groupMap, column, lock, lockKeys);
        }
    }

    public static void addFieldAp(EntryAp entryAp, Map<String, EntryFieldGroupAp> groupMap, BaseColumn column,
                                  boolean lock, Collection<String> lockKeys) {
        EntryFieldAp fieldAp = CustomControlHelper.createEntryFieldAp(column.getKey(), column.getTitle(), column.getFieldtype());
        Field<?> field = fieldAp.getField();
        if (field instanceof BasedataField) {
            ((BasedataField) field).setBaseEntityId(column.getBaseEntityId());
        }
        field.setMustInput(column.getIsmustinput());
        // A column is read-only when everything is locked, when it is disabled, or when its key is
        // in lockKeys.
        boolean locked = lock || !column.isEnable() || (lockKeys != null && lockKeys.contains(column.getKey()));
        fieldAp.setLock(locked);
        String groupTitle = column.getGrouptitle();
        // Without a group map or a title, the field goes straight into the entry.
        if (groupMap == null || StringUtils.isEmpty(groupTitle)) {
            entryAp.getItems().add(fieldAp);
            return;
        }
        EntryFieldGroupAp groupAp = groupMap.get(groupTitle);
        if (groupAp == null) {
            groupAp = new EntryFieldGroupAp();
            // Group keys come from the map size: the first new group in an empty map is group_0
            // and the next is group_1. A group is added to the entry only when created, so later
            // fields join its items.
            String groupKey = "group_" + groupMap.size();
            groupAp.setId(groupKey);
            groupAp.setKey(groupKey);
            groupAp.setName(new LocaleString(groupTitle));
            groupMap.put(groupTitle, groupAp);
            entryAp.getItems().add(groupAp);
        }
        groupAp.getItems().add(fieldAp);
    }

    /** 按列在分录实体上注册动态属性（不入库）；基础资料列同时注册其 id 属性。 */
    public static void registEntryDynamicProps(EntryType entryType, List<BaseColumn> columns) {
        for (BaseColumn column : columns) {
            // Base data columns also register their reference id property, added right after the
            // base data property itself.
            if (FieldTypeEnum.BaseDataField == column.getFieldtype()) {
                BasedataProp prop = createBaseDataProp(column.getKey(), column.getBaseEntityId());
                entryType.addProperty(prop);
                entryType.addProperty(prop.getRefIdProp());
            } else {
                entryType.addProperty(CustomControlHelper.createDynamicFieldProp(column.getKey(), column.getTitle(), column.getFieldtype()));
            }
        }
    }

    public static BasedataProp createBaseDataProp(String key, String baseEntityId) {
        return CustomControlHelper.createDynamicBaseDataProp(key, baseEntityId);
    }

    /** 为列标识等于 controlKey 的列创建运行时编辑控件；不是这些列时不处理。 */
    public static void initControl(OnGetControlArgs e, String controlKey, String entryKey, EntryGrid grid,
                                   List<BaseColumn> columns) {
        for (BaseColumn column : columns) {
            // Only the first column with the matching key is handled, and the method returns right
            // after it.
            if (controlKey.equals(column.getKey())) {
                FieldEdit edit = initControl(e, controlKey, entryKey, grid, column.getFieldtype());
                // Enum items are set only when the created control is a combo.
                if (edit instanceof ComboEdit && column.getEnumdata() != null) {
                    ((ComboEdit) edit).setComboItems(column.getEnumdata());
                }
                if (edit != null) {
                    edit.setMustInput(column.getIsmustinput());
                    edit.setCaption(column.getTitle());
                }
                return;
            }
        }
    }

    /** 按字段类型创建分录列的运行时编辑控件，交给事件并加入表格。 */
    public static FieldEdit initControl(OnGetControlArgs e, String controlKey, String entryKey, EntryGrid grid,
                                        FieldTypeEnum fieldType) {
        FieldEdit edit;
        if (FieldTypeEnum.BaseDataField == fieldType) {
            edit = new BasedataEdit();
        } else if (FieldTypeEnum.MulBaseDataField == fieldType) {
            edit = new MulBasedataEdit();
        } else if (FieldTypeEnum.EnumField == fieldType) {
            edit = new ComboEdit();
        } else if (FieldTypeEnum.TextField == fieldType) {
            edit = new TextEdit();
        } else {
            // Any field type not listed gets a plain FieldEdit.
            edit = new FieldEdit();
        }
        edit.setKey(controlKey);
        edit.setFieldKey(controlKey);
        edit.setEntryKey(entryKey);
        // Without a grid the control is not bound to a view or model and is only handed to the
        // event.
        if (grid != null) {
            edit.setView(grid.getView());
            edit.setModel(grid.getModel());
            grid.getItems().add(edit);
        }
        e.setControl(edit);
        return edit;
    }

    /* ---------------- 分录数据表 ---------------- */

    private static DBRoute route() {
        return new DBRoute("epm");
    }

    private static String selectFields(List<BaseColumn> columns) {
        // Produces the fixed fields followed by "f" plus each key; for columns a and b this gives
        // "fentryid,...,fmodifydate,fa,fb".
        StringBuilder sb = new StringBuilder(String.join(",", FIX_COLUMNS));
        for (BaseColumn column : columns) {
            sb.append(",f").append(column.getKey());
        }
        return sb.toString();
    }

    /**
     * Values are read by position (JDBC is 1-based), so width must equal the number of selected
     * fields: the fixed fields plus one per column.
     */
    private static List<Object[]> queryRows(String sql, Object[] params, int width) {
        return DB.query(route(), sql, params, (ResultSet rs) -> {
            List<Object[]> rows = new ArrayList<>(16);
            while (rs.next()) {
                Object[] row = new Object[width];
                for (int i = 0; i < width; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** 单据（fid）在分录数据表中的各行。 */
    public static List<Object[]> getEntityData(String tableName, Long billId, List<BaseColumn> columns) {
        // An empty table name or a null bill id returns an empty list without querying.
        if (StringUtils.isEmpty(tableName) || billId == null) {
            return new ArrayList<>(0);
        }
        // Ordered by frowindex so rows come back in entry order.
        String sql = "select " + selectFields(columns) + " from " + tableName + " where fid = ? order by frowindex";
        return queryRows(sql, new Object[]{billId}, FIX_COLUMNS.length + columns.size());
    }

    /** 多张单据（按单据编号）在分录数据表中的各行。 */
    public static List<Object[]> getBatchBillData(String tableName, Set<String> billNumbers, List<BaseColumn> columns) {
        if (StringUtils.isEmpty(tableName) || billNumbers == null || billNumbers.isEmpty()) {
            return new ArrayList<>(0);
        }
        // One placeholder per bill number, so three numbers give "in (?,?,?)"; toArray supplies
        // the same count in set order.
        List<String> marks = new ArrayList<>(Collections.nCopies(billNumbers.size(), "?"));
        String sql = "select " + selectFields(columns) + " from " + tableName + " where fbillnumber in ("
                + String.join(",", marks) + ")";
        return queryRows(sql, billNumbers.toArray(), FIX_COLUMNS.length + columns.size());
    }

    /** 与行数组同序的插入语句：固定字段后接各列。 */
    public static String buildInsertSql(String tableName, List<BaseColumn> columns) {
        // count is the fixed fields plus one per column, so an array in the query row layout lines
        // up with the placeholders.
        int count = FIX_COLUMNS.length + columns.size();
        return "insert into " + tableName + " (" + selectFields(columns) + ") values ("
                + String.join(",", Collections.nCopies(count, "?")) + ")";
    }

    /** 只留组织（Entity）列的成员在 entityIds 中的行；没有组织列时不过滤。 */
    public static void filterDataByOrg(List<Object[]> rows, List<BaseColumn> columns, Set<Long> entityIds,
                                       List<String> dimKeys) {
        // With null rows or null entityIds nothing is filtered; an empty entityIds removes every
        // row once an organization column exists.
        if (rows == null || entityIds == null) {
            return;
        }
        int orgIndex = -1;
        // The first dimension column whose key is in dimKeys and whose dimension is Entity is
        // taken; its row position is the fixed-field count plus the column's position, so column 2
        // maps to row index 10.
        for (int i = 0; i < columns.size(); i++) {
            BaseColumn column = columns.get(i);
            if (column instanceof DimensionColumn && dimKeys.contains(column.getKey())
                    && SysDimensionEnum.Entity.getNumber().equals(((DimensionColumn) column).getDimNumber())) {
                orgIndex = FIX_COLUMNS.length + i;
                break;
            }
        }
        if (orgIndex < 0) {
            return;
        }
        final int index = orgIndex;
        // Rows with a null organization value are removed as well; toLong accepts numbers or
        // numeric strings.
        rows.removeIf(row -> row[index] == null || !entityIds.contains(toLong(row[index])));
    }

    /**
     * 去掉维度列成员不是明细成员（或已不在视图中）的行。
     *
     * @param keyMapDimNum 列标识 -> 维度编码
     * @param viewIds      维度编码 -> 视图id
     * @param columnIndex  列标识 -> 行数组中的位置
     */
    public static void qFlterNoDetailRecord(List<Object[]> rows, Map<String, String> keyMapDimNum,
                                            IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds,
                                            List<String> dimColumnKeys, Map<String, Integer> columnIndex) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Iterator<Object[]> it = rows.iterator();
        while (it.hasNext()) {
            Object[] row = it.next();
            for (String key : dimColumnKeys) {
                Integer index = columnIndex.get(key);
                String dimNumber = keyMapDimNum.get(key);
                // A column with no index, no dimension number or a null value is not checked for
                // that row.
                if (index == null || dimNumber == null || row[index] == null) {
                    continue;
                }
                // With no viewIds map, the member is looked up with a null view id.
                Member member = modelCacheHelper.getMember(dimNumber, viewIds == null ? null : viewIds.get(dimNumber),
                        toLong(row[index]));
                // A row goes at the first column whose member is missing or not a leaf; the break
                // stops further checks, since the row is already removed and a second remove on
                // the iterator would throw.
                if (member == null || !member.isLeaf()) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * 业务分录按行维度组合带出已存的值：读分录表中该来源单据、该维度组合的行，逐行加到分录上；
     * 金额列（currencyColumnKeys）按单位换算。
     */
    public static void setEntryEntiryDefaultValueByDim(String tableName, String combineDimension,
                                                       List<BaseColumn> columns, DynamicObjectCollection entry,
                                                       String billNumber, BigDecimal unitData,
                                                       Set<String> currencyColumnKeys) {
        // The entry is cleared first, so an empty table name leaves it empty.
        entry.clear();
        if (StringUtils.isEmpty(tableName)) {
            return;
        }
        // Columns ending in the text suffix are left out of both the select list and the values
        // that are set.
        List<BaseColumn> dataColumns = new ArrayList<>(columns.size());
        for (BaseColumn column : columns) {
            if (!column.getKey().endsWith(TEXT_SUFFIX)) {
                dataColumns.add(column);
            }
        }
        String sql = "select " + selectFields(dataColumns) + " from " + tableName
                + " where fcombinedimension = ? and fbillnumber = ?";
        // A null bill number is queried as an empty string.
        List<Object[]> rows = queryRows(sql, new Object[]{combineDimension, billNumber == null ? "" : billNumber},
                FIX_COLUMNS.length + dataColumns.size());
        Set<String> currencyKeys = currencyColumnKeys == null ? new HashSet<>(0) : currencyColumnKeys;
        for (Object[] row : rows) {
            DynamicObject obj = entry.addNew();
            for (int i = 0; i < dataColumns.size(); i++) {
                BaseColumn column = dataColumns.get(i);
                Object value = row[FIX_COLUMNS.length + i];
                // Currency columns are divided by a non-zero unit to 10 decimals, rounding half
                // up, with trailing zeros stripped; 12500 with unit 1000 gives 12.5.
                if (value instanceof BigDecimal && unitData != null && unitData.signum() != 0
                        && currencyKeys.contains(column.getKey())) {
                    value = ((BigDecimal) value).divide(unitData, 10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                }
                if (FieldTypeEnum.Boolean == column.getFieldtype() && value != null) {
                    // Boolean columns become true only for "1" or Boolean.TRUE, so a stored 0 or
                    // "false" becomes false.
                    value = "1".equals(value.toString()) || Boolean.TRUE.equals(value);
                }
                obj.set(column.getKey(), value);
            }
        }
    }

    /** 单据表头的申请信息（组织、年度、编号、日期、申请人、创建/修改/审核人），传给统计单据。 */
    public static ApplyBillModel instanceApplyBillModel(DynamicObject bill) {
        // Each reference field goes through refId, so it works whether the bill holds the
        // referenced object or a raw id.
        ApplyBillModel model = new ApplyBillModel();
        model.setApplyOrgId(refId(bill, "org"));
        model.setYearId(refId(bill, "year"));
        model.setBillNumber(bill.getString("billnumber"));
        model.setApplyDate(bill.getDate("applydate"));
        model.setApplyerId(refId(bill, "proposer"));
        model.setCreaterId(refId(bill, "creater"));
        model.setCreateDate(bill.getDate("createdate"));
        model.setModifierId(refId(bill, "modifier"));
        model.setModifyDate(bill.getDate("modifydate"));
        model.setAuditorId(refId(bill, "auditor"));
        return model;
    }

    /** 基础资料字段引用的 id（字段存的是 id 时直接取）。 */
    private static Long refId(DynamicObject bill, String field) {
        // A referenced object gives its id; any other value goes through toLong.
        Object value = bill.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return toLong(value);
    }

    /**
     * Numbers are narrowed to long, null stays null, and other values are parsed from their string
     * form, so a non-numeric string throws NumberFormatException.
     */
    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }
}
