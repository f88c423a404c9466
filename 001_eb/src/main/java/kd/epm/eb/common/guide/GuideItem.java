package kd.epm.eb.common.guide;

import java.io.Serializable;

/**
 * One step of a guide bar: its key and the title shown.
 */
public class GuideItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key identifies the step in GuideData lookups and must be non-null there; the title is
     * display text only.
     */
    private String key;
    private String title;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
