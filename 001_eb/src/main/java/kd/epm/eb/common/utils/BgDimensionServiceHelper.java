package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * Dimension look-ups of budget control and templates: which dimensions are user-defined, the
 * dimensions of a control model, and the "none" and root members of a dimension.
 */
public class BgDimensionServiceHelper {

    private static final String MEMBER_FIELDS = "id,number,name,longnumber,level,isleaf,parent";

    private BgDimensionServiceHelper() {
    }

    /** Whether the dimension is one the model's users defined (not a preset dimension). */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        // Null is never user-defined; otherwise only the number decides.
        return dimension != null && SysDimensionEnum.getEnumByNumber(dimension.getNumber()) == null;
    }

    public static boolean hasUserDefinedDimension(kd.epm.eb.common.cache.impl.Dimension dimension) {
        // The cached form must also not be marked preset, so a preset dimension with an unknown
        // number still counts as not user-defined.
        return dimension != null && !dimension.isPreset() && SysDimensionEnum.getEnumByNumber(dimension.getNumber()) == null;
    }

    /**
     * The dimensions of the model, in the model's order, each with the view the control business
     * model uses for it; withMembers also fills each dimension's members.
     */
    public static List<Dimension> getDimensionByModel(BizModel model, boolean withMembers) {
        List<Dimension> dimensions = new ArrayList<>(16);
        // A null model, or one without an id, gives an empty list that the caller may fill.
        if (model == null || model.getId() == null) {
            return dimensions;
        }
        Map<String, Long> views = model.getView();
        for (kd.epm.eb.common.cache.impl.Dimension cached : model.getModelCache().getDimensionList()) {
            Dimension dimension = Dimension.loadFormCache(cached);
            // A dimension absent from the views map gets a null view id. When the model has no
            // views at all, the view id stays as loaded from the cache.
            if (views != null) {
                dimension.setViewId(views.get(cached.getNumber()));
            }
            if (withMembers) {
                for (kd.epm.eb.common.cache.impl.Member member : model.getModelCache().getMembers(cached.getNumber())) {
                    Member copy = Member.loadFormCache(member);
                    // Each copy points back at the new Dimension, not at the cached one.
                    copy.setDimension(dimension);
                    dimension.add(copy);
                }
            }
            dimensions.add(dimension);
        }
        return dimensions;
    }

    /** The dimension's "none" member (number: short number + "None"), or null when it has none. */
    public static Member getNoneMember(Dimension dimension) {
        String noneNumber = dimension.getNoneNumber();
        if (StringUtils.isEmpty(noneNumber)) {
            // Example: short number "Ab" with no none number set looks for "AbNone".
            noneNumber = dimension.getShortNumber() + "None";
        }
        DynamicObject row = QueryServiceHelper.queryOne(dimension.getMemberModel(), MEMBER_FIELDS,
                new QFilter[]{new QFilter("dimension", "=", dimension.getId()), new QFilter("number", "=", noneNumber)});
        return toMember(row, dimension);
    }

    /** The root member of the dimension's tree (the member numbered as the dimension, else the top level one). */
    public static Member getRootMember(Dimension dimension) {
        QFilter byDim = new QFilter("dimension", "=", dimension.getId());
        DynamicObject row = QueryServiceHelper.queryOne(dimension.getMemberModel(), MEMBER_FIELDS,
                new QFilter[]{byDim, new QFilter("number", "=", dimension.getNumber())});
        if (row == null) {
            // Fallback when no member carries the dimension's number. If several level-1 members
            // exist, nothing here orders them, so which one comes back is not fixed.
            row = QueryServiceHelper.queryOne(dimension.getMemberModel(), MEMBER_FIELDS, new QFilter[]{byDim, new QFilter("level", "=", 1)});
        }
        return toMember(row, dimension);
    }

    /** The numbers of the dimensions of the dataset (the account dimension included). */
    public static Set<String> getDataSetDims(Long datasetId) {
        Set<String> numbers = new LinkedHashSet<>(16);
        // Dataset order is kept and a repeated number is held once.
        for (Dimension dimension : DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId)) {
            numbers.add(dimension.getNumber());
        }
        return numbers;
    }

    private static Member toMember(DynamicObject row, Dimension dimension) {
        // No row maps to null, so getNoneMember and getRootMember both return null when nothing
        // matches.
        if (row == null) {
            return null;
        }
        Member member = new Member(row.getLong("id"), row.getString("name"), row.getString("number"));
        member.setLongNumber(row.getString("longnumber"));
        member.setLevel(row.getInt("level"));
        member.setLeaf(row.getBoolean("isleaf"));
        member.setParentId(IDUtils.toLong(row.get("parent")));
        member.setDimension(dimension);
        return member;
    }
}
