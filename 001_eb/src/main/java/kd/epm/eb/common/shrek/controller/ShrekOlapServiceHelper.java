package kd.epm.eb.common.shrek.controller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * Reads and writes the cube data of a model on the host's OLAP server, and keeps the cubes'
 * structure (the dimensions each cube is built with). A model's data is kept in one cube named by
 * the model's cube number, whatever dataset it belongs to; the same cube the report requests of
 * {@code kd.epm.eb.olap.OlapServiceCaller} read and write. Cells are keyed by member numbers, so
 * member changes need no change of the cube; removing members or dimensions removes their data.
 */
public class ShrekOlapServiceHelper {

    /** The cubes built so far: cube name to the numbers of the dimensions it is built with. */
    private static final Map<String, Set<String>> CUBES = new ConcurrentHashMap<>(16);

    private ShrekOlapServiceHelper() {
    }

    /** The OLAP server of the host is always there. */
    public static boolean isStartShrek() {
        return true;
    }

    /**
     * Whether the model's cube structure is kept up with its members and dimensions: for every
     * model in the store.
     */
    public static boolean needDMLOlap(DynamicObject model) {
        // A null model is never kept up.
        if (model == null) {
            return false;
        }
        // The primary key is used when set; otherwise the "id" field is used.
        Object id = model.getPkValue() != null ? model.getPkValue() : model.get("id");
        return id != null && QueryServiceHelper.exists("epm_model", new QFilter("id", "=", id).toArray());
    }

    /**
     * Opens a connection to the address with the user, as a check of a data source's settings: the
     * address must be an http(s) address.
     */
    public static boolean olapConnectTest(String connect, String userName, String password) {
        // Only http or https addresses are tried, and a null user name fails without opening a
        // connection.
        if (connect == null || !(connect.startsWith("http://") || connect.startsWith("https://")) || userName == null) {
            return false;
        }
        OlapConnection connection = ConnectionManager.getInstance().getConnection(connect, connect);
        try {
            // Any exception from Open still closes the connection and then propagates to the
            // caller.
            connection.Open();
            return connection.isOpen();
        } finally {
            ShrekOlapUtils.close(connection);
        }
    }

    /**
     * The name depends only on the model, so all of a model's datasets share this one cube.
     */
    static String cubeName(Model model) {
        return model.getCubeNumber();
    }

    static OlapConnection connection(String cubeName) {
        return ConnectionManager.getInstance().getConnection(cubeName, cubeName);
    }

    /** A new (not opened) connection to the cube of the model's dataset. */
    public static OlapConnection getConnection(Model model, Dataset dataset) {
        // The dataset plays no part in the name: every dataset of the model gets the same cube.
        return connection(cubeName(model));
    }

    /* ---------------------------------------- structure ---------------------------------------- */

    public static boolean existCube(Model model, Dataset dataset) {
        // The registry lives in this JVM only and is empty after a restart, so on a miss the cube
        // counts as existing only if it holds a non-null cell.
        return CUBES.containsKey(cubeName(model)) || !rows(cubeName(model), allDimensions(model, dataset), null, true).isEmpty();
    }

    /** Builds the dataset's cube with the dataset's dimensions. */
    public static void createCube(Model model, Dataset dataset, IModelCacheHelper modelCache, ShrekConfig config) {
        // Replaces any recorded dimension set for the cube and keeps the dimensions in order.
        CUBES.put(cubeName(model), new LinkedHashSet<>(Arrays.asList(datasetDimensions(model, dataset, modelCache))));
    }

    /** Brings the cube's dimensions up to the dataset's. */
    public static void updateCube(Model model, Dataset dataset, IModelCacheHelper modelCache, ShrekConfig config) {
        // Only adds dimensions to the recorded set; dimensions recorded earlier are never removed
        // here.
        CUBES.computeIfAbsent(cubeName(model), k -> new LinkedHashSet<>()).addAll(Arrays.asList(datasetDimensions(model, dataset, modelCache)));
    }

    /** Drops the cubes of the datasets with all their data. */
    public static void dropCube(Model model, List<Dataset> datasets) {
        // An empty range adds no filter, so every non-null cell is deleted. Each pass also covers
        // the model's dimension list, so the whole shared cube is cleared. Only then is the
        // registry entry dropped.
        for (Dataset dataset : datasets) {
            delete(model, dataset, Collections.emptyMap());
        }
        CUBES.remove(cubeName(model));
    }

    /** Adds the dimension to the cubes of the datasets (its members need no change of a cube). */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber, ShrekConfig config) {
        // With null or empty datasets, nothing is recorded.
        if (datasets != null && !datasets.isEmpty()) {
            CUBES.computeIfAbsent(cubeName(model), k -> new LinkedHashSet<>()).add(dimNumber);
        }
    }

    /**
     * Only makes sure the dimension is recorded; cells are keyed by member number, so adding
     * members needs no change to the cube.
     */
    public static void addCubeMembers(Model model, List<Dataset> datasets, String dimNumber, Collection<? extends Member> members, ShrekConfig config) {
        updateDimension(model, datasets, dimNumber, config);
    }

    public static void updateCubeMember(Model model, List<Dataset> datasets, String dimNumber, Member member, ShrekConfig config) {
        updateDimension(model, datasets, dimNumber, config);
    }

    public static void updateCubeMember(Model model, Dataset dataset, String dimNumber, Member member, ShrekConfig config) {
        updateCubeMember(model, Collections.singletonList(dataset), dimNumber, member, config);
    }

    /** Removes the members from the cubes of the datasets: their data is deleted. */
    public static void dropCubeMembers(Model model, List<Dataset> datasets, String dimNumber, Collection<String> memberNumbers) {
        // Null or empty member numbers delete nothing. A copy into a set removes duplicates before
        // the filter is built.
        if (memberNumbers == null || memberNumbers.isEmpty()) {
            return;
        }
        for (Dataset dataset : datasets) {
            delete(model, dataset, Collections.singletonMap(dimNumber, new LinkedHashSet<>(memberNumbers)));
        }
    }

    /** Removes the dimension from the dataset's cube with the data kept under it. */
    public static void dropCubeDimension(Model model, Dataset dataset, String dimNumber) {
        Set<String> dims = CUBES.get(cubeName(model));
        // Every stored dimension list that contains the dimension is cleared in full (a null range
        // means no filter). The dimension is then removed from the record, if it was recorded.
        for (String[] dimensions : dimensionSets(model, dataset)) {
            if (Arrays.asList(dimensions).contains(dimNumber)) {
                deleteRows(cubeName(model), dimensions, null);
            }
        }
        if (dims != null) {
            dims.remove(dimNumber);
        }
    }

    /** Removes the dimensions set on the dataset from its cube. */
    public static void dropCubeDimensions(Model model, Dataset dataset) {
        // After the first dimension, the lists are usually already empty; later passes find no
        // rows and return early.
        for (Dimension dimension : dataset.getDimensions()) {
            dropCubeDimension(model, dataset, dimension.getNumber());
        }
    }

    /**
     * A detail member of an EB model that got children holds no data of its own any more: its
     * stored values are deleted.
     */
    public static void clearParentDataNullForEb(Long parentId, String memberEntity) {
        // Null arguments do nothing.
        if (parentId == null || memberEntity == null) {
            return;
        }
        DynamicObject parent = QueryServiceHelper.queryOne(memberEntity, "id,number,model.id,dimension.number",
                new QFilter("id", "=", parentId).toArray());
        if (parent == null) {
            return;
        }
        // The model is taken from the member's own row.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(parent.getLong("model.id"));
        Model model = modelCache.getModelobj();
        // Only EB models are cleared: BGMD models store every member, parents included.
        if (model == null || !model.isModelByEB()) {
            return;
        }
        // Deletes every cell whose member in the parent's dimension is the parent's number.
        delete(model, new Dataset(model.getId(), model.getNumber()),
                Collections.singletonMap(parent.getString("dimension.number"), Collections.singleton(parent.getString("number"))));
    }

    /* ------------------------------------------ data ------------------------------------------- */

    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo queryInfo, LogStats stats) {
        // Mutates queryInfo. Adding the money measure when none is given means each row starts
        // with a value.
        if (queryInfo.getMeasures() == null || queryInfo.getMeasures().isEmpty()) {
            queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        }
        // All rows are read into memory, and the connection is closed before the reader is
        // returned.
        List<Object[]> rows = select(cubeName(model), queryInfo);
        if (stats != null) {
            stats.add("olap-query:" + cubeName(model) + ",rows=" + rows.size());
        }
        return new ShrekOlapReader(rows);
    }

    /** As {@link #queryReader}; the cube has no dynamically calculated members to leave out. */
    public static ShrekOlapReader queryReaderByExcludeDynamicCalc(Model model, Dataset dataset, SelectCommandInfo queryInfo, LogStats stats) {
        return queryReader(model, dataset, queryInfo, stats);
    }

    /** A save replacing the values of the cells (member numbers in the order of dimensionNums). */
    public static IShrekSave saveData(Model model, Dataset dataset, String[] dimensionNums, Map<String, String> idCodes) {
        // Writes go to the model's cube whatever the dataset. Nothing is written until close.
        return new ShrekSave(cubeName(model), dimensionNums, false, idCodes);
    }

    /** A save adding the values to the cells. */
    public static IShrekSave saveDataByIncrement(Model model, Dataset dataset, String[] dimensionNums, Map<String, String> idCodes) {
        // Each value is added to the cell's stored value instead of replacing it.
        return new ShrekSave(cubeName(model), dimensionNums, true, idCodes);
    }

    public static IShrekSave saveDataByIncrement(Model model, String[] dimensionNums, Map<String, String> idCodes) {
        // A null dataset is enough here, since the cube is chosen by model only.
        return saveDataByIncrement(model, null, dimensionNums, idCodes);
    }

    /**
     * Deletes the dataset's data within the members of the dimensions (all members of a dimension
     * not in the map) and of the metric.
     */
    public static void deleteData(Long modelId, Long datasetId, Map<String, Set<String>> memberMap, String metricNumber) {
        deleteData(modelId, datasetId, memberMap, SysDimensionEnum.Metric.getNumber(), metricNumber);
    }

    /** Deletes the dataset's data within the members of the map and the member of the dimension. */
    public static void deleteData(Long modelId, Long datasetId, Map<String, Set<String>> memberMap, String dimNumber, String memberNumber) {
        // An unknown model deletes nothing.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Model model = modelCache.getModelobj();
        if (model == null) {
            return;
        }
        // The map is copied, so the caller's map is left unchanged; a null map means all members
        // of every dimension.
        Map<String, Set<String>> range = new LinkedHashMap<>(memberMap == null ? Collections.emptyMap() : memberMap);
        if (dimNumber != null && memberNumber != null) {
            // This entry overrides any map entry for the same dimension. For example,
            // {Entity:[E1,E2]} with Metric M1 gives {Entity:[E1,E2], Metric:[M1]}.
            range.put(dimNumber, Collections.singleton(memberNumber));
        }
        // Only the id is read from this dataset; a null datasetId leaves only the model's
        // dimension list.
        Dataset dataset = new Dataset(datasetId, null);
        delete(model, dataset, range);
    }

    /** The members of the dimension (of those given) that hold data in a cube of the datasets (leaves: a parent holds none of its own). */
    public static Set<String> getExistDataMember(Model model, List<Dataset> datasets, String dimNumber, Collection<String> memberNumbers) {
        return existDataMembers(model, datasets, dimNumber, memberNumbers, false);
    }

    /** As {@link #getExistDataMember}, not counting zeros as data when ignoreZero. */
    public static Set<String> getExistDataMemberByNotNull(Model model, List<Dataset> datasets, String dimNumber, Collection<String> memberNumbers, boolean ignoreZero) {
        return existDataMembers(model, datasets, dimNumber, memberNumbers, ignoreZero);
    }

    public static boolean existCubeData(Model model, List<Dataset> datasets, String dimNumber, Collection<String> memberNumbers) {
        return !getExistDataMember(model, datasets, dimNumber, memberNumbers).isEmpty();
    }

    private static Set<String> existDataMembers(Model model, List<Dataset> datasets, String dimNumber, Collection<String> memberNumbers, boolean ignoreZero) {
        Set<String> found = new LinkedHashSet<>(16);
        // Null or empty inputs give an empty set without running a query.
        if (model == null || datasets == null || datasets.isEmpty() || memberNumbers == null || memberNumbers.isEmpty()) {
            return found;
        }
        // One dimension and one measure, so each row has two columns: row[0] is the value and
        // row[1] is the member number.
        SelectCommandInfo info = new SelectCommandInfo();
        info.addDims(dimNumber);
        info.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // Duplicates are removed while the caller's order is kept.
        info.addFilter(dimNumber, new ArrayList<>(new LinkedHashSet<>(memberNumbers)));
        info.setExcludeNull(true);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        for (Object[] row : select(cubeName(model), info)) {
            // A member not found in the cache is counted as data, not skipped.
            Member member = modelCache.getMember(dimNumber, String.valueOf(row[1]));
            // a parent member's row is its leaves' total: the data is the leaves'
            if (row[0] == null || ignoreZero && isZero(row[0]) || member != null && !member.isLeaf()) {
                continue;
            }
            // A member reported by several rows is added only once.
            found.add(String.valueOf(row[1]));
        }
        return found;
    }

    /**
     * A non-numeric value counts as non-zero, and so as data. For example, "0.00" is zero and
     * "abc" is not.
     */
    private static boolean isZero(Object value) {
        try {
            return new BigDecimal(value.toString()).signum() == 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /* ----------------------------------------- helpers ----------------------------------------- */

    static List<Object[]> select(String cubeName, SelectCommandInfo info) {
        List<Object[]> rows = new ArrayList<>(16);
        OlapConnection connection = connection(cubeName);
        OlapDataReader reader = null;
        try {
            connection.Open();
            reader = new OlapCommand(connection, info).ExecuteReader();
            // Each row holds the measures first, then the dimensions. For example, 3 dimensions
            // and 1 measure give 4 columns.
            int width = info.getDimensions().size() + info.getMeasures().size();
            while (reader.next()) {
                Object[] values = new Object[width];
                reader.getValues(values);
                rows.add(values);
            }
        } finally {
            // The reader is closed before its connection, even when Open or the query throws.
            ShrekOlapUtils.close(reader);
            ShrekOlapUtils.close(connection);
        }
        return rows;
    }

    private static List<Object[]> rows(String cubeName, String[] dims, Map<String, Set<String>> range, boolean excludeNull) {
        // An empty dimension list returns no rows without running a query.
        if (dims.length == 0) {
            return Collections.emptyList();
        }
        SelectCommandInfo info = new SelectCommandInfo();
        info.addDims(dims);
        info.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        if (range != null) {
            range.forEach((dim, members) -> {
                // A null or empty member set adds no filter, so it means all members of that
                // dimension, not none.
                if (members != null && !members.isEmpty()) {
                    info.addFilter(dim, new ArrayList<>(members));
                }
            });
        }
        info.setExcludeNull(excludeNull);
        return select(cubeName, info);
    }

    /** Deletes the cells of the range (stored under the dataset's or the model's dimensions). */
    private static void delete(Model model, Dataset dataset, Map<String, Set<String>> range) {
        // The same range is deleted under each dimension list: the dataset's first, then the
        // model's when it differs.
        for (String[] dims : dimensionSets(model, dataset)) {
            deleteRows(cubeName(model), dims, range);
        }
    }

    private static void deleteRows(String cubeName, String[] dims, Map<String, Set<String>> range) {
        // Only non-null cells are read, so only those are rewritten.
        List<Object[]> rows = rows(cubeName, dims, range, true);
        if (rows.isEmpty()) {
            return;
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        OlapConnection connection = connection(cubeName);
        try {
            connection.Open();
            OlapDataWriter writer = new OlapCommand(connection, info).CreateWriter();
            for (Object[] row : rows) {
                // Column 0 is the money measure; writing null there with the same member numbers
                // clears the cell.
                row[0] = null;
                writer.setValues(row);
            }
            // The writes are flushed before the connection is closed.
            writer.flush();
        } finally {
            ShrekOlapUtils.close(connection);
        }
    }

    /** The dimension lists the cells of the dataset are stored under: the dataset's, and the model's. */
    private static List<String[]> dimensionSets(Model model, Dataset dataset) {
        List<String[]> sets = new ArrayList<>(2);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        // A null dataset or dataset id leaves only the model's dimension list.
        String[] datasetDims = dataset == null || dataset.getId() == null ? new String[0] : modelCache.getDimensionNums(dataset.getId());
        if (datasetDims != null && datasetDims.length > 0) {
            sets.add(datasetDims);
        }
        String[] modelDims = modelCache.getDimensionNums();
        // The comparison is order-sensitive. For example, dataset [A,B] with model [A,B] gives one
        // list, but model [B,A] or [A,B,C] gives two.
        if (modelDims != null && modelDims.length > 0 && (sets.isEmpty() || !Arrays.equals(modelDims, sets.get(0)))) {
            sets.add(modelDims);
        }
        return sets;
    }

    private static String[] allDimensions(Model model, Dataset dataset) {
        List<String[]> sets = dimensionSets(model, dataset);
        // The dataset's list when it has one, otherwise the model's.
        return sets.isEmpty() ? new String[0] : sets.get(0);
    }

    private static String[] datasetDimensions(Model model, Dataset dataset, IModelCacheHelper modelCache) {
        IModelCacheHelper cache = modelCache != null ? modelCache : ModelCacheContext.getOrCreate(model.getId());
        String[] dims = dataset == null || dataset.getId() == null ? null : cache.getDimensionNums(dataset.getId());
        // A dataset with no dimensions of its own falls back to the model's dimensions.
        return dims == null || dims.length == 0 ? cache.getDimensionNums() : dims;
    }
}
