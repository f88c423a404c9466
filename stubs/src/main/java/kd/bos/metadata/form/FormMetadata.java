// Stand-in for the host platform: the design metadata of a form: its controls and entity.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private String entityId;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
