// Stand-in for the host platform: JSON (through Jackson) and Java serialization to Base64, both round-trip.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            // a data entity is written as its property values (a reference as the record's, an entry as its rows)
            .registerModule(new com.fasterxml.jackson.databind.module.SimpleModule().addSerializer(kd.bos.dataentity.entity.DynamicObject.class,
                    new com.fasterxml.jackson.databind.JsonSerializer<kd.bos.dataentity.entity.DynamicObject>() {
                        @Override
                        public void serialize(kd.bos.dataentity.entity.DynamicObject value, com.fasterxml.jackson.core.JsonGenerator gen,
                                com.fasterxml.jackson.databind.SerializerProvider serializers) throws IOException {
                            serializers.defaultSerializeValue(value.values(), gen);
                        }
                    }));

    public static ObjectMapper getObjectMapper2() {
        return MAPPER;
    }

    public static String toJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        try {
            return json == null ? null : MAPPER.readValue(json, cls);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<? super T> cls) {
        try {
            return json == null ? null : MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, cls));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String serializeToBase64(Object obj) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
