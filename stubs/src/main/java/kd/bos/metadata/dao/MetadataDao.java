// Stand-in for the host platform: reads metadata by number.
package kd.bos.metadata.dao;

public final class MetadataDao {
    private MetadataDao() {
    }
}
