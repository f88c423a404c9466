// Stand-in for the host platform: an entity type, known by its entity name; properties are open.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
