package kd.epm.eb.cube.dimension.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.MemberInfo;

/**
 * Checks whether the focused member of a dimension manager is used by data in the model's cube.
 */
public class QuoteAction {

    /**
     * The dimension manager state whose model, dimension and member every check reads.
     */
    private final DimManagerInfo dimInfo;

    private QuoteAction(DimManagerInfo dimInfo) {
        this.dimInfo = dimInfo;
    }

    public static QuoteAction getInstance(DimManagerInfo dimInfo) {
        return new QuoteAction(dimInfo);
    }

    /** True when the cube holds a value on the member or on any member below it. */
    public boolean checkData() {
        MemberInfo member = dimInfo.getMember();
        if (member == null) {
            return false;
        }
        // The list holds the member's own number first, then the numbers of every member below it.
        List<String> numbers = new ArrayList<>(16);
        numbers.add(member.getNumber());
        // A member below has a long number that starts with this member's long number plus "!".
        // For "A!B" this matches "A!B!C" but not "A!BC".
        QFilter filter = new QFilter("dimension", "=", dimInfo.getDimensionId())
                .and(new QFilter("longnumber", "like", member.getLongnumber() + "!%"));
        // The members below are read from the dimension's own member entity (membermodel).
        for (DynamicObject row : QueryServiceHelper.query(dimInfo.getDimension().getMembermodel(), "number", filter.toArray())) {
            numbers.add(row.getString("number"));
        }
        // A single cube query covers the member and all of its descendants.
        return hasData(numbers);
    }

    /** True when the member is a leaf (detail) member and the cube holds a value on it. */
    public boolean checkLeafDataForEb() {
        MemberInfo member = dimInfo.getMember();
        // With no member, or a non-leaf member, this returns false without querying the cube.
        if (member == null || !member.isLeaf()) {
            return false;
        }
        List<String> numbers = new ArrayList<>(1);
        numbers.add(member.getNumber());
        return hasData(numbers);
    }

    /**
     * Queries only the money measure, filtered on this dimension to the given numbers. Any entry
     * in the result counts as data.
     */
    private boolean hasData(List<String> memberNumbers) {
        String dimNumber = dimInfo.getDimension().getNumber();
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(dimNumber);
        queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        queryInfo.addFilter(dimNumber, memberNumbers);
        Map<String, Object> data = EbOlapServiceHelper.queryData(queryInfo, dimInfo.getModel().getNumber());
        return !data.isEmpty();
    }
}
