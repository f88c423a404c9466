/*
 * Names a central scheme together with its account and entity ids. It is a slimmer form of
 * CentralScheme, without the id, approvers or central entity.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Set;

public class CentralSchemeMutexInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Both sets are null until set and are held by reference.
     */
    private Set<Long> accounts;
    private Set<Long> entities;

    public String getName() {
        return name;
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public Set<Long> getEntities() {
        return entities;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAccounts(Set<Long> accounts) {
        this.accounts = accounts;
    }

    public void setEntities(Set<Long> entities) {
        this.entities = entities;
    }
}
