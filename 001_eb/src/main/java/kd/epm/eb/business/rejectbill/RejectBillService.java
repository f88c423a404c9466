/*
 * Reads rejection logs and rejection bills through the ORM and compares logged row data with the
 * rows of an entry template. Logs are loaded with their detail entries and copied into RejectLog
 * objects. getOldRowData and getValueFromRowDataArray parse a detail's JSON row snapshots and read
 * fields from them, and getRejectStatusTxtByRowDimKey combines both to find the status text of one
 * row. Apart from the shared single instance, the service keeps no state.
 */
package kd.epm.eb.business.rejectbill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectBill;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectLogDetail;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.utils.IDUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 驳回单与驳回日志（eb_billrejectlog）的读取
 */
public class RejectBillService {

    private static final String REJECT_LOG = "eb_billrejectlog";
    private static final String REJECT_BILL = "eb_bgrejectbill";

    /**
     * getInstance returns this single shared instance, and the private constructor keeps callers
     * from creating others.
     */
    private static final RejectBillService INSTANCE = new RejectBillService();

    private RejectBillService() {
    }

    public static RejectBillService getInstance() {
        return INSTANCE;
    }

    /**
     * 审批单（spbillnumber）的所有驳回日志
     */
    public List<RejectLog> listRejectLogBySpnumber(String spBillNumber) {
        return getRejectLogsByFilter(new QFilter("spbillnumber", "=", spBillNumber));
    }

    /**
     * 审批单某个模板的驳回日志
     */
    public List<RejectLog> listRejectLogBySpnumber(String spBillNumber, Long templateId) {
        return getRejectLogsByFilter(new QFilter("spbillnumber", "=", spBillNumber).and("templateid", "=", templateId));
    }

    public List<RejectLog> getRejectLogsByFilter(QFilter filter) {
        // Logs are returned ordered by createdate, which getRejectStatusTxtByRowDimKey uses to let
        // a later rejection override an earlier one.
        DynamicObject[] rows = BusinessDataServiceHelper.load(REJECT_LOG, RejectLog.selectFields, filter.toArray(), "createdate");
        List<RejectLog> logs = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            logs.add(toRejectLog(row));
        }
        return logs;
    }

    private static RejectLog toRejectLog(DynamicObject row) {
        RejectLog log = new RejectLog();
        log.setId(row.getLong("id"));
        log.setSpbillNumber(row.getString("spbillnumber"));
        log.setBhbillNumber(row.getString("bhbillnumber"));
        log.setTemplateId(row.getLong("templateid"));
        log.setDataJson(row.getString("datajson"));
        log.setAfterDataJson(row.getString("afterdatajson"));
        log.setSummaryDataJson(row.getString("summarydatajson"));
        log.setModifyrowdatajson(row.getString("modifyrowdatajson"));
        log.setAftermodifyrowdatajson(row.getString("aftermodifyrowdatajson"));
        log.setRejectStatus(row.getString("rejectstatus"));
        log.setRejectTxt(row.getString("rejecttxt"));
        // A user reference may come as a loaded DynamicObject or as a raw ID, and getId handles
        // both. The creator is read from the property named creater.
        log.setRejectuser(getId(row.get("rejectuser")));
        log.setCreator(getId(row.get("creater")));
        log.setCreatedate(row.getDate("createdate"));
        DynamicObjectCollection entries = row.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                RejectLogDetail detail = new RejectLogDetail();
                detail.setFmodifyrowdatajson(entry.getString("fmodifyrowdatajson"));
                detail.setFmodifyrowdatajsonnew(entry.getString("fmodifyrowdatajsonnew"));
                detail.setFaftermodifyrowdatajson(entry.getString("faftermodifyrowdatajson"));
                // isupdate is copied only when present, so a missing value leaves the detail's own
                // default in place.
                if (entry.get("isupdate") != null) {
                    detail.setIsUpdate(entry.getString("isupdate"));
                }
                log.addRejectLogDetail(detail);
            }
        }
        return log;
    }

    private static Long getId(Object value) {
        // A reference object yields its id field, any other non-null value is converted with
        // IDUtils.toLong, and null stays null.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? null : IDUtils.toLong(value);
    }

    /**
     * 驳回单（单据编号 + 体系）
     */
    public RejectBill getRejectBill(String billNumber, Long modelId) {
        // The lookup needs both the bill number and the model, and no match returns null rather
        // than an empty bill.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(REJECT_BILL, "id,billno,model,modifier,modifydate",
                new QFilter("billno", "=", billNumber).and("model", "=", modelId).toArray());
        if (row == null) {
            return null;
        }
        RejectBill rejectBill = new RejectBill();
        rejectBill.setId(row.getLong("id"));
        rejectBill.setBillNumber(row.getString("billno"));
        // The model ID is taken from the argument; the model field loaded with the row is not read
        // back.
        rejectBill.setModelId(modelId);
        rejectBill.setModifier(getId(row.get("modifier")));
        rejectBill.setModifyDate(row.getDate("modifydate"));
        return rejectBill;
    }

    /**
     * 驳回明细的调整前（"old"）与调整后（"new"）行数据；行数据是字段 -> 值的映射列表。
     * 调整前优先取 fmodifyrowdatajson，为空时取 fmodifyrowdatajsonnew。
     */
    public Map<String, Object[]> getOldRowData(RejectLogDetail detail, List<BaseColumn> baseColumns) {
        Map<String, Object[]> result = new HashMap<>(2);
        String oldJson = StringUtils.isEmpty(detail.getFmodifyrowdatajson()) ? detail.getFmodifyrowdatajsonnew()
                : detail.getFmodifyrowdatajson();
        // Either map entry is null when its JSON string is empty.
        result.put("old", parseRow(oldJson));
        result.put("new", parseRow(detail.getFaftermodifyrowdatajson()));
        return result;
    }

    private static Object[] parseRow(String json) {
        // Empty JSON gives null rather than an empty array, and getRejectStatusTxtByRowDimKey
        // skips details whose old row is null.
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        // The JSON array is read as a List and returned as an Object array;
        // getValueFromRowDataArray only looks at elements that are Maps.
        List<?> row = SerializationUtils.fromJsonString(json, List.class);
        return row == null ? null : row.toArray();
    }

    /**
     * 行数据中某字段的值（在各个映射中找）
     */
    public Object getValueFromRowDataArray(Object[] rowData, String key) {
        if (rowData == null) {
            return null;
        }
        for (Object item : rowData) {
            // The first map holding the key wins, even if its value is null, and elements that are
            // not maps are ignored.
            if (item instanceof Map && ((Map<?, ?>) item).containsKey(key)) {
                return ((Map<?, ?>) item).get(key);
            }
        }
        return null;
    }

    /**
     * 行的维度成员组合（成员id逗号拼接，按模板列顺序）对应的驳回状态文字，没有驳回日志时为空串。
     */
    public String getRejectStatusTxtByRowDimKey(String rowDimKey, EntryTemplateConfig templateConfig, List<RejectLog> logs) {
        // With no logs the text is empty, and an empty list reaches the same result through the
        // loops below.
        if (logs == null) {
            return "";
        }
        List<String> dimKeys = new ArrayList<>(16);
        // Dimension keys are taken in entry-column order and filtered by the template's dimension
        // key list, so the joined IDs follow the column order that rowDimKey is built in.
        for (BaseColumn column : templateConfig.getEntryColumns()) {
            if (templateConfig.getDimKeysList().contains(column.getKey())) {
                dimKeys.add(column.getKey());
            }
        }
        String txt = "";
        for (RejectLog log : logs) {
            for (RejectLogDetail detail : log.getRejectLogDetails()) {
                // Only the old row snapshot is compared, and the empty column list passed here has
                // no effect on getOldRowData's result.
                Object[] row = getOldRowData(detail, Collections.emptyList()).get("old");
                if (row == null) {
                    continue;
                }
                List<Long> memberIds = new ArrayList<>(dimKeys.size());
                for (String dimKey : dimKeys) {
                    Object memberId = getValueFromRowDataArray(row, dimKey);
                    // A dimension key absent from the row is skipped, not padded, so the joined
                    // string gets shorter. IDs 101 and 202 give "101,202", and a missing second ID
                    // gives "101".
                    if (memberId != null) {
                        memberIds.add(IDUtils.toLong(memberId));
                    }
                }
                if (rowDimKey.equals(StringUtils.join(memberIds, ","))) {
                    // An unrecognised status code resets the text to empty, even if an earlier log
                    // matched.
                    RejectStatusEnum status = RejectStatusEnum.of(log.getRejectStatus());
                    // 日志按创建时间排序，后面的驳回覆盖前面的
                    txt = status == null ? "" : status.getDesc();
                }
            }
        }
        return txt;
    }
}
