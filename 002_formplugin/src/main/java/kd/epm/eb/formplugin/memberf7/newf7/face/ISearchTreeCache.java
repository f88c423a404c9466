/*
 * Keeps the member tree's search state in the page cache: a Member under one key and a property
 * value DynamicObject under another, both as JSON. Passing null, or calling a clear method,
 * removes the key, and the getters then return null.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public interface ISearchTreeCache {

    default void cacheSearchTree(@NotNull IPageCache pageCache, Member member){
        if(member == null){
            pageCache.remove("TREE_CACHE_SEARCH");
        }else {
            pageCache.put("TREE_CACHE_SEARCH", SerializationUtils.toJsonString(member));
        }
    }

    default void clearSearchTreeCache(@NotNull IPageCache pageCache){
        cacheSearchTree(pageCache,null);
    }



    /**
     * An empty or absent entry gives null; otherwise the JSON is turned back into a Member.
     */
    default Member getSearchTreeByCache(@NotNull IPageCache pageCache){
        String _cacheStr = pageCache.get("TREE_CACHE_SEARCH");
        if (StringUtils.isNotEmpty(_cacheStr)) {
            return SerializationUtils.fromJsonString(_cacheStr, Member.class);
        }
        return null;
    }





    default void cacheSearchPropertyTree(@NotNull IPageCache pageCache,DynamicObject propertyValue){
        if(propertyValue == null){
            pageCache.remove("PROPERTY_CACHE_SEARCH");
        }else {
            //查询属性缓存
            pageCache.put("PROPERTY_CACHE_SEARCH",SerializationUtils.toJsonString(propertyValue));
        }
    }

    default void clearSearchPropertyCache(@NotNull IPageCache pageCache){
        cacheSearchPropertyTree(pageCache,null);
    }

    /**
     * The property value comes back as a plain Map, not as the DynamicObject that was stored, so
     * callers read it by key.
     */
    default Map<String,Object> getSearchPropertyByCache(@NotNull IPageCache pageCache){
        String _cacheStr  = pageCache.get("PROPERTY_CACHE_SEARCH");
        if (StringUtils.isNotEmpty(_cacheStr)) {
            return SerializationUtils.fromJsonString(_cacheStr, Map.class);
        }
        return null;
    }
}
