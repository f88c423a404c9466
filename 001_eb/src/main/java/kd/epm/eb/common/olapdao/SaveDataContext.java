package kd.epm.eb.common.olapdao;

import java.io.Serializable;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * What a cube save of the current thread is done for (the business event recorded with the
 * written data).
 */
public class SaveDataContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The event is fixed when the context is built; a different event needs a new context.
     */
    private final OlapDataAuditEventEnum event;

    public SaveDataContext(OlapDataAuditEventEnum event) {
        this.event = event;
    }

    public OlapDataAuditEventEnum getEvent() {
        return event;
    }
}
