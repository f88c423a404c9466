/*
 * Maps step names to step data objects and converts the map to and from JSON with fastjson.
 * Writing serializes the whole map. Reading clears the map and rebuilds each entry as the class
 * that getStepClass assigns to the key's FunctionStepEnum constant. getStepKey does the reverse
 * lookup from an object's class, so the two static methods must stay consistent.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;

/**
 * 函数各步骤的数据，按步骤名（FunctionStepEnum 的名字）存放；存取为 JSON：{"步骤名": 步骤数据, ...}。
 */
public class FunctionStepDataContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps insertion order, so the JSON lists the steps in the order they were set.
     */
    private final Map<String, FunctionStepData> stepData = new LinkedHashMap<>(4);

    public Map<String, FunctionStepData> getStepData() {
        return stepData;
    }

    static Class<? extends FunctionStepData> getStepClass(FunctionStepEnum stepEnum) {
        // SHOWSETTING and any other constant fall to ShowLayout, so a new step constant without
        // its own case gets ShowLayout.
        switch (stepEnum) {
            case MEMBERFILTER:
                return MemberFilter.class;
            case SORTWAY:
                return SortWay.class;
            case SHOWSETTING:
            default:
                return ShowLayout.class;
        }
    }

    static String getStepKey(FunctionStepData data) {
        // Scans constants in declaration order and returns the first whose class matches exactly;
        // a subclass of a step class matches none and throws. Several constants may fall to
        // ShowLayout, and then the first of them wins.
        for (FunctionStepEnum stepEnum : FunctionStepEnum.values()) {
            if (getStepClass(stepEnum) == data.getClass()) {
                return stepEnum.name();
            }
        }
        throw new IllegalArgumentException("unknown step data " + data.getClass().getName());
    }

    public String toJsonString() {
        return JSON.toJSONString(stepData);
    }

    public void parse(String jsonString) {
        // Clearing first means a null or blank string leaves the container empty instead of
        // keeping older steps.
        stepData.clear();
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return;
        }
        JSONObject json = JSON.parseObject(jsonString);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // valueOf throws IllegalArgumentException for a key that is not a FunctionStepEnum
            // name, which stops the parse and keeps the steps read so far.
            Class<? extends FunctionStepData> stepClass = getStepClass(FunctionStepEnum.valueOf(entry.getKey()));
            // Each value is written back to JSON and parsed as its step class.
            // SupportNonPublicField lets fastjson set non-public fields directly, not only through
            // setters.
            stepData.put(entry.getKey(), JSON.parseObject(JSON.toJSONString(entry.getValue()), stepClass, Feature.SupportNonPublicField));
        }
    }
}
