/*
 * Reads approval adjustment rows from eb_centralappadjrecord in two shapes: the adjustment history
 * of a report bill, and the list of approval operations on an approval bill. getAppAdjustRecords
 * filters by model, and by bill number and template when given. It turns the requested dimension
 * member numbers into ids through the model cache and keeps only rows whose stored dimmember JSON
 * matches all of them. getApproveRecord merges rows that share node, approver and time into one
 * operation. Both read rows ordered by approvetime, so results run oldest first.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.ApproveRecord;
import kd.epm.eb.common.centralapproval.ApproveRecordEntry;
import kd.epm.eb.common.centralapproval.RecordSearchEntry;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 归口审批过程中的调整记录（eb_centralappadjrecord）：每次审批调整一行，记录所调申报单 billno、
 * 审批单 approvebill、驳回单 rejectbillno、方案 curplans、归口方案 curcentralscheme、审批人 approver、
 * 组织 org、时间 approvetime、调整类型 adjusttype（0 调整，1 驳回）、节点 approvenode、状态 approvestatus、
 * 行维度成员 dimmember（维度编码到成员 id 的 JSON）与各列调整前后值 coldata（JSON）。
 */
public class ApproveRecordUtil {

    public static final String RECORD_ENTITY = "eb_centralappadjrecord";
    private static final String FIELDS = "billno,model,template,approvebill,rejectbillno,curplans,curcentralscheme,approver,org,"
            + "approvetime,adjusttype,approvenode,approvestatus,dimmember,coldata";

    private static class InnerClass {
        private static final ApproveRecordUtil INSTANCE = new ApproveRecordUtil();
    }

    public static ApproveRecordUtil getInstance() {
        return InnerClass.INSTANCE;
    }

    private ApproveRecordUtil() {
    }

    /**
     * 申报单（及模板）的调整记录，给了行维度时只留该行的记录，按时间先后。
     */
    @SuppressWarnings("unchecked")
    public List<AppAdjustRecord> getAppAdjustRecords(RecordSearchEntry entry) {
        List<AppAdjustRecord> records = new ArrayList<>(16);
        QFilter filter = new QFilter("model", "=", entry.getModel());
        if (StringUtils.isNotEmpty(entry.getBillNo())) {
            filter.and("billno", "=", entry.getBillNo());
        }
        // A null or zero template adds no template condition.
        if (IDUtils.isNotNull(entry.getTemplate()) && entry.getTemplate() != 0L) {
            filter.and("template", "=", entry.getTemplate());
        }
        // With no dims the map is empty and no row is filtered out. Member numbers not found in
        // the model are dropped, so those dimensions do not narrow the match.
        Map<String, Long> rowDims = toMemberIds(entry.getDims(), entry.getModel());
        for (DynamicObject row : QueryServiceHelper.query(RECORD_ENTITY, FIELDS, filter.toArray(), "approvetime")) {
            AppAdjustRecord record = new AppAdjustRecord();
            String dimJson = row.getString("dimmember");
            Map<String, Long> dimMembers = new HashMap<>(16);
            if (StringUtils.isNotEmpty(dimJson)) {
                ((Map<String, Object>) SerializationUtils.fromJsonString(dimJson, Map.class))
                        .forEach((k, v) -> dimMembers.put(k, IDUtils.toLong(v)));
            }
            // Example: requested {Account=5, Entity=9}; a row storing {Account:5, Entity:9,
            // Period:3} is kept, while one storing {Account:5, Entity:8} is skipped. A row that
            // lacks a requested dimension is also skipped, because the lookup returns null.
            if (!rowDims.isEmpty() && !rowDims.entrySet().stream().allMatch(e -> e.getValue().equals(dimMembers.get(e.getKey())))) {
                continue;
            }
            record.setDimMemberMap(dimMembers);
            String colJson = row.getString("coldata");
            // coldata holds a JSON list of column before-and-after values; an empty field gives an
            // empty list.
            record.setColDataInfos(StringUtils.isEmpty(colJson) ? new ArrayList<>(0)
                    : SerializationUtils.fromJsonStringToList(colJson, AdjustRecordColInfo.class));
            record.setModel(IDUtils.toLong(row.get("model")));
            record.setTemplate(IDUtils.toLong(row.get("template")));
            record.setApproveBill(row.getString("approvebill"));
            record.setRejectBillNo(row.getString("rejectbillno"));
            record.setCurPlans(row.getString("curplans"));
            record.setCurCentralScheme(row.getString("curcentralscheme"));
            record.setApprover(IDUtils.toLong(row.get("approver")));
            record.setOrg(IDUtils.toLong(row.get("org")));
            record.setApproveTime(row.getDate("approvetime"));
            record.setAdjustType(row.getString("adjusttype"));
            records.add(record);
        }
        return records;
    }

    /**
     * 审批单的审批过程：每次审批操作一条（节点、方案、审批人、组织、状态、时间）。
     */
    public ApproveRecord getApproveRecord(String approveBillNo) {
        ApproveRecord record = new ApproveRecord();
        List<ApproveRecordEntry> entries = new ArrayList<>(16);
        Map<String, ApproveRecordEntry> operations = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(RECORD_ENTITY, FIELDS,
                new QFilter("approvebill", "=", approveBillNo).toArray(), "approvetime")) {
            // Rows sharing node, approver and time are merged into one operation. The first row
            // read supplies the plans, org and status shown for it.
            String key = row.getString("approvenode") + '|' + row.get("approver") + '|' + row.get("approvetime");
            if (operations.containsKey(key)) {
                continue;
            }
            ApproveRecordEntry entry = new ApproveRecordEntry();
            entry.setApproveNode(row.getString("approvenode"));
            // Null plans are shown as an empty string.
            entry.setPlans(row.getString("curplans") == null ? "" : row.getString("curplans"));
            entry.setApprover(IDUtils.toLong(row.get("approver")));
            entry.setAdminOrg(IDUtils.toLong(row.get("org")));
            entry.setApproveStatus(row.getString("approvestatus"));
            entry.setApproveDate(row.getDate("approvetime"));
            operations.put(key, entry);
            entries.add(entry);
        }
        record.setApproveRecordEntries(entries);
        return record;
    }

    private Map<String, Long> toMemberIds(Map<String, String> dims, Long modelId) {
        Map<String, Long> ids = new HashMap<>(16);
        if (dims == null || dims.isEmpty() || IDUtils.isNull(modelId)) {
            return ids;
        }
        // The model cache resolves each dimension number together with a member number to the
        // member's id.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        dims.forEach((dim, number) -> {
            Member member = modelCacheHelper.getMember(dim, number);
            if (member != null) {
                ids.put(dim, member.getId());
            }
        });
        return ids;
    }
}
