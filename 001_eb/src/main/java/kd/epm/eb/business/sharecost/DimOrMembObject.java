/*
 * Serializable holder for one dimension or member of an allocation scheme, carrying its id, number
 * and name as strings with plain getters and setters and no checks, so any field may be null.
 */
package kd.epm.eb.business.sharecost;

import java.io.Serializable;

/**
 * 分摊方案中的维度或成员：id、编码、名称
 */
public class DimOrMembObject  implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;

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
