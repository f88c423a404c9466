// Stand-in for the host platform: an event of a spread sheet, with the data it posted.
package kd.bos.form.spread.event;

import java.util.EventObject;

import kd.bos.form.spread.SpreadPostDataInfo;

public class SpreadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final SpreadPostDataInfo postDataInfo;

    public SpreadEvent(Object source, SpreadPostDataInfo postDataInfo) {
        super(source);
        this.postDataInfo = postDataInfo;
    }

    public SpreadPostDataInfo getPostDataInfo() {
        return postDataInfo;
    }
}
