// Stand-in for the host platform: a message posted to an embedded page: its type and content.
package kd.bos.entity;

import java.io.Serializable;

public class IFrameMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private Object content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
