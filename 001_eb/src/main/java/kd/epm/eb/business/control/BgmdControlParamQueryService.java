/*
 * Reads the control-dimension settings of one model and groups them by business model number.
 * getControlDimsByModel loads the model's cached setting records and asks the model cache about
 * each listed dimension. It keeps a dimension only if the cache knows it and it is either
 * non-preset or the preset "Entity" dimension. It then stores one BgmdControlParam per business
 * model.
 */
package kd.epm.eb.business.control;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.control.domain.BgmdControlParam;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

public class BgmdControlParamQueryService {

    /**
     * Eagerly built singleton; the private constructor below stops other instances from being
     * made.
     */
    private static BgmdControlParamQueryService instance = new BgmdControlParamQueryService();

    public static BgmdControlParamQueryService getInstance() {
        return instance;
    }

    private BgmdControlParamQueryService() {

    }

    public Map<String, BgmdControlParam> getControlDimsByModel(long modelId) {
        Map<String, BgmdControlParam> map = new HashMap<>(16);
        // A model id of 0 is treated as no model and returns an empty, mutable map without any
        // query.
        if (modelId == 0) {
            return map;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        String fields = "id,model.id,businessmodel.id,businessmodel.number,entryentity.id,entryentity.dimensionid";
        Map<Object, DynamicObject> all = BusinessDataServiceHelper.loadFromCache("eb_bgmcontroldimension",
                fields, qFilter.toArray());
        if (all == null || all.size() == 0) {
            return map;
        }

        // One cache helper is fetched per call and reused for every record and dimension below.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject dynamicObject : all.values()) {
            BgmdControlParam entity = new BgmdControlParam();
            entity.setModelId(modelId);
            // 业务模型
            entity.setBusinessmodelid(dynamicObject.getLong("businessmodel.id"));

            DynamicObjectCollection controlDimensionS = dynamicObject.getDynamicObjectCollection("entryentity");
            // When a record has no entry collection, the control dimension list is never set on
            // that entity.
            if (controlDimensionS != null) {
                List<Long> dims = Lists.newArrayListWithCapacity(controlDimensionS.size());
                for (DynamicObject controlDimension : controlDimensionS) {
                    long dimid = controlDimension.getLong("dimensionid");
                    Dimension dimension = modelCacheHelper.getDimension(dimid);
                    // Example: a preset dimension numbered "Account" is dropped, the preset
                    // "Entity" is kept, a custom dimension is kept, and an id the cache does not
                    // know is dropped.
                    if (dimension != null && (!dimension.isPreset() || "Entity".equals(dimension.getNumber()))) {
                        dims.add(dimid);
                    }
                }
                entity.setControlDimension(dims);
            }
            // If two records share a business model number, the one iterated later overwrites the
            // earlier one.
            map.put(dynamicObject.getString("businessmodel.number"), entity);
        }
        return map;
    }
}
