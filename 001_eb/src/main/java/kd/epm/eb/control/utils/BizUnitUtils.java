package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;

/**
 * Business-unit helpers of one control run: the budget models a bill falls in, and the bill's
 * number field and account (business item) type.
 */
public class BizUnitUtils {

    private static final String DEFAULT_BIZ_ITEM = "bd_accountview";

    private final IControlParameter parameter;

    public BizUnitUtils(IControlParameter parameter) {
        this.parameter = parameter;
    }

    public IControlParameter getParameter() {
        return parameter;
    }

    /**
     * The models whose scenario version is in force at the business time, with their control
     * dimensions (which may name the control business model); with checkBusinessModel set, models
     * whose start version belongs to another control business model are left out. Each model's
     * scenario version is kept in the run's data manager, where the control params read their
     * version members (BgControlUtils.getSVKey).
     */
    public Collection<BizModel> queryModel(Date bizTime, boolean checkBusinessModel) {
        Collection<BizModel> models = CacheServiceHelper.queryCacheByScenVer(bizTime);
        // The cache result is copied into a new list, with null becoming empty, and the steps
        // below work on that list.
        List<BizModel> result = models == null ? new ArrayList<>() : new ArrayList<>(models);
        if (parameter != null && parameter.getDataManager() != null) {
            for (BizModel model : result) {
                // Models without a start version put nothing in the data manager.
                if (model.getStartVersion() != null) {
                    parameter.getDataManager().getScenVersion().put(BgControlUtils.getSVKey(model), model.getStartVersion());
                }
            }
        }
        // Control dimensions are loaded before the business-model check, because they can name the
        // control business model.
        BgControlUtils.queryControlDimension(result);
        if (checkBusinessModel) {
            // The check works on the same list, so any model it leaves out is missing from the
            // result.
            BgControlUtils.checkBusinessModel(result);
        }
        return result;
    }

    /**
     * The models the bill's organization belongs to: its number is a member of the model's entity
     * dimension.
     */
    public Collection<BizModel> filterModel(Collection<BizModel> models, BgControlData controlData) {
        List<BizModel> result = new ArrayList<>();
        if (models == null || controlData == null || controlData.getBizOrgUnit() == null) {
            return result;
        }
        // The organization is matched by its number, not its id.
        String orgNumber = controlData.getBizOrgUnit().getNumber();
        for (BizModel model : models) {
            // A model is left out when it has no cache helper or when its entity dimension lacks
            // the number.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
            if (modelCache != null && modelCache.getMember(SysDimensionEnum.Entity.getNumber(), orgNumber) != null) {
                result.add(model);
            }
        }
        return result;
    }

    /**
     * The bill-number field of the entity: "billno" when the entity has it, else "number".
     */
    public String getBillNumberField(String entityNumber) {
        // The entity metadata decides: an entity with a "billno" property uses it, and any other
        // falls back to "number".
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("billno") ? "billno" : "number";
    }

    /**
     * The base-data entity of the bill's account items.
     */
    public String getBizItemType(String entityNumber) {
        // Every bill gets the same entity; the argument is not read.
        return DEFAULT_BIZ_ITEM;
    }

    /**
     * id -> business item of the type.
     */
    public Map<Object, DynamicObject> queryBizItem(String type, Set<Long> itemIds) {
        Map<Object, DynamicObject> items = new HashMap<>();
        if (type == null || itemIds == null || itemIds.isEmpty()) {
            return items;
        }
        for (DynamicObject item : BusinessDataServiceHelper.load(type, "id, number, name", new QFilter[]{new QFilter("id", QCP.in, itemIds)})) {
            // Entries are keyed by the primary key as loaded; ids with no item get no entry.
            items.put(item.getPkValue(), item);
        }
        return items;
    }
}
