/*
 * One canvas component whose config map c holds its models and whose style map s is kept as given.
 * reset normalises c before models are read from it: a null config becomes an empty JSONObject,
 * JSON text values are parsed, and other bean values are converted to JSONObject.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 画布上的一个组件：id、父组件 pid（顶层为 "0"）、名称、类型，c 为组件配置（按类型存放 chartModel、bizModel 等模型），
 * s 为组件样式。
 */
public class CustomItem {

    private String id;
    private String pid;
    private String name;
    private String type;
    private JSONObject c;
    private JSONObject s;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getC() {
        return c;
    }

    public void setC(JSONObject c) {
        this.c = c;
    }

    public JSONObject getS() {
        return s;
    }

    public void setS(JSONObject s) {
        this.s = s;
    }

    /**
     * 规整组件配置：没有配置时给空配置；以 JSON 文本或对象存放的模型统一转为 JSONObject，
     * 以便按类型读取模型。
     */
    public void reset() {
        // A missing config becomes an empty one, so later lookups by key get null instead of
        // failing on c itself.
        if (c == null) {
            c = new JSONObject();
            return;
        }
        // Values are replaced through Map.Entry.setValue, which changes no keys, so editing inside
        // this loop does not disturb the iteration.
        for (Map.Entry<String, Object> entry : c.entrySet()) {
            Object value = entry.getValue();
            // Only strings whose trimmed text starts with "{" are parsed. Other strings, numbers,
            // booleans, iterables and JSONObjects stay untouched.
            if (value instanceof String && ((String) value).trim().startsWith("{")) {
                entry.setValue(JSON.parseObject((String) value));
            } else if (value != null && !(value instanceof JSONObject) && !(value instanceof Iterable)
                    && !(value instanceof Number) && !(value instanceof Boolean) && !(value instanceof String)) {
                // The converted form is kept only when it is a JSONObject; an array, for example,
                // converts to a JSONArray and is left as it was.
                Object json = JSON.toJSON(value);
                if (json instanceof JSONObject) {
                    entry.setValue(json);
                }
            }
        }
    }
}
