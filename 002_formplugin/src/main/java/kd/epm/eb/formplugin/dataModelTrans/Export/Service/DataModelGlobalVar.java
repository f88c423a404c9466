/*
 * Per-thread cache of JSON arrays keyed by table name and then field name. get() lazily creates
 * the thread's outer map and get(tableName) an empty inner map, so getJsonArray returns null only
 * for a field never stored on this thread.
 */
package kd.epm.eb.formplugin.dataModelTrans.Export.Service;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>全局变量</p>
 */
public class DataModelGlobalVar {

    final private static ThreadLocal<Map<String, Map<String, JSONArray>>> THREAD_CACHE = new ThreadLocal<>();

    public static Map<String, Map<String, JSONArray>> get(){
        Map<String, Map<String, JSONArray>> map = THREAD_CACHE.get();
        // 空则新建一个
        if (map == null){
            map = new HashMap<>(16);
            THREAD_CACHE.set(map);
        }
        return map;
    }

    public static Map<String, JSONArray> get(String tableName){
        Map<String, Map<String, JSONArray>> map = get();
        Map<String, JSONArray> arrayMap = map.get(tableName);
        if (arrayMap == null){
            arrayMap = new HashMap<>(16);
            map.put(tableName, arrayMap);
        }
        return arrayMap;
    }

    public static JSONArray getJsonArray(String tableName, String fieldName){
        return get(tableName).get(fieldName);
    }

    public static void setJsonArray(String tableName, String fieldName,JSONArray jsonArray) {
         get(tableName).put(fieldName, jsonArray);
    }

    /**
     * 清空当前线程的数据
     */
    public static void clear() {
        // Removes the whole map; on a reused pooled thread this keeps arrays from an earlier task
        // out of the next one.
        THREAD_CACHE.remove();
    }
}
