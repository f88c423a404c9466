/*
 * Wraps one rule row as a map and turns its column values into usable pieces. The constructor
 * copies the row and then loads, in one query, the registered rows for every field column that
 * holds an id. The field getters after it then only look those rows up in memory by id and return
 * the registered number. User-defined dimensions are matched to slots one to six by dimension id,
 * which drives both the user-defined maps and the mapping ids. The filter and the set of
 * properties it reads are built on first use and cached. Member mappings stay empty until
 * loadMapping fills them, so mapping returns the member unchanged before that call.
 */
package kd.epm.eb.control.impl.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;

/**
 * 控制方案: one bill line of a dimension matching rule (t_eb_dimmaterulebill), read as a row of
 * column name to value. It tells which bill fields give the organization, account, period,
 * currency, change type, metric and user-defined dimensions (the fields are registered in
 * eb_bgcontrolbizreg and stored here by id), the member mappings per dimension, the filter the bill
 * must pass, and when the line applies.
 */
public class BgControlScheme extends HashMap<String, Object> {

    private static final long serialVersionUID = -6317064530822113460L;

    /**
     * Number of user-defined slots on a line; slot N reads the columns fuserdefineddimidN,
     * fuserdefinedNfieldid, fuserdefinedNfieldextid and fuserdefinedNdimsionmapid.
     */
    private static final int USER_DEFINED_COUNT = 6;

    private final String entityNumber;

    /**
     * Transient, so after Java deserialization the model is null. getModelId then depends on
     * fmodelid alone, and the user-defined maps and their mapping ids come back empty.
     */
    private final transient BizModel bizModel;

    /**
     * Transient as well; mapping falls back to a fresh LogStats when this is null.
     */
    private final transient LogStats stats;

    /** registered field id -> row (id, number, name) */
    private final Map<Long, DynamicObject> registered = new HashMap<>();

    /**
     * Cache for getFilter; it is set only once a condition parses, and is rebuilt on demand after
     * deserialization.
     */
    private transient QFilter filter;

    /**
     * Cache for getCondProperty, built once even when it ends up empty.
     */
    private transient Set<String> condProperty;

    /**
     * Mapping id -> mapping; empty until loadMapping replaces it.
     */
    private Map<Long, BgItemMapping> mappings = Collections.emptyMap();

    public BgControlScheme(String entityNumber, BizModel bizModel, Map<String, Object> schema, LogStats stats) {
        this.entityNumber = entityNumber;
        this.bizModel = bizModel;
        this.stats = stats;
        if (schema != null) {
            // The row is copied into this map itself, so every column getter below reads the copy;
            // a null row leaves the map empty and no field resolves.
            putAll(schema);
        }
        loadRegisteredFields();
    }

    /**
     * The key under which the user-defined dimension's bill field is kept in the props.
     */
    public static String getUserDefendKey(Dimension dimension) {
        return "userDefend_" + dimension.getNumber();
    }

    private void loadRegisteredFields() {
        Set<Long> ids = new HashSet<>();
        // Any column whose name ends in one of the four suffixes counts as a field column, for
        // example fentryfieldid, fmetricfield or fuserdefined2fieldextid; values that do not parse
        // to a non-empty id are skipped.
        for (Map.Entry<String, Object> entry : entrySet()) {
            String key = entry.getKey();
            if ((key.endsWith("fieldid") || key.endsWith("fieldextid") || key.endsWith("field") || key.endsWith("fieldext"))
                    && IDUtils.isNotEmptyLong(toLong(entry.getValue()))) {
                ids.add(toLong(entry.getValue()));
            }
        }
        // With no field ids the query is skipped, and every field getter then returns null.
        if (ids.isEmpty()) {
            return;
        }
        // One query covers all ids; an id with no row in eb_bgcontrolbizreg simply stays out of
        // registered.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_bgcontrolbizreg", "id, number, name",
                new QFilter[]{new QFilter("id", QCP.in, ids)});
        for (DynamicObject row : rows) {
            registered.put(row.getLong("id"), row);
        }
    }

    /**
     * Accepts numbers and numeric text: a Number keeps its long value, " 42 " becomes 42, and text
     * that does not parse, such as "abc", gives null instead of an exception.
     */
    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The bill field (registered number) a column names, or null.
     */
    private String getField(String column) {
        // A column that is missing, holds an unparsable value or names an unregistered id ends as
        // null here.
        DynamicObject row = registered.get(toLong(get(column)));
        return row == null ? null : row.getString("number");
    }

    public Long getId() {
        return toLong(get("fdetailid"));
    }

    public String getNumber() {
        return (String) get("fnumber");
    }

    public Long getModelId() {
        // The row's own model id wins; the model passed in is only the fallback, and with neither
        // the result is null.
        Long modelId = toLong(get("fmodelid"));
        return modelId != null ? modelId : bizModel == null ? null : bizModel.getId();
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public int getPriority() {
        // A missing or unparsable priority counts as 0.
        Long priority = toLong(get("fpriority"));
        return priority == null ? 0 : priority.intValue();
    }

    /**
     * The value is cast directly, so the row must hold a Date or null in these columns.
     */
    public Date getEffectivetime() {
        return (Date) get("feffectivetime");
    }

    public Date getInvalidtime() {
        return (Date) get("finvalidtime");
    }

    /**
     * Identifies the line among the schemes: its number and line id.
     */
    public String getSchemeKey() {
        // String concatenation turns a missing number or id into the text null inside the key.
        return getNumber() + "_" + getId();
    }

    public String getOrgUnitFields() {
        return getField("fentryfieldid");
    }

    public String getOrgUnitExtFields() {
        return getField("fentryfieldextid");
    }

    public String getAccountFields() {
        return getField("faccountfieldid");
    }

    public String getAccountExtFields() {
        return getField("faccountfieldextid");
    }

    public String getCurrencyFields() {
        return getField("fcurrencyfieldid");
    }

    public String getCurrencyExtFields() {
        return getField("fcurrencyfieldextid");
    }

    public String getPeriodFields() {
        String field = getField("fyearfieldid");
        // Unlike the other field getters this one never returns null; it gives an empty string
        // when the year field is not registered.
        return field == null ? "" : field;
    }

    public String getChangeTypeField() {
        return getField("fchangetypefield");
    }

    public String getChangeTypeExtField() {
        return getField("fchangetypefieldextid");
    }

    /**
     * The metric member the line fixes (the metric rows of eb_bgcontrolbizreg carry the member's
     * id, number and name), or null.
     */
    public Member getMetricField() {
        // The metric column holds the id of a registered row, not a field number.
        Long id = toLong(get("fmetricfield"));
        if (IDUtils.isEmptyLong(id)) {
            return null;
        }
        DynamicObject row = registered.get(id);
        if (row == null) {
            // The constructor already asked for this id, since fmetricfield ends in "field"; this
            // second query runs only when that batch held no row for it.
            row = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "id, number, name", new QFilter[]{new QFilter("id", QCP.equals, id)});
        }
        // The row's id, name and number become the Member's id, name and number; with no row at
        // all the result is null.
        return row == null ? null : new Member(row.getLong("id"), row.getString("name"), row.getString("number"));
    }

    /**
     * Slot (1..6) of the user-defined dimension on this line, or 0.
     */
    private int getUserDefinedIndex(Dimension dimension) {
        // Scans the slots in order and returns the first whose dimension id equals the dimension's
        // id; empty or zero slot ids never match. For instance, a dimension set in
        // fuserdefineddimid3 gives 3.
        for (int i = 1; i <= USER_DEFINED_COUNT; i++) {
            Long dimId = toLong(get("fuserdefineddimid" + i));
            if (dimId != null && dimId != 0L && dimId.equals(dimension.getId())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Dimension number -> "userdefinedN", N being the slot the dimension has on the line.
     */
    public Map<String, String> getUserDefendDimNumMap() {
        Map<String, String> map = new LinkedHashMap<>();
        // Without a model there are no dimensions to match, so the map is empty.
        if (bizModel == null || bizModel.getDimensions() == null) {
            return map;
        }
        for (Dimension dimension : bizModel.getDimensions()) {
            int index = getUserDefinedIndex(dimension);
            if (index > 0) {
                // Example: a dimension held in slot 3 maps its number to userdefined3. Entries
                // follow the order of the model's dimensions.
                map.put(dimension.getNumber(), "userdefined" + index);
            }
        }
        return map;
    }

    /**
     * getUserDefendKey(dimension) -> bill field of each user-defined dimension on the line.
     */
    public Map<String, String> getUserDefendPropMap() {
        Map<String, String> map = new LinkedHashMap<>();
        if (bizModel == null || bizModel.getDimensions() == null) {
            return map;
        }
        for (Dimension dimension : bizModel.getDimensions()) {
            int index = getUserDefinedIndex(dimension);
            if (index > 0) {
                // The value is null when the slot's field column is not registered, so a key can
                // appear with no field behind it.
                map.put(getUserDefendKey(dimension), getField("fuserdefined" + index + "fieldid"));
            }
        }
        return map;
    }

    public String getUserDefendExt(Dimension dimension) {
        // A null dimension, or one in no slot, gives null without reading any column.
        int index = dimension == null ? 0 : getUserDefinedIndex(dimension);
        return index > 0 ? getField("fuserdefined" + index + "fieldextid") : null;
    }

    // ---------------- condition ----------------

    /**
     * The condition the bill must meet, as saved on the line (serialized filter condition).
     */
    public String getCondition() {
        String condition = (String) get("fserqfilter");
        // The serialized filter column takes precedence; the plain column is read only when the
        // first one is null or empty.
        return StringUtils.isNotEmpty(condition) ? condition : (String) get("fqfilter");
    }

    public QFilter getFilter() {
        // Parsing happens once: the JSON becomes a FlexBDValueCondition, which is built into a
        // filter against the bill entity, and the resulting QFilter is cached. Without a
        // condition, null is returned and the check runs again on the next call.
        if (filter == null && StringUtils.isNotEmpty(getCondition())) {
            FlexBDValueCondition condition = SerializationUtils.fromJsonString(getCondition(), FlexBDValueCondition.class);
            FilterBuilder filterBuilder = ConditionUtils.get().getFilterBuilder(entityNumber, condition.getFilterCondition());
            filter = filterBuilder.getFilterObject().getFilterResult().getQFilter();
        }
        return filter;
    }

    /**
     * The bill properties the condition reads.
     */
    public Collection<String> getCondProperty() {
        if (condProperty == null) {
            // Collects the top filter's property and then those of its nested filters, in that
            // order; the set drops repeats.
            condProperty = new LinkedHashSet<>();
            QFilter qFilter = getFilter();
            if (qFilter != null) {
                condProperty.add(qFilter.getProperty());
                for (QFilter.QFilterNest nest : qFilter.getNests(true)) {
                    condProperty.add(nest.getFilter().getProperty());
                }
            }
        }
        return condProperty;
    }

    // ---------------- mappings ----------------

    /**
     * Dimension number -> member mapping id (Long) of the dimensions the line maps.
     */
    public Map<String, Object> getHasMappings() {
        // Rebuilt on every call. The four fixed dimensions come first, then the user-defined ones
        // by slot; a dimension whose mapping column is empty or zero is left out.
        Map<String, Object> map = new LinkedHashMap<>();
        putMapping(map, SysDimensionEnum.Entity.getNumber(), "fentrydimsionmapid");
        putMapping(map, SysDimensionEnum.Account.getNumber(), "faccountdimsionmapid");
        putMapping(map, SysDimensionEnum.Currency.getNumber(), "fcurrencydimsionmapid");
        putMapping(map, SysDimensionEnum.ChangeType.getNumber(), "fchangetypedimsionmapid");
        if (bizModel != null && bizModel.getDimensions() != null) {
            for (Dimension dimension : bizModel.getDimensions()) {
                int index = getUserDefinedIndex(dimension);
                if (index > 0) {
                    putMapping(map, dimension.getNumber(), "fuserdefined" + index + "dimsionmapid");
                }
            }
        }
        return map;
    }

    private void putMapping(Map<String, Object> map, String dimensionNumber, String column) {
        Long id = toLong(get(column));
        if (IDUtils.isNotEmptyLong(id)) {
            map.put(dimensionNumber, id);
        }
    }

    public boolean hasMapping(BizModel model) {
        // True only when a model is given and at least one dimension has a mapping id; the model
        // is not otherwise looked at.
        return model != null && !getHasMappings().isEmpty();
    }

    public void loadMapping(BizModel model) {
        Set<Long> ids = new HashSet<>();
        // Every value is a Long, as putMapping stores them, so the cast holds.
        for (Object id : getHasMappings().values()) {
            ids.add((Long) id);
        }
        // Replaces any earlier mappings wholesale; this must run before mapping, which otherwise
        // finds nothing.
        mappings = BgMemMappingServiceHelper.queryCacheByMapping(model, ids);
    }

    public Map<Long, BgItemMapping> getMappings() {
        return mappings;
    }

    /**
     * Maps a bill member to the budget member through the mapping the line has for the member's
     * dimension; without one, both results are the member itself.
     */
    public BgItemMappingMember mapping(boolean equalsNumber, Member member, Map<String, Object> propValueMap) {
        BgItemMapping mapping = null;
        if (member != null && member.getDimension() != null) {
            // The mapping is found through the member's dimension number, then through that
            // dimension's mapping id.
            Object mappingId = getHasMappings().get(member.getDimension().getNumber());
            mapping = mappingId == null ? null : mappings.get(mappingId);
        }
        if (mapping != null) {
            // The mapping gets this line's stats only when it has none, or a new LogStats when the
            // line has none either.
            if (mapping.getStats() == null) {
                mapping.setStats(stats != null ? stats : new LogStats("budget-control-log : "));
            }
            BgItemMappingMember result = mapping.mapping(equalsNumber, this, member, propValueMap);
            // A null result from the mapping falls through to the unchanged member.
            if (result != null) {
                return result;
            }
        }
        BgItemMappingMember result = new BgItemMappingMember();
        // Both positions hold the same member; a null member gives two nulls.
        result.member = new Member[]{member, member};
        return result;
    }
}
