/*
 * An immutable key of four member ids that groups data locks. BgmdDataLockService builds one key
 * from each stored lock row and another from the members of a cell, and looks the second up in a
 * hash map, so equality and the hash both cover all four ids. A null id is allowed and equals
 * another null.
 */
package kd.epm.eb.common.bgmddatalock;

import java.io.Serializable;
import java.util.Objects;

/**
 * The page members a user picks on the data lock page, which key a set of data locks (bgmd_datalock):
 * budget period (year), version, data type and audit trail, by member id.
 */
public class DataLockPageUserSelect implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long period;
    private final Long version;
    private final Long dataType;
    private final Long auditTrail;

    public DataLockPageUserSelect(Long period, Long version, Long dataType, Long auditTrail) {
        this.period = period;
        this.version = version;
        this.dataType = dataType;
        this.auditTrail = auditTrail;
    }

    public Long getPeriod() {
        return period;
    }

    public Long getVersion() {
        return version;
    }

    public Long getDataType() {
        return dataType;
    }

    public Long getAuditTrail() {
        return auditTrail;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataLockPageUserSelect)) {
            return false;
        }
        DataLockPageUserSelect other = (DataLockPageUserSelect) o;
        // Objects.equals makes two null ids equal, so a key whose member could not be resolved to
        // an id still compares without failing.
        return Objects.equals(period, other.period) && Objects.equals(version, other.version)
                && Objects.equals(dataType, other.dataType) && Objects.equals(auditTrail, other.auditTrail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(period, version, dataType, auditTrail);
    }

    @Override
    public String toString() {
        // Joins the four ids with "|"; a null id prints as the word null.
        return period + "|" + version + "|" + dataType + "|" + auditTrail;
    }
}
