/*
 * Reads and updates decomposition tasks, decomposition logs and schemes through the platform's
 * business data helpers, and reads or spreads values in the OLAP cube for decomposition.
 * portionCells asks DataDecomposeService for detail cells, either averaged or weighted by existing
 * data, then rolls them up recursively into a total for every member under the decomposed member.
 * Other helpers turn the source dimension JSON into a member map and resolve members, names and
 * ids from the model cache. They also build last-year actual coordinates, apply aggregation
 * operators and colour grid rows by status. prepareTemplateData builds an ordered header map that
 * exportData later writes to a protected worksheet, so the two must share one ImportEntity.
 */
package kd.epm.eb.business.decompose.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.DecDimensionUtil;
import kd.epm.eb.business.decompose.entity.BgNumberCell;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.business.decompose.entity.EffStatus;
import kd.epm.eb.business.decompose.entity.SchemeType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.olap.api.metadata.IKDCell;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DecomposeTaskService {

    /**
     * Eager singleton created at class load; the private constructor keeps callers on getInstance.
     */
    private static DecomposeTaskService instance = new DecomposeTaskService();

    public static DecomposeTaskService getInstance() {
        return instance;
    }

    private DecomposeTaskService() {
    }

    /**
     * Shared delegate for all cell queries, averaging and proportional spreading used below.
     */
    private DataDecomposeService dataDecomposeService = DataDecomposeService.getInstance();

    /**
     * Separator inside budget period numbers; getLastMember escapes it with a backslash because
     * String.split takes a regex, where "." alone would match any character.
     */
    private static final String SPLIT = ".";

    /**
     * 根据ID查询分解任务
     */
    public DynamicObject queryTaskById(long taskId) {
        // Loads one task by primary key; the property list includes the referenced entity name and
        // the adjust flag alongside the dimension JSON columns.
        QFilter qFilter = new QFilter("id", "=", taskId);
        String selectProperties = "id,status,modifier,creater,modifydate,createdate,srcdimensionjson,decdimensionjson,value,entity.name, adjust";
        return BusinessDataServiceHelper.loadSingle("eb_decompose_task", selectProperties, qFilter.toArray());
    }

    public DynamicObject queryTaskByIdFromCache(long taskId) {
        // Same query as queryTaskById, but read through the platform's cache helper instead of a
        // direct load.
        QFilter qFilter = new QFilter("id", "=", taskId);
        String selectProperties = "id,status,modifier,creater,modifydate,createdate,srcdimensionjson,decdimensionjson,value,entity.name, adjust";
        return BusinessDataServiceHelper.loadSingleFromCache("eb_decompose_task", selectProperties, qFilter.toArray());
    }

    /**
     * 根据ID查询分解任务
     */
    public DynamicObject[] queryTaskByIds(List<Long> ids) {
        // Batch form of the id lookup using an "in" filter over the given ids.
        QFilter qFilter = new QFilter("id", "in", ids);
        String selectProperties = "id,status,modifier,creater,modifydate,createdate,srcdimensionjson,decdimensionjson,value,entity.name, adjust";
        return BusinessDataServiceHelper.load("eb_decompose_task", selectProperties, qFilter.toArray());
    }

    public DynamicObject[] queryDecLogsByPid(long pid) {
        // Loads every log whose pid matches, with the same column set as the other log queries.
        QFilter qFilter = new QFilter("pid", "=", pid);
        String selectProperties = "id,task,pid,parent,value,srcdimensionjson,decdimensionjson,status,issueflag,dimension,pendingtrial,change";
        return BusinessDataServiceHelper.load("eb_decompose_log", selectProperties, qFilter.toArray());
    }

    public DynamicObject[] queryDecLogsByParent(long parent) {
        // Loads the logs whose parent field matches, which gives the direct children of one log.
        QFilter qFilter = new QFilter("parent", "=", parent);
        String selectProperties = "id,task,pid,parent,value,srcdimensionjson,decdimensionjson,status,issueflag,dimension,pendingtrial,change";
        return BusinessDataServiceHelper.load("eb_decompose_log", selectProperties, qFilter.toArray());
    }

    /**
     * 根据ID集合查询分解日志
     */
    public DynamicObject[] queryDecLogsByIds(Set<Long> idList) {
        // Batch log lookup by id set; the columns match the pid and parent queries.
        QFilter qFilter = new QFilter("id", "in", idList);
        String selectProperties = "id,task,pid,parent,value,srcdimensionjson,decdimensionjson, status, issueflag,dimension,pendingtrial,change";
        return BusinessDataServiceHelper.load("eb_decompose_log", selectProperties, qFilter.toArray());
    }

    /**
     * 根据taskId，和上个分解维度查询分解日志
     */
    public DynamicObject[] queryDecLogsByTaskAndDim(long taskId, DecDimension previousDecDimen) {
        // With no previous decomposition dimension the filter falls back to the dimension value
        // "0".
        String previousDimNumber = "0";
        if (previousDecDimen != null) {
            previousDimNumber = previousDecDimen.getDimNumber();
        }
        QFilter qFilter = new QFilter("dimension", "=", previousDimNumber);
        qFilter.and(new QFilter("task", "=", taskId));
        // Only logs with a non-zero value and issueflag "1" are returned, so zero rows are never
        // carried into the next decomposition level.
        qFilter.and(new QFilter("value", "!=", BigDecimal.ZERO));
        qFilter.and(new QFilter("issueflag", "=", "1"));
        // This column list adds target but omits decdimensionjson and issueflag, unlike the other
        // log queries.
        String selectProperties = "id,task,pid,parent,value,target,srcdimensionjson,status,dimension,pendingtrial,change";
        return BusinessDataServiceHelper.load("eb_decompose_log", selectProperties, qFilter.toArray());
    }

    /**
     * 根据方案ID查询分解任务
     */
    public DynamicObject[] queryTaskBySchemeId(long schemeId) {
        // Loads only the id, status and last-modified columns for every task of the scheme.
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        return BusinessDataServiceHelper.load("eb_decompose_task", "id,status,modifier,modifydate", qFilter.toArray());
    }

    /**
     * 根据方案ID和状态列表查询分解任务
     */
    public DynamicObject[] queryTaskBySchemeIdAndStatusList(long schemeId, List<Integer> statusList) {
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        // Narrows the scheme's tasks to the given status values with an "in" filter.
        qFilter.and(new QFilter("status", "in", statusList));
        return BusinessDataServiceHelper.load("eb_decompose_task", "id,status,modifier,modifydate", qFilter.toArray());
    }

    /**
     * 查询日志表待下发分解值的日志
     */
    public DynamicObject[] queryIssueLogsByTaskId(long taskId) {
        // Pending logs of one task: status WAIT, non-zero value and issueflag "1".
        QFilter qFilter = new QFilter("task", "=", taskId);
        qFilter.and(new QFilter("status", "=", DecomposeStatus.WAIT.getValue()));
        qFilter.and(new QFilter("value", "!=", BigDecimal.ZERO));
        qFilter.and(new QFilter("issueflag", "=", "1"));
        String selectProperties = "id,task,parent,value,srcdimensionjson,status,issueflag";
        return BusinessDataServiceHelper.load("eb_decompose_log", selectProperties, qFilter.toArray());
    }

    /**
     * Finds WAIT or CANCEL tasks in the scheme with the same source member combination. The stored
     * hashcode column is used as a cheap database pre-filter, then each hit is confirmed by
     * comparing JSON.
     */
    public DynamicObjectCollection queryTaskBYSchemeAndHashCode(long schemeId, Map<String, String> srcdimensionMap) {
        // 查询等待或取消状态的相同维度组合的分解任务
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        // Map.hashCode sums the entry hash codes, so it does not depend on insertion order; a
        // match needs the stored hashcode to have been computed the same way from an equal map.
        qFilter.and(new QFilter("hashcode", "=", srcdimensionMap.hashCode()));

        List<Integer> statusList = new LinkedList<Integer>();
        statusList.add(TaskStatus.WAIT.getValue());
        statusList.add(TaskStatus.CANCEL.getValue());

        qFilter.and(new QFilter("status", "in", statusList));
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eb_decompose_task", "id,status,value,srcdimensionjson,modifier,creater,modifydate,createdate", qFilter.toArray());

        // 过滤维度组合相同的
        List<DynamicObject> list = Arrays.stream(tasks).filter(o -> AdjustUtil.isEqualJsonStr(o.getString("srcdimensionjson"), JSON.toJSONString(srcdimensionMap))).collect(Collectors.toList());
        // The filtered tasks are wrapped in a new collection so callers get the collection type
        // they expect.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(list);
        return collection;
    }


    /**
     * 判断是否有某个status得任务
     */
    public boolean existsTaskByStatus(long schemeId, List<Integer> statusList) {
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        qFilter.and(new QFilter("status", "in", statusList));
        // Uses an exists query, so no task rows are loaded just to test for presence.
        return QueryServiceHelper.exists("eb_decompose_task", qFilter.toArray());
    }

    /**
     * Loads the scheme through the cache and saves it with the status's number; an unknown scheme
     * id does nothing and raises no error.
     */
    public void updateSchemeStatus(long schemeId, EffStatus effStatus) {
        QFilter qFilter = new QFilter("id", "=", schemeId);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("eb_decompose_scheme", "id,status", qFilter.toArray());
        if (scheme != null) {
            scheme.set("status", effStatus.getNumber());
            SaveServiceHelper.save(new DynamicObject[]{scheme});
        }
    }

    /**
     * 按照现有实时的数据表，将数据按照比例分解
     */
    public Map<String, BigDecimal> portionCells(IModelCacheHelper modelCache, BigDecimal portionValue, Map<String, String> memberMap, String dimNumber, boolean avg, Long viewId) {
        // Result map keyed by member number; every descendant of the decomposed member gets an
        // entry.
        Map<String, BigDecimal> memberValueMap = new HashMap<>(16);
        // compareTo ignores scale, so 0 and 0.00 both return an empty map with no member entries,
        // not a map of zeros.
        if (BigDecimal.ZERO.compareTo(portionValue) == 0) {
            return memberValueMap;
        }
        // The dataset is derived from the member coordinates and also selects the dimension order
        // used for cell coordinates below.
        Long datasetId = DecDimensionUtil.getDatasetId(modelCache, memberMap);
        BgNumberCell numberCell = new BgNumberCell(datasetId, memberMap, portionValue);

        List<IKDCell> cells;
        // 均分的话，就均分到下级
        // 占比的话，先按比例查询，如果结果为空，再均分
        if (avg) {
            cells = dataDecomposeService.avgCells(modelCache, numberCell, false);
        } else {
            cells = dataDecomposeService.queryPortionDetailCell(numberCell, modelCache, true);
            // No existing data to weight by, so the value is spread evenly instead.
            if (cells.isEmpty()) {
                cells = dataDecomposeService.avgCells(modelCache, numberCell);
            } else {
                cells = dataDecomposeService.portionCells(modelCache, numberCell, cells);
            }
        }
        // 获取分解维的index
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        int index = 0;
        for (int i = 0; i < dimensionList.size(); i++) {
            if (dimNumber.equals(dimensionList.get(i).getNumber())) {
                index = i;
                break;
            }
        }
        // 初始化各成员
        Member member = modelCache.getMember(dimNumber, viewId, memberMap.get(dimNumber));
        putMemberValueMap(modelCache, member, memberValueMap, cells, index);
        return memberValueMap;
    }

    /**
     * 递归put各成员
     */
    private void putMemberValueMap(IModelCacheHelper modelCache, Member member, Map<String, BigDecimal> memberValueMap, List<IKDCell> cells, int index) {
        List<Member> childMembers = modelCache.getDirect(member);
        for (Member childMember : childMembers) {
            String memberNumber = childMember.getNumber();
            // Seeded with zero so a member with no matching cell still appears, and so the add
            // below has a non-null base.
            memberValueMap.put(memberNumber, BigDecimal.ZERO);
            // 获取明细下级，叶子成员取自身
            List<Member> detailChildren = new LinkedList<>();
            if (childMember.isLeaf()) {
                detailChildren.add(childMember);
            } else {
                detailChildren = modelCache.getDetailChildren(childMember);
            }
            // 汇总明细成员对应的数值（遍历所有的）
            for (Member detail : detailChildren) {
                for (IKDCell cell : cells) {
                    String[] number = cell.getMeta().getNumber();
                    // Each matching cell is added once per detail member; work grows with detail
                    // members times cells at every level.
                    if (detail.getNumber().equals(number[index])) {
                        BigDecimal oldValue = memberValueMap.get(memberNumber);
                        memberValueMap.put(memberNumber, oldValue.add(cell.getValue().getDecimal()));
                    }
                }
            }
            // Depth-first recursion gives every level below its own total.
            putMemberValueMap(modelCache, childMember, memberValueMap, cells, index);
        }
    }


    /**
     * Reads the source value of a task from its source JSON, first moving a leaf audit trail
     * member up to its parent.
     */
    public BigDecimal getTotalValueFromOlap(IModelCacheHelper modelCacheContext, String srcdimensionjson) {
        // memberMap如果审计轨迹是叶子节点，改成父节点
        Map<String, String> memberMap = stringtoMap(srcdimensionjson);
        Member auditTrail = modelCacheContext.getMember(SysDimensionEnum.AuditTrail.getNumber(), memberMap.get(SysDimensionEnum.AuditTrail.getNumber()));
        // A leaf audit trail member is replaced by its parent number, so the value is read at the
        // parent's level of that dimension.
        if (auditTrail.isLeaf()) {
            String parentNumber = auditTrail.getParentNumber();
            memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), parentNumber);
        }
        return getValueFromOlap(memberMap, modelCacheContext);

    }

    public BigDecimal getValueFromOlap(Map<String, String> memberMap, IModelCacheHelper modelCacheContext) {
        // A null value in BgNumberCell marks a read, not a write; the dataset again comes from the
        // member map.
        BgNumberCell bgNumberCell = new BgNumberCell(DecDimensionUtil.getDatasetId(modelCacheContext, memberMap), memberMap, null);
        try {
            IKDCell ikdCell = dataDecomposeService.queryCell(bgNumberCell, modelCacheContext);
            if (ikdCell != null) {
                return ikdCell.getValue().getDecimal();
            }
            return BigDecimal.ZERO;
        } catch (KDBizException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 获取原始值(Olap)
     */
    public BigDecimal getValueFromOlap(String srcdimensionjson, IModelCacheHelper modelCacheContext) {
        Map<String, String> memberMap = stringtoMap(srcdimensionjson);
        return getValueFromOlap(memberMap, modelCacheContext);
    }

    public Map<String, String> stringtoMap(String str) {
        // Parses the JSON object into a raw HashMap; values are used as member number strings, so
        // the JSON is expected to map dimension numbers to member numbers.
        return JSON.parseObject(str, HashMap.class);
    }


    /**
     * 根据维度编码获取对应名称
     */
    public String getDimNameByDimNumber(IModelCacheHelper modelCacheContext, String dimNumber) {
        Dimension dimension = modelCacheContext.getDimension(dimNumber);
        // An unknown dimension number yields an empty name instead of null.
        return dimension == null ? "" : dimension.getName();
    }

    public String getMemberName(Member member) {
        return member == null ? "" : member.getName();
    }

    private long getMemberId(Member member) {
        // A null member maps to id 0, the same value the no-view overloads pass as the view id.
        return member == null ? 0L : member.getId();
    }


    /**
     * 获取src的某个值
     */
    public String getMemberNameFromJson(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, String dimenNumber, Long viewId) {
        Member member = getMemberFromJson(modelCacheContext, srcdimensionMap, dimenNumber, viewId);
        return getMemberName(member);
    }

    public String getMemberNameFromJson(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, String dimenNumber) {
        // Overload that looks the member up with view id 0.
        Member member = getMemberFromJson(modelCacheContext, srcdimensionMap, dimenNumber, 0L);
        return getMemberName(member);
    }


    /**
     * 获取src的某个ID
     */
    public Long getMemberIdFromJson(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, String dimenNumber, Long viewId) {
        Member member = getMemberFromJson(modelCacheContext, srcdimensionMap, dimenNumber, viewId);
        return getMemberId(member);
    }

    public Long getMemberIdFromJson(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, String dimenNumber) {
        Member member = getMemberFromJson(modelCacheContext, srcdimensionMap, dimenNumber, 0L);
        return getMemberId(member);
    }


    /**
     * 获取对应member
     */
    public Member getMemberFromJson(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, String dimenNumber, Long viewId) {
        String memberNumber = srcdimensionMap.get(dimenNumber);
        return modelCacheContext.getMember(dimenNumber, viewId, memberNumber);
    }

    public Member getMemberFromJson(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, String dimenNumber) {
        // Looks the member up without a view, unlike the four-argument overload.
        String memberNumber = srcdimensionMap.get(dimenNumber);
        return modelCacheContext.getMember(dimenNumber, memberNumber);
    }


    /**
     * 分解维度拼接成String
     */
    public String getDecdimensionStr(IModelCacheHelper modelCacheContext, List<DecDimension> decDimensions) {
        // Joins dimension names with a full-width comma, for example two dimensions give
        // "name1，name2"; an unknown dimension adds an empty name but keeps its separator.
        StringBuilder decdimensionStr = new StringBuilder();
        for (int i = 0; i < decDimensions.size(); i++) {
            DecDimension decDimension = decDimensions.get(i);
            String dimNumber = decDimension.getDimNumber();
            String dimName = getDimNameByDimNumber(modelCacheContext, dimNumber);
            decdimensionStr.append(dimName);
            if (i != decDimensions.size() - 1) {
                decdimensionStr.append("，");
            }
        }
        return decdimensionStr.toString();
    }

    /**
     * 获取聚合类型
     */
    public String getAggType(String srcdimensionjson, String dimNumber, IModelCacheHelper modelCacheContext) {
        // Reads the member for dimNumber from the source JSON and returns its aggregation type;
        // the member must exist in the model cache.
        Map<String, String> memberMap = stringtoMap(srcdimensionjson);
        String memberNumber = memberMap.get(dimNumber);
        Member member = modelCacheContext.getMember(dimNumber, memberNumber);
        return member.getAggType();
    }

    /**
     * 获取状态颜色方法刷新时更改颜色
     */
    private String selectColor(String statusStr) {
        // Maps status display text to a font colour: START is blue, DONE is green, and WAIT and
        // any other text share the same grey.
        String color;
        if (TaskStatus.WAIT.getText().equals(statusStr)) {
            color = "#666666";
        } else if (TaskStatus.START.getText().equals(statusStr)) {
            color = "#55A0F5";
        } else if (TaskStatus.DONE.getText().equals(statusStr)) {
            color = "#26B175";
        } else {
            color = "#666666";
        }
        return color;
    }

    /**
     * 按状态设置分录行的字体颜色
     */
    public void setEntryGridColor(DynamicObjectCollection dynamicObjects, EntryGrid entryGrid, String fieldKey) {
        // One style per row, with row index i equal to the position in the collection; the field
        // must hold the status display text, because it is compared with TaskStatus text, not
        // values.
        List<CellStyle> cellStyles = new ArrayList<CellStyle>(dynamicObjects.size());
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            CellStyle cellStyle = new CellStyle();
            String status = dynamicObject.getString(fieldKey);
            String color = selectColor(status);
            cellStyle.setForeColor(color);
            cellStyle.setRow(i);
            cellStyle.setFieldKey(fieldKey);
            cellStyles.add(cellStyle);
        }
        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * 度量是货币或者非货币且有聚合运算的成员
     */
    public boolean metricIsCurrencyOrUnCurrencyAndHasAgg(Member metricMember) {
        // True only when the data type index equals the currency or non-currency index and the
        // member also has aggregation.
        return (DataTypeEnum.CURRENCY.getOIndex().equals(metricMember.getDatatype())
                || DataTypeEnum.UNCURRENCY.getOIndex().equals(metricMember.getDatatype())) && metricMember.hasAgg();
    }

    /**
     * 获取上年同期实际数对应的成员
     */
    public Map<String, String> getLastMember(Map<String, String> lastMemberMap) {
        // Builds last-year actual coordinates from a copy of the map: the budget period year goes
        // back by one ("FY2024" gives "FY2023", "FY2024.X" gives "FY2023.X"), and data type,
        // version and change type are forced to actual values. An empty or null map gives a new
        // empty map.
        if (!CollectionUtils.isEmpty(lastMemberMap)) {
            Map<String, String> hashMap = new HashMap<>(lastMemberMap);
            String budgetPeriod = hashMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (StringUtils.isNotEmpty(budgetPeriod)) {
                // The period must start with "FY" followed by a year; without "FY", split[1] does
                // not exist, and a non-numeric year makes parseInt throw.
                String[] split = budgetPeriod.split("FY");
                StringBuilder lastBudgetPeriod = new StringBuilder("FY");
                String fy = split[1];
                if (fy.contains(SPLIT)) {
                    // Only the text after the first separator is kept when rebuilding the period.
                    String[] split1 = fy.split("\\" + SPLIT);
                    String yearStr = split1[0];
                    int year = Integer.parseInt(yearStr);
                    year--;
                    lastBudgetPeriod.append(year).append(SPLIT).append(split1[1]);
                } else {
                    int year = Integer.parseInt(fy);
                    year--;
                    lastBudgetPeriod.append(year);
                }
                hashMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), lastBudgetPeriod.toString());
            }

            // These three coordinates are set even when no budget period is present.
            hashMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
            hashMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
            hashMap.put(SysDimensionEnum.ChangeType.getNumber(), "EBChanges");
            return hashMap;
        }
        return new HashMap<>(16);
    }

    /**
     * 根据分解对象和方案id查询任务
     */
    public DynamicObject[] queryTaskByEntityAndSchemeId(List<Long> memberIds, long schemeId) {
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        // Loads the id and status of the scheme's tasks for the given entity member ids.
        qFilter.and(new QFilter("entity", "in", memberIds));
        return BusinessDataServiceHelper.load("eb_decompose_task", "id,status", qFilter.toArray());
    }

    /**
     * 获取运算后的新值
     */
    public BigDecimal getNewAmountByAggoprt(String tabAggoprt,BigDecimal newData,BigDecimal value) {

        // Combines newData with value by the operator sign, for example "+" style ADD with 100 and
        // 20 gives 120; no operator returns newData unchanged.
        if (StringUtils.isEmpty(tabAggoprt)) {
            return newData;
        }
        BigDecimal bigDecimal = BigDecimal.ZERO;
        // The operator is matched by its sign string against every AggOprtEnum constant.
        Optional<AggOprtEnum> aggOprtEnumOptional = Arrays.stream(AggOprtEnum.values()).filter(aggOprtEnum -> aggOprtEnum.getSign().equals(tabAggoprt)).findFirst();
        if(aggOprtEnumOptional.isPresent()) {
            AggOprtEnum aggOprtEnum = aggOprtEnumOptional.get();
            switch(aggOprtEnum) {
                case ADD:
                    bigDecimal = newData.add(value);
                    break;
                case SUBSTRACT:
                    bigDecimal = newData.subtract(value);
                    break;
                case MULTI:
                    bigDecimal = newData.multiply(value);
                    break;
                case DIVIDE:
                    // Division keeps six decimals rounded half up, so 10 / 3 gives 3.333333; a
                    // zero divisor throws ArithmeticException.
                    bigDecimal = newData.divide(value, 6, RoundingMode.HALF_UP);
                    break;
                case SKIP:
                    // SKIP keeps newData and ignores value.
                    bigDecimal = newData;
                    break;
                default: break;
            }
        }
        return bigDecimal;
    }

    /**
     * Builds the import template header map; insertion order becomes column order: three code
     * columns, the decomposed dimension, the other dimensions, then scheme-specific value columns,
     * and finally pid and id.
     */
    public ImportEntity prepareTemplateData(IModelCacheHelper modelCache, String schemeType, List<DecDimension> dimensionList, String dimNumber,String agent) {
        ImportEntity importData = new ImportEntity();
        importData.setSheetName("sheet0");
        // LinkedHashMap keeps insertion order, which exportData relies on for column positions and
        // for hiding the last two columns.
        Map<String, Header> headerMap = new LinkedHashMap<>(16);

        // Read-only columns get the "do not change" tip; editable numeric columns get the "numbers
        // only" tip.
        String noEditTip = ResManager.loadKDString("勿改", "DecomposeTaskPlugin_38", "epm-eb-formplugin", new Object[0]);
        String nokyNumberTip = ResManager.loadKDString("只能填数字", "DecomposeTaskPlugin_48", "epm-eb-formplugin", new Object[0]);

        headerMap.put("grandParentNumber", new Header(ResManager.loadKDString("上上级编码", "DecomposeTaskPlugin_39", "epm-eb-formplugin", new Object[0]),noEditTip));
        headerMap.put("parentNumber", new Header(ResManager.loadKDString("上级编码", "DecomposeTaskPlugin_40", "epm-eb-formplugin", new Object[0]),noEditTip));
        headerMap.put("number", new Header(ResManager.loadKDString("编码", "DecomposeTaskPlugin_41", "epm-eb-formplugin", new Object[0]),noEditTip));
        // Puts the decomposed dimension first among the dimension columns; the sheet title is set
        // only if dimNumber is in dimensionList.
        for (DecDimension decDimension : dimensionList) {
            if (StringUtils.equals(decDimension.getDimNumber(), dimNumber)) {
                String name = modelCache.getDimension(dimNumber).getName();
                importData.setSheetTitle(ResManager.loadResFormat("分解维度：%1", "DecomposeTaskPlugin_37", "epm-eb-formplugin", new Object[]{name}));
                headerMap.put(dimNumber, new Header(name,noEditTip));
                break;
            }
        }
        for (DecDimension decDimension : dimensionList) {
            if (!StringUtils.equals(decDimension.getDimNumber(), dimNumber)) {
                headerMap.put(decDimension.getDimNumber(), new Header(modelCache.getDimension(decDimension.getDimNumber()).getName(),noEditTip));
            }
        }

        // ADJUST adds before, target, change and result columns; TARGET adds target, change and
        // ratio; any other scheme type adds no value columns.
        if (SchemeType.ADJUST.getValue().equals(schemeType)) {
            headerMap.put("pendingtrial", new Header(ResManager.loadKDString("分解前值", "DecomposeTaskPlugin_42", "epm-eb-formplugin", new Object[0]),noEditTip));
            headerMap.put("value", new Header(ResManager.loadKDString("分解目标值", "DecomposeTaskPlugin_43", "epm-eb-formplugin", new Object[0]),noEditTip));

            headerMap.put("change", new Header(ResManager.loadKDString("分解值", "DecomposeTaskPlugin_31", "epm-eb-formplugin", new Object[0]),nokyNumberTip));
            headerMap.put("result", new Header(ResManager.loadKDString("分解结果值", "DecomposeTaskPlugin_44", "epm-eb-formplugin", new Object[0]),nokyNumberTip));
        } else if (SchemeType.TARGET.getValue().equals(schemeType)) {
            headerMap.put("value", new Header(ResManager.loadKDString("分解目标值", "DecomposeTaskPlugin_43", "epm-eb-formplugin", new Object[0]),noEditTip));
            headerMap.put("change", new Header(ResManager.loadKDString("分解值", "DecomposeTaskPlugin_31", "epm-eb-formplugin", new Object[0]),nokyNumberTip));
            headerMap.put("ratio", new Header(ResManager.loadKDString("分解比例", "DecomposeTaskPlugin_46", "epm-eb-formplugin", new Object[0]),nokyNumberTip));
        }

        // pid and id must stay the last two entries, because exportData hides the last two columns
        // by position.
        headerMap.put("pid", new Header("pid",""));
        headerMap.put("id", new Header("id",""));

        importData.setSheetHeaderMap(headerMap);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到标题行查看字段要求，引入时分解数据以分解值列为准, 本表为元表。", "DecomposeTaskPlugin_47", "epm-eb-formplugin", new Object[0]));
        return importData;
    }

    /**
     * Writes one row per data map under the template header, filling each column from the map key
     * equal to its header key; missing or null values leave the cell blank.
     */
    public String exportData(ImportEntity importEntity, List<Map<String, Object>> dataList) {
        Map<String, Header> sheetHeaderMap = importEntity.getSheetHeaderMap();
        FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
        XSSFWorkbook xssfWorkbook = fileImportUtils.createImportTemplate();
        XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
        // Protects the whole sheet, so only cells given an unlocked style below can be edited.
        sheet.protectSheet("decompose"); // 设置表格级别的保护
        // Zero-based row 3 is the fourth row; the rows above are left to the template.
        int rowNum = 3;
        for (Map<String, Object> data : dataList) {
            Row row = fileImportUtils.getRow(sheet, rowNum++);
            int columnIndex = 0;
            for (Map.Entry<String, Header> headerEntry : sheetHeaderMap.entrySet()) {
                Cell cell = fileImportUtils.getCell(row, columnIndex++);
                // change, ratio and result are the editable columns, matching the header tips set
                // in prepareTemplateData.
                if (headerEntry.getKey().equals("change") || headerEntry.getKey().equals("ratio") || headerEntry.getKey().equals("result")) {
                    // POI cell styles are locked by default, so a style with locking turned off is
                    // needed for the cell to be editable under sheet protection.
                    XSSFCellStyle style = xssfWorkbook.createCellStyle();
                    style.setLocked(false);
                    cell.setCellStyle(style);
                }
                Object value = data.get(headerEntry.getKey());
                if (value != null) {
                    fileImportUtils.setCellObjValue(cell, value);
                }
            }
        }
        // Hides the pid and id columns, which are the last two headers.
        sheet.setColumnHidden(sheetHeaderMap.size() - 2, true);
        sheet.setColumnHidden(sheetHeaderMap.size() - 1, true);
        // Saves the workbook under the localized file name and returns the URL from
        // FileImportUtils.
        return fileImportUtils.saveFileAsUrl(xssfWorkbook, ResManager.loadKDString("目标分解", "DecomposeTaskPlugin_52", "epm-eb-formplugin", new Object[0]));
    }

}
