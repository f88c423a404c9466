package kd.epm.eb.common.utils.base;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.exception.KDBizException;

/**
 * JSON reading and writing of the rule and examine objects (Jackson); unknown properties are skipped when reading.
 */
public class JsonUtils {

    /**
     * Unknown properties are skipped, so JSON carrying extra properties still reads into the
     * class.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Set up for reading like MAPPER. It differs only in leaving null properties out when writing.
     */
    private static final ObjectMapper NON_NULL_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private JsonUtils() {
    }

    public static <T> T readValue(String json, Class<T> type) {
        // Null or empty text reads as null instead of failing.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            // Parse failures become business exceptions carrying Jackson's message.
            throw new KDBizException(e.getMessage());
        }
    }

    public static <T> T readValue(String json, TypeReference<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** The node read as the type; a text node is read as the JSON it holds. A missing or null node gives null. */
    public static <T> T readValue(JsonNode jsonNode, Class<T> type) {
        if (jsonNode == null || jsonNode.isNull() || jsonNode.isMissingNode()) {
            return null;
        }
        if (jsonNode.isTextual()) {
            // A text node is parsed as the JSON it holds, so a property stored as a JSON string
            // reads like a nested object.
            return readValue(jsonNode.asText(), type);
        }
        try {
            return MAPPER.treeToValue(jsonNode, type);
        } catch (JsonProcessingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static JsonNode readTree(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static String getJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** The JSON text of the value without its null properties. */
    public static String getWithoutNullJsonString(Object value) {
        try {
            return NON_NULL_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static ObjectNode createObjectNode() {
        return MAPPER.createObjectNode();
    }

    /** A copy of the value made by writing it to JSON and reading it back as the same class. */
    public static Object deepClone(Object value) {
        if (value == null) {
            return null;
        }
        // The copy has the value's runtime class. Whatever Jackson does not write, such as
        // properties without getters, is missing from the copy.
        return readValue(getJsonString(value), value.getClass());
    }
}
