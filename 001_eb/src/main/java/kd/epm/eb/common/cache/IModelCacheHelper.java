package kd.epm.eb.common.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * Read access to the cached structure of one model: its record, its dimensions and their members,
 * its business models, datasets and dimension views.
 */
public interface IModelCacheHelper {

    /**
     * The model's record, or null when the model is not in the store.
     */
    Model getModelobj();

    /**
     * The model's dimensions in their display order.
     */
    List<Dimension> getDimensionList();

    /**
     * The model's dimension with the given number, or null.
     */
    Dimension getDimension(String number);

    /**
     * The model's dimension with the given id, or null.
     */
    Dimension getDimension(Long dimensionId);

    /** The model's dimensions by id, in their order. */
    Map<Long, Dimension> getDimensions();

    /** The model's dimensions by number, in their order. */
    Map<String, Dimension> getDimensionMap();

    /** The dimensions of the dataset by number, in the model's order. */
    Map<String, Dimension> getDimensionMap(Long datasetId);

    /** The dimensions of the dataset, in the model's order. */
    List<Dimension> getDimensionList(Long datasetId);

    /** The numbers of the model's dimensions in their order. */
    String[] getDimensionNums();

    /** The numbers of the dataset's dimensions, in the model's order. */
    String[] getDimensionNums(Long datasetId);

    /** The numbers of the business model's dimensions, in the model's order. */
    String[] getDimensionNumsByBusModel(Long busModelId);

    /** The business model's dimensions (those its views are set for), in the model's order. */
    List<Dimension> getDimensionListByBusModel(Long busModelId);

    /** The business model the dataset belongs to, or null. */
    Long getBusModelByDataSet(Long datasetId);

    /** The view of each dimension of the business model: dimension number to view id. */
    Map<String, Long> getViewsByBusModel(Long busModelId);

    /** The views of the business model, an analyze view replaced by the base view it was made from. */
    Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId);

    /** The views of the dataset's business model. */
    Map<String, Long> getViewsByDataSet(Long datasetId);

    /** The views of the dataset's business model, analyze views replaced by their base views. */
    Map<String, Long> getViewsByDataSetIncludeBase(Long datasetId);

    /**
     * The view id the business model sets for the dimension; null when the business model has no
     * entry for the dimension. An entry without a view gives 0.
     */
    Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber);

    /**
     * As the business model lookup, for the dataset's business model; null when the dataset has no
     * business model.
     */
    Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber);

    /** The analyze view made from the base view that holds the member, or null. */
    Long getAnalyzeMemberViewId(Long baseViewId, Member member);

    /** The member of the dimension with the given number, or null. */
    Member getMember(String dimNumber, String memberNumber);

    /** The member of the dimension with the given id, or null. */
    Member getMember(String dimNumber, Long memberId);

    /** The member with the given id (a Number) or number (any other value), or null. */
    Member getMember(String dimNumber, Object idOrNumber);

    /** The member with the given number in the view (the dimension itself when no view), or null. */
    Member getMember(String dimNumber, Long viewId, String memberNumber);

    /** The member with the given id in the view (the dimension itself when no view), or null. */
    Member getMember(String dimNumber, Long viewId, Long memberId);

    /** The members in the range (a RangeEnum index) of the member, in tree order; empty when no such member. */
    List<Member> getMember(String dimNumber, String memberNumber, int range);

    /** The members of the view in the range (a RangeEnum index) of the member, in tree order. */
    List<Member> getMember(String dimNumber, Long viewId, String memberNumber, int range);

    /** As {@link #getMember(String, String, int)}, in tree order. */
    List<Member> getMemberSort(String dimNumber, String memberNumber, int range);

    /** As {@link #getMember(String, Long, String, int)}, in tree order. */
    List<Member> getMemberSort(String dimNumber, Long viewId, String memberNumber, int range);

    /** Every member of the dimension, in tree order. */
    List<Member> getMembers(String dimNumber);

    /** Every member of the dimension at the given level, in tree order. */
    List<Member> getMembers(String dimNumber, int level);

    /** Every member of the view (the dimension itself when no view), in tree order. */
    List<Member> getMembers(Long viewId, String dimNumber);

    /** The members with the given numbers, in the order of the numbers. */
    List<Member> getMembers(String dimNumber, Collection<String> memberNumbers);

    /**
     * The members of the view (the dimension itself when no view) with the given numbers.
     */
    List<Member> getMembers(String dimNumber, Long viewId, Collection<String> memberNumbers);

    /**
     * The members of the given dimension with the given numbers; empty when the dimension or the
     * numbers are null.
     */
    List<Member> getMembers(Dimension dimension, Collection<String> memberNumbers);

    /** The member's descendants, with the member itself first when includeSelf. */
    List<Member> getChildren(Member member, boolean includeSelf);

    /** The member's direct children. */
    List<Member> getDirect(Member member);

    /** The leaf members under the member (the member itself when it is a leaf). */
    List<Member> getDetailChildren(Member member);

    /** Same as {@link #getDetailChildren(Member)}. */
    List<Member> getLeaf(Member member);

    /** The member's ancestors from its parent up, with the member itself first when includeSelf. */
    List<Member> getParents(Member member, boolean includeSelf);

    /** The member's ancestors in the view. */
    List<Member> getParents(Long viewId, Member member, boolean includeSelf);

    /** The members with the same parent, with the member itself when includeSelf. */
    List<Member> getBrother(Member member, boolean includeSelf);

    /** The member offset places from the given one among the members of its level, or null. */
    Member getMemberOffset(String dimNumber, String memberNumber, int offset);

    /** The rate type of each metric (by id) set on the member, or null when none is set. */
    Map<Long, String> getMemberRate(String dimNumber, Long memberId);
}
