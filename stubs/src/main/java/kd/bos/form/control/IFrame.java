// Stand-in for the host platform: an embedded page: the messages posted to it.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class IFrame extends Control {
    public IFrame() {
    }

    public IFrame(String key, IFormView view) {
        super(key, view);
    }

    private final java.util.List<kd.bos.entity.IFrameMessage> messages = new java.util.ArrayList<>();

    /** Posts a message to the page (kept, newest last). */
    public void postMessage(kd.bos.entity.IFrameMessage message) {
        messages.add(message);
    }

    public java.util.List<kd.bos.entity.IFrameMessage> getMessages() {
        return messages;
    }
}
