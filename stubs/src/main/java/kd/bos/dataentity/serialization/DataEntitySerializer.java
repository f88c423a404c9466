// Stand-in for the host platform: serializes data entities and results to text (JSON, through Jackson).
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {
    /**
     * The option is ignored here and every value is written; the platform's serializer honours
     * includeComplexProperty and includeCollectionProperty.
     */
    public static String serializerToString(Object obj, DataEntitySerializerOption option) {
        return SerializationUtils.toJsonString(obj);
    }

    public static <T> T deSerializerFromString(String text, Class<T> type) {
        return SerializationUtils.fromJsonString(text, type);
    }
}
