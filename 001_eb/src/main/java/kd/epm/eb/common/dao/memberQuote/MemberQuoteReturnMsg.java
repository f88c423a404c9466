package kd.epm.eb.common.dao.memberQuote;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The answer of a member quote check: the ids of the documents that quote the checked members
 * (empty when none does).
 */
public class MemberQuoteReturnMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<Long> result;

    public MemberQuoteReturnMsg(Set<Long> result) {
        // A null result becomes an empty set; any other set is kept as passed.
        this.result = result == null ? new LinkedHashSet<>(0) : result;
    }

    public Set<Long> getResult() {
        return result;
    }
}
