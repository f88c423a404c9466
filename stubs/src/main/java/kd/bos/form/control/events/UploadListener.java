// Stand-in for the host platform: hears uploads to (and removals from) an upload or attachment control.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
