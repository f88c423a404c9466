package kd.epm.eb.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * The app's member quote service ("MemberQuoteService"): records which documents use which
 * dimension members (t_eb_memberquote / t_eb_memberquoteentry), drops a document's records and
 * reads them back.
 */
public class MemberQuoteServiceImpl {

    /**
     * Every call goes through the one MemberQuote instance; this class holds no state of its own.
     */
    public void save(List<MemberQuoteDao> quotes) {
        MemberQuote.get().save(quotes);
    }

    /**
     * Drops the quotes of the documents of the resource type (MemberQuoteResourceEnum#getType).
     */
    public boolean delete(int resourceType, Collection<Long> resourceIds) {
        return MemberQuote.get().delete(resourceType, resourceIds);
    }

    /**
     * The ids of the documents of the resource type that quote one of the members of the dimension.
     */
    public Set<Long> queryQuote(Long modelId, Long dimensionId, Set<Long> memberIds, int resourceType) {
        // An empty set means no document of that type quotes any of the members.
        return MemberQuote.get().queryQuote(modelId, dimensionId, memberIds, resourceType);
    }

    /**
     * Per template id, per dimension id, the quoted members as {member id, range, member type}.
     */
    public Map<Long, Map<Long, List<Object[]>>> queryTemplateQuote(Set<Long> templateIds) {
        return MemberQuote.get().queryTemplateQuote(templateIds);
    }
}
