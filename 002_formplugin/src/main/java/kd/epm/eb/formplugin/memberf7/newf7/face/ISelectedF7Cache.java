/*
 * Maintains the F7 selection as a map from member id to a seven-item list: id, number, name,
 * scope, type, long number and level. The map is kept as fastjson text in the page cache, and a
 * null or empty map removes the key. The putSelectedMember overloads add entries either from
 * loaded objects or from a SelectedMember.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.SelectedMember;

import org.jetbrains.annotations.NotNull;

public interface ISelectedF7Cache {

    default void cacheSelectMember(@NotNull IPageCache pageCache, Map<String, List<String>> selectMembers){
        if(selectMembers == null || selectMembers.isEmpty()){
            pageCache.remove("LIST_MEMBER_CACHE_SELECT");
        }else {
            pageCache.put("LIST_MEMBER_CACHE_SELECT",JSON.toJSONString(selectMembers));
        }
    }

    default Map<String, List<String>> getSelectedIdsFromCache(@NotNull IPageCache pageCache) {
        String _cacheStr = pageCache.get("LIST_MEMBER_CACHE_SELECT");
        if (StringUtils.isNotEmpty(_cacheStr)) {
            // Parsing into LinkedHashMap keeps the stored order. When nothing is cached an empty
            // map is returned, never null.
            return JSON.parseObject(_cacheStr,LinkedHashMap.class);
        }
        return new LinkedHashMap<>();
    }

    /**
     * Each object must be a DynamicObject, else IllegalStateException is thrown and entries added
     * so far stay in the map. Scope, long number and level are null here, and a repeated id
     * replaces the earlier entry.
     */
    default void putSelectedMember(@NotNull Map<String, List<String>> selectMembers,Collection<?> objects,@NotNull String memberType){
        if(objects == null || objects.isEmpty()){
            return;
        }

        for (Object _object : objects) {
            String pk,number,name;
            if(_object instanceof DynamicObject){
                pk = ((DynamicObject) _object).getString("id");
                number = ((DynamicObject) _object).getString("number");
                name = ((DynamicObject) _object).getString("name");
                selectMembers.put(pk,Arrays.asList(pk,number,name,null,memberType,null,null));
            }else{
                throw new IllegalStateException();
            }
        }
    }



    default void putSelectedMember(@NotNull Map<String, List<String>> selectMembers, SelectedMember member){
        if(member == null)return;
        String pk = IDUtils.toString(member.getId());
        // Level is stored as text, so a level of 3 becomes "3".
        selectMembers.put(pk,Arrays.asList(pk,member.getNumber(),member.getName(),member.scope(),member.getType(),member.getLongNumber(),String.valueOf(member.getLevel())));
    }



}
