package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Set;

public class CentralScheme implements Serializable {

    private static final long serialVersionUID = 1L;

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
}
