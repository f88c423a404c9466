/*
 * Stores the id of the selected tree node in the page cache and reads it back. A null or empty id
 * removes the entry, so the getter then returns null.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

import kd.bos.form.IPageCache;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public interface ITreeCache {


    default void cacheNodeId(@NotNull IPageCache pageCache,String nodeId){
        if(StringUtils.isNotEmpty(nodeId)){
            pageCache.put("NODE_MEMBER_CACHE_SELECT",nodeId);
        }else {
            pageCache.remove("NODE_MEMBER_CACHE_SELECT");
        }
    }



    default String getCacheNodeId(@NotNull IPageCache pageCache){
        return pageCache.get("NODE_MEMBER_CACHE_SELECT");
    }
}
