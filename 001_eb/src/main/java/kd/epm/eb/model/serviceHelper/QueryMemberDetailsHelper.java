/*
 * Creates a new DistributionDetailsSpreadLogic on each call and expands the member by range code,
 * always naming the parent field "parent".
 */
package kd.epm.eb.model.serviceHelper;

import java.util.Set;

import kd.epm.eb.common.enums.DetailTypeEnum;

/**
 * 数据分配成员信息查询
 */
public class QueryMemberDetailsHelper {

    public static Set<Long> queryMemberIdsByRange(String entity, Long memberid, int range, Long modelid, DetailTypeEnum type) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.chooseMethodByRange(entity,range,memberid,modelid,"parent", type);
    }
}
