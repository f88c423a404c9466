/*
 * Moves data-lock records from the old eb_datalock entity into bgmd_datalock for the models listed
 * in the global upgrade context. backData copies the old table rows of those models to a backup.
 * execute reads the old locks and builds new rows per lock, remapping year, period and business
 * model through each model's ModelContext. It saves them, stores the old rows on each
 * ModelContext, and deletes them from the old table. rollBack deletes the new rows for the same
 * models, restores the old table from the backup and clears the new entity's cache, so it depends
 * on backData having run first.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.DelRefKeyEnum;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.DataLockUpgradesUtil;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;

import org.apache.commons.collections4.CollectionUtils;

public class DataLockUpgradesTask extends AbstractUpgradesTask {

    /**
     * Entity names go to ORM queries, saves and cache clearing; the table names go to the
     * table-level backup, restore and delete helpers, whose filters use the column name fmodelid
     * rather than the field name model.
     */
    private static final String OldMeta = "eb_datalock";
    private static final String NewMeta = "bgmd_datalock";
    private static final String Old_Table = "t_eb_datalock";
    private static final String New_Table = "t_bgmd_datalock";

    private static final Log log = LogFactory.getLog(DataLockUpgradesTask.class);

    @Override
    public void backData() {
        final List<Long> toUpModelIds = this.getGlobalContext().getToUpModelIds();

        final UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();

        // This backup is the only source rollBack restores from, since execute deletes these same
        // rows from the old table.
        instance.backupsDataByIds(Old_Table, toUpModelIds, "fmodelid");

    }

    @Override
    public void execute() {

        final UpgradesContext context = getGlobalContext();

        final List<Long> toUpModelIds = context.getToUpModelIds();

        // Only the fields read in packageNewDataLockObjects are fetched; currency and version
        // numbers are loaded but not used below.
        final DynamicObjectCollection oldDataLockObjects = QueryServiceHelper.query(OldMeta, "model.id,year.id,currency.id,currency.number,version.id,version.number,entity.number,periodbinary",
                new QFilter("model", "in", toUpModelIds).toArray());

        this.addLogInfo("DataLockUpgradesTask.oldDataLockObjects.size:" + oldDataLockObjects.size());

        // With no old locks the method ends here, so nothing is saved and no old-data context is
        // stored on the models.
        if(CollectionUtils.isEmpty(oldDataLockObjects)){
            return;
        }

        final List<DynamicObject> newDataLockObjects = this.packageNewDataLockObjects(oldDataLockObjects, context, toUpModelIds);

        this.addLogInfo("DataLockUpgradesTask.newDataLockObjects.size:" + newDataLockObjects.size());

        // The list can be empty even with old locks, for example when a model's DataType or
        // AuditTrail dimension has no leaf members.
        if (newDataLockObjects.size() > 0) {
            SaveServiceHelper.save(newDataLockObjects.toArray(new DynamicObject[0]));
        }


        // 删除旧数据
        this.delOldDataLockData();

    }

    @Override
    public void rollBack() {
        final UpgradesContext context = getGlobalContext();

        final List<Long> toUpModelIds = context.getToUpModelIds();

        final UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        // 还原旧数据
        final String filterParam = new QFilter("fmodelid", "in", toUpModelIds).toString();

        // 删除新数据
        this.delNewDataLockObjects(toUpModelIds);

        // Deleting the new rows before restoring the old ones leaves the models in their
        // pre-upgrade state.
        instance.reCoverFromBak(Old_Table, filterParam);

        // Clears the cached entity data so later ORM reads of bgmd_datalock do not use entries
        // from before the rollback.
        instance.clearDataEntityCache(NewMeta);

    }

    @Override
    public void release() {

    }

    @Override
    public void loadData() {

    }


    /**
     * Deletes every bgmd_datalock row whose model is in the list, whether or not this task created
     * it.
     */
    private void delNewDataLockObjects(List<Long> toUpModelIds) {

        DeleteServiceHelper.delete(NewMeta, new QFilter("model", "in", toUpModelIds).toArray());

    }

    /**
     * Builds unsaved bgmd_datalock objects in memory. Each old lock is first filled into a
     * template object, and the template is then cloned once per data-type and audit-trail leaf
     * pair.
     */
    private List<DynamicObject> packageNewDataLockObjects(DynamicObjectCollection oldDataLockObjects, UpgradesContext context, List<Long> toUpModelIds) {

        List<DynamicObject> newDataLockObjects = new ArrayList<>(10);

        final DataLockUpgradesUtil instance = DataLockUpgradesUtil.getInstance();
        // 收集各模型的数据类型与审计线索叶子成员
        final Map<Long, List<Member>> allDataTypeMembers = new HashMap<>(16);
        final Map<Long, List<Member>> allAutMembers = new HashMap<>(16);

        final Map<Long, List<DynamicObject>> oldPeriodData = new HashMap<>(16);

        // Per-model lookups are done once before the loop. Each model id needs a ModelContext with
        // DataType and AuditTrail dimensions, or this throws.
        toUpModelIds.forEach(upModelId -> {
            final ModelContext modelContext = context.getModelInfo(upModelId);

            final Model modelCache = modelContext.getModelCache();

            final Dimension dataTypeDim = modelCache.getDimension(SysDimensionEnum.DataType.getNumber());

            final List<Member> dataTypeLeafMembers = dataTypeDim.getLeafMembers();

            allDataTypeMembers.put(upModelId, dataTypeLeafMembers);

            final Dimension autDim = modelCache.getDimension(SysDimensionEnum.AuditTrail.getNumber());

            final List<Member> autLeafMembers = autDim.getLeafMembers();

            allAutMembers.put(upModelId, autLeafMembers);

            final List<DynamicObject> sortOldPeriodData = instance.getSortOldPeriodData(modelContext);

            oldPeriodData.put(upModelId,sortOldPeriodData);

        });

        this.addLogInfo("DataLockUpgradesTask.oldPeriodData:"+ SerializationUtils.toJsonString(oldPeriodData.keySet()));

        for (DynamicObject oldDataLockObject : oldDataLockObjects) {

            // 先声明出所需使用到信息
            final Long modelId = oldDataLockObject.getLong("model.id");
            final Long yearId = oldDataLockObject.getLong("year.id");
            final Long versionId = oldDataLockObject.getLong("version.id");

            final String entityNumber = oldDataLockObject.getString("entity.number");

            // The old binary period value is converted into the new integer form further down,
            // using the model's sorted old period data.
            Integer periodInteger  = oldDataLockObject.getInt("periodbinary");


            final ModelContext modelContext = context.getModelInfo(modelId);
            // 新数据
            DynamicObject dataLockObject = BusinessDataServiceHelper.newDynamicObject(NewMeta);

            dataLockObject.set("model_id", modelId);

            // Every migrated lock gets the model's default business model, because the old record
            // has no business model of its own.
            final BasedataPojo defaultBusModel = modelContext.getDefaultBusModel();

            final Long bizModelId = defaultBusModel.getId();

            dataLockObject.set("businessmodel_id", bizModelId);


            // The old year id is mapped to the new budget-period member through the model's
            // deleted-reference lookup. A missing mapping throws, which stops the whole migration
            // before anything is saved.
            final Object periodMember = modelContext.getRefDelDataObject(DelRefKeyEnum.BUDGET_PERIOD, new Long[]{yearId});

            if (periodMember == null) {

                this.addLogInfo("DataLockUpgradesTask.getYearNumber err !:"+yearId);

                throw new KDBizException("getYearNumber err !");

            }

            // A non-null result that is not a Member leaves year_id unset on the new row.
            if (periodMember instanceof Member) {
                dataLockObject.set("year_id", ((Member) periodMember).getId());

            }


            dataLockObject.set("version_id", versionId);

            // The entity is stored by its number, not by id.
            dataLockObject.set("entity", entityNumber);

            // The period integer is set on the template before cloning, so every clone of this
            // lock shares the same period.
            dataLockObject.set("periodinteger", instance.getNewPeriodInteger( periodInteger, oldPeriodData.get(modelId)));

            // Each old lock becomes one new row per data-type leaf per audit-trail leaf, e.g. 3
            // data types x 2 audit trails give 6 rows. The leaves are taken from this lock's own
            // model only.
            for (Member dataType : allDataTypeMembers.get(modelId)) {
                for (Member auditTrail : allAutMembers.get(modelId)) {

                    // A deep clone gives each row its own object. Setting datatype and audittrail
                    // on the clone leaves the template unchanged for the next pair.
                    final DynamicObject newDataLock = (DynamicObject) OrmUtils.clone(dataLockObject, true, true);

                    newDataLockObjects.add(newDataLock);
                    newDataLock.set("datatype_id", dataType.getId());

                    newDataLock.set("audittrail_id", auditTrail.getId());

                }
            }

        }

        return newDataLockObjects;
    }

    /**
     * Runs only after the new rows are saved. If the save throws, the old rows remain in place.
     */
    private void delOldDataLockData() {

        final UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();

        final UpgradesContext context = getGlobalContext();

        final List<Long> toUpModelIds = context.getToUpModelIds();

        OldDataContext oldDataContext = new OldDataContext();

        oldDataContext.setTable(OldMeta);

        oldDataContext.setSelectFields(this.getOldMetaSelectFields());

        final QFilter qf = new QFilter("model", "in", toUpModelIds);

        // 查询待删除数据
        final Map<Long, List<DynamicObject>> toDelDataMap = instance.queryAndFillDataContextByOrm(oldDataContext, qf);

        this.addLogInfo("DataLockUpgradesTask.toDelDataMap:"+ SerializationUtils.toJsonString(toDelDataMap.keySet()));

        toUpModelIds.forEach(modelId -> {
            final ModelContext modelInfo = context.getModelInfo(modelId);

            // Each model gets its own copy of the shared context, so setting old data for one
            // model does not overwrite it for another. The value may be null when the model had no
            // rows.
            final OldDataContext copyContext = instance.copyOldDataContext(oldDataContext);

            copyContext.setOldData(toDelDataMap.get(modelId));

            modelInfo.putOldDataContext(copyContext);

        });
        // 使用原生sql删除旧数据
        final String filterParam = new QFilter("fmodelid","in", toUpModelIds).toString();

        // Rows are deleted directly from the table by fmodelid, so the entity cache is cleared
        // next to keep ORM reads from using rows that no longer exist.
        instance.delDataWithoutRef(Old_Table,filterParam);

        instance.clearDataEntityCache(OldMeta);

    }

    /**
     * These are the fields stored with each model's old-data context. The model field is not
     * listed, although the query filters on it.
     */
    private List<String> getOldMetaSelectFields() {

        List<String> selectFields = new ArrayList<>(10);
        selectFields.add("year");
        selectFields.add("currency");
        selectFields.add("version");
        selectFields.add("entity");
        selectFields.add("periodbinary");


        return selectFields;
    }
}
