/*
 * A central approval scheme: its id and name, its central entity, and the sets of approver, entity
 * and account ids it covers. It has plain accessors and no defaults.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Set;

public class CentralScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * These id sets are held by reference, so a caller that changes a set after passing it in also
     * changes the scheme.
     */
    private Set<Long> approvers;
    private Set<Long> entities;
    private Set<Long> accounts;
    private Long id;
    private Long centralEntity;

    public Set<Long> getApprovers() {
        return approvers;
    }

    public Set<Long> getEntities() {
        return entities;
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public Long getId() {
        return id;
    }

    public Long getCentralEntity() {
        return centralEntity;
    }

    public void setApprovers(Set<Long> approvers) {
        this.approvers = approvers;
    }

    public void setEntities(Set<Long> entities) {
        this.entities = entities;
    }

    public void setAccounts(Set<Long> accounts) {
        this.accounts = accounts;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCentralEntity(Long centralEntity) {
        this.centralEntity = centralEntity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
