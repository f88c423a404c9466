// Stand-in for the host platform: an attachment panel: the files attached, and its upload and download listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<AttachmentDownloadListener> downloadListeners = new ArrayList<>();
    private List<Map<String, Object>> attachments = new ArrayList<>();

    public AttachmentPanel() {
    }

    public AttachmentPanel(String key, IFormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    public void addDownloadListener(AttachmentDownloadListener listener) {
        if (!downloadListeners.contains(listener)) {
            downloadListeners.add(listener);
        }
    }

    /** The files attached (one map a file: name, url, size, ...). */
    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    public void bindData(List<Map<String, Object>> data) {
        attachments = data == null ? new ArrayList<>() : new ArrayList<>(data);
    }

    /**
     * The user uploads a file (its size when known, else null): upload (a cancel drops it), the file is attached,
     * afterUpload. The event's urls are the file's map (name, url, size), as the host hands them.
     */
    public void upload(String name, String url, Long size) {
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", name);
        file.put("url", url);
        if (size != null) {
            file.put("size", size);
        }
        UploadEvent e = new UploadEvent(this, new Object[] {file}, key);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(e);
        }
        if (e.isCancel()) {
            return;
        }
        attachments.add(file);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(e);
        }
    }

    /** The user removes a file: remove (a cancel keeps it), the file goes, afterRemove. */
    public void remove(String url) {
        UploadEvent e = new UploadEvent(this, attachments.stream().filter(f -> url != null && url.equals(f.get("url"))).toArray(), key);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.remove(e);
        }
        if (e.isCancel()) {
            return;
        }
        attachments.removeIf(f -> url != null && url.equals(f.get("url")));
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterRemove(e);
        }
    }

    /** The user downloads files: the download listeners hear it afterwards. */
    public void download(List<Map<String, Object>> files) {
        AttachmentDownLoadEvent e = new AttachmentDownLoadEvent(this, files);
        for (AttachmentDownloadListener l : new ArrayList<>(downloadListeners)) {
            l.attachmentAfterDownload(e);
        }
    }
}
