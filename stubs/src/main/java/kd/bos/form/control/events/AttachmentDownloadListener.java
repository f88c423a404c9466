// Stand-in for the host platform: hears the downloads of an attachment panel.
package kd.bos.form.control.events;

public interface AttachmentDownloadListener {
    default void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
    }
}
