// Stand-in for the host platform: the rows an entry grid shows on its current page.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final List<DynamicObject> dataEntitys;

    public EntryData(List<DynamicObject> dataEntitys) {
        this.dataEntitys = dataEntitys == null ? new ArrayList<>() : dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys.toArray(new DynamicObject[0]);
    }
}
