/*
 * Serializable pair of strings with getters and setters; both start as null and are stored without
 * validation.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * An uploaded file: its name and its temporary URL.
 */
public class UploadFilePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nameString;
    /**
     * Kept as a raw string that this class does not parse or check.
     */
    private String urlString;

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }
}
