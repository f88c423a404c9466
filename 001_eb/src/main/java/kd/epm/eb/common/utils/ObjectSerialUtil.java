package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * Keeps serializable objects as text, for page caches and custom parameters: Java serialization
 * written as a Base64 string, and read back from it.
 */
public class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    /**
     * Serializes the object and returns the bytes as Base64 text; null gives null. The object and
     * everything it holds must be Serializable.
     */
    public static String toByteSerialized(Object object) {
        if (object == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffered block data. The bytes are read only after the
        // try ends, so nothing is cut off.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            // Any IOException, including NotSerializableException for a held object that isn't
            // Serializable, becomes a business exception with only its message.
            throw new KDBizException(e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Reads back an object written by toByteSerialized; null or empty text gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String serialized) {
        if (serialized == null || serialized.isEmpty()) {
            return null;
        }
        // Text that is not Base64 makes the decoder throw IllegalArgumentException, which is not
        // turned into a business exception here.
        byte[] bytes = Base64.getDecoder().decode(serialized);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The cast is unchecked, so a wrong T shows up as a ClassCastException where the
            // caller assigns the result.
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Writes the object as JSON text. */
    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    /** Reads JSON text as the given class; null or empty text gives null. */
    public static <T> T parseObject(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    /** Reads JSON text as the given generic type; null or empty text gives null. */
    public static <T> T parseObject(String json, TypeReference<T> type, Feature... features) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type, features);
    }

    /** A deep copy made by serializing the object and reading it back. */
    public static Object deepCopy(Object object) {
        // Null copies to null. Everything reachable must be Serializable, and transient fields
        // come back at their default values.
        return deSerializedBytes(toByteSerialized(object));
    }

    /** Keeps a data entity (with its type) as text, for a custom parameter or the page cache. */
    public static String toSerializedToDynaObj(DynamicObject dynamicObject) {
        return toByteSerialized(dynamicObject);
    }

    /**
     * Reads back a data entity written by toSerializedToDynaObj; the entity name is the type the caller
     * expects, and an entity of another type is refused.
     */
    public static Object deSerializedToDynaObj(String entityName, String serialized) {
        Object object = deSerializedBytes(serialized);
        // Only a DynamicObject is checked against the name. Any other object, or a null
        // entityName, passes through as it is.
        if (object instanceof DynamicObject && entityName != null
                && !entityName.equals(((DynamicObject) object).getDataEntityType().getName())) {
            throw new KDBizException("the serialized entity is not a " + entityName);
        }
        return object;
    }

    /** Gzips the text and returns the bytes as Base64 text; null gives null. */
    public static String compress4GZip(String text) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer. Encoding only after the try gives a complete
        // archive.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            // Encoded as UTF-8 whatever the platform charset, so the text can be read back the
            // same anywhere.
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
