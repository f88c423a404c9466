/*
 * Static lookups on a model's dimensions and members: a dimension by number or by position, a
 * member by number in a given member entity, a dimension id as text, and a dimension's default
 * preset member. Dimension lookups use QueryServiceHelper, while the member lookup goes through
 * the cached single-object load.
 */
package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
* 查询维度信息
*/
public class QueryDimensionServiceHelper {
    public static DynamicObject getMsgByNumber(Long modelId, String number) {
        String selectFields = "dseq,membermodel,id,name,number,fieldmapped";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter fnumber = new QFilter("number", "=", number);
        QFilter[] filters = new QFilter[]{fmodelid,fnumber};
        return QueryServiceHelper.queryOne("epm_dimension", selectFields, filters);
    }
    /**
     * seq is matched against the dimension's dseq field within the model.
     */
    public static DynamicObject getDimByDseq(int seq, Long modelId) {
        String selectFields = "id,number,name,membermodel,shortnumber";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter fdseq = new QFilter("dseq", "=", seq);

        QFilter[] filters = new QFilter[]{fmodelid,fdseq};

        return QueryServiceHelper.queryOne("epm_dimension", selectFields, filters);
    }
    public static DynamicObject getMemberMsgByNumber(Long modelId, String number, String entityName, Long dimensionId) {
        // Adds a constant 0 column named storagetype next to the member fields.
        String selectFields = "id,number,name,isleaf,longnumber,0 as storagetype,parent";
        QFilter qFilter = new QFilter("model", "=", modelId);
        // The dimension condition is added only when IDUtils.isNotNull accepts dimensionId;
        // otherwise the member is matched by model and number alone.
        if(IDUtils.isNotNull(dimensionId)){
            qFilter.and("dimension", "=", dimensionId);
        }
        qFilter.and("number", "=", number);
        QFilter[] filters = new QFilter[]{qFilter};
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, selectFields, filters);
    }
    public static String getDimIdByNumber(String number, Long modelId) {
        String selectFields = "id";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter fnumber = new QFilter("number", "=", number);
        QFilter[] filters = new QFilter[]{fmodelid,fnumber};

        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "epm_dimension", selectFields, filters, null);
        // Holds the first row's id as text, or stays an empty string when the query yields no
        // rows.
        String result = "";
        if(dcs != null && dcs.size() > 0){
            result = String.valueOf(dcs.get(0).get(0));
        }
        return result;
    }
    public static Long getDefautDimMemId(long dimid, String membermodel) {
        String selectFields = "id";
        QFilter fdimension = new QFilter("dimension", "=", dimid);
        // Picks the member of the given member entity that belongs to dimid, comes from the preset
        // source and sits at level 2, then reads its id.
        QFilter fmembersource = new QFilter("membersource", "=", MemberSourceEnum.PRESET.getIndex());
        QFilter flevel = new QFilter("level", "=", 2);
        QFilter[] filters = new QFilter[]{fdimension,fmembersource,flevel};
        DynamicObject result = QueryServiceHelper.queryOne(membermodel, selectFields, filters);
        return result.getLong("id");
    }
}
