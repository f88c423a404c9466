/*
 * Per-model state for an upgrade run: the cached model, the default business model and dataset,
 * old-data contexts keyed by table, and maps of data to delete keyed by a DelRefKeyEnum value.
 * Callers register old data with putOldDataContext and deletion data with addDelDataMap. They then
 * look entries up by table, or by a reference key built from one or more ids.
 */
package kd.epm.eb.business.ebupgrades.context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.business.ebupgrades.constants.DelRefKeyEnum;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.pojo.BasedataPojo;

public class ModelContext {
    /**
     * 模型基本信息
     */
    private Model modelCache;

    private BasedataPojo defaultBusModel;

    private BasedataPojo defaultDataset;

    /**
     * 按表名存放的老数据上下文
     */
    private final Map<String, OldDataContext> oldDataContextMap = new HashMap<>(16);

    /**
     * 记录需要删除的一些基础数据
     */
    private final Map<String, Map<String, Object>> delDataMap = new HashMap<>(16);

    public Model getModelCache() {
        return modelCache;
    }

    public void setModelCache(Model modelCache) {
        this.modelCache = modelCache;
    }

    public BasedataPojo getDefaultBusModel() {
        return defaultBusModel;
    }

    public void setDefaultBusModel(BasedataPojo defaultBusModel) {
        this.defaultBusModel = defaultBusModel;
    }

    public BasedataPojo getDefaultDataset() {
        return defaultDataset;
    }

    public void setDefaultDataset(BasedataPojo defaultDataset) {
        this.defaultDataset = defaultDataset;
    }

    public OldDataContext getOldDataContext(String table) {
        return oldDataContextMap.get(table);
    }

    /**
     * Keyed by the context's own table name, so a second context for the same table replaces the
     * first; a context whose table was never set is stored under the null key.
     */
    public void putOldDataContext(OldDataContext oldDataContext) {
        String table = oldDataContext.getTable();
        oldDataContextMap.put(table, oldDataContext);
    }

    public Map<String, Map<String, Object>> getDelDataMap() {
        return delDataMap;
    }

    public void addDelDataMap(DelRefKeyEnum delRefKey, Map<String, Object> dataMap) {
        // Replaces any map registered earlier under the same enum value.
        delDataMap.put(delRefKey.getVal(), dataMap);
    }

    /**
     * 多个key时用"!"拼接成引用key
     */
    @SafeVarargs
    public final <T> Object getRefDelDataObject(DelRefKeyEnum delRefKey, T... keys) {
        // Returns null if nothing was registered for this enum value.
        Map<String, Object> delData = delDataMap.get(delRefKey.getVal());
        // Returns null when nothing is registered for the enum value, the registered map is empty,
        // or no keys were passed.
        if (delData == null || delData.size() == 0 || keys.length <= 0) {
            return null;
        }
        String refKey;
        // A single key is converted with String.valueOf as is, so 5L looks up "5"; several keys
        // are joined in order, so (10L, 20L) looks up "10!20".
        if (keys.length == 1) {
            refKey = String.valueOf(keys[0]);
        } else {
            List<T> idList = Arrays.asList(keys);
            refKey = idList.stream().map(String::valueOf).collect(Collectors.joining("!"));
        }
        return delData.get(refKey);
    }

}
