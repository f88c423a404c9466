// Stand-in for the host platform: the cache of loaded data entities of a type. The stand-in reads the entity
// store directly and caches nothing, so there is nothing to drop.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    /** Drops the cached entities of the type (none are cached). */
    public void removeByDt() {
    }

    /** Drops the cached filter results of the type (none are cached). */
    public void removeByFilterDt() {
    }
}
