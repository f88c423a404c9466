package kd.epm.eb.formplugin.dimension.dimensionrelation;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Builds an order-independent key for a dimension-to-member map, so the same combination always
 * maps to the same hash id however the caller filled the map.
 */
public class DimensionRelationUtils {


    public static long getMembersKeyHashId(Map<String, String> dimMemMap) {
        // Null or empty input yields 0 without hashing.
        if (dimMemMap == null || dimMemMap.size() == 0) {
            return 0;
        } else {
            // Sorting keys first makes the JSON text identical for equal maps regardless of
            // insertion order, e.g. {B=2, A=1} and {A=1, B=2}.
            Map<String, String> sortDimMemMap = sortMapByKey(dimMemMap);
            String key = SerializationUtils.toJsonString(sortDimMemMap);
            long hashid = getHashCode(key);
            return hashid;
        }
    }

    public static long getHashCode(String key) {
        // padToLong takes the first 8 bytes of the 32-byte SHA-256 digest, so distinct keys can
        // still collide, though rarely.
        Long keyId = Hashing.sha256().hashString(key, StandardCharsets.UTF_8).padToLong();
        return keyId;
    }

    /**
     * 对map参数的key进行排序，并返回
     *
     * @param map 要排序的map
     * @return 排序好的map
     */
    public static <T> Map<String, T> sortMapByKey(Map<String, T> map) {
        Map<String, T> result = new LinkedHashMap<String, T>(16);
        if (map != null && map.size() != 0) {
            List<String> orderKeys = map.keySet().stream().collect(Collectors.toList());
            Collections.sort(orderKeys);
            result = sortDimByorder(map, orderKeys);
            return result;
        } else {
            return result;
        }
    }

    /**
     * 对dim按给的顺序赋值给新参数result
     *
     * @param allDimMap 全部dim(String，T)，可以是（string,string）（string，object）
     * @param orderDims 排序维度
     * @return 按排序维度顺序排列的map
     */
    public static <T> Map<String, T> sortDimByorder(Map<String, T> allDimMap, List<String> orderDims) {
        Map<String, T> result = new LinkedHashMap<String, T>(16);
        // Keys in orderDims that are absent from allDimMap are skipped, so the result may hold
        // fewer entries than orderDims.
        for (String dimNum : orderDims) {
            if (allDimMap.containsKey(dimNum)) {
                result.put(dimNum, allDimMap.get(dimNum));
            }
        }
        return result;
    }
}
