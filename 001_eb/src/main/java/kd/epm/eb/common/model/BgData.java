package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDataUtils;

/**
 * A budget value of a model with its member number on each dimension.
 */
public class BgData implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    /**
     * Insertion order drives key layout in getDataKey(String[]) and the order of getMemberNums().
     * clone() copies this map.
     */
    private LinkedHashMap<String, String> members = new LinkedHashMap<>();
    private BigDecimal value = BigDecimal.ZERO;
    private boolean ignore;

    /** A value of no particular model (its keys start with "null"). */
    public BgData() {
        this(null);
    }

    public BgData(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setMember(String dimensionNumber, String memberNumber) {
        // Setting a dimension again replaces its member but keeps the dimension's first position.
        members.put(dimensionNumber, memberNumber);
    }

    public String getMemberNumber(String dimensionNumber) {
        return members.get(dimensionNumber);
    }

    /** Dimension number -> member number, in the order they were set. */
    public Map<String, String> getMembers() {
        return members;
    }

    /** The member numbers in the order the dimensions were set. */
    public String[] getMemberNums() {
        return members.values().toArray(new String[0]);
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    /** "modelId!dim_member!dim_member!..." over the given dimensions, in their order. */
    public String getDataKey(String[] dimensionNumbers) {
        // Keys end with '!', and an unset member gives an empty part. Example: model 5, dimensions
        // {A, B}, only A set to a1, gives "5!A_a1!B_!".
        StringBuilder key = new StringBuilder().append(modelId).append('!');
        for (String dimensionNumber : dimensionNumbers) {
            key.append(dimensionNumber).append('_').append(nullToEmpty(members.get(dimensionNumber))).append('!');
        }
        return key.toString();
    }

    /** The key over the dimensions, laid out as budget control builds its keys. */
    public String getDataKey(Collection<Dimension> dimensions) {
        return getDataKey(dimensions, false);
    }

    /**
     * The key over the dimensions, laid out as budget control builds its keys; with ignore set, the dimensions that
     * budget control reads from the value itself (BgDataUtils.getIgnDimNumbers) are left out.
     */
    public String getDataKey(Collection<Dimension> dimensions, boolean ignore) {
        // The ignored set is fetched once per call, not once per dimension.
        Set<String> ignored = ignore ? BgDataUtils.getIgnDimNumbers() : null;
        StringBuilder key = new StringBuilder().append(modelId).append('!');
        for (Dimension dimension : dimensions) {
            if (ignored != null && ignored.contains(dimension.getNumber())) {
                continue;
            }
            key.append(dimension.getNumber()).append('_').append(nullToEmpty(members.get(dimension.getNumber()))).append('!');
        }
        return key.toString();
    }

    /** The period of the value: "year_period" in an EB model, else the budget period number. */
    public String getPeriodKey(boolean ebModel) {
        if (ebModel) {
            // A missing year or period shows up as the text "null" in the key. Example: year Y1
            // with no period gives "Y1_null".
            return members.get(SysDimensionEnum.Year.getNumber()) + "_" + members.get(SysDimensionEnum.Period.getNumber());
        }
        return members.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    @Override
    @SuppressWarnings("unchecked")
    public BgData clone() {
        try {
            // The shallow copy shares value (an immutable BigDecimal) and modelId. The member map
            // is copied so that setMember on the copy leaves the original alone.
            BgData copy = (BgData) super.clone();
            copy.members = (LinkedHashMap<String, String>) members.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
