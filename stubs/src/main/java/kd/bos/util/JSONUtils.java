// Stand-in for the host platform: JSON to and from objects (Jackson), failures as runtime errors.
package kd.bos.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot write JSON: " + e.getMessage(), e);
        }
    }

    public static <T> T parse(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read JSON: " + e.getMessage(), e);
        }
    }

    /** Converts a value (a JSON string or an object) into the given type; unreadable JSON text throws. */
    public static <T> T cast(Object value, Class<T> type) throws java.io.IOException {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return MAPPER.readValue((String) value, type);
        }
        return MAPPER.convertValue(value, type);
    }
}
