/*
 * Fills one reference field on per-model rows of an entity: for each model being upgraded, rows
 * whose field is empty get the object that the supplied getter takes from the model context.
 * backData copies the physical rows of those models to the backup table. execute loads the rows,
 * fills them and saves them. rollBack deletes the rows and restores them from the backup.
 * Subclasses only pass the entity, table, field and getter.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * 按模型登记的记录挂到模型默认对象上的升级：待升级模型中该字段为空的记录取模型的默认对象（如默认数据集、默认业务模型）。
 * 升级前按模型备份，回滚时从备份恢复。
 */
public abstract class ModelDefaultUpgradesTask extends AbstractUpgradesTask {

    private final String meta;
    private final String table;
    private final String field;
    /**
     * Maps a model context to its default object; a null result means the rows of that model are
     * skipped.
     */
    private final Function<ModelContext, BasedataPojo> modelDefault;

    protected ModelDefaultUpgradesTask(String meta, String table, String field, Function<ModelContext, BasedataPojo> modelDefault) {
        this.meta = meta;
        this.table = table;
        this.field = field;
        this.modelDefault = modelDefault;
    }

    @Override
    public void backData() {
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();
        // Backup and rollback filter on the physical column fmodelid, while execute filters
        // through the ORM property model.
        UpgradesTaskUtil.getInstance().backupsData(table, new QFilter("fmodelid", "in", toUpModelIds).toString());
    }

    @Override
    public void execute() {
        String name = getClass().getSimpleName();
        UpgradesContext context = getGlobalContext();
        DynamicObject[] rows = BusinessDataServiceHelper.load(meta, "id,model," + field,
                new QFilter("model", "in", context.getToUpModelIds()).toArray());
        addLogInfo(name + ".rows.size:" + rows.length);
        List<DynamicObject> toSave = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            // Rows that already have a value are left as they are, so a rerun only touches rows
            // that are still empty.
            if (row.getDynamicObject(field) != null) {
                continue;
            }
            ModelContext modelContext = context.getModelInfo(row.getLong("model.id"));
            // A model with no context or no default is logged as "ClassName.noDefault:<id>;" and
            // its rows stay empty.
            BasedataPojo defaultObj = modelContext == null ? null : modelDefault.apply(modelContext);
            if (defaultObj == null) {
                addLogInfo(name + ".noDefault:" + row.getLong("model.id") + ";");
                continue;
            }
            // The reference is set by id through the "_id" property; field "dataset" sets
            // "dataset_id".
            row.set(field + "_id", defaultObj.getId());
            toSave.add(row);
        }
        addLogInfo(name + ".saved.size:" + toSave.size());
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void rollBack() {
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        instance.rollDataFromBak(table, new QFilter("fmodelid", "in", toUpModelIds).toString());
        // The restore is plain SQL and does not go through the ORM, so the entity's cached data is
        // cleared afterwards.
        instance.clearDataEntityCache(meta);
    }

    @Override
    public void release() {
    }

    @Override
    public void loadData() {
    }
}
