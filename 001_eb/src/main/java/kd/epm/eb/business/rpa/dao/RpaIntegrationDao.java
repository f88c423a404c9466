package kd.epm.eb.business.rpa.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Singleton DAO for "eb_rpa_integration", the RPA integration schemes of a model, each filed
 * under a category (cateid).
 */
public class RpaIntegrationDao {

    /**
     * The entity these queries read and update.
     */
    private static final String ENTITY_NAME = "eb_rpa_integration";

    /**
     * Holder-class singleton: JVM class initialisation creates the instance once, on the first
     * getInstance call.
     */
    private static class InnerClass {
        private static final RpaIntegrationDao instance = new RpaIntegrationDao();
    }

    public static RpaIntegrationDao getInstance() {
        return InnerClass.instance;
    }

    private RpaIntegrationDao() {
    }

    /** The model's integrations (id, number, name), in number order. */
    public DynamicObjectCollection loadByModel(Long modelId) {
        return QueryServiceHelper.query(ENTITY_NAME, "id, number, name",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number");
    }

    /**
     * When IDUtils.isNotEmptyLong rejects the id, this returns false without querying.
     */
    public boolean checkRpaIntegrationExisted(Long integrationId) {
        return IDUtils.isNotEmptyLong(integrationId)
                && QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{new QFilter("id", "=", integrationId)});
    }

    /** Whether another integration of the model (not the one of this id) has the number. */
    public boolean checkNumberExisted(Long id, long modelId, String number) {
        // For a new integration (empty id) any integration of the model with this number counts.
        // Otherwise the integration itself is left out, so saving under its own number is no
        // clash.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", number));
        if (IDUtils.isNotEmptyLong(id)) {
            qFilter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }

    /** Moves the integrations into the category. */
    public void updateCateId(List<Long> integrationIds, Long cateId) {
        // A null or empty list does nothing and nothing is loaded.
        if (integrationIds == null || integrationIds.isEmpty()) {
            return;
        }
        // Ids with no integration are skipped. Only the id and cateid fields are loaded for the
        // update.
        DynamicObject[] integrations = BusinessDataServiceHelper.load(ENTITY_NAME, "id, cateid",
                new QFilter[]{new QFilter("id", "in", integrationIds)});
        for (DynamicObject integration : integrations) {
            integration.set("cateid", cateId);
        }
        SaveServiceHelper.update(integrations);
    }
}
