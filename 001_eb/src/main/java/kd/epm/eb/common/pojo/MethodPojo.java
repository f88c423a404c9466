package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * A front-end listener: the DOM event listened to and the event name raised to the server.
 */
public class MethodPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String listenMethodNameString;
    /**
     * Independent of the DOM event name: the name the server receives need not match the listened
     * event.
     */
    private String eventNameString;

    public String getListenMethodNameString() {
        return listenMethodNameString;
    }

    public void setListenMethodNameString(String listenMethodNameString) {
        this.listenMethodNameString = listenMethodNameString;
    }

    public String getEventNameString() {
        return eventNameString;
    }

    public void setEventNameString(String eventNameString) {
        this.eventNameString = eventNameString;
    }
}
