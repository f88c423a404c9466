// Stand-in for the host platform: a data rule (a named filter on what rows a user may see).
package kd.bos.permission.api;

import java.io.Serializable;

public class DataRule implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
