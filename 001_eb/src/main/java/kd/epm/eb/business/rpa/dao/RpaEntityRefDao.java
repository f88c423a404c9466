/*
 * Reads and writes rows of eb_rpa_entity_ref, each linking a business-object entity to the
 * integration in its rpainte field and carrying a number, name, report type and model. The query
 * methods filter by primary key, by an entity and integration pair, or by integration alone.
 * loadDataToModel turns rows into RpaEntityRef models through transToModel, and save(List) turns
 * models back into rows through packageDynamicObject. copy chains the two: it loads one
 * integration's models, rebinds each one to a new integration with a null id, and saves them as
 * fresh rows. A single instance is shared through getInstance.
 */
package kd.epm.eb.business.rpa.dao;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.entity.RpaEntityRef;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;

public class RpaEntityRefDao {

    private static final String ENTITY_NAME = "eb_rpa_entity_ref";

    /**
     * Holder class: the instance is created only when getInstance first touches this class, and
     * class initialization guarantees it is created once, even under concurrent calls.
     */
    private static class InnerClass {
        private static final RpaEntityRefDao instance = new RpaEntityRefDao();
    }

    public static RpaEntityRefDao getInstance() {
        return InnerClass.instance;
    }

    private RpaEntityRefDao() {
    }


    /**
     * Loads the whole row by primary key; the argument is used as the row id regardless of its
     * name.
     */
    public DynamicObject load(Long orgId) {
        return BusinessDataServiceHelper.loadSingle(orgId, ENTITY_NAME);
    }

    /**
     * Finds the row for one entity within one integration; both filters must match, and only the
     * listed fields are loaded.
     */
    public DynamicObject load(Long entityId, Long integrationId) {
        QFilter q1 = new QFilter("entity", "=", entityId);
        QFilter q2 = new QFilter("rpainte", "=", integrationId);
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id, name, number, entity, reporttype", new QFilter[]{q1, q2});
    }

    public DynamicObject[] load(List<Long> ids) {
        QFilter q1 = new QFilter("id", "in", ids);
        return BusinessDataServiceHelper.load(ENTITY_NAME, "id, entity, rpainte", new QFilter[]{q1});
    }

    public List<RpaEntityRef> loadDataToModel(Long rpaIntegrationId) {
        QFilter q1 = new QFilter("rpainte", "=", rpaIntegrationId);
        // The model field is selected so that transToModel can read model.id; one model is built
        // for each entity row under the integration.
        DynamicObject[] load = BusinessDataServiceHelper.load(ENTITY_NAME, "id, name, number, entity, reporttype, entity, rpainte, model", new QFilter[]{q1});

        if (load.length == 0) {
            return Collections.emptyList();
        }

        return Arrays.stream(load).map(this::transToModel).collect(Collectors.toList());
    }

    public DynamicObject[] loadByIntegration(List<Long> integrationIds) {
        QFilter q = new QFilter("rpainte", "in", integrationIds);
        return BusinessDataServiceHelper.load(ENTITY_NAME, "id, name, number, entity, reporttype, entity, rpainte", new QFilter[]{q});
    }

    /**
     * Checks whether a number is already used within one integration. When id is set, that row is
     * excluded, so re-saving row 5 with its own number gives false, while a different row holding
     * the same number gives true.
     */
    public boolean numberIsExists(Long id, String number, Long integrationId) {
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and(new QFilter("rpainte", "=", integrationId));
        if (IDUtils.isNotEmptyLong(id)) {
            qFilter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }

    /**
     * 根据方案获取所有业务对象id
     */
    public List<Long> getEntityIds(Long integrationId) {
        DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_NAME, "entity", new QFilter[]{new QFilter("rpainte", "=", integrationId)});
        if (CollectionUtils.isNotEmpty(query)) {
          // Returns one entity id per row, so an entity referenced twice under the integration
          // appears twice.
          return query.stream()
                    .map(dynamicObject -> dynamicObject.getLong("entity"))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }



    ///////////////////////////////////////// 新增、复制、删除 ////////////////////////////////////////////////////////////
    /**
     * 按方案删除
     */
    public void deleteByRpaIntegration(List<Long> rpaIntegrationIds) {
        DeleteServiceHelper.delete(ENTITY_NAME,
                new QFilter[]{new QFilter("rpainte", "in", rpaIntegrationIds)}
        );
    }

    /**
     * Converts every model to a row first, then saves them all in one transaction. New models get
     * fresh ids and existing ones are reloaded.
     */
    public void save(List<RpaEntityRef> data) {
        save(data.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new));
    }

    public void save(DynamicObject[] newDyDynamicObjects) {
        // On failure the transaction is marked for rollback before the handle closes, and the
        // cause is rethrown as KDBizException carrying only its message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(newDyDynamicObjects);
            } catch (Exception e) {
                //事务回滚
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    public void delete(List<Long> ids) {
        try (TXHandle tx = TX.required()) {
            try {

                // Deletes by primary key; a failure rolls back and is rethrown with its message.
                DeleteServiceHelper.delete(ENTITY_NAME,
                        new QFilter[]{new QFilter("id", "in", ids)}
                );
            } catch (Throwable throwable) {
                //事务回滚
                tx.markRollback();
                throw new KDBizException(throwable.getMessage());
            }
        }

    }

    /**
     * 复制业务对象
     *
     * @param oldRpaIntegrationId 需要被复制的数据integrationId
     * @param newRpaIntegrationId 生成的是复制的integrationId
     */
    public void copy(Long oldRpaIntegrationId, Long newRpaIntegrationId) {
        // 取得选中业务对象中属性数据集合（新）
        List<RpaEntityRef> load = loadDataToModel(oldRpaIntegrationId);
        // There is nothing to copy when the source integration has no rows.
        if (CollectionUtils.isEmpty(load)) {

            return;
        }

        // 用户Id
        Long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        // 生成复制数据
        DynamicObject[] newDyDynamicObjects = new DynamicObject[load.size()];

        // 新增数据
        AtomicInteger row = new AtomicInteger(0);
        load.forEach(data -> {
            RpaEntityRef newModel = new RpaEntityRef();
            try {
                // copyProperties(dest, orig) copies the loaded model's bean properties into the
                // new one, including its id, which is cleared next.
                BeanUtils.copyProperties(newModel, data);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new KDBizException(e.getMessage());
            }
            // 设置id为 null
            newModel.setId(null);
            // 设置归属的方案 id
            newModel.setRpaInteId(newRpaIntegrationId);

            // 更新时间和用户
            newModel.setModifier(currUserId);
            newModel.setModifyTime(now);

            // Because the id is now null, packageDynamicObject creates a new row with a generated
            // global id instead of reloading the source row.
            DynamicObject newDynamicObject = packageDynamicObject(newModel);

            // The counter gives each model its own array slot in list order; a local int could not
            // be incremented inside the lambda.
            int i = row.getAndIncrement();
            newDyDynamicObjects[i] = newDynamicObject;
        });
        // All copies are saved in one call after the loop, so nothing is written if any property
        // copy throws.
        SaveServiceHelper.save(newDyDynamicObjects);
    }

    /**
     * Reference fields are read through their .id sub-property. Modifier and modify time are not
     * read, so models built here carry neither.
     */
    private RpaEntityRef transToModel(DynamicObject dynamicObject) {
        RpaEntityRef model = new RpaEntityRef();
        model.setId(dynamicObject.getLong("id"));
        model.setModel(dynamicObject.getLong("model.id"));
        model.setRpaInteId(dynamicObject.getLong("rpainte.id"));
        model.setEntityId(dynamicObject.getLong("entity.id"));
        model.setCorpNumber(dynamicObject.getString("number"));
        model.setCorpName(dynamicObject.getString("name"));
        model.setReportType(dynamicObject.getString("reporttype"));

        return model;
    }

    /**
     * A null id means a new row: a global id is generated and an empty object is created.
     * Otherwise the stored row is reloaded and its fields are overwritten with the model's values.
     */
    private DynamicObject packageDynamicObject(RpaEntityRef model) {

        Long id = model.getId();
        DynamicObject dynamicObject;
        if (IDUtils.isNull(id)) {
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        // Writing the id here gives a new row its generated key before it is saved.
        dynamicObject.set("id", id);
        dynamicObject.set("model", model.getModel());
        dynamicObject.set("rpainte", model.getRpaInteId());
        dynamicObject.set("entity", model.getEntityId());
        dynamicObject.set("number", model.getCorpNumber());
        dynamicObject.set("name", model.getCorpName());
        dynamicObject.set("reporttype", model.getReportType());
        dynamicObject.set("modifier", model.getModifier());
        dynamicObject.set("modifytime", model.getModifyTime());

        return dynamicObject;
    }


}
