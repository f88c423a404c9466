package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * The change type members (ChangeType dimension) that budget control records carry: Occupation for an occupied
 * amount, Execute for an executed one. A member is handed around as the map of its values (id, number, name, ...).
 */
public class ChangeTypeServiceHelper {

    public static final String OCCUPATION = "Occupation";
    public static final String EXECUTE = "Execute";

    /**
     * These fields become the keys of the member map; loadChangeType reads "dimension" from it, so
     * that field must stay listed.
     */
    private static final String FIELDS = "id,number,name,longnumber,level,isleaf,aggoprt,parent,dimension";

    private ChangeTypeServiceHelper() {
    }

    /** The Occupation member of the model, or null when the model has none. */
    public static Map<String, Object> getOccupy(BizModel bizModel) {
        return query(bizModel, OCCUPATION);
    }

    /** The Executed member of the model, or null when the model has none. */
    public static Map<String, Object> getExecuted(BizModel bizModel) {
        return query(bizModel, EXECUTE);
    }

    /** The Occupation member of the model, looked up once per model in the given cache (model id -> number -> member). */
    public static Map<String, Object> getOccupation(BizModel bizModel, Map<Long, Map<String, Map<String, Object>>> changeTypes) {
        return get(bizModel, changeTypes, OCCUPATION);
    }

    /** The Execute member of the model, looked up once per model in the given cache (model id -> number -> member). */
    public static Map<String, Object> getExecuted(BizModel bizModel, Map<Long, Map<String, Map<String, Object>>> changeTypes) {
        return get(bizModel, changeTypes, EXECUTE);
    }

    /** The member of a change type's values, on the ChangeType dimension; null for no values. */
    public static Member loadChangeType(Map<String, Object> changeType) {
        Member member = Member.loadFromDynamicObject(changeType);
        if (member == null) {
            return null;
        }
        // The dimension is built from the member's dimension id and the ChangeType enum's name and
        // number, not read from the model.
        Dimension dimension = new Dimension(IDUtils.toLong(changeType.get("dimension")),
                SysDimensionEnum.ChangeType.getChineseName(), SysDimensionEnum.ChangeType.getNumber());
        dimension.setMemberModel(SysDimensionEnum.ChangeType.getMemberTreemodel());
        member.setDimension(dimension);
        return member;
    }

    private static Map<String, Object> get(BizModel bizModel, Map<Long, Map<String, Map<String, Object>>> changeTypes, String number) {
        if (bizModel == null) {
            return null;
        }
        if (changeTypes == null) {
            // Without a cache map every call runs a query.
            return query(bizModel, number);
        }
        // computeIfAbsent stores no null result, so for a model without the member the query runs
        // again on every call.
        return changeTypes.computeIfAbsent(bizModel.getId(), k -> new HashMap<>(2))
                .computeIfAbsent(number, k -> query(bizModel, number));
    }

    private static Map<String, Object> query(BizModel bizModel, String number) {
        if (bizModel == null || bizModel.getId() == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(SysDimensionEnum.ChangeType.getMemberTreemodel(), FIELDS,
                new QFilter[]{new QFilter("model", "=", bizModel.getId()), new QFilter("number", "=", number)});
        // A new HashMap of the row's values, so callers may change the map without touching the
        // row.
        return row == null ? null : new HashMap<>(row.values());
    }
}
