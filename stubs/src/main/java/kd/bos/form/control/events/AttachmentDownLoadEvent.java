// Stand-in for the host platform: attachments about to be (or just) downloaded from an attachment panel.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * Carries a download's attachment maps and a cancel flag; a null list becomes empty.
 */
public class AttachmentDownLoadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> targetAttachments;
    private boolean cancel;

    public AttachmentDownLoadEvent(Object source, List<Map<String, Object>> targetAttachments) {
        super(source);
        this.targetAttachments = targetAttachments == null ? new ArrayList<>() : targetAttachments;
    }

    public List<Map<String, Object>> getTargetAttachments() {
        return targetAttachments;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
