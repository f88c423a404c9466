/*
 * A serializable, cloneable request that describes one reference check: a model, a dimension, an
 * optional view, an ordered set of member IDs and a member type, plus optional settings for
 * dataset, resource, child checking and excluded resources. The constructors chain so that any
 * argument left out gets a default: the member type becomes MEMBER and the view ID becomes 0. The
 * optional settings are filled in afterwards through setters or addExclude. clone is shallow, so a
 * copy shares the member-ID set and the excludes set with the original.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * 校验引用信息
 *
 */
public class CheckQuote implements Serializable, Cloneable {

	private static final long serialVersionUID = 2739537329228846440L;

	/**
	 * 模型id
	 */
	private final Long modelId;

	/**
	 * 数据集ID
	 */
	private Long datasetId = null;

	private final Long dimensionId;
	private final Long viewId;
	/**
	 * Holds a copy of the caller's IDs in insertion order. The field is final, so the set is never
	 * replaced, but getMemberIds returns this same live set, and any change a caller makes alters
	 * the request.
	 */
	private final Set<Long> memberIds = Sets.newLinkedHashSet();

	/**
	 * Stored as the int code from MemberTypeEnum.getType. setMemberType takes a raw code, and
	 * getMemberTypeEnum maps it back through MemberTypeEnum.getEnum.
	 */
	private int memberType;

	/**
	 * Stays null unless it is passed to the six-argument constructor or set later.
	 */
	private MemberQuoteResourceEnum resourceEnum;

	/**
	 * 是否需要校验子成员引用
	 */
	private boolean checkChild = false;
	public void setCheckChild(boolean checkChild) {
		this.checkChild = checkChild;
	}
	public boolean isCheckChild() {
		return checkChild;
	}


	/**
	 * Stays null until the first addExclude call, so getExcludes returns null rather than an empty
	 * set when nothing is excluded.
	 */
	private Set<MemberQuoteResourceEnum> excludes = null;
	public Set<MemberQuoteResourceEnum> getExcludes() {
		return excludes;
	}
	/**
	 * Creates the set lazily; adding a resource that is already present leaves it unchanged.
	 */
	public void addExclude(@NotNull MemberQuoteResourceEnum resource) {
		if (excludes == null) {
			excludes = new HashSet<>();
		}
		excludes.add(resource);
	}

	private boolean initChild = false;
	public void setInitChild(boolean initChild) {
		this.initChild = initChild;
	}
	public boolean isInitChild() {
		return initChild;
	}

	public CheckQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> memberIds) {
		this(modelId, dimensionId, memberIds, MemberTypeEnum.MEMBER);
	}

	public CheckQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> memberIds,
			@NotNull MemberTypeEnum memberType) {
		// When no view is given, the view ID defaults to 0.
		this(modelId, dimensionId, Long.valueOf(0), memberIds, memberType);
	}

	public CheckQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Long viewId,
			@NotNull Set<Long> memberIds, @NotNull MemberTypeEnum memberType) {
		this.modelId = modelId;
		this.dimensionId = dimensionId;
		this.viewId = viewId;
		this.memberIds.addAll(memberIds);
		this.memberType = memberType.getType();
	}

	/**
	 * Sets the same fields as the five-argument constructor without delegating to it, then also
	 * records the resource.
	 */
	public CheckQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Long viewId,
					  @NotNull Set<Long> memberIds, @NotNull MemberTypeEnum memberType, MemberQuoteResourceEnum resourceEnum) {
		this.modelId = modelId;
		this.dimensionId = dimensionId;
		this.viewId = viewId;
		this.memberIds.addAll(memberIds);
		this.memberType = memberType.getType();
		this.resourceEnum = resourceEnum;
	}

	public Long getModelId() {
		return modelId;
	}

	public Long getDatasetId() {
		return datasetId;
	}

	public void setDatasetId(Long datasetId) {
		this.datasetId = datasetId;
	}

	public Long getDimensionId() {
		return dimensionId;
	}

	public Long getViewId() {
		return viewId;
	}

	public Set<Long> getMemberIds() {
		return memberIds;
	}

	public int getMemberType() {
		return this.memberType;
	}

	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}

	public MemberTypeEnum getMemberTypeEnum() {
		return MemberTypeEnum.getEnum(memberType);
	}

	public MemberQuoteResourceEnum getResourceEnum() {
		return resourceEnum;
	}

	public void setResourceEnum(MemberQuoteResourceEnum resourceEnum) {
		this.resourceEnum = resourceEnum;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// super.clone copies field references only, so the clone and the original share memberIds
		// and excludes.
		CheckQuote checkQuote = (CheckQuote) super.clone();
		return checkQuote;
	}
}
