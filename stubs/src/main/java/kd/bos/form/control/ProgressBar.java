// Stand-in for the host platform: a progress bar: started, each tick asks its listeners for the progress and text.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;
    private String text;

    public ProgressBar() {
    }

    public ProgressBar(String key, IFormView view) {
        super(key, view);
    }

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    public String getText() {
        return text;
    }

    /** One tick of a started bar (the client polls): the listeners set the progress and text shown. */
    public void tick() {
        if (!started) {
            return;
        }
        ProgressEvent e = new ProgressEvent(this);
        e.setProgress(percent);
        e.setText(text);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        percent = e.getProgress();
        text = e.getText();
    }
}
