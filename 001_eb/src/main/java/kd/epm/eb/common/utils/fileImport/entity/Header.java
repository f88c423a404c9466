package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;

/**
 * A column of an import template: its title and the note shown on the title cell.
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private String header;
    private String comment;

    public Header() {
    }

    /**
     * Neither value is checked: null is kept as given, and nothing here ties the note to a cell.
     */
    public Header(String header, String comment) {
        this.header = header;
        this.comment = comment;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
