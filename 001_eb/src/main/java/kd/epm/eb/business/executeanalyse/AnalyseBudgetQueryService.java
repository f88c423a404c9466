/*
 * Builds the rows of a budget execution analysis. It walks row-dimension member combinations
 * recursively and fills each combination from OLAP cells with budget, occupation, execution, rate
 * and formula column values, then attaches control balances once all rows exist. All query state
 * lives in the AnalyseQueryParameter passed to every method: the column key list that fixes each
 * row array's layout, the member lists per dimension, and two counters. curRangeCount is the
 * linear position among member combinations, and curQueryDataCount is the index of the currently
 * loaded split range. When a maximum row count is set and splitting is on, the member space is cut
 * into split ranges, and OLAP data is reloaded one range at a time as the walk moves past the
 * loaded range.
 */
package kd.epm.eb.business.executeanalyse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SplitDimRange;
import kd.epm.eb.common.execanalyse.SplitMemberRange;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.AnalyseExprParse;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;
import kd.epm.eb.olap.impl.metadata.DataRow;

public class AnalyseBudgetQueryService {

    /**
     * Single shared instance. The class holds only static fields, so every piece of per-query
     * state travels in the AnalyseQueryParameter argument instead of in this object.
     */
    private static final AnalyseBudgetQueryService instance = new AnalyseBudgetQueryService();
    private static final Log log = LogFactory.getLog(AnalyseBudgetQueryService.class);

    public static AnalyseBudgetQueryService getInstance() {
        return instance;
    }

    /**
     * Produces one Object[] per kept row, laid out by the parameter's column key list. The
     * dimension walk fills data and formula columns first. Balance columns are filled afterwards
     * in one batch, because the balance request needs the member map of every kept row.
     */
    public List<Object[]> getAnalyseData(AnalyseQueryParameter queryParameter) {
        List<Object[]> analyseDatas = new ArrayList<>(16);
        // Split ranges are only built when a row limit exists and splitting is requested. A limit
        // of zero means unlimited, and no ranges are prepared.
        if (queryParameter.getMaxQueryData() != 0 && queryParameter.isNeedSplit()) {
            queryParameter.setSplitDimRanges(this.getSplitRanges(queryParameter));
        }
        Map<MembersKey, IKDCell> dataMap = new HashMap<>(16);
        List<Set<String>> dataKeyList = new ArrayList<>(16);
        // Without splitting, the whole member space is loaded once here. In split mode nothing is
        // loaded yet: the first load happens inside the walk, when isNotNextSplitExistData calls
        // reQueryOlap for range index 0.
        if (!queryParameter.isNeedSplit()) {
            this.reQueryOlap(queryParameter, null, dataMap, dataKeyList);
        }
        // 获取方案列设置
        List<SchemeColSetting> schemeColSettings = ExecuteAnalyseUtil.getInstance().getSchemeColSettingsById(queryParameter.getSchemeId());
        // 收集显示列，以及除执行率和余额外的预置列
        List<SchemeColSetting> schemeCol_afterFilter = schemeColSettings.stream().filter(e -> e.getShow()
                ||
                (SchemeColType.PRESET == e.getColType() && !AnalysePreColType.BUD_ACT_RATE.getNumber().equals(e.getNumber()) && !AnalysePreColType.BALANCE.getNumber().equals(e.getNumber()))).collect(Collectors.toList());
        // Keyed by scheme column id; on a duplicate id the later setting wins. getFormulaValue and
        // getAllVariables look up formula definitions and variable columns here.
        Map<Long, SchemeColSetting> colSettingMap = schemeCol_afterFilter.stream().collect(Collectors.toMap(SchemeColSetting::getId, e -> e, (n1, n2) -> n2));
        // 收集所有显示的非公式列
        List<IDataRow> dataRows = convertToDataRows(schemeCol_afterFilter);

        // 如果追加查询nextPageStartRowMembers不为空，修改curRangeCount为下一页第一条数据，并计算当前已查询的范围分段
        updateCountByNextPageStartRowMembers(queryParameter);
        // 递归添加维度成员
        this.addDimMember(queryParameter, analyseDatas, null, dataMap,
                dataKeyList, colSettingMap, dataRows, 0);
        // Control dimensions are stored on the parameter here, because getAllBalances and
        // dealBalanceCols both build their lookup keys from them.
        this.getControlDimensions(queryParameter);
        Map<String, BigDecimal> balanceMap = this.getAllBalances(queryParameter);
        CommonServiceHelper.handleLog(log, "AnalyseBudgetQueryService_queryBalance: ", balanceMap.toString());
        // 处理余额列
        this.dealBalanceCols(queryParameter, analyseDatas, balanceMap);

        return analyseDatas;
    }

    /**
     * For a follow-up page, converts the first row's member numbers into a linear combination
     * position. Each dimension's member index is weighted by the product of the member counts of
     * the dimensions after it.
     */
    private void updateCountByNextPageStartRowMembers(AnalyseQueryParameter queryParameter) {
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
        if (nextPageStartRowMembers == null) {
            return;
        }
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        for (int i = 0; i < rowDimKeys.size(); i++) {
            // Example with row dimensions of 3 and 4 members and start members at indexes 1 and 2:
            // the position grows by 1*4 and then by 2, so it advances by 6.
            int index = queryParam.get(rowDimKeys.get(i)).indexOf(nextPageStartRowMembers[i]);
            this.updateRangeCount(index, queryParameter, i);
        }
        // The division needs a nonzero maxQueryData. With position 6 and maxQueryData 5 the result
        // is 6/5-1 = 0. The next reQueryOlap then sees that position 6 lies past range 0, which
        // ends at 5, and loads range 1, the range that contains the start row.
        queryParameter.setCurQueryDataCount(queryParameter.getCurRangeCount() / queryParameter.getMaxQueryData() - 1);
    }

    /**
     * 处理余额列
     */
    private void dealBalanceCols(AnalyseQueryParameter queryParameter, List<Object[]> analyseDatas,
                                 Map<String, BigDecimal> balanceMap) {
        // Writes balance values into the rows built by the walk. For each row and each preset
        // balance column, it rebuilds the same member map that getAllBalances sent to the balance
        // query, then reads the matching balance by control key. The two methods must derive the
        // period and column member identically, or lookups miss and the cell stays null.
        List<String> balanceCols = queryParameter.getAnalyseColTypeGroup().getBalanceCols();
        Map<String, String> colKeys = queryParameter.getColKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        List<Map<String, String>> balanceMemberList = queryParameter.getBalanceMemberList();
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        // Row i of the result and entry i of balanceMemberList describe the same combination,
        // because both are appended together in fillOtherData.
        for (int i = 0; i < balanceMemberList.size(); i++) {
            Object[] analyseData = analyseDatas.get(i);
            Map<String, String> balanceMemberMap = balanceMemberList.get(i);
            for (String balanceCol : balanceCols) {
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(balanceCol));
                // 自定义列不处理
                if (preColType == null) {
                    continue;
                }
                String colMember = analyseColTypeGroup.getColMemberMap().get(balanceCol);
                String bPeriod;
                // The period is chosen three ways. A column without a column member is an
                // amount-range column and uses the maxMonthMap entry "amountRange". When the
                // column dimension is BudgetPeriod, the column's own member is the period.
                // Otherwise the row's period is used and the column dimension member is written
                // into the row's map.
                if (colMember == null) {
                    bPeriod = "amountRange";
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(queryParameter.getColDimKey())) {
                    bPeriod = colKeys.get(colMember);
                } else {
                    bPeriod = balanceMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // This writes into the shared row member map, not into a copy. getAllBalances
                    // performs the same put first, so repeating it here leaves the map unchanged.
                    balanceMemberMap.put(queryParameter.getColDimKey(), colKeys.get(colMember));
                }
                Map<String, String> balanceMemberMap_new = new HashMap<>(balanceMemberMap);
                // The period is replaced with the maxMonthMap value for the chosen period, on a
                // copy, so the row's own map keeps its original period for the next balance
                // column.
                balanceMemberMap_new.put(SysDimensionEnum.BudgetPeriod.getNumber(), queryParameter.getMaxMonthMap().get(bPeriod));
                // The key format must match the one getAllBalances used when indexing the query
                // result. A balance missing from the result leaves the cell null.
                analyseData[colKeyList.indexOf(balanceCol)] = balanceMap.get(this.getCtlKey(balanceMemberMap_new, queryParameter.getControlDimensions()));
            }
        }
    }

    /**
     * init拆分范围的成员范围
     */
    private List<SplitDimRange> getSplitRanges(AnalyseQueryParameter queryParameter) {
        // Cuts the row member space into consecutive blocks of maxQueryData combinations. Each
        // block is a SplitDimRange holding one start/end/containsAll triple per row dimension.
        // Example with row dimensions of 3 and 4 members and maxQueryData 5: the first block gets
        // dimension 0 [0,1] and dimension 1 (0,1,all). getRangeSize turns that into end position
        // 1*4+1 = 5. The second block gets dimension 0 [1,2] and dimension 1 (1,2,all), ending at
        // 2*4+2 = 10.
        List<SplitDimRange> splitDimRanges = new ArrayList<>(16);
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        int maxQueryData = queryParameter.getMaxQueryData();
        int maxSize = 1;
        // 最大查询范围个数，非分页个数，
        for (String rowDimKey : rowDimKeys) {
            // maxSize is the total number of row combinations: the product of every row
            // dimension's member count.
            maxSize *= queryParam.get(rowDimKey).size();
        }
        SplitDimRange preRange = null;
        Stack<SplitMemberRange> stack = new Stack<>();
        // Each pass adds one range, so the loop stops once ranges*maxQueryData reaches the total
        // combination count.
        for (int curSize = 0; curSize < maxSize; curSize = splitDimRanges.size() * maxQueryData) {
            int retainSize = maxQueryData;
            // Walks from the last row dimension to the first, decomposing maxQueryData in mixed
            // radix. Example: 5 over a 4-member last dimension leaves 1 there and carries 1 to the
            // previous dimension.
            for (int i = rowDimKeys.size() - 1; i >= 0; i--) {
                String dimKey = rowDimKeys.get(i);
                List<String> memberList = queryParam.get(dimKey);
                int memberListSize = memberList.size();
                int curDimRetainSize = retainSize % memberListSize;
                retainSize = retainSize / memberListSize;
                int preSize = 0;
                if (preRange != null) {
                    preSize = preRange.getMemberRange(i).getEnd();
                }
                // The new end is offset from where the previous range stopped in this dimension.
                // Exceeding the member count carries one more into the earlier dimension and wraps
                // the end around.
                curDimRetainSize += preSize;
                if (curDimRetainSize >= memberListSize) {
                    retainSize++;
                    curDimRetainSize -= memberListSize;
                }
                // A second overflow cannot be carried again, so the end is clamped to the last
                // member index.
                if (curDimRetainSize >= memberListSize) {
                    curDimRetainSize = memberListSize - 1;
                }
                // The containsAll flag is stored so getSplitDimRange can load the full member list
                // for this dimension instead of an index window.
                boolean isContainsAll = checkIsContainsAll(retainSize, preSize, curDimRetainSize);
                stack.push(new SplitMemberRange(preSize, curDimRetainSize, isContainsAll));
                // Once nothing remains to carry, the earlier dimensions keep their previous
                // positions and are not recomputed.
                if (retainSize == 0) {
                    break;
                }
            }
            SplitDimRange range = new SplitDimRange();
            // Assembles the range in dimension order. Dimensions not reached by the inner loop
            // reuse the previous range's triple, or (0,0,false) for the first range. The stack
            // yields the remaining ones from the first touched dimension onward.
            for (int i = rowDimKeys.size(); i > 0; i--) {
                if (i > stack.size()) {
                    if (preRange == null) {
                        range.addMemberRange(new SplitMemberRange(0, 0, false));
                    } else {
                        range.addMemberRange(preRange.getMemberRange(rowDimKeys.size() - i));
                    }
                } else {
                    range.addMemberRange(stack.pop());
                }
            }
            splitDimRanges.add(range);
            preRange = range;
        }

        return splitDimRanges;
    }

    /**
     * 检查后面的维度是否需要全量匹配
     * 1、前面维度都已取满；2.当前维度有剩余，
     * 3.1如果前面维度没有剩余，则后面维度需全量满足；
     * 3.2如果前面维度有剩余，当前维度未取完，则后面维度不需全量满足；对于当前维度，区间用[0, curDimRetainSize]表示；
     */
    public boolean checkIsContainsAll(int retainSize, int preSize, int curDimRetainSize) {
        if (retainSize == 0) {
            return false;
        }
        if (retainSize == 1) {
            return preSize <= curDimRetainSize;
        }
        return true;
    }

    /**
     * Turns a raw member query into a full OLAP query, in order. It fills missing dimensions
     * first, so that the later steps, which copy existing member sets, find a set for every
     * dataset dimension.
     */
    public void dealQueryParam(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        // 处理指定维度为空的情况
        this.fillCustomMembers(queryParam, queryParameter);
        // 处理取数期间
        this.addAmountPeriodRange(queryParam, queryParameter);
        // 处理页面参数
        this.addPageDims(queryParam, queryParameter);
        // 添加特殊成员
        this.addSpecialMembers(queryParam);
    }

    /**
     * 获取余额值
     */
    public Map<String, BigDecimal> getAllBalances(AnalyseQueryParameter queryParameter) {
        // Queries budget balances for every kept row and every preset balance column in one call,
        // restricted to the MONTH control type. The result is indexed by a control-dimension key
        // so dealBalanceCols can find each value.
        List<String> controlDimensions = queryParameter.getControlDimensions();
        List<Map<String, String>> balanceMemberList = queryParameter.getBalanceMemberList();
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        List<String> balanceCols = analyseColTypeGroup.getBalanceCols();
        Map<String, String> colKeys = queryParameter.getColKeys();

        List<Map<String, String>> balanceMemberList_new = new ArrayList<>(16);
        // Must mirror the period and column-member logic of dealBalanceCols exactly. That method
        // rebuilds the same maps to compute the lookup key.
        for (Map<String, String> balanceMemberMap : balanceMemberList) {
            for (String balanceCol : balanceCols) {
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(balanceCol));
                // 自定义列不处理
                if (preColType == null) {
                    continue;
                }
                String colMember = analyseColTypeGroup.getColMemberMap().get(balanceCol);
                String bPeriod;
                if (colMember == null) {
                    bPeriod = "amountRange";
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(queryParameter.getColDimKey())) {
                    bPeriod = colKeys.get(colMember);
                } else {
                    bPeriod = balanceMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    balanceMemberMap.put(queryParameter.getColDimKey(), colKeys.get(colMember));
                }
                Map<String, String> balanceMemberMap_new = new HashMap<>(balanceMemberMap);
                balanceMemberMap_new.put(SysDimensionEnum.BudgetPeriod.getNumber(), queryParameter.getMaxMonthMap().get(bPeriod));
                balanceMemberList_new.add(balanceMemberMap_new);
            }
        }
        List<String> types = new ArrayList<>(16);
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());

        CommonServiceHelper.handleLog(log, "AnalyseBudgetQueryService_queryBalance(members): ", balanceMemberList_new.toString());
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(queryParameter.getModelId(), balanceMemberList_new, types, true, true, queryParameter.getBizModelId());
        // Balances are keyed by their control-dimension members. If two balances produce the same
        // key, the later one is kept.
        return balances.stream().collect(Collectors.toMap(e -> this.getCtlKey(e, controlDimensions), IBudgetBalance::getBalance, (n1, n2) -> n2));
    }

    /**
     * 分类列
     */
    public AnalyseColTypeGroup classifyAnalyseColType(AnalyseQueryParameter queryParameter) {
        // Sorts every non-dimension column key into the group lists that drive row filling.
        // Formula, pre-formula, balance and data columns are each handled by their own step in
        // fillOtherData and dealBalanceCols.
        AnalyseColTypeGroup analyseColTypeGroup = new AnalyseColTypeGroup();
        Map<String, String> colKeys = queryParameter.getColKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, String> toAddKeyMap = new HashMap<>(16);
        for (Map.Entry<String, String> colKey : colKeys.entrySet()) {
            String key = colKey.getKey();
            String value = colKey.getValue();
            // Columns whose value names a system or model dimension hold row members, not figures,
            // so they get no column type.
            if (this.isDimensionCol(value, modelCacheHelper)) {
                continue;
            }
            this.addToColMemberMap(analyseColTypeGroup, key, value);
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(value);
            // 自定义列
            if (preColType == null) {
                // A custom column whose value is "formula" followed by digits is a formula column.
                // The digits are parsed as the scheme column id, so "formula42" maps to id 42. A
                // non-numeric remainder makes Long.parseLong throw.
                if (value.startsWith("formula")) {
                    analyseColTypeGroup.addFormulaCol(key);
                    analyseColTypeGroup.addFormulaInfo(key, Long.parseLong(value.replace("formula", "")));
                } else {
                    analyseColTypeGroup.addOtherCol(key);
                }
            } else if (AnalysePreColType.BUD_ACT_RATE == preColType || AnalysePreColType.ACTUAL == preColType) {
                analyseColTypeGroup.addPreFormulaCol(key);
                this.addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, AnalysePreColType.OCCUPY, key);
                this.addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, AnalysePreColType.EXECUTE, key);
                this.addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, AnalysePreColType.INIT_ACTUAL, key);
                if (AnalysePreColType.BUD_ACT_RATE == preColType) {
                    this.addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, AnalysePreColType.BUDGET, key);
                }
            } else if (AnalysePreColType.BALANCE == preColType) {
                analyseColTypeGroup.addBalanceCol(key);
            } else {
                analyseColTypeGroup.addDataCol(key);
            }
        }
        // Keys created by addRelateDataCol are merged only after the loop. Putting them into
        // colKeys while iterating its entry set would fail with a ConcurrentModificationException.
        colKeys.putAll(toAddKeyMap);
        return analyseColTypeGroup;
    }

    /**
     * Extracts the column member part of a column key by removing the prefix and the column number
     * suffix. For example, "entryentity_P1_X" with colNumber "X" yields "P1". The "amountrange"
     * part is left unmapped, which later marks the column as summed over the amount periods.
     */
    private void addToColMemberMap(AnalyseColTypeGroup analyseColTypeGroup, String key, String colNumber) {
        String controlKey = key.replace("entryentity_", "");
        controlKey = controlKey.replace("_" + colNumber, "");
        if (!"amountrange".equals(controlKey)) {
            analyseColTypeGroup.addColMember(key, controlKey);
        }
    }

    /**
     * 添加预算使用情况关联字段，用于公式解析
     */
    private void addRelateDataCol(AnalyseColTypeGroup analyseColTypeGroup,
                                  Map<String, String> toAddKeyMap,
                                  AnalyseQueryParameter queryParameter,
                                  AnalysePreColType colType,
                                  String colKey) {
        // Adds a hidden helper column for colType under the same column member as colKey, unless
        // that key already exists. The key is appended to colKeyList, so row arrays sized from
        // that list have a slot for it.
        Map<String, String> colMemberMap = analyseColTypeGroup.getColMemberMap();
        String preColKey = this.getPreColKey(colMemberMap, colKey, colType);
        List<String> colKeyList = queryParameter.getColKeyList();
        if (!colKeyList.contains(preColKey)) {
            colKeyList.add(preColKey);
            this.addToColMemberMap(analyseColTypeGroup, preColKey, colType.getNumber());
            analyseColTypeGroup.addDataCol(preColKey);
            toAddKeyMap.put(preColKey, colType.getNumber());
        }
    }

    /**
     * Widens the query with the change type, audit trail, data type and version members that
     * replaceDimRangeByPreColType later uses to address occupation, execution and initial actual
     * cells. Without them those cells would be absent from the loaded data.
     */
    private void addSpecialMembers(Map<String, Set<String>> queryInfo) {
        Set<String> tmp = queryInfo.get(SysDimensionEnum.ChangeType.getNumber());
        // The sets are copied before adding, so the sets taken from the parameter's query members
        // are not modified.
        Set<String> changeTypeMembers = new HashSet<>(tmp);
        changeTypeMembers.add("Occupation");
        changeTypeMembers.add("Execute");
        changeTypeMembers.add("ActualChanges");
        queryInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeMembers);

        tmp = queryInfo.get(SysDimensionEnum.AuditTrail.getNumber());
        Set<String> auditTrails = new HashSet<>(tmp);
        auditTrails.add("EntityInput");
        auditTrails.add("BudgetOccupation");
        queryInfo.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrails);

        tmp = queryInfo.get(SysDimensionEnum.DataType.getNumber());
        Set<String> dataTypes = new HashSet<>(tmp);
        dataTypes.add("Actual");
        queryInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypes);

        tmp = queryInfo.get(SysDimensionEnum.Version.getNumber());
        Set<String> versions = new HashSet<>(tmp);
        versions.add("ACTUAL");
        queryInfo.put(SysDimensionEnum.Version.getNumber(), versions);
    }

    /**
     * 一次性添加所有期间（包含自定义列和取数期间）
     */
    private void addAmountPeriodRange(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        // Unions the amount periods with the requested period members, so amount-range columns,
        // which sum across these periods in dealDataCols, find their cells in the same load.
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        Set<String> members = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Set<String> periods = new HashSet<>(amountPeriods);
        periods.addAll(members);
        queryParam.put(SysDimensionEnum.BudgetPeriod.getNumber(), periods);
    }

    /**
     * 获取制定维度未传时，该维度使用的成员
     */
    public void fillCustomMembers(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        // For each dataset dimension absent from the query, picks a single default member and
        // records it both as the query set and as the fixed member used when building cell keys.
        List<Dimension> dimensionList = queryParameter.getModelCacheHelper().getDimensionList(queryParameter.getDatasetId());
        Map<String, String> dimMembers = queryParameter.getDimMembers();
        dimensionList.forEach(e -> {
            String number = e.getNumber();
            if (!queryParam.containsKey(number)) {
                Set<String> customMembers = new HashSet<>(16);
                String defaultMember;
                // InternalCompany defaults to the dimension's none member. Every other missing
                // dimension defaults to a member numbered like the dimension itself, the same
                // fallback getCtlKey uses for missing members.
                if (SysDimensionEnum.InternalCompany.getNumber().equals(number)) {
                    defaultMember = e.getNoneNumber();
                } else {
                    defaultMember = number;
                }
                customMembers.add(defaultMember);
                queryParam.put(number, customMembers);
                dimMembers.put(number, defaultMember);
            }
        });
    }

    /**
     * 添加额外的值，公式或特殊列
     */
    public void fillOtherData(AnalyseQueryParameter queryParameter, List<Object[]> retData,
                               Object[] analyseData, Map<MembersKey, IKDCell> dataMap,
                               Map<Long, SchemeColSetting> colSettingMap, List<IDataRow> dataRows) {
        // 用当前行的行维度成员补全维度成员
        Map<String, String> dimMembers_new = new HashMap<>(queryParameter.getDimMembers());
        // Overlays the current row's members onto the fixed dimension members. The fill steps run
        // in dependency order: data columns first, then rates and actuals computed from them, then
        // formulas reading any column.
        Map<String, String> colKeys = queryParameter.getColKeys();
        queryParameter.getRowDimControlKeys().forEach(e ->
                dimMembers_new.put(colKeys.get(e), this.getDimMemberFromObjectArray(analyseData, e, queryParameter.getColKeyList())));
        // 处理数据列
        this.dealDataCols(queryParameter, analyseData, dataMap, dimMembers_new);
        // 处理前置公式列
        this.dealPreFormulaCols(queryParameter, analyseData);
        // 处理公式列
        this.dealFormulaCols(queryParameter, analyseData, colSettingMap, dataRows, dimMembers_new, dataMap);
        // 处理剩余列
        this.dealOtherCols(queryParameter, analyseData);
        // 去除全为空的数据
        if (!this.isAllColEmpty(analyseData, colKeys, queryParameter.getColKeyList(), queryParameter.getModelCacheHelper())) {
            // The caller reuses the row array for every member at this level, so a kept row must
            // be copied before being stored.
            Object[] tmp = new Object[analyseData.length];
            System.arraycopy(analyseData, 0, tmp, 0, analyseData.length);
            retData.add(tmp);
            // The member map is recorded only for kept rows, keeping balanceMemberList
            // index-aligned with the returned rows.
            queryParameter.addBalanceMember(dimMembers_new);
        }
    }

    /**
     * 将list框转换为网格列，方便已有的公式解析框架使用
     */
    public List<IDataRow> convertToDataRows(List<SchemeColSetting> schemeColSettings) {
        // Each shown non-formula scheme column becomes a DATA row whose index is its order as
        // text. getFormulaValue keys rows by that index, so two columns with the same order would
        // make its toMap call throw.
        List<IDataRow> dataRows = new ArrayList<>(16);
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (!schemeColSetting.getShow() || schemeColSetting.getColType() == SchemeColType.FORMULA) {
                continue;
            }
            DataRow dataRow = new DataRow();
            // 列索引为方案列序号
            dataRow.setIndex(String.valueOf(schemeColSetting.getOrder()));
            dataRow.setDataRowType(DataRowEnum.DATA);
            dataRows.add(dataRow);
        }
        return dataRows;
    }

    /**
     * 非维度列的值全为空或0时返回true
     */
    public boolean isAllColEmpty(Object[] analyseData, Map<String, String> colKeys,
                                 List<String> colKeyList, IModelCacheHelper modelCacheHelper) {
        // Returns true when no non-dimension column holds a nonzero number. Values that
        // ConvertUtils.toDecimal cannot convert are passed over, and zeros count as empty. A row
        // of only zeros is therefore dropped.
        if (analyseData == null) {
            return true;
        }
        for (int i = 0; i < analyseData.length; i++) {
            String colKey = colKeyList.get(i);
            if (this.isDimensionCol(colKeys.get(colKey), modelCacheHelper)) {
                continue;
            }
            Object value = analyseData[i];
            if (value != null && ConvertUtils.toDecimal(value) != null) {
                if (BigDecimal.ZERO.doubleValue() == ConvertUtils.toDecimal(value).doubleValue()) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Fills preset data columns from the loaded cells. The row's member map gets the column
     * dimension member and the preset type's fixed members, then it is turned into a MembersKey in
     * dataset dimension order. Budget occupation is sign-flipped, and amount-range columns are
     * summed across every amount period.
     */
    private void dealDataCols(AnalyseQueryParameter queryParameter, Object[] analyseDataMap,
                              Map<MembersKey, IKDCell> dataMap, Map<String, String> dimMembers) {
        List<String> dataCols = queryParameter.getAnalyseColTypeGroup().getDataCols();
        if (dataCols == null) {
            return;
        }
        Map<String, String> colKeys = queryParameter.getColKeys();
        String colDimKey = queryParameter.getColDimKey();
        String[] dimensionList = queryParameter.getDimensionList();
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        for (String dataCol : dataCols) {
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(dataCol));
            if (preColType == null) {
                return;
            }
            Map<String, String> memberMap = this.addColDimMember(queryParameter, dataCol, dimMembers, colDimKey);
            // 按预置列类型替换维度成员
            this.replaceDimRangeByPreColType(queryParameter, memberMap, preColType);
            // A null column member means an amount-range column, because addColDimMember found no
            // member for it. Those values are totalled in the loop over amount periods. For
            // example, periods with cells 100 and 50 give 150, or -150 for budget occupation.
            String colMember = memberMap.get(colDimKey);

            // Starting from zero means a missing cell simply contributes nothing. A total that
            // stays zero is then not written, because setValue skips zeros.
            Object result = BigDecimal.ZERO;
            if (colMember != null) {
                MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(memberMap, dimensionList);
                IKDCell cell = dataMap.get(membersKey);
                if (cell != null) {
                    result = cell.getValue().getValue();
                    if (AnalysePreColType.BUD_OCCUPY == preColType) {
                        result = BigDecimal.valueOf(-ConvertUtils.toDecimal(cell.getValue().getValue()).doubleValue());
                    }
                }
            } else {
                for (String amountPeriod : amountPeriods) {
                    memberMap.put(colDimKey, amountPeriod);
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(memberMap, dimensionList);
                    IKDCell cell = dataMap.get(membersKey);
                    if (cell != null) {
                        if (AnalysePreColType.BUD_OCCUPY == preColType) {
                            result = ((BigDecimal) result).subtract(ConvertUtils.toDecimal(cell.getValue().getValue()));
                        } else {
                            result = ((BigDecimal) result).add(ConvertUtils.toDecimal(cell.getValue().getValue()));
                        }
                    }
                }
            }
            this.setValue(analyseDataMap, result, queryParameter.getColKeyList().indexOf(dataCol));
        }
    }

    /**
     * Writes only values that convert to a nonzero decimal. Zero or null results leave the slot as
     * it was, normally null, which isAllColEmpty treats as empty.
     */
    private void setValue(Object[] analyseDataMap, Object result, int index) {
        BigDecimal bigDecimal = ConvertUtils.toDecimal(result);
        if (bigDecimal != null && bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
            analyseDataMap[index] = result;
        }
    }

    /**
     * Computes actual and budget-rate columns from the hidden helper columns that dealDataCols has
     * already filled in the same row array. It must therefore run after dealDataCols.
     */
    public void dealPreFormulaCols(AnalyseQueryParameter queryParameter, Object[] analyseDataMap) {
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        List<String> preFormulaCols = analyseColTypeGroup.getPreFormulaCols();
        Map<String, String> colKeys = queryParameter.getColKeys();
        Map<String, String> colMemberMap = analyseColTypeGroup.getColMemberMap();
        for (String preFormulaCol : preFormulaCols) {
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(preFormulaCol));
            if (preColType == null) {
                continue;
            }
            List<String> colKeyList = queryParameter.getColKeyList();
            int colIndex = colKeyList.indexOf(preFormulaCol);
            switch (preColType) {
                case BUD_ACT_RATE:
                    BigDecimal actualData = getActualData(colMemberMap, preFormulaCol, analyseDataMap, colKeyList);
                    // 预算列直接获取
                    BigDecimal budgetValue = this.getAnalyseValue(analyseDataMap, this.getPreColKey(colMemberMap,
                            preFormulaCol, AnalysePreColType.BUDGET), colKeyList);
                    // The rate is written only when both actual and budget are nonzero. Example:
                    // actual 250 and budget 1000 give 250*100/1000 = 25.00, stored as the string
                    // "25.00%" with two decimals rounded half up.
                    if (budgetValue.compareTo(BigDecimal.ZERO) != 0 && actualData.compareTo(BigDecimal.ZERO) != 0) {
                        analyseDataMap[colIndex] = actualData.multiply(BigDecimal.TEN.pow(2))
                                .divide(budgetValue, 2, BigDecimal.ROUND_HALF_UP) + "%";
                    }
                    break;
                case ACTUAL:
                    this.setValue(analyseDataMap, getActualData(colMemberMap, preFormulaCol, analyseDataMap, colKeyList), colIndex);
                    break;
            }
        }
    }

    /**
     * 预算执行情况：占用+执行+期初
     */
    private BigDecimal getActualData(Map<String, String> colMemberMap, String preFormulaCol,
                                     Object[] analyseDataMap,
                                     List<String> colKeyList) {
        // Actual equals occupation plus execution plus initial actual, each read from the helper
        // column of the same column member. A missing value counts as zero.
        return this.addAllValues(
                this.getAnalyseValue(analyseDataMap, this.getPreColKey(colMemberMap,
                        preFormulaCol, AnalysePreColType.OCCUPY), colKeyList),
                this.getAnalyseValue(analyseDataMap, this.getPreColKey(colMemberMap,
                        preFormulaCol, AnalysePreColType.EXECUTE), colKeyList),
                this.getAnalyseValue(analyseDataMap, this.getPreColKey(colMemberMap,
                        preFormulaCol, AnalysePreColType.INIT_ACTUAL), colKeyList));
    }

    private BigDecimal addAllValues(BigDecimal... values) {
        BigDecimal retValue = new BigDecimal(0);
        for (BigDecimal value : values) {
            retValue = retValue.add(value);
        }
        return retValue;
    }

    /**
     * 获取指定列指定期间的数据
     */
    private BigDecimal getAnalyseValue(Object[] analyseDataMap, String preColKey, List<String> colKeyList) {
        // Reads a helper column by key. The key must be in colKeyList, as addRelateDataCol
        // ensures, otherwise indexOf returns -1 and the array access fails.
        Object value = analyseDataMap[colKeyList.indexOf(preColKey)];
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return ConvertUtils.toDecimal(value);
    }

    /**
     * Builds the key of the sibling column of type preColType under the same column member. It is
     * the inverse of addToColMemberMap, and "amountrange" stands in when the column has no member.
     */
    private String getPreColKey(Map<String, String> colMemberMap, String key, AnalysePreColType preColType) {
        String colMember = colMemberMap.get(key);
        if (colMember == null) {
            colMember = "amountrange";
        }
        return "entryentity_" + colMember + "_" + preColType.getNumber();
    }

    /**
     * 处理公式列
     */
    public void dealFormulaCols(AnalyseQueryParameter queryParameter, Object[] analyseData,
                                 Map<Long, SchemeColSetting> colSettingMap, List<IDataRow> dataRows,
                                 Map<String, String> memberMap, Map<MembersKey, IKDCell> dataMap) {
        // Groups formula column keys by their scheme column id, so one formula definition is
        // evaluated for each column member it appears under, writing each result through setValue.
        List<String> formulaCols = queryParameter.getAnalyseColTypeGroup().getFormulaCols();
        if (formulaCols == null) {
            return;
        }
        Map<Long, Set<String>> formulaMap = new HashMap<>(16);
        for (String formulaCol : formulaCols) {
            Long colId = queryParameter.getAnalyseColTypeGroup().getFormulaMap().get(formulaCol);
            Set<String> controlKeys = formulaMap.computeIfAbsent(colId, k -> new HashSet<>(16));
            controlKeys.add(formulaCol);
        }
        List<String> colKeyList = queryParameter.getColKeyList();
        for (Map.Entry<Long, Set<String>> formulaEntry : formulaMap.entrySet()) {
            for (String controlKey : formulaEntry.getValue()) {
                Object formulaValue = this.getFormulaValue(queryParameter, analyseData, colSettingMap,
                        formulaEntry.getKey(), controlKey, dataRows, memberMap, dataMap);
                this.setValue(analyseData, formulaValue, colKeyList.indexOf(controlKey));
            }
        }
    }

    /**
     * 计算单个公式列的值
     */
    private Object getFormulaValue(AnalyseQueryParameter queryParameter, Object[] analyseData, Map<Long, SchemeColSetting> colSettingMap,
                                   Long colId, String controlKey, List<IDataRow> dataRows,
                                   Map<String, String> memberMap, Map<MembersKey, IKDCell> dataMap) {
        // Evaluates one formula column for one row. It first tries the analysis expression parser,
        // which computes directly over OLAP cells. An EmptyExpr result falls back to the Excel
        // formula engine over the row's own column values. Numeric results are then rounded by the
        // scale taken from the "fm" format.
        Map<String, IDataRow> dataRowMap = dataRows.stream().collect(Collectors.toMap(IDataRow::getIndex, v -> v));
        SchemeColSetting schemeColSetting = colSettingMap.get(colId);
        String formula = schemeColSetting.getFormula();
        // The stored formula is JSON: "expr" holds the expression and "fm" the display format.
        Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
        String expr = formulaMap.get("expr");
        DataRow dataRow = new DataRow();
        dataRow.setExpression(expr);
        Map<String, String> dimMembers = this.addColDimMember(queryParameter, controlKey, memberMap, queryParameter.getColDimKey());
        IAnalyseExpr analyseExpr = AnalyseExprParse.parse(dataRow, queryParameter.getModelCacheHelper(),
                dataRowMap, dimMembers);
        Object value = null;
        if (analyseExpr instanceof EmptyExpr) {
            Expr expression = FormulaEngine.parseFormula(expr);
            Map<String, Object> variableMap = this.getAllVariables(analyseData, controlKey, queryParameter, colSettingMap);
            try {
                // Arithmetic errors such as division by zero, and formula errors, yield zero
                // instead of failing the row. Any other error aborts the query as a business
                // exception.
                value = FormulaEngine.execExcelFormula(expression, variableMap);
            } catch (Throwable ex) {
                log.error("analyse-calc-error:", ex);
                log.error("analyse-calc-exp: " + expr);
                // 除0异常
                if (ex instanceof ArithmeticException) {
                    value = BigDecimal.ZERO;
                } else if (ex instanceof FormulaException) {
                    // 公式执行异常时取0
                    value = BigDecimal.ZERO;
                } else {
                    throw new KDBizException(ex.getMessage());
                }
            }
        } else {
            String[] dimensionList = queryParameter.getDimensionList();
            // The expression calculator addresses dimensions by 1-based position in the dataset
            // dimension order, so the first dimension maps to 1.
            Map<String, Integer> dimIndexMap = new HashMap<>(16);
            for (int i = 0; i < dimensionList.length; i++) {
                dimIndexMap.put(dimensionList[i], i + 1);
            }
            value = analyseExpr.calc(
                    BgApplyBillUtils.getInstance().getMembersKey(dimMembers, dimensionList),
                    dataMap,
                    dimIndexMap);
        }
        String fm = formulaMap.get("fm");
        if (value instanceof BigDecimal) {
            boolean isRate = false;
            // A format ending in "%" turns the value into a percentage. For example, 0.1234 at
            // scale 2 becomes 12.34 and is returned as "12.34%". A rounded zero returns null, so
            // no cell is written.
            if (fm.endsWith("%")) {
                value = ((BigDecimal) value).multiply(BigDecimal.TEN.pow(2));
                isRate = true;
            }
            int scale = ExecuteAnalyseUtil.getInstance().getScaleByFm(fm);
            value = ((BigDecimal) value).setScale(scale, BigDecimal.ROUND_HALF_UP);
            if (isRate) {
                if (((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                    value = null;
                } else {
                    value = value + "%";
                }
            }
        }
        return value;
    }

    /**
     * 获取分组中对应的变量
     */
    private Map<String, Object> getAllVariables(Object[] analyseData, String controlKey, AnalyseQueryParameter queryParameter,
                                                Map<Long, SchemeColSetting> colSettingMap) {
        // Exposes each scheme column to the Excel formula as a variable named "A" plus its column
        // id, read from the same column member as the formula column. For example, formula key
        // "entryentity_P1_formula7" with a column number "N" reads "entryentity_P1_N". Missing
        // values become zero, so formulas never see null.
        Map<String, Object> variableMap = new HashMap<>(16);
        Map<String, String> colKeys = queryParameter.getColKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        for (Map.Entry<Long, SchemeColSetting> entry : colSettingMap.entrySet()) {
            Long pkId = entry.getKey();
            SchemeColSetting schemeColSetting = entry.getValue();
            String number = schemeColSetting.getNumber();
            String replaceKey = controlKey.replace(colKeys.get(controlKey), number);
            Object value = analyseData[colKeyList.indexOf(replaceKey)];
            if (value == null) {
                variableMap.put("A" + pkId, BigDecimal.ZERO);
            } else {
                variableMap.put("A" + pkId, value);
            }
        }
        return variableMap;
    }

    /**
     * 待实现
     */
    public void dealOtherCols(AnalyseQueryParameter queryParameter, Object[] analyseData) {

    }

    /**
     * 预算占用列需要获取占用下真实数据，需要修改维度范围
     */
    private void replaceDimRangeByPreColType(AnalyseQueryParameter queryParameter, Map<String, String> memberMap, AnalysePreColType preColType) {
        // Points a cell lookup at the data slice a preset column reports. Occupation, execution
        // and initial actual select their change type together with entity input, actual data type
        // and actual version. Budget occupation only switches the audit trail. Any other type
        // keeps the row's members.
        switch (preColType) {
            case OCCUPY:
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "Occupation");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case EXECUTE:
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "Execute");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case INIT_ACTUAL:
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case BUD_OCCUPY:
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
        }
    }

    /**
     * 将期间成员设置为实时数据列维度成员，用于olap查询
     */
    private Map<String, String> addColDimMember(AnalyseQueryParameter queryParameter, String controlKey,
                                                Map<String, String> dimMembers, String colDimKey) {
        // Returns a copy of the members with the column dimension set to this column's member. For
        // amount-range columns no member is mapped, so the column dimension is set to null.
        Map<String, String> memberMap = new HashMap<>(dimMembers);
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        String colMember = analyseColTypeGroup.getColMemberMap().get(controlKey);
        memberMap.put(colDimKey, queryParameter.getColKeys().get(colMember));
        return memberMap;
    }

    /**
     * A column is a dimension column if its value is a system dimension number or a dimension
     * known to the model cache. Empty values are not.
     */
    public boolean isDimensionCol(String dimKey, IModelCacheHelper modelCacheHelper) {
        if (StringUtils.isEmpty(dimKey)) {
            return false;
        }
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimKey);
        if (dimensionEnum == null) {
            return modelCacheHelper.getDimension(dimKey) != null;
        }
        return true;
    }

    /**
     * 处理页面参数维度
     */
    public void addPageDims(Map<String, Set<String>> queryInfo, AnalyseQueryParameter queryParameter) {
        // Each page dimension is fixed to the first member its set yields, so a page dimension is
        // expected to carry a single member. An empty set would throw on next().
        List<String> pageDimKeys = queryParameter.getPageDimKeys();
        Map<String, String> dimMembers = queryParameter.getDimMembers();
        for (String pageDimKey : pageDimKeys) {
            Set<String> members = queryInfo.get(pageDimKey);
            dimMembers.put(pageDimKey, members.iterator().next());
        }
    }

    /**
     * @param analyseDatas    查询结果返回的数组
     * @param analyseDataList 维度和数据的下标一一对应数组
     * @param dataMap         olap查询结果
     * @param dimSize         维度层级
     */
    private void addDimMember(AnalyseQueryParameter queryParameter, List<Object[]> analyseDatas,
                              Object[] analyseDataList, Map<MembersKey, IKDCell> dataMap,
                              List<Set<String>> dataKeyList, Map<Long, SchemeColSetting> colSettingMap,
                              List<IDataRow> dataRows, int dimSize) {
        // Depth-first walk over row dimensions; dimSize is the current depth. One row array per
        // call is reused for every member at this level, with the parent's members copied in.
        // Reaching the last dimension completes a combination, which is counted in curRangeCount
        // and filled. The walk stops as soon as isQueryFinish reports the page full.
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        final int size = rowDimKeys.size() - 1;
        String rowDimKey = rowDimKeys.get(dimSize);
        List<String> memberList = queryParameter.getQueryParam().get(rowDimKey);
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        String controlKey = rowDimControlKeys.get(dimSize);
        int dimIndex = colKeyList.indexOf(controlKey);
        StringBuilder memberKey = new StringBuilder();
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
        boolean isMatch = false;
        Object[] tmp = new Object[colKeyList.size()];
        // While a next-page start row exists and the parent prefix equals its prefix, members
        // before the start member are skipped. After the first accepted member, isMatch turns the
        // filter off for the rest of this level.
        for (String memberNumber : memberList) {
            // 如果存在下一页起始成员，那么前一个维度匹配，且当前维度未完成匹配，则过滤不符合条件的数据
            if (nextPageStartRowMembers != null && !isMatch && isPreMemberSame(analyseDataList, nextPageStartRowMembers, rowDimControlKeys, colKeyList, dimSize)
                    && !nextPageStartRowMembers[dimSize].equals(memberNumber)) {
                continue;
            }
            isMatch = true;
            if (analyseDataList != null) {
                System.arraycopy(analyseDataList, 0, tmp, 0, analyseDataList.length);
            } else {
                Arrays.fill(tmp, null);
            }
            tmp[dimIndex] = memberNumber;
            // A member is skipped when its member prefix has no data in the loaded range and no
            // later split range has any. isNotNextSplitExistData also advances curRangeCount past
            // the skipped combinations, keeping the linear position correct.
            if (!this.existOlapData(tmp, rowDimControlKeys, colKeyList, dataKeyList, memberKey, true, dimSize)
                    && isNotNextSplitExistData(queryParameter, null, dataMap, dataKeyList, tmp, memberKey, dimSize)) {
                // 如果当前范围不存在数据，且下个范围也不存在，则继续遍历该维度的下个成员
                continue;
            }
            if (dimSize < size) {
                // 非最后一个维度，递归添加
                this.addDimMember(queryParameter, analyseDatas, tmp, dataMap, dataKeyList, colSettingMap, dataRows, dimSize + 1);
                // 判断结果是否已超过查询个数，如果超过，直接返回
                if (this.isQueryFinish(queryParameter, analyseDatas.size())) {
                    return;
                }
            } else {
                // 递归到最后一个，数据递归结束
                if (dimSize == size) {
                    queryParameter.increaseRangeCount();
                    // 对当前查询结果进行特殊处理
                    this.fillOtherData(queryParameter, analyseDatas, tmp, dataMap, colSettingMap, dataRows);
                    if (this.isQueryFinish(queryParameter, analyseDatas.size())) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * In split mode, checks whether a later split range holds data for the current member prefix.
     * It moves curRangeCount past this member's block of combinations and keeps loading ranges
     * until one contains the prefix. It returns true (no data) otherwise, and always returns true
     * when not splitting.
     */
    public boolean isNotNextSplitExistData(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter,
                                           Map<MembersKey, IKDCell> dataMap, List<Set<String>> dataKeyList,
                                           Object[] analyseData, StringBuilder memberKey, int dimSize) {
        if (queryParameter.getMaxQueryData() != 0 && queryParameter.isNeedSplit()) {
            int curRangeCount = queryParameter.getCurRangeCount();
            this.updateRangeCount(1, queryParameter, dimSize);
            while (this.reQueryOlap(queryParameter, exportParameter, dataMap, dataKeyList)) {
                if (this.existOlapData(analyseData, queryParameter.getRowDimControlKeys(), queryParameter.getColKeyList(), dataKeyList, memberKey, false, dimSize)) {
                    // Data was found, so the position is restored. The caller will now walk this
                    // member itself and count its combinations one by one, while dataMap already
                    // holds the newly loaded range.
                    queryParameter.setCurRangeCount(curRangeCount);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds increaseSize times the number of combinations under one member at depth dimSize. For
     * member counts 3, 4 and 2 at depth 0, an increase of 1 adds 4*2 = 8, while at the last depth
     * it adds just 1.
     */
    private void updateRangeCount(int increaseSize, AnalyseQueryParameter queryParameter, int dimSize) {
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int size = rowDimKeys.size() - 1;
        if (dimSize != size) {
            Map<String, List<String>> queryParam = queryParameter.getQueryParam();
            for (int i = dimSize + 1; i <= size; i++) {
                increaseSize *= queryParam.get(rowDimKeys.get(i)).size();
            }
        }
        queryParameter.setCurRangeCount(queryParameter.getCurRangeCount() + increaseSize);
    }

    /**
     * 判断olap是否存在数据
     */
    public boolean existOlapData(Object[] analyseData, List<String> rowDimControlKeys, List<String> colKeyList,
                                 List<Set<String>> dataKeyList, StringBuilder memberKey, boolean buildKey, int dimSize) {
        // Tests whether the member prefix up to depth dimSize occurs in the loaded data. The
        // prefix is joined with "!", and dataKeyList holds one set of such prefixes per depth,
        // filled by the OLAP load. With buildKey false, the key already in memberKey is reused.
        if (buildKey) {
            memberKey.setLength(0);
            for (int i = 0; i <= dimSize; i++) {
                String rowDimControlKey = rowDimControlKeys.get(i);
                if (memberKey.length() != 0) {
                    memberKey.append("!");
                }
                memberKey.append(this.getDimMemberFromObjectArray(analyseData, rowDimControlKey, colKeyList));
            }
        }
        String memberKeyString = memberKey.toString();
        // A load that produced no key set for this depth, including the cleared state reQueryOlap
        // leaves between ranges, counts as no data.
        if (dataKeyList.size() <= dimSize) {
            return false;
        }
        Set<String> dataKeys = dataKeyList.get(dimSize);
        return dataKeys.contains(memberKeyString);
    }

    /**
     * True when the first dimSize members of both arrays are equal; depth 0 has no prefix and
     * always matches.
     */
    public boolean isPreMemberSame(String[] curRange, String[] nextPageStartRowMembers, int dimSize) {
        if (dimSize == 0) {
            return true;
        }
        for (int i = 0; i < dimSize; i++) {
            if (!curRange[i].equals(nextPageStartRowMembers[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same prefix test as the array overload, but reads the current members from the row array by
     * their control keys.
     */
    public boolean isPreMemberSame(Object[] analyseMap, String[] nextPageStartRowMembers,
                                   List<String> controlKeys, List<String> colKeyList, int dimSize) {
        if (dimSize == 0) {
            return true;
        }
        for (int i = 0; i < dimSize; i++) {
            if (!nextPageStartRowMembers[i].equals(this.getDimMemberFromObjectArray(analyseMap,
                    controlKeys.get(i), colKeyList))) {
                return false;
            }
        }
        return true;
    }

    public List<String> getRowDimControlKeys(List<String> rowDimKeys, Map<String, String> colKeys) {
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        return rowDimKeys.stream().map(e -> instance.getControlKey(e, colKeys)).collect(Collectors.toList());
    }

    public Map<String, String> getRowDimControlKeyMap(List<String> rowDimKeys, Map<String, String> colKeys) {
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        // Maps control key to row dimension; if two dimensions share a control key the first one
        // is kept.
        return rowDimKeys.stream().collect(Collectors.toMap(e -> instance.getControlKey(e, colKeys), e -> e, (n1, n2) -> n1));
    }

    /**
     * When empty rows are shown, the page ends when the combination position reaches maxQueryData
     * times pageIndex. Otherwise it ends once the collected row count equals maxQueryData, and a
     * limit of zero never ends the page.
     */
    private boolean isQueryFinish(AnalyseQueryParameter queryParameter, int analyseDataSize) {
        int maxQueryData = queryParameter.getMaxQueryData();
        if (queryParameter.isShowEmpty() && queryParameter.getCurRangeCount() == maxQueryData * queryParameter.getPageIndex()) {
            return true;
        }
        return maxQueryData != 0 && analyseDataSize == maxQueryData;
    }

    /**
     * 重新查询olap数据
     */
    public boolean reQueryOlap(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter,
                               Map<MembersKey, IKDCell> dataMap, List<Set<String>> dataKeyList) {
        // Loads OLAP data into dataMap and dataKeyList and returns true when a new load happened.
        // In split mode a load occurs only once curRangeCount has reached the end position of the
        // current range, and then the next range is loaded. Without splitting, only the first
        // call, with curQueryDataCount -1, loads the full member space.
        Map<String, Set<String>> queryParam = new HashMap<>(16);
        int curQueryDataCount = queryParameter.getCurQueryDataCount();
        if (queryParameter.getMaxQueryData() != 0 && queryParameter.isNeedSplit()) {
            int curRangeCount = queryParameter.getCurRangeCount();
            List<SplitDimRange> splitDimRanges = queryParameter.getSplitDimRanges();
            // A count of -1 means nothing is loaded yet, so the end check is skipped and range 0
            // is loaded.
            if (curQueryDataCount >= 0 &&
                    curRangeCount < getRangeSize(queryParameter, splitDimRanges.get(curQueryDataCount), 0)) {
                return false;
            }
            curQueryDataCount++;
            // Old cells and prefix keys are dropped before the range index is checked, so after
            // the last range both stay empty and existence tests fail.
            dataMap.clear();
            dataKeyList.clear();
            if (curQueryDataCount >= splitDimRanges.size()) {
                return false;
            }
            SplitDimRange splitDimRange = splitDimRanges.get(curQueryDataCount);
            List<String> rowDimKeys = queryParameter.getRowDimKeys();
            queryParameter.getQueryParam().forEach((key, value) -> {
                int index = rowDimKeys.indexOf(key);
                if (index == -1) {
                    queryParam.put(key, new HashSet<>(value));
                } else {
                    // Row dimensions are restricted to this range's member window. For an export,
                    // each main-dimension member in the window also brings the members listed for
                    // it in the first-row map.
                    Set<String> rangeMembers = this.getSplitDimRange(value, splitDimRange.getMemberRange(index));
                    if (exportParameter != null && key.equals(exportParameter.getMainDimKey())) {
                        Map<String, List<String>> firstRowMemberMap = exportParameter.getFirstRowMemberMap();
                        Set<String> tmp = new HashSet<>(rangeMembers);
                        tmp.forEach(e -> rangeMembers.addAll(firstRowMemberMap.get(e)));
                    }
                    queryParam.put(key, rangeMembers);
                }
            });
            queryParameter.setCurQueryDataCount(curQueryDataCount);
        } else {
            if (curQueryDataCount != -1) {
                return false;
            }
            queryParameter.getQueryParam().forEach((key, value) -> {
                if (exportParameter != null && key.equals(exportParameter.getMainDimKey())) {
                    // 如果是导出，使用重新赋值的查询条件
                    List<String> toReplaceQueryMembers = exportParameter.getToReplaceQueryMembers();
                    queryParam.put(key, new HashSet<>(toReplaceQueryMembers));
                } else {
                    queryParam.put(key, new HashSet<>(value));
                }
            });
            curQueryDataCount++;
            queryParameter.setCurQueryDataCount(curQueryDataCount);
        }
        // The parameter's member lists are never modified here: queryParam holds copies, which
        // dealQueryParam then completes with defaults, periods and special members.
        this.dealQueryParam(queryParam, queryParameter);
        dataMap.putAll(BgApplyBillUtils.getInstance().queryOlapData_new(queryParameter.getModelCacheHelper(),
                queryParameter.getModelId(), queryParameter.getDatasetId(), queryParam, dataKeyList,
                queryParameter.getRowDimKeys()));
        log.info("AnalyseBudgetQueryService --- queryOlapData(" + curQueryDataCount + "): " + dataMap.size());
        return true;
    }

    /**
     * 获取指定区间内的成员
     */
    private Set<String> getSplitDimRange(List<String> members, SplitMemberRange memberRange) {
        // Resolves a range triple to member numbers. containsAll takes every member, and start <=
        // end takes indexes start through end inclusive. start > end wraps around: with 3 members,
        // start 2 and end 0 give the members at indexes 0 and 2.
        Set<String> members_new = new HashSet<>(16);
        if (memberRange.isContainAll()) {
            members_new.addAll(members);
        } else {
            int start = memberRange.getStart(), end = memberRange.getEnd();
            if (start <= end) {
                for (int i = start; i <= end; i++) {
                    members_new.add(members.get(i));
                }
            } else {
                for (int i = 0; i < members.size(); i++) {
                    if (i <= end || i >= start) {
                        members_new.add(members.get(i));
                    }
                }
            }
        }
        return members_new;
    }

    /**
     * 获取当前数据的维度值
     */
    private String getDimMemberFromObjectArray(Object[] array, String controlKey, List<String> colKeyList) {
        // Reads the member stored in the row array under a control key, or null when the key is
        // not a column of this array.
        int index = colKeyList.indexOf(controlKey);
        if (index != -1 && index < array.length) {
            return array[index].toString();
        }
        return null;
    }

    /**
     * 根据维度和成员编码 获取下级成员
     */
    public List<String> getDimensionMembers(IModelCacheHelper modelCacheHelper, String dimKey, Long bizModelId,
                                            String memberNum, int rangeIndex) {
        // Lists the members returned for memberNum at rangeIndex in the dimension's view, in cache
        // order. If the user may read only a set of members and any returned member is outside it,
        // the whole call fails with a permission message naming the dimension and member.
        Long viewId = ExecuteAnalyseUtil.getInstance()
                .getViewIdByDim(dimKey, bizModelId);
        List<String> memberNumbers = new ArrayList<>(16);
        Set<Long> permMemberIds = DimMembPermHelper.getPermMembIds(dimKey, modelCacheHelper.getModelobj().getId(), bizModelId, DataPermTypeEnum.READ, true);
        List<Member> memberSorts = modelCacheHelper.getMemberSort(dimKey, viewId, memberNum, rangeIndex);
        for (Member memberSort : memberSorts) {
            if (permMemberIds != null && !permMemberIds.contains(memberSort.getId())) {
                Dimension dimension = modelCacheHelper.getDimension(dimKey);
                Member member = dimension.getMember(memberNum);
                throw new KDBizException(ResManager.loadResFormat("没有维度[%1]的成员[%2]的所有下级成员读取权限，请检查",
                        "", "", dimension.getName(), member.getName()));
            }
            memberNumbers.add(memberSort.getNumber());
        }
        return memberNumbers;
    }

    /**
     * Indexes rows by their row members joined with "!", the same format existOlapData uses. A
     * repeated combination keeps the later row.
     */
    public Map<String, Object[]> convertMap(List<Object[]> analyseData, AnalyseQueryParameter queryParameter) {
        if (analyseData.size() == 0) {
            return new HashMap<>(16);
        }
        Map<String, Object[]> analyseDataMap = new HashMap<>(16);
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        analyseData.forEach(e -> {
            List<String> collect = rowDimControlKeys.stream().map(k -> getDimMemberFromObjectArray(e, k, queryParameter.getColKeyList())).collect(Collectors.toList());
            analyseDataMap.put(String.join("!", collect), e);
        });
        return analyseDataMap;
    }

    /**
     * Builds a balance lookup key as "dimension_member!" for each control dimension in order. A
     * missing member falls back to the dimension number, so with control dimensions Entity and
     * Account and only Entity E1 set, the key is "Entity_E1!Account_Account!".
     */
    public String getCtlKey(Map<String, String> memberMap, List<String> controlDimensions) {
        StringBuilder ctrlKey = new StringBuilder();
        for (String controlDimension : controlDimensions) {
            String member = memberMap.get(controlDimension);
            if (member == null) {
                member = controlDimension;
            }
            ctrlKey.append(controlDimension).append("_").append(member).append("!");
        }
        return ctrlKey.toString();
    }

    /**
     * Same key format as the map overload, taken from the balance's own members, so keys from
     * query results match keys rebuilt for rows.
     */
    public String getCtlKey(IBudgetBalance balance, List<String> controlDimensions) {
        StringBuilder ctrlKey = new StringBuilder();
        for (String controlDimension : controlDimensions) {
            String member = balance.getMember(true, controlDimension).getNumber();
            ctrlKey.append(controlDimension).append("_").append(member).append("!");
        }
        return ctrlKey.toString();
    }

    /**
     * Control dimensions are the dataset dimensions listed in the control dimension settings for
     * this model and business model, kept in dataset order. When none are configured, every
     * dataset dimension is used. The result is stored on the parameter for the balance steps.
     */
    public void getControlDimensions(AnalyseQueryParameter queryParameter) {
        String[] dimensionList = queryParameter.getDimensionList();
        List<String> controlDimensions = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", queryParameter.getModelId()));
        builder.add(new QFilter("businessmodel", "=", queryParameter.getBizModelId()));
        DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid as dimId", builder.toArrays());
        Set<Long> ctrlDimensions = ctrlDims.stream().map(e -> e.getLong("dimId")).collect(Collectors.toSet());
        for (String dimensionNumber : dimensionList) {
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            if (ctrlDimensions.contains(dimension.getId())) {
                controlDimensions.add(dimension.getNumber());
            }
        }
        if (controlDimensions.size() == 0) {
            controlDimensions = Arrays.asList(dimensionList);
        }
        queryParameter.setControlDimensions(controlDimensions);
    }

    /**
     * Same selection as the parameter overload, but resolves the model cache and the business
     * model from the model and dataset ids, and returns the list instead of storing it.
     */
    public List<String> getControlDimensions(Long modelId, Long datasetId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String[] dimensionList = modelCacheHelper.getDimensionNums(datasetId);
        List<String> controlDimensions = new ArrayList<>(16);
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("businessmodel", "=", modelCacheHelper.getBusModelByDataSet(datasetId)));
        DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid as dimId", builder.toArrays());
        Set<Long> ctrlDimensions = ctrlDims.stream().map(e -> e.getLong("dimId")).collect(Collectors.toSet());
        for (String dimensionNumber : dimensionList) {
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            if (ctrlDimensions.contains(dimension.getId())) {
                controlDimensions.add(dimension.getNumber());
            }
        }
        if (controlDimensions.size() == 0) {
            controlDimensions = Arrays.asList(dimensionList);
        }
        return controlDimensions;
    }

    /**
     * 获取当前查询的个数
     */
    public int getRangeSize(AnalyseQueryParameter queryParameter, SplitDimRange range, int index) {
        // Computes the exclusive end position of a split range in the combination space by
        // summing, per dimension, its end times the combinations under one member. If dimension 0
        // contains all members, its full count is used. Example with member counts 3 and 4 and
        // ends 1 and 1: 1*4 + 1 = 5.
        if (range == null) {
            return 0;
        }
        List<SplitMemberRange> memberRanges = range.getMemberRanges();
        if (index >= memberRanges.size()) {
            return 0;
        }
        SplitMemberRange splitMemberRange = memberRanges.get(index);
        int subtract = splitMemberRange.getEnd();
        if (index == 0 && splitMemberRange.isContainAll()) {
            subtract = queryParameter.getQueryParam().get(queryParameter.getRowDimKeys().get(0)).size();
        }
        int loopSize = 0;
        if (subtract != 0) {
            loopSize = subtract * getNextAllDimMemberSize(queryParameter, index + 1);
        }
        loopSize += getRangeSize(queryParameter, range, index + 1);
        return loopSize;
    }

    /**
     * 获取当前维度所有成员占用的范围数
     */
    public int getNextAllDimMemberSize(AnalyseQueryParameter queryParameter, int index) {
        // Number of combinations spanned by one member just before index, i.e. the product of
        // member counts from index to the last row dimension; past the end it is 1.
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        if (index >= rowDimKeys.size()) {
            return 1;
        }
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        return queryParam.get(rowDimKeys.get(index)).size() * getNextAllDimMemberSize(queryParameter, index + 1);
    }

    /**
     * False as soon as any dimension has an empty member list, since no combination could then
     * exist. An empty map yields true.
     */
    public boolean isAllDimExistMember(Map<String, List<String>> queryParam) {
        boolean exist = true;
        for (List<String> members : queryParam.values()) {
            if (members.size() == 0) {
                exist = false;
                break;
            }
        }
        return exist;
    }

}
