// Stand-in for the host platform: an application of the suite (its id and number).
package kd.bos.entity;

import java.io.Serializable;

public class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private String name;

    public AppInfo() {
    }

    public AppInfo(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
