// Stand-in for the host platform: the declared properties of an entity type, in order, found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    /** The property of that name (case-insensitive, as the host's names are), or null. */
    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
