// Stand-in for the host platform: hears a progress bar's ticks and tells the progress.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
