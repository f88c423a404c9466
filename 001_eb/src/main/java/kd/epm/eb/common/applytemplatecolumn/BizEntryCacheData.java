package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class BizEntryCacheData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object bizEntryCache; // TYPE? UNKNOWN

    public Object getBizEntryCache() {
        return bizEntryCache;
    }
}
