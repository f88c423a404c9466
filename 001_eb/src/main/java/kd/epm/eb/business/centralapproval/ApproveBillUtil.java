/*
 * Loads approval bills from eb_centralappbill, with their report entry rows, into ApproveBill
 * objects, writes the approval progress fields back, and reads, inserts and deletes approval mutex
 * rows in eb_centralappmutex. getApproveBills passes each loaded data package to
 * createApproveBill, which reads reference fields as ids through refId and builds entries through
 * createApproveBillEntries. save reloads only the progress fields of the given bills by id and
 * overwrites them, so other stored fields are left as they are. Waiting plans are kept as a
 * comma-joined string and processed plans as a Base64-serialized map, and reading and writing use
 * the same encodings.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApproveMutex;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 归口审批单（eb_centralappbill）与审批互斥（eb_centralappmutex）的读写。
 * 审批单分录 centralapprptentity 记录所审批的申报单及其模板、组织、归口组织。
 */
public class ApproveBillUtil {

    public static final String BILL_ENTITY = "eb_centralappbill";
    public static final String BILL_ENTRY = "centralapprptentity";
    public static final String MUTEX_ENTITY = "eb_centralappmutex";

    /**
     * Entry fields carry the entry key as a prefix, so the load also fills the entry collection
     * that createApproveBillEntries reads.
     */
    private static final String BILL_FIELDS = "id,billno,model,year,version,datatype,creator,curnode,centralwaitplan,centralshowplan,"
            + BILL_ENTRY + ".reportbillno," + BILL_ENTRY + ".template," + BILL_ENTRY + ".entity," + BILL_ENTRY + ".centralentity";

    /**
     * Holder idiom: the JVM creates the single instance when getInstance first touches this class,
     * and class initialization makes that creation thread-safe.
     */
    private static class InnerClass {
        private static final ApproveBillUtil INSTANCE = new ApproveBillUtil();
    }

    public static ApproveBillUtil getInstance() {
        return InnerClass.INSTANCE;
    }

    private ApproveBillUtil() {
    }

    /**
     * 按条件取一张审批单，没有时为 null。
     */
    public ApproveBill getApproveBill(QFilter filter) {
        List<ApproveBill> bills = getApproveBills(filter);
        // When the filter matches several bills, only the first in load order is returned.
        return bills.isEmpty() ? null : bills.get(0);
    }

    public List<ApproveBill> getApproveBills(QFilter filter) {
        // A null filter is passed on as null, so toArray is never called on it.
        DynamicObject[] objs = BusinessDataServiceHelper.load(BILL_ENTITY, BILL_FIELDS, filter == null ? null : filter.toArray());
        List<ApproveBill> bills = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            bills.add(createApproveBill(obj));
        }
        return bills;
    }

    /**
     * 由审批单数据包（界面模型或加载结果）构建审批单对象。
     */
    @SuppressWarnings("unchecked")
    public ApproveBill createApproveBill(DynamicObject obj) {
        ApproveBill bill = new ApproveBill();
        bill.setId(obj.getLong("id"));
        bill.setBillNo(obj.getString("billno"));
        bill.setModel(refId(obj, "model"));
        bill.setYear(refId(obj, "year"));
        bill.setVersion(refId(obj, "version"));
        bill.setDatatype(refId(obj, "datatype"));
        bill.setCreator(refId(obj, "creator"));
        bill.setCurNode(obj.getString("curnode"));
        String waitPlan = obj.getString("centralwaitplan");
        // For example, "P1,P2" becomes {P1, P2}, and a repeated number collapses to one entry; an
        // empty or null field gives an empty set, so a bill built here never holds a null wait
        // plan.
        bill.setCentralWaitPlan(StringUtils.isEmpty(waitPlan) ? new HashSet<>(16) : new HashSet<>(Arrays.asList(waitPlan.split(","))));
        String showPlan = obj.getString("centralshowplan");
        if (StringUtils.isNotEmpty(showPlan)) {
            // This decodes the Base64 form that save writes; when the field is empty, the process
            // plan is left unset on the bill.
            bill.setCentralProcessPlan((Map<Long, Set<String>>) SerializationUtils.deSerializeFromBase64(showPlan));
        }
        bill.setApproveBillEntries(createApproveBillEntries(obj.getDynamicObjectCollection(BILL_ENTRY)));
        return bill;
    }

    public List<ApproveBillEntry> createApproveBillEntries(DynamicObjectCollection rows) {
        List<ApproveBillEntry> entries = new ArrayList<>(16);
        // A null entry collection yields an empty list rather than a null one.
        if (rows == null) {
            return entries;
        }
        for (DynamicObject row : rows) {
            ApproveBillEntry entry = new ApproveBillEntry();
            entry.setReportBillNo(row.getString("reportbillno"));
            entry.setTemplate(refId(row, "template"));
            entry.setEntity(refId(row, "entity"));
            entry.setCentralEntity(refId(row, "centralentity"));
            entries.add(entry);
        }
        return entries;
    }

    /**
     * 回写审批单上审批过程的信息：当前节点、等待的方案、各审批人处理过的方案。
     */
    public void save(List<ApproveBill> approveBills) {
        if (approveBills == null || approveBills.isEmpty()) {
            return;
        }
        // Bills are keyed by id, so when two given bills share an id, the later one's values are
        // written.
        Map<Long, ApproveBill> billMap = new HashMap<>(16);
        approveBills.forEach(e -> billMap.put(e.getId(), e));
        // Only the three progress fields are loaded and then saved. Ids that no longer exist are
        // skipped, because the loop runs over what was actually loaded.
        DynamicObject[] objs = BusinessDataServiceHelper.load(BILL_ENTITY, "id,curnode,centralwaitplan,centralshowplan",
                new QFilter("id", "in", billMap.keySet()).toArray());
        for (DynamicObject obj : objs) {
            ApproveBill bill = billMap.get(obj.getLong("id"));
            obj.set("curnode", bill.getCurNode());
            Set<String> waitPlan = bill.getCentralWaitPlan();
            // A null wait plan is stored as an empty string, which createApproveBill reads back as
            // an empty set.
            obj.set("centralwaitplan", waitPlan == null ? "" : String.join(",", waitPlan));
            Map<Long, Set<String>> processPlan = bill.getCentralProcessPlan();
            // A null process plan is stored as an empty string, which createApproveBill skips, so
            // the plan stays unset when the bill is read again.
            obj.set("centralshowplan", processPlan == null ? "" : SerializationUtils.serializeToBase64(processPlan));
        }
        SaveServiceHelper.save(objs);
    }

    public List<ApproveMutex> getApproveMutexes(String billNo) {
        // Rows are sorted by createdate ascending, so the earliest holder of the mutex comes
        // first.
        DynamicObjectCollection rows = QueryServiceHelper.query(MUTEX_ENTITY,
                "billno,nodenumber,centralschemes,model,approver,createdate,uniquekey,ipaddress",
                new QFilter("billno", "=", billNo).toArray(), "createdate");
        List<ApproveMutex> mutexes = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ApproveMutex mutex = new ApproveMutex();
            mutex.setBillNo(row.getString("billno"));
            mutex.setNodeNumber(row.getString("nodenumber"));
            String schemes = row.getString("centralschemes");
            // For example, "101,102" becomes {101, 102}. A part that is not a number makes
            // Long.valueOf throw NumberFormatException.
            mutex.setCentralSchemes(StringUtils.isEmpty(schemes) ? new HashSet<>(16)
                    : Arrays.stream(schemes.split(",")).map(Long::valueOf).collect(Collectors.toSet()));
            mutex.setModelId(row.getLong("model"));
            mutex.setApproverId(row.getLong("approver"));
            mutex.setCreateDate(row.getDate("createdate"));
            mutex.setUniqueKey(row.getString("uniquekey"));
            mutex.setIpAddress(row.getString("ipaddress"));
            mutexes.add(mutex);
        }
        return mutexes;
    }

    public void saveApproveMutex(ApproveMutex mutex) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(MUTEX_ENTITY);
        obj.set("billno", mutex.getBillNo());
        obj.set("nodenumber", mutex.getNodeNumber());
        // Null schemes are stored as an empty string, which getApproveMutexes reads back as an
        // empty set.
        Set<Long> schemes = mutex.getCentralSchemes() == null ? Collections.emptySet() : mutex.getCentralSchemes();
        obj.set("centralschemes", schemes.stream().map(String::valueOf).collect(Collectors.joining(",")));
        obj.set("model", mutex.getModelId());
        obj.set("approver", mutex.getApproverId());
        obj.set("createdate", mutex.getCreateDate());
        obj.set("uniquekey", mutex.getUniqueKey());
        obj.set("ipaddress", mutex.getIpAddress());
        // Each call inserts a new row; nothing here checks for a row that already holds the same
        // bill and node.
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * 释放本人在该节点上、以该唯一键占用的互斥。
     */
    public void releaseMutex(String billNo, String curNode, Long userId, String uniqueKey) {
        // All four conditions are combined with AND, so other approvers' mutexes on the same bill
        // and node are kept.
        QFilter filter = new QFilter("billno", "=", billNo);
        filter.and("nodenumber", "=", curNode);
        filter.and("approver", "=", userId);
        filter.and("uniquekey", "=", uniqueKey);
        DeleteServiceHelper.delete(MUTEX_ENTITY, filter.toArray());
    }

    /**
     * A reference field loaded as a data package gives its id; any other value is converted with
     * IDUtils.toLong.
     */
    private static Long refId(DynamicObject obj, String key) {
        Object value = obj.get(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return IDUtils.toLong(value);
    }
}
