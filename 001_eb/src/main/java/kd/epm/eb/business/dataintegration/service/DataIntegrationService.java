/*
 * Builds and maintains integration plans that move data between external integration objects and
 * the planning cube through a staging table in the epm database route. createPlan and
 * createOutPlan share one sequence: buildStagingTable recreates the table, saveSchema writes an
 * integration object describing its columns, and saveCopyAndTrigger writes a field-mapped copy
 * plan and its trigger. All three are keyed by the table name, so a rerun updates the same
 * records. checkAndRebuildPlan compares the live table with the source object and reruns
 * createPlan when they differ. getDatasetTree builds the catalog and dataset tree, and getParamMap
 * with getDataIntegrationQueryList turns a saved filter into current dimension members.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationPlan;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.DatasetCatalog;
import kd.epm.eb.business.dataintegration.entity.DiDataset;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据集成方案服务：生成集成云的对象、复制方案与启动方案（输入、输出方向），数据集树，保存的过滤条件解析。
 * <p>
 * Input plan: source object (external) -> staging table t_eb_di_&lt;id&gt; in the epm route, a column f+field for
 * each source field; the platform then calls back the load of the staging table into the cube
 * (DataIntegrationDataService.handleInputData). Output plan:
 * cube data is written into a staging table, described by a generated source object, and copied
 * to the chosen target object.
 */
public class DataIntegrationService {
    private static final Log log = LogFactory.getLog(DataIntegrationService.class);

    /**
     * Resource project for every localized message in this class.
     */
    private static final String EB_BUSINESS = "epm-eb-business";
    private static final String SCHEMA = "isc_metadata_schema";
    private static final String DATA_COPY = "isc_data_copy";
    private static final String TRIGGER = "isc_data_copy_trigger";
    private static final String PROPS = "prop_entryentity";
    /**
     * Staging tables are this prefix plus the plan id for input plans, or plus "out_" and a new
     * global id for output plans.
     */
    private static final String STAGING_PREFIX = "t_eb_di_";
    /**
     * Prefixed to each source field name to form its staging column; for example, field amount
     * becomes column famount.
     */
    private static final String COLUMN_PREFIX = "f";

    /**
     * Holder class: the single instance is created when InnerClass is first loaded, which is the
     * first getInstance call.
     */
    private static class InnerClass {
        private static DataIntegrationService instance = new DataIntegrationService();
    }

    public static DataIntegrationService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the service.
     */
    private DataIntegrationService() {
    }

    /**
     * 输入方向：按源集成对象的字段生成中间表、目标集成对象（中间表）、复制方案与启动方案。
     * @param id 集成方案id（中间表以它命名）
     * @param targetSysId 目标系统（中间表所在的数据源）
     */
    public DataIntegrationPlan createPlan(Long id, Long modelId, Long datasetId, Long sourceObjId, Long targetSysId) {
        DynamicObject srcObj = BusinessDataServiceHelper.loadSingle(sourceObjId, SCHEMA);
        // The source object must exist, since its field list defines the whole plan.
        if (srcObj == null) {
            throw new KDBizException(ResManager.loadKDString("源集成对象不存在。", "DataIntegrationService_0", EB_BUSINESS));
        }
        // The name depends only on id, so calling again for the same plan drops and recreates the
        // same table, losing any staged rows.
        String tableName = STAGING_PREFIX + id;
        // readProps keeps only name, label, data type and primary-key flag of each source field.
        List<Map<String, Object>> props = readProps(srcObj.getDynamicObjectCollection(PROPS));
        // 中间表的列为源字段名加前缀 f（回调映射时按 f+字段名 取值）
        List<Map<String, Object>> columns = new ArrayList<>(props.size());
        for (Map<String, Object> prop : props) {
            // Each prop is copied so that renaming to f+name leaves props untouched; props still
            // carries the source names for the source side of the mapping.
            Map<String, Object> column = new HashMap<>(prop);
            column.put("prop_name", COLUMN_PREFIX + prop.get("prop_name"));
            columns.add(column);
        }
        // The table is built first; if a field name is invalid, no integration object or copy plan
        // is written.
        buildStagingTable(tableName, columns);
        DynamicObject tarObj = saveSchema(tableName, srcObj.getString("name"), targetSysId, columns);
        // props and columns are index-aligned, so source field i maps to column f+field i; the
        // callback names the loader the platform calls after copying.
        DynamicObject trigger = saveCopyAndTrigger(tableName, srcObj, tarObj, props, columns,
                DataIntegrationDataService.class.getName() + ".handleInputData");
        log.info("数据集成输入方案: model=" + modelId + ", dataset=" + datasetId + ", table=" + tableName);
        return new DataIntegrationPlan(sourceObjId, tarObj.getLong("id"), trigger.getLong("id"), tableName);
    }

    /**
     * 输出方向：按维度映射的目标字段、度量值字段与主键字段生成中间表和描述它的源集成对象，再生成到目标集成对象的复制方案与启动方案。
     */
    public DataIntegrationPlan createOutPlan(Long modelId, Long datasetId, Long sourceSysId, Long tarObjId,
                                             DynamicObjectCollection dimMaperList, String metricField, String pkField) {
        DynamicObject tarObj = BusinessDataServiceHelper.loadSingle(tarObjId, SCHEMA);
        if (tarObj == null) {
            throw new KDBizException(ResManager.loadKDString("目标集成对象不存在。", "DataIntegrationService_1", EB_BUSINESS));
        }
        // Target fields by name, used only for labels; a field missing from the target gets its
        // own name as label.
        Map<String, DynamicObject> tarProps = new HashMap<>(16);
        for (DynamicObject prop : tarObj.getDynamicObjectCollection(PROPS)) {
            tarProps.put(prop.getString("prop_name"), prop);
        }
        // Insertion order fixes the column order: primary key first, then distinct dimension
        // targets in row order, then the metric. Example: pk id, dims entity and account, metric
        // amount give id, entity, account, amount.
        Map<String, Map<String, Object>> fields = new LinkedHashMap<>(16);
        if (StringUtils.isNotBlank(pkField)) {
            fields.put(pkField, prop(pkField, label(tarProps, pkField), "string", true));
        }
        for (DynamicObject row : dimMaperList) {
            String field = row.getString("dimtarget");
            // Blank targets and targets already added (by an earlier row or as the key) are
            // skipped.
            if (StringUtils.isNotBlank(field) && !fields.containsKey(field)) {
                fields.put(field, prop(field, label(tarProps, field), "string", false));
            }
        }
        if (StringUtils.isNotBlank(metricField)) {
            // put replaces an earlier entry of the same name in its original position, so a metric
            // equal to the key or a dimension target leaves one non-key column there.
            fields.put(metricField, prop(metricField, label(tarProps, metricField), "string", false));
        }
        List<Map<String, Object>> props = new ArrayList<>(fields.values());
        // A fresh global id makes each call create a new table and new records instead of reusing
        // earlier ones.
        String tableName = STAGING_PREFIX + "out_" + DB.genGlobalLongId();
        buildStagingTable(tableName, props);
        // The generated object describes the staging table and is filed under the source system.
        DynamicObject srcObj = saveSchema(tableName, tarObj.getString("name"), sourceSysId, props);
        // Source and target lists are the same, so each column maps to the target field of the
        // same name, and no callback is set.
        DynamicObject trigger = saveCopyAndTrigger(tableName, srcObj, tarObj, props, props, null);
        log.info("数据集成输出方案: model=" + modelId + ", dataset=" + datasetId + ", table=" + tableName);
        return new DataIntegrationPlan(srcObj.getLong("id"), tarObjId, trigger.getLong("id"), tableName);
    }

    /**
     * 源集成对象的字段与中间表的列不一致时（字段增删），重建方案并回写集成方案。
     * @return true 重建过
     */
    public boolean checkAndRebuildPlan(DataIntegration di) {
        DynamicObject srcObj = BusinessDataServiceHelper.loadSingle(di.getSourceobjId(), SCHEMA);
        // There is nothing to compare when the source object is gone or the plan has no table yet.
        if (srcObj == null || StringUtils.isBlank(di.getTableName())) {
            return false;
        }
        List<String> srcFields = new ArrayList<>(16);
        for (DynamicObject prop : srcObj.getDynamicObjectCollection(PROPS)) {
            // Expected columns are lowercased because the database may report column names in
            // another case.
            srcFields.add((COLUMN_PREFIX + prop.getString("prop_name")).toLowerCase());
        }
        List<String> columns = new ArrayList<>(16);
        // A missing table leaves columns empty, which forces a rebuild unless the source also has
        // no fields.
        if (DB.exitsTable(DBRoute.of("epm"), di.getTableName())) {
            for (String column : DB.getColumnNames(DBRoute.of("epm"), di.getTableName())) {
                columns.add(column.toLowerCase());
            }
        }
        // Equal size plus containment means the same column set. Source fields a,b expect fa,fb,
        // and a table with FA,FB matches; adding field c gives 3 against 2 and triggers a rebuild.
        if (columns.size() == srcFields.size() && columns.containsAll(srcFields)) {
            return false;
        }
        // createPlan reuses the plan id, so it drops and recreates the table and updates the
        // objects found by table name.
        DataIntegrationPlan plan = createPlan(di.getId(), di.getModelid(), di.getDatasetid(), di.getSourceobjId(), di.getTargetsysId());
        // Both the stored record and the passed-in di are updated, so callers see the new target
        // object, trigger and table without reloading.
        DynamicObject diDy = BusinessDataServiceHelper.loadSingle(di.getId(), DataIntegration.ENTITYNAME);
        diDy.set("targetobj", BusinessDataServiceHelper.loadSingle(plan.getTargetObjId(), SCHEMA));
        diDy.set("triggerid", BusinessDataServiceHelper.loadSingle(plan.getTriggerId(), TRIGGER));
        diDy.set("tablename", plan.getTableName());
        SaveServiceHelper.save(new DynamicObject[]{diDy});
        di.setTargetobjId(plan.getTargetObjId());
        di.setTriggerid(plan.getTriggerId());
        di.setTableName(plan.getTableName());
        return true;
    }

    /**
     * 数据集目录与数据集树：目录按上级挂接，数据集挂在其目录下；多个顶级目录时加一个虚拟根节点（id 0）。
     */
    public TreeNode getDatasetTree(Long modelId) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection catalogCol = QueryServiceHelper.query(DatasetCatalog.ENTITYNAME, "id,number,name,parent",
                new QFilter[]{modelFilter}, "number");
        DynamicObjectCollection datasetCol = QueryServiceHelper.query(DiDataset.ENTITYNAME, "id,number,name,catalog",
                new QFilter[]{modelFilter}, "number");
        // All nodes are made in a first pass, so the second pass can link a child to a parent that
        // sorts after it by number.
        Map<Long, TreeNode> catalogNodes = new LinkedHashMap<>(catalogCol.size());
        for (DynamicObject catalog : catalogCol) {
            long id = catalog.getLong("id");
            TreeNode node = new TreeNode(String.valueOf(catalog.getLong("parent")), String.valueOf(id), catalog.getString("name"), "catalog");
            catalogNodes.put(id, node);
        }
        List<TreeNode> tops = new ArrayList<>(4);
        for (DynamicObject catalog : catalogCol) {
            TreeNode node = catalogNodes.get(catalog.getLong("id"));
            TreeNode parent = catalogNodes.get(catalog.getLong("parent"));
            // A parent id of zero, or of a catalog outside this model, leaves the catalog at top
            // level.
            if (parent == null) {
                tops.add(node);
            } else {
                parent.addChild(node);
            }
        }
        TreeNode root;
        // With exactly one top catalog it becomes the root; with none or several, a virtual root
        // with id 0 holds them.
        if (tops.size() == 1) {
            root = tops.get(0);
        } else {
            root = new TreeNode("", "0", ResManager.loadKDString("数据集", "DataIntegrationService_2", EB_BUSINESS), "catalog");
            for (TreeNode top : tops) {
                top.setParentid(root.getId());
                root.addChild(top);
            }
        }
        for (DynamicObject dataset : datasetCol) {
            TreeNode parent = catalogNodes.get(dataset.getLong("catalog"));
            // Datasets whose catalog is not in the map go under the root; when there is a single
            // top catalog, that root is the catalog itself.
            if (parent == null) {
                parent = root;
            }
            parent.addChild(new TreeNode(parent.getId(), String.valueOf(dataset.getLong("id")), dataset.getString("name"), "dataset"));
        }
        return root;
    }

    /**
     * 保存的查询（eb_integration_query 的 queryjson）按范围展开成各维度的成员。
     * @return 维度编码 -> 成员
     */
    public static Map<String, List<Member>> getParamMap(DynamicObject dyQuery, Long modelId) {
        Map<String, List<Member>> paramMap = new HashMap<>(16);
        String queryJson = dyQuery.getString("queryjson");
        // A blank query yields an empty map, meaning no dimension is filtered.
        if (StringUtils.isBlank(queryJson)) {
            return paramMap;
        }
        long datasetId = dyQuery.getLong("datasetid");
        // Maps each dimension number of the query's dataset to its view id; member lookups run in
        // that view.
        Map<String, Long> viewMap = new HashMap<>(16);
        for (kd.epm.eb.common.model.Dimension dimension : DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId)) {
            viewMap.put(dimension.getNumber(), dimension.getViewId());
        }
        // The stored query is first brought in line with the current model, so renamed members
        // resolve and deleted ones are dropped.
        List<DataIntegrationQuery> queryList = getDataIntegrationQueryList(JSON.parseArray(queryJson, DataIntegrationQuery.class), modelId, viewMap);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (DataIntegrationQuery query : queryList) {
            List<DataIntegrationMemberPojo> pojos = query.getDataIntegrationMemberPojoList();
            // Dimensions with no remaining entries are skipped, for example when all of their
            // members were deleted.
            if (pojos == null || pojos.isEmpty()) {
                continue;
            }
            String dimNumber = query.getDimNumber();
            List<Member> members = new ArrayList<>(16);
            for (DataIntegrationMemberPojo pojo : pojos) {
                // A blank scope means the member alone; otherwise the scope is a RangeEnum index
                // as text, and text that is not an integer makes parseInt throw
                // NumberFormatException.
                int range = StringUtils.isBlank(pojo.getScopeString()) ? RangeEnum.ONLY.getIndex() : Integer.parseInt(pojo.getScopeString());
                // getMember expands one member into the members its range covers; nothing here
                // removes repeats when several entries overlap.
                members.addAll(modelCache.getMember(dimNumber, viewMap.get(dimNumber), pojo.getMemberNumberString(), range));
            }
            // A dimension whose entries expand to nothing is an error naming the dimension, or its
            // number when the cache has no such dimension.
            if (members.isEmpty()) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                throw new KDBizException(ResManager.loadResFormat("%1维度不含成员，请检查过滤条件范围。", "DataIntegrationDataService_15", EB_BUSINESS,
                        dimension == null ? dimNumber : dimension.getName()));
            }
            paramMap.put(dimNumber, members);
        }
        return paramMap;
    }

    /**
     * 按当前模型刷新保存的查询：维度编码取模型中的实际编码，成员先按id、再按编码在维度视图中查找，
     * 改过编码的成员取新编码，已删除的成员去掉；旧格式（只有成员id）转为"仅成员本身"范围的成员。
     */
    public static List<DataIntegrationQuery> getDataIntegrationQueryList(List<DataIntegrationQuery> queryList, Long modelId, Map<String, Long> viewMap) {
        List<DataIntegrationQuery> result = new ArrayList<>(16);
        if (queryList == null) {
            return result;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (DataIntegrationQuery query : queryList) {
            // Null queries, queries without a dimension, and dimensions no longer in the model are
            // dropped from the result.
            if (query == null || StringUtils.isBlank(query.getDimNumber())) {
                continue;
            }
            Dimension dimension = findDimension(modelCache, query.getDimNumber());
            if (dimension == null) {
                continue;
            }
            // From here on the query uses the model's own spelling of the number, so viewMap and
            // later exact lookups match.
            String dimNumber = dimension.getNumber();
            Long viewId = viewMap == null ? null : viewMap.get(dimNumber);
            List<DataIntegrationMemberPojo> pojos = query.getDataIntegrationMemberPojoList();
            // Old format: no pojo list but a memberIds list; each id becomes an entry with scope
            // ONLY.
            if (pojos == null && query.getMemberIds() != null) {
                pojos = new ArrayList<>(query.getMemberIds().size());
                for (Long memberId : query.getMemberIds()) {
                    DataIntegrationMemberPojo pojo = new DataIntegrationMemberPojo();
                    pojo.setMemberIdLong(memberId);
                    pojo.setScopeString(String.valueOf(RangeEnum.ONLY.getIndex()));
                    pojos.add(pojo);
                }
            }
            // refreshed stays null when there was neither list; the query is still kept, and
            // getParamMap skips it.
            List<DataIntegrationMemberPojo> refreshed = null;
            if (pojos != null) {
                refreshed = new ArrayList<>(pojos.size());
                for (DataIntegrationMemberPojo pojo : pojos) {
                    Member member = null;
                    // The id is tried first, with null and zero counting as absent, then the
                    // number. A member whose number changed is found by id; one recreated under
                    // the same number is found by number.
                    if (pojo.getMemberIdLong() != null && pojo.getMemberIdLong() != 0L) {
                        member = dimension.getMember(viewId, pojo.getMemberIdLong());
                    }
                    if (member == null && StringUtils.isNotBlank(pojo.getMemberNumberString())) {
                        member = dimension.getMember(viewId, pojo.getMemberNumberString());
                    }
                    // Members found neither way are treated as deleted and left out.
                    if (member == null) {
                        continue;
                    }
                    // The pojo is updated in place with the current id and number, which also
                    // changes the list the caller passed in.
                    pojo.setMemberIdLong(member.getId());
                    pojo.setMemberNumberString(member.getNumber());
                    pojo.setDimensionNumberString(dimNumber);
                    if (StringUtils.isBlank(pojo.getScopeString())) {
                        pojo.setScopeString(String.valueOf(RangeEnum.ONLY.getIndex()));
                    }
                    refreshed.add(pojo);
                }
            }
            query.setDimNumber(dimNumber);
            query.setDataIntegrationMemberPojoList(refreshed);
            result.add(query);
        }
        return result;
    }

    /**
     * Tries an exact lookup first, then a case-insensitive scan of all dimensions; returns null
     * when neither matches.
     */
    private static Dimension findDimension(IModelCacheHelper modelCache, String dimNumber) {
        Dimension dimension = modelCache.getDimension(dimNumber);
        if (dimension != null) {
            return dimension;
        }
        for (Dimension dim : modelCache.getDimensionList()) {
            if (dim.getNumber().equalsIgnoreCase(dimNumber)) {
                return dim;
            }
        }
        return null;
    }

    /**
     * Falls back to the field name when the target object has no such field.
     */
    private static String label(Map<String, DynamicObject> props, String field) {
        DynamicObject prop = props.get(field);
        return prop == null ? field : prop.getString("prop_label");
    }

    /**
     * Keys match the field names of an integration object's field entries, because saveSchema
     * writes each key into an entry as is.
     */
    private static Map<String, Object> prop(String name, String label, String dataType, boolean primaryKey) {
        Map<String, Object> prop = new HashMap<>(8);
        prop.put("prop_name", name);
        prop.put("prop_label", label);
        prop.put("data_type", dataType);
        prop.put("is_primary_key", primaryKey);
        return prop;
    }

    private static List<Map<String, Object>> readProps(DynamicObjectCollection col) {
        List<Map<String, Object>> props = new ArrayList<>(col.size());
        for (DynamicObject p : col) {
            props.add(prop(p.getString("prop_name"), p.getString("prop_label"), p.getString("data_type"), p.getBoolean("is_primary_key")));
        }
        return props;
    }

    /** 重建中间表：每个字段一列（按文本存放，转换在映射时做）。 */
    private static void buildStagingTable(String tableName, Collection<Map<String, Object>> props) {
        // An empty field list fails before anything is dropped, so an existing table stays as it
        // was.
        if (props.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("集成对象没有字段。", "DataIntegrationService_3", EB_BUSINESS));
        }
        DBRoute route = DBRoute.of("epm");
        // Dropping discards staged rows; the table is rebuilt from the current field list.
        if (DB.exitsTable(route, tableName)) {
            DB.execute(route, "drop table " + tableName);
        }
        StringBuilder ddl = new StringBuilder("create table ").append(tableName).append(" (");
        boolean first = true;
        for (Map<String, Object> prop : props) {
            String column = (String) prop.get("prop_name");
            // Each name is concatenated into the DDL, so it must be a plain identifier; otherwise
            // the call aborts with that name after any old table was already dropped.
            if (!column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new KDBizException(ResManager.loadResFormat("字段名不合法：%1", "DataIntegrationService_4", EB_BUSINESS, column));
            }
            // Every column is varchar(255) whatever its data_type; fields fa,fb on plan 7 give
            // create table t_eb_di_7 (fa varchar(255), fb varchar(255)).
            ddl.append(first ? "" : ", ").append(column).append(" varchar(255)");
            first = false;
        }
        ddl.append(")");
        DB.execute(route, ddl.toString());
    }

    /** 按编码（中间表名）新建或更新集成对象。 */
    private static DynamicObject saveSchema(String number, String name, Long groupId, List<Map<String, Object>> props) {
        // The first query only finds the id; the full object is then loaded so its field entries
        // can be edited.
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(SCHEMA, "id", new QFilter[]{new QFilter("number", "=", number)});
        if (schema == null) {
            schema = BusinessDataServiceHelper.newDynamicObject(SCHEMA);
            schema.set("number", number);
        } else {
            schema = BusinessDataServiceHelper.loadSingle(schema.getLong("id"), SCHEMA);
        }
        schema.set("name", name);
        schema.set("type", "TABLE");
        // A null group id leaves the object without a data source.
        schema.set("group", groupId == null ? null : BusinessDataServiceHelper.loadSingle(groupId, "isc_data_source"));
        DynamicObjectCollection entries = schema.getDynamicObjectCollection(PROPS);
        // Clearing and refilling makes the entries match props exactly, so fields no longer
        // present disappear.
        entries.clear();
        for (Map<String, Object> prop : props) {
            DynamicObject entry = entries.addNew();
            for (Map.Entry<String, Object> value : prop.entrySet()) {
                entry.set(value.getKey(), value.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{schema});
        return schema;
    }

    /**
     * 按编码新建或更新源到目标的复制方案（源字段按序映射到目标字段）及其启动方案，返回启动方案。
     * @param callback 复制完成后集成云回调的服务（类名.方法名），没有时为 null
     */
    private static DynamicObject saveCopyAndTrigger(String number, DynamicObject srcObj, DynamicObject tarObj, List<Map<String, Object>> props,
                                                    List<Map<String, Object>> targetProps, String callback) {
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(DATA_COPY, "id", new QFilter[]{new QFilter("number", "=", number)});
        // Same lookup by number as saveSchema: an existing copy plan is loaded in full and
        // updated, otherwise a new one is made.
        copy = copy == null ? BusinessDataServiceHelper.newDynamicObject(DATA_COPY) : BusinessDataServiceHelper.loadSingle(copy.getLong("id"), DATA_COPY);
        copy.set("number", number);
        copy.set("name", number);
        copy.set("source_schema", srcObj);
        copy.set("target_schema", tarObj);
        DynamicObjectCollection mappings = copy.getDynamicObjectCollection("field_entries");
        mappings.clear();
        // Mappings pair by position, so targetProps needs at least as many entries as props.
        for (int i = 0; i < props.size(); i++) {
            DynamicObject mapping = mappings.addNew();
            mapping.set("source_column", props.get(i).get("prop_name"));
            mapping.set("target_column", targetProps.get(i).get("prop_name"));
        }
        copy.getDynamicObjectCollection("param_entries");
        copy.getDynamicObjectCollection("filter_entries");
        SaveServiceHelper.save(new DynamicObject[]{copy});

        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(TRIGGER, "id", new QFilter[]{new QFilter("number", "=", number)});
        trigger = trigger == null ? BusinessDataServiceHelper.newDynamicObject(TRIGGER) : BusinessDataServiceHelper.loadSingle(trigger.getLong("id"), TRIGGER);
        trigger.set("number", number);
        trigger.set("name", number);
        trigger.set("data_copy", copy);
        // A null callback clears any callback stored on an existing trigger of this number.
        trigger.set("callback", callback);
        SaveServiceHelper.save(new DynamicObject[]{trigger});
        return trigger;
    }
}
