// Stand-in for the host platform: the session: its pages.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.stub.FormRuntime;

public class SessionManager {
    private final FormRuntime runtime;

    private SessionManager(FormRuntime runtime) {
        this.runtime = runtime;
    }

    /** The session of this process (the launcher's). */
    public static SessionManager getCurrent() {
        return new SessionManager(FormRuntime.session());
    }

    /** The page of this id, or null. */
    public IFormView getView(String pageId) {
        return runtime.getView(pageId);
    }
}
