/*
 * Loads the control schemes that apply to one bill entity under a control data's business model.
 * It first reads the model's rule ids from t_eb_dimmaterule. It then selects detail rows from
 * t_eb_dimmaterulebill, joined to the bill structure and rule-application tables and filtered by
 * those ids, the control business model id and the bill number; outside batch mode the business
 * time is also filtered. Each row becomes a BgControlScheme, grouped by scheme number, and every
 * group is ordered by ascending priority.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

public class BgControlSchemeUtils {

    private static final Log log = LogFactory.getLog(BgControlSchemeUtils.class);

    /**
     * This non-batch form keeps only schemes in force at the control data's business time.
     */
    public static Map<String, Collection<BgControlScheme>> query(BgControlData controlData, String entityNumber) {
        return query(controlData, entityNumber, false);
    }

    /**
     * Returns an empty mutable map when controlData is null, when the model has no rules, or when
     * no detail row matches. Otherwise controlData.getBizModel() must be non-null, because it is
     * dereferenced at once.
     */
    public static Map<String, Collection<BgControlScheme>> query(BgControlData controlData, String entityNumber, boolean isBatch) {
        Map<String, Collection<BgControlScheme>> controlSchemes = new HashMap<>(10);
        if (controlData == null) {
            return controlSchemes;
        }
        // A linked set keeps the rule ids unique and in query order for the IN clause below.
        Set<Long> schemaIds = Sets.newLinkedHashSet();
        String sql = "select fid from t_eb_dimmaterule where fmodelid = ?";
        try (DataSet ds = DB.queryDataSet("queryControlSchema", BgBaseConstant.epm, sql, new Object[]{controlData.getBizModel().getId()})) {
            if (ds != null) {
                for (Row row : ds) {
                    schemaIds.add(row.getLong("fid"));
                }
            }
        }
        // With no rule ids the IN clause would have nothing to match, so the second query is
        // skipped.
        if (schemaIds == null || schemaIds.size() == 0) {
            return controlSchemes;
        }
        Long controlBusModelId = controlData.getBizModel().getControlBusModelId();
        // A missing control business model id is bound as 0, so only detail rows stored with
        // fbussmodelid 0 match; the condition is not dropped.
        if (controlBusModelId == null) {
            controlBusModelId = 0L;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                new StringBuilder()
                .append("select t.fdetailid, t.fbillid, t.fnumber, t.fbussmodelid,t.feffectivetime,t.finvalidtime,")
                .append("t.fentryfieldid, t.faccountfieldid, t.fyearfieldid, t.fcurrencyfieldid, t.fchangetypefield, t.fmetricfield, t.fuserdefined1fieldid, t.fuserdefined2fieldid, t.fuserdefined3fieldid, t.fuserdefined4fieldid, t.fuserdefined5fieldid, t.fuserdefined6fieldid, ")
                .append("t.fentryfieldextid, t.faccountfieldextid, t.fcurrencyfieldextid, t.fchangetypefieldextid, t.fuserdefined1fieldextid, t.fuserdefined2fieldextid, t.fuserdefined3fieldextid, t.fuserdefined4fieldextid, t.fuserdefined5fieldextid, t.fuserdefined6fieldextid, ")
                .append("t.fentrydimsionmapid, t.faccountdimsionmapid, t.fcurrencydimsionmapid, t.fchangetypedimsionmapid, t.fuserdefined1dimsionmapid, t.fuserdefined2dimsionmapid, t.fuserdefined3dimsionmapid, t.fuserdefined4dimsionmapid, t.fuserdefined5dimsionmapid, t.fuserdefined6dimsionmapid, ")
                .append("t.fuserdefineddimid1, t.fuserdefineddimid2, t.fuserdefineddimid3, t.fuserdefineddimid4, t.fuserdefineddimid5, t.fuserdefineddimid6, ")
                .append("t.fqfilter,t.fserqfilter, t.fpriority ")
                .append("from t_eb_dimmaterulebill t left join t_eb_structofbill b on t.fbillid = b.fid left join t_eb_dimmateruleapp c on c.fentryid = t.fentryid ")
                .toString()
        );
        sqlBuilder.append("where ");
        sqlBuilder.appendIn("c.fid", schemaIds.toArray());
        sqlBuilder.append(" and t.fbussmodelid = ?", new Object[]{controlBusModelId});
        sqlBuilder.append(" and b.fnumber = ?", new Object[]{entityNumber});
        // Batch mode skips the validity window, so schemes outside the business time are returned
        // too.
        if(!isBatch){
            sqlBuilder.append(" and t.feffectivetime <= ?",new Object[]{controlData.getBizTime()});
            // Both bounds are inclusive, and a null invalid time means open-ended. With business
            // time T, a row effective on or before T passes if it has no invalid time or one on or
            // after T; a row invalid before T is excluded.
            sqlBuilder.append(" and (t.finvalidtime is null or t.finvalidtime >= ?)",new Object[]{controlData.getBizTime()});
        }
        List<Map<String, Object>> schemas = null;
        try (DataSet ds = DB.queryDataSet("queryControlSchemaEntry", BgBaseConstant.epm, sqlBuilder)) {
            schemas = CommonServiceHelper.transDataSet(ds);
        }

        BgControlScheme controlScheme = null;
        if (schemas != null) {
            for (Map<String, Object> schema : schemas) {
                // The detail query does not select the model id, so it is added to each row map
                // before the map is handed to BgControlScheme.
                schema.put("fmodelid", controlData.getBizModel().getId());
                log.info("budget-control-log : " + JSONUtils.toString(schema));
                controlScheme = new BgControlScheme(entityNumber, controlData.getBizModel(), schema, controlData.getStats());
                // Schemes that share a number are collected in one list, in query row order until
                // the sort below.
                controlSchemes
                        .computeIfAbsent(
                                controlScheme.getNumber(),
                                f -> new ArrayList<>(10)
                        )
                        .add(controlScheme)
                ;
            }
        } else {
            log.info("budget-control-log : schemas is null.");
        }

        // Groups with more than one scheme are sorted by ascending getPriority, so a lower value
        // comes first. The cast holds because every group was created as an ArrayList above. The
        // sort is stable, so equal priorities keep their row order.
        for (Collection<BgControlScheme> schemes : controlSchemes.values()) {
            if (schemes.size() > 1) {
                ((List<BgControlScheme>) schemes).sort(Comparator.comparingInt(BgControlScheme::getPriority));
            }
        }
        return controlSchemes;
    }

}
