package kd.epm.eb.ebSpread.domain.view;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Reads a template's spread data: the JSON form ({"book":{"sheets":[{"name":..,"userObject":{..},
 * "cells":[{"row":..,"col":..,"value":..,"userObject":{..}}]}]}}), or the Base64 form a
 * serialized {@link SpreadManager} is kept in.
 */
public class JsonSerializerUtil {

    private JsonSerializerUtil() {
    }

    public static SpreadManager toSpreadManager(String data) {
        // Null or blank data gives an empty manager holding an empty book, never null.
        if (data == null || data.trim().isEmpty()) {
            return new SpreadManager();
        }
        String text = data.trim();
        // A leading brace marks the JSON form; any other text is taken as Base64.
        if (text.startsWith("{")) {
            return JSON.parseObject(text, SpreadManager.class);
        }
        return (SpreadManager) SerializationUtils.deSerializeFromBase64(text);
    }

    /**
     * Always writes the JSON form, never the Base64 one.
     */
    public static String toJson(SpreadManager spreadManager) {
        return JSON.toJSONString(spreadManager);
    }
}
