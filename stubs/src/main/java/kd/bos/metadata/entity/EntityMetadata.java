// Stand-in for the host platform: the design metadata of an entity: its fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
    private final List<Object> items = new ArrayList<>();

    public List<Object> getItems() {
        return items;
    }
}
