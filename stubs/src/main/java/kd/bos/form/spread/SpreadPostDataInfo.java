// Stand-in for the host platform: what a spread sheet posts back: its values.
package kd.bos.form.spread;

import java.util.LinkedHashMap;
import java.util.Map;

public class SpreadPostDataInfo {
    private Map<String, Object> values = new LinkedHashMap<>();

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(Map<String, Object> values) {
        this.values = values == null ? new LinkedHashMap<>() : values;
    }
}
