package kd.epm.eb.business.reportscheme.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebSchemeAssign;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 方案下达记录 (eb_schemeassign): which data collection scheme was assigned for which year, data
 * type and version of a model, by whom and when.
 */
public class ReportSchemeAssignService {

    private static final String ENTITY = "eb_schemeassign";
    /**
     * The fields the record queries return. "model" is filtered on but not selected, so the
     * returned rows carry no model.
     */
    private static final String RECORD_FIELDS = "id,scheme,bizrange,applyscope,year,datatype,version,assigner,assigntime,defaultassign,seq";

    /**
     * Created eagerly when the class loads. The service has no instance fields, so every caller
     * shares this one object.
     */
    private final static ReportSchemeAssignService instance = new ReportSchemeAssignService();

    private ReportSchemeAssignService() {
    }

    public static ReportSchemeAssignService getInstance() {
        return instance;
    }

    /** The assign records of the schemes, in their order. */
    public DynamicObjectCollection queryRecordByScheme(List<Long> schemeIds) {
        // The order is by seq over all the given schemes together, so records of different schemes
        // can interleave.
        return QueryServiceHelper.query(ENTITY, RECORD_FIELDS, new QFilter[]{new QFilter("scheme", QCP.in, schemeIds)}, "seq");
    }

    /** The model's assign records, in their order. */
    public DynamicObjectCollection queryRecordByModel(long modelId) {
        return QueryServiceHelper.query(ENTITY, RECORD_FIELDS, new QFilter[]{new QFilter("model", QCP.equals, modelId)}, "seq");
    }

    /** The model's records (scheme, bizrange) assigned for the year, version and data type. */
    public DynamicObjectCollection querySchemesGroup(long year, long version, long datatype, Long modelId) {
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and("year", QCP.equals, year);
        filter.and("version", QCP.equals, version);
        filter.and("datatype", QCP.equals, datatype);
        // Ordering by scheme keeps a scheme's rows together. A scheme appears once for each
        // bizrange it was assigned with.
        return QueryServiceHelper.query(ENTITY, "scheme,bizrange", filter.toArray(), "scheme");
    }

    /** Whether the scheme is (still) assigned for the year, version and data type. */
    public static boolean checkSchemeAssgin(Long yearId, Long versionId, Long datatypeId, Long schemeId) {
        // Static and not limited to a model; the scheme id alone selects the rows.
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        filter.and("year", QCP.equals, yearId);
        filter.and("version", QCP.equals, versionId);
        filter.and("datatype", QCP.equals, datatypeId);
        return QueryServiceHelper.exists(ENTITY, filter.toArray());
    }

    /** Returns 0 when the model has no records, so the next seq starts at 1. */
    public int getMaxSeq(Long modelId) {
        // Only the top row is read: seq descending with a limit of 1 gives the greatest. Seqs 1, 2
        // and 5 give 5, so the next one is 6. Gaps are not refilled.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "seq",
                new QFilter[]{new QFilter("model", QCP.equals, modelId)}, "seq desc", 1);
        return rows.isEmpty() ? 0 : rows.get(0).getInt("seq");
    }

    /** Stores the new records; returns the saved objects (with id and scheme). */
    public Object[] saveAssignRecord(List<TebSchemeAssign> records) {
        List<DynamicObject> objects = new ArrayList<>(records.size());
        for (TebSchemeAssign record : records) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // A record that already has an id keeps it; otherwise a new global id is generated.
            object.set("id", record.getId() == null ? GlobalIdUtil.genGlobalLongId() : record.getId());
            object.set("scheme", record.getSchemeId());
            object.set("year", record.getYear());
            object.set("datatype", record.getDataType());
            object.set("version", record.getVersion());
            object.set("assigner", record.getAssignerId());
            // The model must be set here, because queryRecordByModel and getMaxSeq filter on it.
            object.set("model", record.getModelId());
            object.set("bizrange", record.getBizrangeId());
            object.set("seq", record.getSeq());
            object.set("assigntime", record.getAssignTime());
            object.set("applyscope", record.getApplyscope());
            object.set("createdate", record.getCreatedate());
            objects.add(object);
        }
        // Everything is saved in one call. The returned objects are in the order of the records.
        return SaveServiceHelper.save(objects);
    }

    /** Marks the records as assigned again, now, by the current user. */
    public void updateModifyMsg(Collection<Long> recordIds) {
        // Only the fields to change are loaded. Ids with no record are skipped.
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY, "id,assigner,assigntime",
                new QFilter[]{new QFilter("id", QCP.in, recordIds)});
        // The user is read once for all records, but now() is read again for each record.
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject record : records) {
            record.set("assigner", userId);
            record.set("assigntime", TimeServiceHelper.now());
        }
        SaveServiceHelper.update(records);
    }

    public void deleteAssignRecord(List<Long> recordIds) {
        // A null or empty list does nothing and no delete is issued.
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", QCP.in, recordIds)});
    }
}
