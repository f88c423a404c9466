package kd.epm.eb.common.dao.memberQuote;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * One quote (reference) to save: which members (or other objects, by member type) of which
 * dimension of a model, under a dataset or business model, a document (resource type and id) uses.
 * A quote without a member type quotes dimension members.
 */
public class MemberQuoteDao implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long datasetId;
    private final Long dimensionId;
    private final Set<Long> memberIds;
    private final MemberTypeEnum memberType;
    private final MemberQuoteResourceEnum resource;
    private final Long resourceId;

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Set<Long> memberIds,
                          MemberTypeEnum memberType, MemberQuoteResourceEnum resource, Long resourceId) {
        this.modelId = modelId;
        // A null dataset or dimension is stored as 0, meaning none, so these getters never return
        // null.
        this.datasetId = datasetId == null ? 0L : datasetId;
        this.dimensionId = dimensionId == null ? 0L : dimensionId;
        // a copy: callers reuse and clear their set after adding the quote
        this.memberIds = memberIds == null ? new LinkedHashSet<>(0) : new LinkedHashSet<>(memberIds);
        // A quote without a type is a member quote.
        this.memberType = memberType == null ? MemberTypeEnum.MEMBER : memberType;
        // The model, resource and resource id are kept as given, and may be null.
        this.resource = resource;
        this.resourceId = resourceId;
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId,
                          MemberTypeEnum memberType, MemberQuoteResourceEnum resource, Long resourceId) {
        // A null member id gives an empty member set, not a set holding null.
        this(modelId, datasetId, dimensionId, memberId == null ? null : Collections.singleton(memberId), memberType,
                resource, resourceId);
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Set<Long> memberIds,
                          MemberQuoteResourceEnum resource, Long resourceId) {
        this(modelId, datasetId, dimensionId, memberIds, MemberTypeEnum.MEMBER, resource, resourceId);
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId,
                          MemberQuoteResourceEnum resource, Long resourceId) {
        this(modelId, datasetId, dimensionId, memberId, MemberTypeEnum.MEMBER, resource, resourceId);
    }

    /**
     * A member quote that belongs to no dataset.
     */
    public MemberQuoteDao(Long modelId, Long dimensionId, Long memberId, MemberQuoteResourceEnum resource,
                          Long resourceId) {
        // A dataset of 0 is the same value that a null dataset becomes above.
        this(modelId, 0L, dimensionId, memberId, MemberTypeEnum.MEMBER, resource, resourceId);
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public MemberQuoteResourceEnum getResource() {
        return resource;
    }

    public Long getResourceId() {
        return resourceId;
    }
}
