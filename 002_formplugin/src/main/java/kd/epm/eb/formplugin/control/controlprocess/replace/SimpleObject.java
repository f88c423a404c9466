package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.io.Serializable;

/**
 * A record in short: its id, name and number (a control process, a bill, or a registered
 * operation or value of a bill).
 */
public class SimpleObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;

    /**
     * Any of the three may be null. There are no setters, so the values stay as constructed.
     */
    public SimpleObject(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
