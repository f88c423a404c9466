/*
 * Serves the rows of a report list over report-process records (entity eb_reportprocess). It joins
 * rows the user may see through permitted units and templates with rows reachable only through
 * listed review-process ids, then narrows them to the current status tab. query reads the id sets
 * and options from the custom params and builds filters through getRowFilter and
 * buildTableHeadFilter. It fetches through getProcess and getTaskProcess and, when both sides are
 * present, unions and re-sorts them. On every return path it posts per-status counts as a
 * ReportListDataChangeEvent, via countStatus or noDataEvent, addressed to the pageId field that
 * query sets.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;

    /**
     * 上报查询基础list插件
     */
    public class ReportQueryListDataPlugin extends AbstractReportListDataPlugin {
    /**
     * Algo key for the permitted-side query; the review-only query uses the literal key "noPerm"
     * instead.
     */
    private final String algoKey = this.getClass().getName();
    /** The page whose query this is (its count events go to it). */
    private String pageId;
    /**
     * Maps header column keys to entity property paths, for both sort conversion and header
     * filters; a header key absent from this map yields null.
     */
    private static Map<String, String> tableFieldMap = new HashMap<>(10); //表头字段到实体字段的映射

    static {
        tableFieldMap.put("repnumber", "template.number"); // 上报表编码
        tableFieldMap.put("repname", "template.name"); // 上报表名称
        // Both "repname" and "template" resolve to the same template name path.
        tableFieldMap.put("template", "template.name"); // 模板
        tableFieldMap.put("repstatus", "status"); // 状态
        tableFieldMap.put("entity", "entity.name"); // 上报单位
        tableFieldMap.put("modifier", "modifier.name"); // 上报人
        tableFieldMap.put("modifydate", "modifydate"); // 修改日期
        tableFieldMap.put("submitter", "submituser.name"); // 提报人
        tableFieldMap.put("submittime", "submitdate"); // 提报时间
        // Reviewer data is reached through the linked approval bill, so the path goes two levels
        // deep.
        tableFieldMap.put("reviewer", "approvebill.approverid.name"); // 审核人
        tableFieldMap.put("reviewtime", "approvebill.approvedate"); // 审核时间
    }

    /**
     * Most properties are selected twice, under their own path and under a header alias. Later
     * code reads the aliases: orderBy uses repnumber, the status filter and countStatus use
     * repstatus. Both queries share this list, so the two datasets have the same columns and can
     * be unioned.
     */
    private static final String SELECTFIELDS =
            "id as repid," + //上报表id
                    "template.number, " + // 上报表编码
                    "template.number as repnumber ," +//上报表编码
                    "template.name," + //上报表名称
                    "template.name as repname," +//上报表名称
                    "status as repstatus ," + //状态
                    "entity," +
                    "modifier.name," +//上报人
                    "modifier.name as modifier ," +//上报人
                    "modifydate," +//最后更新时间
                    "submituser.name," +
                    "submituser.name as submitter," +
                    "submitdate," +//提报时间
                    "submitdate as submittime," +//提报时间
                    "approvebill.approverid.name," +//审批人名称
                    "approvebill.approverid.name as reviewer," + //审批人名称
                    "approvebill.approvedate," +//审批时间
                    "approvebill.approvedate as reviewtime " +//审批时间
                    ",template " +
                    " ";

    /**
     * Builds the result dataset for the list and, as a side effect, posts status counts for the
     * page.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        // Without custom params nothing can be filtered, so an empty dataset with zero counts is
        // returned.
        if (customParam == null) {
            return noData();
        }
        // Stored in the field so that countStatus and noDataEvent, called later in this request,
        // address the event to this page.
        pageId = (String) customParam.get("pageId");
        //有权限单位

        HashSet<Long> orgSet = (HashSet<Long>) customParam.get("orgId");
        //有权限表
        HashSet<Long> templateSet = (HashSet<Long>) customParam.get("tempId");
        //无权限表（但是有审核流程权限）
        HashSet<Long> noPermOrgSet = (HashSet<Long>) customParam.get("noPermOrgId");
        // These casts need HashSet values in the params; any other collection type throws
        // ClassCastException here.
        HashSet<Long> noPermTemplateSet = (HashSet<Long>) customParam.get("noPermTempId");
        //有权限处理的流程实例id
        HashSet<Long> noCheckProcessSet = (HashSet<Long>) customParam.get("noCheckProcessSet");


        // The permitted side counts as absent when either of its sets is null or empty. The other
        // side counts as absent only when one of its sets is null.
        boolean hasPermEmpty = CollectionUtils.isEmpty(orgSet) || CollectionUtils.isEmpty(templateSet);
        boolean noPermEmpty = noPermOrgSet == null || noPermTemplateSet == null;
        // Neither side can contribute rows, so the empty dataset and zero counts are returned.
        if (hasPermEmpty && noPermEmpty) {
            //都没有权限
            return noData();
        }
        //获取头部过滤条件
        List<FilterItemInfo> tableHeadFilterItems = reportQueryParam.getFilter().getTableHeadFilterItems();
        //获取有权限数据的行过滤条件
        QFilter rowFilter = getRowFilter(customParam, orgSet, templateSet, noCheckProcessSet, tableHeadFilterItems);
        // Two sort strings are kept. The query sorts by entity path, while the unioned dataset can
        // only be ordered by its column aliases, so the default is template.number for one and
        // repnumber for the other.
        String sortInfo = reportQueryParam.getSortInfo() == null ? "template.number" : reportQueryParam.getSortInfo();
        String dataSortInfo = reportQueryParam.getSortInfo() == null ? "repnumber" : reportQueryParam.getSortInfo();

        //表头排序字段转换为实体字段
        String[] sortParts = sortInfo.split(" ");
        // Only "field direction" strings are converted. For example, "submittime desc" becomes
        // "submitdate desc" for the query, while dataSortInfo stays "submittime desc" for orderBy.
        // A single-word string such as the default passes through unchanged.
        if (sortParts.length > 1) {
            sortInfo = tableFieldMap.get(sortParts[0]) + " " + sortParts[1];
        }


        // Builds the status clause applied to the dataset. Each status is quoted, the trailing
        // comma is cut off, and ")" is added at filter time. For example, statuses A and B give
        // "repstatus in ( 'A','B')".
        HashSet<String> currentStatus = (HashSet<String>) customParam.get("currentStatus");
        StringBuilder sqlBd = new StringBuilder("repstatus in ( ");
        currentStatus.forEach(status -> sqlBd.append("'").append(status).append("'").append(","));
        String substring = sqlBd.substring(0, sqlBd.length() - 1);
        // Both sides present: each is queried separately and then combined.
        if (!hasPermEmpty && !noPermEmpty) {
            DataSet dataSetHasPerm = getProcess(rowFilter, sortInfo);
            DataSet dataSetNoPerm = getTaskProcess(customParam, noPermOrgSet, noPermTemplateSet, noCheckProcessSet, sortInfo, tableHeadFilterItems);
            // Each side is sorted on its own by the database, so the union is sorted again to
            // interleave them.
            DataSet union = dataSetHasPerm.union(dataSetNoPerm).orderBy(new String[]{dataSortInfo});

            // Only the returned rows are narrowed to the current status tab. The status counts are
            // taken from an unfiltered copy, so every tab still shows its full total.
            // The copy is iterated for the counts, so the union passed to filter is not itself
            // consumed by the count.
            DataSet copy = union.copy();
            DataSet filteredDataSet = union.filter(substring + ")");
            countStatus(copy);
            return filteredDataSet;
        } else {
            if (!hasPermEmpty) {
                DataSet dataSetHasPerm = getProcess(rowFilter, sortInfo);
                DataSet copy = dataSetHasPerm.copy();
                // Same copy-then-filter pattern as the union branch, so the counts cover every
                // status while the returned rows cover only the current tab.
                DataSet filteredDataSet = dataSetHasPerm.filter(substring + ")");
                countStatus(copy);
                return filteredDataSet;
            }else if(!noPermEmpty){
                // Only the review-process side is present; counts and filtering follow the same
                // pattern.
                DataSet dataSetNoPerm = getTaskProcess(customParam, noPermOrgSet, noPermTemplateSet, noCheckProcessSet, sortInfo, tableHeadFilterItems);
                DataSet copy = dataSetNoPerm.copy();
                DataSet filteredDataSet = dataSetNoPerm.filter(substring + ")");
                countStatus(copy);
                return filteredDataSet;
            }
            return noData();
        }
    }

    /**
     * 查询无权限但有审核流程权限的提报流程数据
     */
    private DataSet getTaskProcess(Map<String, Object> customParam, HashSet<Long> noPermOrgSet, HashSet<Long> noPermTemplateSet, HashSet<Long> noCheckProcessSet, String sortInfo, List<FilterItemInfo> tableHeadFilterItems) {
        // Restricts to the listed process ids. getRowFilter excludes these same ids with "not in",
        // so a record appears on only one side of the union.
        QFilter rowFilter = new QFilter("id", "in", noCheckProcessSet);
        rowFilter.and(new QFilter("entity", "in", noPermOrgSet));
        rowFilter.and(new QFilter("template", "in", noPermTemplateSet));
        // Uses the same status param as the permitted side; header filters are appended to this
        // filter afterwards.
        rowFilter.and(new QFilter("status", "in", customParam.get("status")));

        buildTableHeadFilter(tableHeadFilterItems, rowFilter);

        // Sorted by the converted entity path, like the permitted side.
        return QueryServiceHelper.queryDataSet("noPerm", "eb_reportprocess", SELECTFIELDS, rowFilter.toArray(), sortInfo);
    }

    /**
     * 有权限单位有权限表提报数据
     */
    private DataSet getProcess(QFilter rowFilter, String sortInfo) {
        // The filter array and sort go straight to the ORM query over eb_reportprocess with the
        // shared column list.
        return QueryServiceHelper.queryDataSet(algoKey, "eb_reportprocess", SELECTFIELDS, rowFilter.toArray(), sortInfo);
    }

    private DataSet noData() {
        // Queries with an id condition of -1, so the returned dataset keeps the SELECTFIELDS
        // columns. The tab counts are then reset to zero.
        QFilter qFilter = new QFilter("id", "=", -1L);
        DataSet dataSet = getProcess(qFilter, null);
        noDataEvent();
        return dataSet;
    }


    /**
     * 构造有权限数据的行过滤条件
     */
    @Nullable
    private QFilter getRowFilter(Map<String, Object> customParam, HashSet<Long> orgSet, HashSet<Long> templateSet, HashSet<Long> noCheckProcessSet, List<FilterItemInfo> tableHeadFilterItems) {
        // Starts from the unit and template restriction when both sets are non-empty, then ANDs on
        // model, business model, period, version, datatype, status, process exclusion and header
        // filters. The result is never null, because the model filter is created when no unit or
        // template filter exists.
        QFilter qFilter = null;
        if (CollectionUtils.isNotEmpty(orgSet) && CollectionUtils.isNotEmpty(templateSet)) {
            if (CollectionUtils.isNotEmpty(orgSet)){
                qFilter = new QFilter("entity", "in", orgSet);
            }
            if (CollectionUtils.isNotEmpty(templateSet)){
                if (qFilter != null){
                    qFilter.and(new QFilter("template", "in", templateSet));
                }else{
                    qFilter = new QFilter("template", "in", templateSet);
                }
            }
        }

        if (qFilter != null){
            setFilter(qFilter, customParam.get("model"), "model", "=");
        }else{
            // When either permitted set is empty, the filter starts from the model condition
            // alone.
            qFilter = new QFilter("model", "=", customParam.get("model"));
        }

        // The business model condition is added directly, not through setFilter, so it is added
        // even when the param is missing.
        qFilter.and(new QFilter("template.dataset.businessmodel","=", customParam.get("businessModel")));
        // setFilter skips null values, so a period, version or datatype absent from the params
        // adds no condition.
        setFilter(qFilter, customParam.get("period"), "period", "=");
        setFilter(qFilter, customParam.get("version"), "version", "=");
        setFilter(qFilter, customParam.get("datatype"), "datatype", "=");
        setFilter(qFilter, customParam.get("status"), "status", "in");

        // Removes processes handled on the review-only side, so the union does not list them
        // twice.
        if (noCheckProcessSet != null && CollectionUtils.isNotEmpty(noCheckProcessSet)) {
            setFilter(qFilter, noCheckProcessSet, "id", "not in");
        }
        buildTableHeadFilter(tableHeadFilterItems, qFilter);
        return qFilter;
    }

    /**
     * 构造表头过滤条件
     */
    private void buildTableHeadFilter(List<FilterItemInfo> tableHeadFilterItems, QFilter qFilter) {
        // Each header item adds one or two AND conditions to qFilter, on the path mapped from its
        // column key. The three like forms are told apart by exact case: "LIKE" matches anywhere,
        // "lIKE" adds % only after the value, and "like" adds % only before it. "not like" is
        // matched ignoring case.
        if (CollectionUtils.isNotEmpty(tableHeadFilterItems)) {
            for (FilterItemInfo tableHeadFilterItem : tableHeadFilterItems) {
                if ("LIKE".equals(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, "%" + tableHeadFilterItem.getValue() + "%", tableFieldMap.get(tableHeadFilterItem.getPropName()), "like");
                } else if ("not like".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, "%" + tableHeadFilterItem.getValue() + "%", tableFieldMap.get(tableHeadFilterItem.getPropName()), "not like");
                } else if ("=".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // For the three date columns, "=" means the whole day: after the day's start
                    // time and up to and including its end time.
                    if (tableHeadFilterItem.getPropName().equals("modifydate")
                            || tableHeadFilterItem.getPropName().equals("submittime")
                            || tableHeadFilterItem.getPropName().equals("reviewtime")) {
                        Object value = tableHeadFilterItem.getValue();
                        if (value != null) {
                            setFilter(qFilter, DateTimeUtils.getDayStartTime(value.toString()), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">");
                            setFilter(qFilter, DateTimeUtils.getDayEndTime(value.toString()), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=");
                        }
                    } else {
                        setFilter(qFilter, tableHeadFilterItem.getValue(), tableFieldMap.get(tableHeadFilterItem.getPropName()), "=");
                    }
                } else if ("<>".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, tableHeadFilterItem.getValue(), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<>");
                } else if ("lIKE".equals(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, tableHeadFilterItem.getValue() + "%", tableFieldMap.get(tableHeadFilterItem.getPropName()), "like");
                } else if ("like".equals(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, "%" + tableHeadFilterItem.getValue(), tableFieldMap.get(tableHeadFilterItem.getPropName()), "like");
                } else if ("ISNULL".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // An empty string is passed because setFilter drops null values; the "is null"
                    // operator itself takes no operand.
                    setFilter(qFilter, "", tableFieldMap.get(tableHeadFilterItem.getPropName()), "is null");
                } else if ("NOTISNULL".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, "", tableFieldMap.get(tableHeadFilterItem.getPropName()), "is not null");
                } else if ("TODAY".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // TODAY and the period cases below take their range from a map with startDate
                    // and endDate keys. A missing key gives null, which setFilter skips.
                    Map todayTime = DateTimeUtils.getTodayTime();
                    setFilter(qFilter, todayTime.get("startDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">");
                    setFilter(qFilter, todayTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=");
                } else if ("THISWEEK".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map todayTime = DateTimeUtils.getThisWeekTime();
                    setFilter(qFilter, todayTime.get("startDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">");
                    setFilter(qFilter, todayTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=");
                } else if ("THISMONTH".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map todayTime = DateTimeUtils.getThisMonthTime();
                    setFilter(qFilter, todayTime.get("startDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">");
                    setFilter(qFilter, todayTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=");
                } else if ("LASTMONTH".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map lastMonthTime = DateTimeUtils.getLastMonthTime();
                    setFilter(qFilter, lastMonthTime.get("startDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">");
                    setFilter(qFilter, lastMonthTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=");
                } else if ("LASTTHREEMONTH".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map lastThreeMonthTime = DateTimeUtils.getLastThreeMonthTime();
                    setFilter(qFilter, lastThreeMonthTime.get("startDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">");
                    setFilter(qFilter, lastThreeMonthTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=");
                } else if ("BETWEEN".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Object value = tableHeadFilterItem.getValue();
                    // BETWEEN is applied only to an ArrayList of exactly two day strings; any
                    // other value adds no condition.
                    if (value instanceof ArrayList) {
                        ArrayList<String> list = (ArrayList<String>) value;
                        if (list.size() == 2) {
                            String startDate = list.get(0);
                            String endDate = list.get(1);
                            // Strings are compared lexically, so a range whose start sorts after
                            // its end adds no condition.
                            if (startDate.compareTo(endDate) < 1) {
                                setFilter(qFilter, DateTimeUtils.getDayStartTime(startDate), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">");
                                setFilter(qFilter, DateTimeUtils.getDayEndTime(endDate), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=");
                            }

                        }
                    }

                }

            }
        }
    }

    /**
     * 发布统计图表信息
     */
    private void countStatus(DataSet dataSet) {
        // Tallies rows per repstatus and stores the total under the ALL status number. For
        // example, statuses A, A, B give {A:2, B:1, ALL:3}. Iterating consumes the dataset, which
        // is why callers pass a copy.
        Map<String, Integer> statusMap = new HashMap<>(16);
        Iterator<Row> iterator = dataSet.iterator();
        Integer all = 0;
        while (iterator.hasNext()) {
            Row next = iterator.next();
            String repstatus = next.getString("repstatus");
            Integer count = statusMap.get(repstatus);
            if (count == null) {
                count = 1;
            } else {
                count++;
            }
            statusMap.put(repstatus, count);
            all++;
        }
        statusMap.put(ReportQueryStatusEnum.ALL.getNumber(), all);
        // The event is posted asynchronously, so the query returns without waiting for listeners.
        EventBusUtil.asyncPost(new ReportListDataChangeEvent(pageId, statusMap));
    }

    /**
     * 发送轻量级事件
     */
    private void noDataEvent() {
        // Sets a zero count for each page tab key that resolves to a status; keys with no matching
        // status are left out of the map.
        Map<String, Integer> statusMap = new HashMap<>(ReportQueryListPagePlugin.LAB_KEYS.size());
        for (String labKey : ReportQueryListPagePlugin.LAB_KEYS) {
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
            if (enumByKey != null) {
                statusMap.put(enumByKey.getNumber(), 0);
            }
        }
        EventBusUtil.asyncPost(new ReportListDataChangeEvent(pageId, statusMap));
    }

    /**
     * 合并筛选条件
     */
    private void setFilter(QFilter qFilter, Object object, String entry, String qcp) {
        // A condition is ANDed only when both the property path and the value are present; callers
        // pass a non-null qFilter so the condition lands on their filter.
        if (StringUtils.isNotEmpty(entry) && object != null) {
            if (qFilter != null) {
                qFilter.and(new QFilter(entry, qcp, object));
            } else {
                qFilter = new QFilter(entry, qcp, object);
            }
        }
    }


}
