package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;

/**
 * Look-ups on the datasets of a model (eb_dataset): the dimensions each one holds
 * (entryentity.datasetdim; the account dimension belongs to every dataset, its members each name
 * their own dataset), the business model it sits in, and the templates built on it.
 */
public class DatasetServiceHelper {

    private static final String DATASET = "eb_dataset";
    private static final String DATASET_FIELDS = "id,number,name,model,businessmodel";
    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    // ---- static look-ups ----

    /** The dataset record (id, number, name, model, businessmodel, its dimension entries), or null. */
    public static DynamicObject loadDatasets(Long datasetId) {
        if (datasetId == null || datasetId == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne(DATASET, DATASET_FIELDS, new QFilter("id", "=", datasetId).toArray());
    }

    /** The dataset records of the ids. */
    public static DynamicObjectCollection loadDatasets(Long[] datasetIds) {
        return QueryServiceHelper.query(DATASET, DATASET_FIELDS, new QFilter("id", "in", datasetIds).toArray(), "number");
    }

    /** The datasets of the model, by number. */
    public static List<Dataset> getAllDatasets(Long modelId) {
        List<Dataset> datasets = new ArrayList<>(8);
        if (modelId == null) {
            return datasets;
        }
        for (DynamicObject row : QueryServiceHelper.query(DATASET, DATASET_FIELDS, new QFilter("model", "=", modelId).toArray(), "number")) {
            datasets.add(Dataset.of(row));
        }
        return datasets;
    }

    /**
     * The datasets of the model that hold the dimension. A model of the old application keeps its
     * data in one cube standing for the model (its id and shown number).
     */
    public static List<Dataset> getDatasets(DynamicObject model, String dimNumber) {
        List<Dataset> datasets = new ArrayList<>(8);
        if (model == null) {
            return datasets;
        }
        Long modelId = model.getLong("id");
        if (isOldAppModel(model)) {
            datasets.add(new Dataset(modelId, model.getString("shownumber")));
            return datasets;
        }
        Long dimensionId = dimensionId(modelId, dimNumber);
        if (dimensionId == null) {
            return datasets;
        }
        Set<Long> ids = new LinkedHashSet<>(queryDatasetIds(modelId, dimensionId));
        for (Dataset dataset : getAllDatasets(modelId)) {
            if (ids.contains(dataset.getId())) {
                datasets.add(dataset);
            }
        }
        return datasets;
    }

    /** The datasets of the model whose business model uses the view (of any dimension). */
    public static List<Dataset> getDatasets(DynamicObject model, Long viewId) {
        List<Dataset> datasets = new ArrayList<>(8);
        if (model == null || viewId == null) {
            return datasets;
        }
        Long modelId = model.getLong("id");
        if (isOldAppModel(model)) {
            datasets.add(new Dataset(modelId, model.getString("shownumber")));
            return datasets;
        }
        Set<Long> busModelIds = new LinkedHashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("viewentry.view", "=", viewId)})) {
            busModelIds.add(row.getLong("id"));
        }
        for (Dataset dataset : getAllDatasets(modelId)) {
            if (busModelIds.contains(dataset.getBusinessModelId())) {
                datasets.add(dataset);
            }
        }
        return datasets;
    }

    /** The datasets whose cube members of the dimension go when members are deleted: those that hold it. */
    public static List<Dataset> getDatasetsForDelete(DynamicObject model, String dimNumber) {
        return getDatasets(model, dimNumber);
    }

    /** The ids of the model's datasets holding the dimension; every dataset holds the account dimension. */
    public static List<Long> queryDatasetIds(Long modelId, Long dimensionId) {
        List<Long> ids = new ArrayList<>(8);
        if (modelId == null) {
            return ids;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        if (dimensionId != null && !isAccountDimension(dimensionId)) {
            filter.and(new QFilter("entryentity.datasetdim", "=", dimensionId));
        }
        for (DynamicObject row : QueryServiceHelper.query(DATASET, "id", filter.toArray(), "number")) {
            Long id = row.getLong("id");
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The business model the dataset sits in, or null. */
    public static Long getBusModelIdByDataset(Long datasetId) {
        DynamicObject row = loadDatasets(datasetId);
        if (row == null || row.get("businessmodel") == null) {
            return null;
        }
        return IDUtils.toLong(row.get("businessmodel"));
    }

    /** The view the business model uses for the dimension, or null when it uses none. */
    public static Long getViewIdByBusModelIdOfDim(Long busModelId, String dimNumber) {
        if (busModelId == null || dimNumber == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("eb_businessmodel", "viewentry.view",
                new QFilter[]{new QFilter("id", "=", busModelId), new QFilter("viewentry.dimension.number", "=", dimNumber)});
        if (row == null || row.get("viewentry.view") == null) {
            return null;
        }
        Long viewId = IDUtils.toLong(row.get("viewentry.view"));
        return viewId == 0L ? null : viewId;
    }

    // ---- instance look-ups ----

    public Dataset getDataSet(Long datasetId) {
        return Dataset.of(loadDatasets(datasetId));
    }

    public Long getBizModelIdByDataSetId(Long datasetId) {
        return getBusModelIdByDataset(datasetId);
    }

    public Long queryBizmodelByDatasetId(Long datasetId) {
        return getBusModelIdByDataset(datasetId);
    }

    /** The ids of the datasets of the business model. */
    public List<Long> getDataSetIdByBizModelId(Long bizModelId) {
        List<Long> ids = new ArrayList<>(8);
        if (bizModelId == null) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query(DATASET, "id", new QFilter("businessmodel", "=", bizModelId).toArray(), "number")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The templates (eb_templateentity, with their dataset) built on the datasets. */
    public List<DynamicObject> getTemplate(Collection<Long> datasetIds) {
        List<DynamicObject> templates = new ArrayList<>(16);
        if (datasetIds == null || datasetIds.isEmpty()) {
            return templates;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("eb_templateentity", "id,number,name,model,dataset,data",
                new QFilter("dataset", "in", datasetIds).toArray());
        for (DynamicObject row : rows) {
            templates.add(row);
        }
        return templates;
    }

    public List<DynamicObject> getTemplateByIds(Collection<Long> templateIds) {
        List<DynamicObject> templates = new ArrayList<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return templates;
        }
        for (DynamicObject row : BusinessDataServiceHelper.load("eb_templateentity", "id,number,name,model,dataset,data",
                new QFilter("id", "in", templateIds).toArray())) {
            templates.add(row);
        }
        return templates;
    }

    /**
     * The dimensions of the dataset with the view its business model uses for each, the account
     * dimension included.
     */
    public List<Dimension> listDimensionByDatasetId(Long datasetId) {
        List<Dimension> dimensions = listDimensionByDatasetId_Exec(datasetId);
        DynamicObject row = loadDatasets(datasetId);
        if (row == null) {
            return dimensions;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(IDUtils.toLong(row.get("model")));
        kd.epm.eb.common.cache.impl.Dimension account = cache.getDimension(SysDimensionEnum.Account.getNumber());
        if (account != null && dimensions.stream().noneMatch(d -> account.getId().equals(d.getId()))) {
            Dimension dimension = Dimension.loadFormCache(account);
            dimension.setViewId(cache.getViewByDataSetAndDimNumber(datasetId, dimension.getNumber()));
            dimensions.add(dimension);
        }
        return dimensions;
    }

    /** The dimensions the dataset lists itself (the account dimension left out), in the model's order. */
    public List<Dimension> listDimensionByDatasetId_Exec(Long datasetId) {
        List<Dimension> dimensions = new ArrayList<>(16);
        DynamicObject row = loadDatasets(datasetId);
        if (row == null) {
            return dimensions;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(IDUtils.toLong(row.get("model")));
        Map<String, Long> views = cache.getViewsByDataSet(datasetId);
        Set<Long> dimIds = new LinkedHashSet<>(16);
        for (DynamicObject entry : QueryServiceHelper.query(DATASET, "entryentity.datasetdim", new QFilter("id", "=", datasetId).toArray())) {
            Object dim = entry.get("entryentity.datasetdim");
            if (dim != null) {
                dimIds.add(IDUtils.toLong(dim));
            }
        }
        for (kd.epm.eb.common.cache.impl.Dimension cached : cache.getDimensionList()) {
            if (dimIds.contains(cached.getId()) && !SysDimensionEnum.Account.getNumber().equals(cached.getNumber())) {
                Dimension dimension = Dimension.loadFormCache(cached);
                dimension.setViewId(views.get(cached.getNumber()));
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    /** The dimensions of the business model (those it names a view for), with their views. */
    public List<Dimension> listDimensionBybizmodelId(Long bizModelId) {
        List<Dimension> dimensions = new ArrayList<>(16);
        DynamicObject biz = bizModelId == null ? null
                : QueryServiceHelper.queryOne("eb_businessmodel", "id,model", new QFilter("id", "=", bizModelId).toArray());
        if (biz == null) {
            return dimensions;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(IDUtils.toLong(biz.get("model")));
        Map<String, Long> views = cache.getViewsByBusModel(bizModelId);
        for (kd.epm.eb.common.cache.impl.Dimension cached : cache.getDimensionListByBusModel(bizModelId)) {
            Dimension dimension = Dimension.loadFormCache(cached);
            dimension.setViewId(views.get(cached.getNumber()));
            dimensions.add(dimension);
        }
        return dimensions;
    }

    /** The account members that belong to the datasets. */
    public List<Member> listAccountByDatasetId(List<Long> datasetIds) {
        List<Member> accounts = new ArrayList<>(64);
        if (datasetIds == null || datasetIds.isEmpty()) {
            return accounts;
        }
        Set<Long> modelIds = new LinkedHashSet<>(2);
        for (DynamicObject row : loadDatasets(datasetIds.toArray(new Long[0]))) {
            modelIds.add(IDUtils.toLong(row.get("model")));
        }
        for (Long modelId : modelIds) {
            for (Member member : ModelCacheContext.getOrCreate(modelId).getMembers(SysDimensionEnum.Account.getNumber())) {
                if (datasetIds.contains(member.getDatasetId())) {
                    accounts.add(member);
                }
            }
        }
        accounts.sort(Comparator.comparing(Member::getLongNumber, Comparator.nullsLast(Comparator.naturalOrder())));
        return accounts;
    }

    /** The dimensions of the dataset the account member belongs to. */
    public List<Dimension> listDimensionByAccountId(Long accountId, Long modelId) {
        Member account = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.Account.getNumber(), accountId);
        if (account == null || account.getDatasetId() == null || account.getDatasetId() == 0L) {
            return new ArrayList<>(0);
        }
        return listDimensionByDatasetId(account.getDatasetId());
    }

    /** The dataset the account member belongs to, or null. */
    public Dataset queryDataSetByAccountId(Long accountId) {
        DynamicObject account = accountId == null ? null : QueryServiceHelper.queryOne(SysDimensionEnum.Account.getMemberTreemodel(),
                "dataset", new QFilter("id", "=", accountId).toArray());
        if (account == null || account.get("dataset") == null) {
            return null;
        }
        return Dataset.of(loadDatasets(IDUtils.toLong(account.get("dataset"))));
    }

    // ---- helpers ----

    private static boolean isOldAppModel(DynamicObject model) {
        return model.containsProperty("reporttype") && ApplicationTypeEnum.isEB(model.getString("reporttype"));
    }

    private static Long dimensionId(Long modelId, String dimNumber) {
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        return dim == null ? null : dim.getLong("id");
    }

    private static boolean isAccountDimension(Long dimensionId) {
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "number", new QFilter("id", "=", dimensionId).toArray());
        return dim != null && SysDimensionEnum.Account.getNumber().equals(dim.getString("number"));
    }
}
