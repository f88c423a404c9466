// Stand-in for the host platform: a bill form about to load its record.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public LoadDataEventArgs(Object source) {
        super(source);
    }
}
