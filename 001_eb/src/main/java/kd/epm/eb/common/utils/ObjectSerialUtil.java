package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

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
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Reads back an object written by toByteSerialized; null or empty text gives null.
     */
    public static Object deSerializedBytes(String serialized) {
        if (serialized == null || serialized.isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(serialized);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
