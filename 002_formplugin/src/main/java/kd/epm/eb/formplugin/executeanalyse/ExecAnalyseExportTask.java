/*
 * Runs as a scheduled task that exports a budget execution analysis report to an Excel file built
 * with a streaming POI workbook. execute turns the task map into an AnalyseExportParameter,
 * derives the row, page and column dimension keys, and calls export. export writes a title row,
 * two collapsed page-dimension rows and a two-row column header, then fills data rows recursively
 * over the row-dimension members. Children of the first row dimension are indented and grouped
 * under their parents. The workBook field and the export parameter are shared by every step: the
 * parameter carries the row index, stop and over-limit flags, the column mapping and the detail
 * member map. Progress, result data and stop checks go to the scheduler unless the task map
 * contains notNeedFeedBack.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.awt.Color;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.SplitDimRange;
import kd.epm.eb.common.execanalyse.SplitMemberRange;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * 预算执行分析导出数据
 *
 */
public class ExecAnalyseExportTask extends AbstractTask {
    private final static Log log = LogFactory.getLog(ExecAnalyseExportTask.class);
    /**
     * Order in which page dimensions are written into rows 1 and 2: each entry is passed to
     * getDimensions to pick the matching page dimensions, and the matches are laid out left to
     * right in this order.
     */
    private final List<String> queryDimOrder = Arrays.asList("Entity", "Account", "BudgetPeriod", "custom",
            "Version", "DataType", "Currency", "ChangeType", "AuditTrail", "Metric", "InternalCompany");

    /**
     * Created anew by each export call; the style helpers read it, so they only work after export
     * has created the workbook.
     */
    private SXSSFWorkbook workBook = null;

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    /**
     * Like the other wrappers below, this does nothing when notNeedFeedBack is true and otherwise
     * delegates to the AbstractTask method of the same name.
     */
    private void feedbackProgress(int progress, String description, boolean notNeedFeedBack) {
        if (notNeedFeedBack) {
            return;
        }
        this.feedbackProgress(progress, description, null);
    }

    private void feedbackProgress(int progress, boolean notNeedFeedBack) {
        if (notNeedFeedBack) {
            return;
        }
        this.feedbackProgress(progress);
    }

    private void feedbackCustomdata(Map<String, Object> customData, boolean notNeedFeedBack) {
        if (notNeedFeedBack) {
            return;
        }
        this.feedbackCustomdata(customData);
    }

    /**
     * With feedback off this always reports false, so only the export parameter's own stop flag
     * can end the run.
     */
    private boolean isStop(boolean notNeedFeedBack) {
        if (notNeedFeedBack) {
            return false;
        }
        return this.isStop();
    }

    /**
     * preDealQueryParameter runs before the try block, so an exception it throws leaves execute
     * directly and is not reported through custom data. Any exception from export is logged, its
     * message is added to the tip messages, and a result with success false is sent.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        AnalyseExportParameter exportParameter = new AnalyseExportParameter(map);
        preDealQueryParameter(exportParameter);

        // Feedback is disabled by the presence of any non-null value under this key, even the
        // value false.
        boolean notNeedFeedBack = map.get("notNeedFeedBack") != null;
        feedbackProgress(0, ResManager.loadKDString("导出数据中，请耐心等待", "ExecAnalyseExportTask_10",
                "epm-eb-formplugin"), notNeedFeedBack);

        Map<String, Object> result = new HashMap<>(16);
        try {
            // 导出分析报表数据
            export(exportParameter, result, notNeedFeedBack);

            // A stopped export sends neither the result map nor the 100% progress.
            if (exportParameter.isStop()) {
                return;
            }
            feedbackCustomdata(result, notNeedFeedBack);

            feedbackProgress(100, ResManager.loadKDString("导出数据完成", "ExecAnalyseExportTask_11",
                    "epm-eb-formplugin"), notNeedFeedBack);
        } catch (Exception ex) {
            log.error(ex);
            exportParameter.addTipMessage(ex.getMessage());
            result.put("success", false);
            result.put("tipMessage", SerializationUtils.toJsonString(exportParameter.getTipMessages()));
            feedbackCustomdata(result, notNeedFeedBack);
        }
    }

    //转换行、页、列维度参数
    private void preDealQueryParameter(AnalyseExportParameter exportParameter) {
        // Must run before export, which reads the row, page and column keys set here. Only the
        // first column dimension becomes the column key, so at least one column dimension is
        // required. The column-type grouping and the row-dimension control keys set here are later
        // used for filling and balance columns.
        SchemeDimension schemeDimension = exportParameter.getSchemeDimension();
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> rowDimKeys = schemeDimension.getRowDimensions().stream().map(Dimension::getNumber)
                .collect(Collectors.toList());
        List<String> pageDimKeys = schemeDimension.getPageDimensions().stream().map(Dimension::getNumber)
                .collect(Collectors.toList());
        List<String> colDimKeys = schemeDimension.getColDimensions().stream().map(Dimension::getNumber)
                .collect(Collectors.toList());

        queryParameter.setRowDimKeys(rowDimKeys);
        queryParameter.setPageDimKeys(pageDimKeys);
        queryParameter.setColDimKey(colDimKeys.get(0));
        queryParameter.setBizModelId(queryParameter.getModelCacheHelper()
                .getBusModelByDataSet(queryParameter.getDatasetId()));
        //按照列的类型，将预置列分组
        AnalyseColTypeGroup analyseColTypeGroup = AnalyseBudgetQueryService.getInstance()
                .classifyAnalyseColType(queryParameter);
        queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
        queryParameter.setRowDimControlKeys(AnalyseBudgetQueryService.getInstance()
                .getRowDimControlKeys(rowDimKeys, queryParameter.getColKeys()));
    }

    /**
     * Builds the workbook in a fixed order: row 0 title, rows 1–2 page dimensions, rows 3–4
     * header, then data rows starting at the export parameter's row index. The result map always
     * receives tipMessage. success is true only when the file was written. A balance failure
     * leaves the file unwritten, and a stop writes nothing to the result.
     */
    public void export(AnalyseExportParameter exportParameter, Map<String, Object> result, boolean notNeedFeedBack) {
        boolean exportDataSuccessful = true;
        //数据
        workBook = new SXSSFWorkbook(exportParameter.getMaxWindowRow());
        CellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);

        // The scheme name doubles as the sheet name, so an empty one is replaced by a default.
        if (StringUtils.isEmpty(exportParameter.getSchemeName())) {
            exportParameter.setSchemeName(ResManager.loadKDString("分析报表", "ExecAnalyseExportTask_8",
                    "epm-eb-formplugin"));
        }
        SXSSFSheet sheet = workBook.createSheet(exportParameter.getSchemeName());
        // Default width is 30 characters for every column.
        sheet.setDefaultColumnWidth(30);

        //创建第一个sheet行
        createFirstSheetRow(sheet);

        //填充页维度行
        createPageDimRows(sheet, exportParameter);

        //将页维度所在的两行分组折叠
        sheet.groupRow(1, 2);
        // Rows 1 and 2 form one outline group that starts collapsed, so the page dimensions are
        // hidden until expanded.
        sheet.setRowGroupCollapsed(1, true);

        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<SchemeColSetting> schemeColSettings = ExecuteAnalyseUtil.getInstance()
                .getSchemeColSettingsById(queryParameter.getSchemeId());
        // && binds tighter than ||, so a column is kept if it is shown, or if it is a hidden
        // preset column other than execution rate and balance. Hidden preset columns still reach
        // fillMemberData's row building, but the header loops skip columns whose getShow is false,
        // so they get no sheet column.
        List<SchemeColSetting> schemeCol_afterFilter = schemeColSettings.stream()
                // show:显示、隐藏标识;BUD_ACT_RATE：预算执行率;BALANCE:余额
                .filter(e -> e.getShow()
                        || SchemeColType.PRESET == e.getColType()
                        && !AnalysePreColType.BUD_ACT_RATE.getNumber().equals(e.getNumber())
                        && !AnalysePreColType.BALANCE.getNumber().equals(e.getNumber()))
                .collect(Collectors.toList());

        //创建标题行及合并单元格
        createTitleRows(sheet, exportParameter, schemeCol_afterFilter);

        List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper
                .loadDatasets(queryParameter.getDatasetId())));

        //查询树形结构中有存在末级数据的成员
        this.replaceDetailMembers(exportParameter, datasets);

        AnalyseBudgetQueryService queryService = AnalyseBudgetQueryService.getInstance();

        //判断是否存在各维度成员，若有其中一个维度不存在成员，则不导出数据。
        if (queryService.isAllDimExistMember(queryParameter.getQueryParam())) {
            //行维度第一个位置的成员<末级的非父级成员+末级成员>
            exportParameter.setToReplaceQueryMembers(getToReplaceQueryMembers(exportParameter));
            //设置所有行数
            exportParameter.setAllRowCount(getAllRowCount(queryParameter));
            if (queryParameter.isNeedSplit()) {
                queryParameter.setSplitDimRanges(getSplitDimRanges(exportParameter));
            }
            List<Set<String>> dataKeyList = new ArrayList<>(16);

            Map<MembersKey, IKDCell> olapDataMap = new HashMap<>(16);
            // Without splitting, one OLAP query fills olapDataMap and dataKeyList up front. In
            // split mode both start empty and are handed to the per-member checks in
            // fillMemberData together with the split ranges.
            if (!queryParameter.isNeedSplit()) {
                queryService.reQueryOlap(queryParameter, exportParameter, olapDataMap, dataKeyList);
            }
            queryService.getControlDimensions(queryParameter);
            fillMemberData(sheet, exportParameter, null, schemeCol_afterFilter, olapDataMap, dataKeyList,
                    0, notNeedFeedBack);
            try {
                // A null window size makes fillBalanceValues flush whatever partial batch of
                // balance rows is left after the last data row.
                fillBalanceValues(sheet, exportParameter, null);
            } catch (Exception ex) {
                log.error(ex);
                exportParameter.addTipMessage(ex.getMessage());
                result.put("success", false);
                exportDataSuccessful = false;
            }
        }

        // On stop, the streaming temporary files are removed and the task stops without writing a
        // file or filling the result.
        if (exportParameter.isStop()) {
            ExecuteAnalyseUtil.getInstance().deleteSXSSFTempFiles(this.workBook);
            log.info("ExecAnalyseExportTask --- stop");
            this.stop();
            return;
        }
        if (exportDataSuccessful) {
            String fileName = ResManager.loadKDString("预算执行分析报表导出数据", "ExecAnalyseExportTask_2",
                    "epm-eb-formplugin");
            try {
                // Only reached when the balance pass succeeded. An IOException here is reported
                // through the tip messages with success false.
                String url = ImportAndExportUtil.writeFile(this.workBook, fileName);
                result.put("success", true);
                result.put("fileUrl", url);
            } catch (IOException ex) {
                log.error(ex);
                exportParameter.addTipMessage(ex.getMessage());
                result.put("success", false);
            }
        }
        // Runs whether or not writing succeeded, so the streaming temp files are released in both
        // cases.
        ExecuteAnalyseUtil.getInstance().deleteSXSSFTempFiles(this.workBook);

        result.put("tipMessage", SerializationUtils.toJsonString(exportParameter.getTipMessages()));
    }

    /**
     * Number of row combinations is the product of the row dimensions' member counts. For example,
     * 3 first-dimension members × 4 accounts × 2 periods = 24. The first dimension counts only its
     * remaining top members, not their descendants. The result is used for split ranges and as the
     * progress denominator.
     */
    private int getAllRowCount(AnalyseQueryParameter queryParameter) {
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int maxSize = 1;
        for (String rowDimKey : rowDimKeys) {
            maxSize *= queryParam.get(rowDimKey).size();
        }
        return maxSize;
    }


    //分段查询
    private List<SplitDimRange> getSplitDimRanges(AnalyseExportParameter exportParameter) {
        // Cuts the row space into slices, each holding one member range for the main dimension and
        // one for each other row dimension, sized to roughly maxQueryData cells per query. The
        // loop ends once getRangeSize of the latest slice reaches allRowCount. The main-dimension
        // range always starts at its first member and only its end grows.
        List<SplitDimRange> splitDimRanges = new ArrayList<>(16);

        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int maxSize = exportParameter.getAllRowCount();
        List<String> firstDimMemberList = queryParam.get(exportParameter.getMainDimKey());
        int firstDimSize = firstDimMemberList.size();
        int curSize = 0;
        SplitDimRange preRange = null;
        Stack<SplitMemberRange> stack = new Stack<>();
        SplitMemberRange firstSplitRange = new SplitMemberRange(0, 0, false);
        // Initial budget is expressed in combinations of the other row dimensions, scaled by the
        // subtree size of the current main-dimension member; see getRetainSize.
        int retainSize = getRetainSize(firstDimMemberList, firstSplitRange, exportParameter,
                queryParameter.getMaxQueryData());
        while (curSize < maxSize) {
            for (int i = rowDimKeys.size() - 1; i > 0; i--) {
                String dimKey = rowDimKeys.get(i);
                List<String> memberList = queryParam.get(dimKey);
                int memberListSize = memberList.size();
                // Mixed-radix split of the budget from the last row dimension backwards. For
                // example, a budget of 34 with a last dimension of 4 members gives digit 2 and
                // carry 8. A next dimension of 5 members then gives digit 3 and carry 1.
                int curDimRetainSize = retainSize % memberListSize;
                retainSize /= memberListSize;
                int preSize = 0;
                int rangeIndex = rowDimKeys.size() - i - 1;
                // While a dimension has no open range on the stack, the slice continues from where
                // the previous slice's range for it ended. Reaching the end of the member list
                // carries one into the next dimension, and the digit is then clamped to the last
                // member index.
                if ((stack.size() == 0 || stack.size() <= rangeIndex) && preRange != null) {
                    preSize = preRange.getMemberRange(i).getEnd();
                }
                curDimRetainSize += preSize;
                if (curDimRetainSize >= memberListSize) {
                    retainSize++;
                    curDimRetainSize -= memberListSize;
                }
                if (curDimRetainSize >= memberListSize) {
                    curDimRetainSize = memberListSize - 1;
                }
                // Ranges already pushed for this dimension in the current slice get their end
                // moved. Otherwise a new range is pushed, marked containAll when
                // checkIsContainsAll says it spans the whole list.
                if (stack.size() != 0 && stack.size() > rangeIndex) {
                    SplitMemberRange splitMemberRange = stack.get(rangeIndex);
                    splitMemberRange.setEnd(curDimRetainSize);
                } else {
                    boolean isContainsAll = AnalyseBudgetQueryService.getInstance().checkIsContainsAll(retainSize,
                            preSize, curDimRetainSize);
                    stack.push(new SplitMemberRange(preSize, curDimRetainSize, isContainsAll));
                }
                // No budget is left, so the outer dimensions keep their ranges from the previous
                // slice, or 0..0 for the first slice.
                if (retainSize == 0) {
                    break;
                }
            }
            // Budget left over after all other dimensions means the slice can also take the next
            // main-dimension member. The end is advanced and the budget is recomputed from the
            // remaining query size before the while loop runs again with the extended range.
            if (retainSize != 0) {
                int end = firstSplitRange.getEnd();
                if (end < firstDimSize - 1) {
                    end++;
                    firstSplitRange.setEnd(end);
                    retainSize = end * exportParameter.getFirstRowMemberSum().get(firstDimMemberList.get(end))
                            * AnalyseBudgetQueryService.getInstance().getNextAllDimMemberSize(queryParameter, 1) - curSize;
                    retainSize = getRetainSize(firstDimMemberList, firstSplitRange, exportParameter,
                            queryParameter.getMaxQueryData() - retainSize);
                    continue;
                } else {
                    // 判断是否已经查询到最后一个成员,并设置第一成员维度是否已经全解析'ALL'
                    if (end - firstSplitRange.getStart() >= firstDimSize - 1) {
                        firstSplitRange.setContainAll(true);
                    }
                }
            }

            SplitDimRange range = new SplitDimRange();
            range.addMemberRange(firstSplitRange);
            // The slice lists the main range first and then the other dimensions. Dimensions
            // without a range on the stack reuse the previous slice's range, or 0..0 when there is
            // none.
            for (int i = rowDimKeys.size() - 1; i > 0; i--) {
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
            curSize = AnalyseBudgetQueryService.getInstance().getRangeSize(queryParameter, range, 0);
            retainSize = getRetainSize(firstDimMemberList, firstSplitRange, exportParameter,
                    queryParameter.getMaxQueryData());
            // The next slice starts from a copy of the same main range with containAll reset, so
            // the flag is recomputed per slice.
            firstSplitRange = new SplitMemberRange(firstSplitRange.getStart(), firstSplitRange.getEnd(),
                    false);
        }
        return splitDimRanges;
    }

    /**
     * Ceiling division of the query size by the subtree size of the main member at the range end.
     * For example, 1000 / 30 gives 33 remainder 10, so 34 is returned. Subtree sizes are at least
     * 1 because getToReplaceQueryMembers counts the member itself. A member missing from
     * firstRowMemberSum fails on unboxing.
     */
    private int getRetainSize(List<String> memberList, SplitMemberRange firstSplitRange,
                              AnalyseExportParameter exportParameter,
                              int queryDataSize) {
        int curMemberIndex = firstSplitRange.getEnd();
        String curMember = memberList.get(curMemberIndex);
        int refMemberSize = exportParameter.getFirstRowMemberSum().get(curMember);
        int retain = queryDataSize % refMemberSize;
        int divide = queryDataSize / refMemberSize;
        if (retain != 0) {
            divide++;
        }
        return divide;
    }

    // 行维度第一个位置的成员<末级的非父级成员+末级成员>
    private List<String> getToReplaceQueryMembers(AnalyseExportParameter exportParameter) {
        // For each main-dimension member, the member and all its detail descendants are gathered
        // in depth-first order. For example, A with children [A1, A2] and A1 with [A11] gives [A,
        // A1, A11, A2] and a sum of 4. The returned list is filled only without splitting; in
        // split mode it stays empty, while the sums and maps are always recorded.
        List<String> toReplaceQueryMembers = new ArrayList<>(16);
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> memberList = queryParam.get(exportParameter.getMainDimKey());
        for (String member : memberList) {
            List<String> child = new ArrayList<>(16);
            child.add(member);
            collectAllChild(child, exportParameter.getDetailMemberMap(), member);
            if (!queryParameter.isNeedSplit()) {
                toReplaceQueryMembers.addAll(child);
            }
            exportParameter.getFirstRowMemberSum().put(member, child.size());
            exportParameter.getFirstRowMemberMap().put(member, child);
        }

        return toReplaceQueryMembers;
    }

    /**
     * Pre-order walk over detailMemberMap. Members without an entry, such as leaves or members
     * with no data-bearing children, end the descent.
     */
    private void collectAllChild(List<String> child, Map<String, List<String>> detailMemberMap, String member) {
        List<String> members = detailMemberMap.get(member);
        if (members == null) {
            return;
        }
        for (String mem : members) {
            child.add(mem);
            collectAllChild(child, detailMemberMap, mem);
        }
    }

    /**
     * Writes the report title into cell A1 with the solid coloured fill from getTopCellStyle.
     */
    private void createFirstSheetRow(SXSSFSheet sheet) {
        SXSSFRow row = ExcelWriter.getRow(sheet, 0);
        SXSSFCell cell = row.createCell(0, CellType.STRING);
        cell.setCellStyle(getTopCellStyle());
        cell.setCellValue(ResManager.loadKDString("kingdee#执行分析报表", "ExecAnalyseExportTask_3",
                "epm-eb-formplugin"));
    }

    /**
     * Row 1 gets each page dimension as name#number and row 2 its first selected member in the
     * same form, so every page dimension needs at least one member in the query parameters. The
     * AtomicInteger is a mutable column counter usable inside the lambda. get() and then
     * getAndIncrement() put both cells of a dimension in the same column.
     */
    private void createPageDimRows(SXSSFSheet sheet, AnalyseExportParameter exportParameter) {
        SXSSFRow dimRow = ExcelWriter.getRow(sheet, 1);
        SXSSFRow memberRow = ExcelWriter.getRow(sheet, 2);
        AtomicInteger index = new AtomicInteger();
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        List<Dimension> pageDimensions = exportParameter.getSchemeDimension().getPageDimensions();

        queryDimOrder.forEach(e -> {
            List<Dimension> dimensions = ExecuteAnalyseUtil.getInstance().getDimensions(pageDimensions, e);
            if (dimensions.size() == 0) {
                return;
            }
            for (Dimension dimension : dimensions) {
                SXSSFCell dimCell = dimRow.createCell(index.get(), CellType.STRING);
                SXSSFCell memberCell = memberRow.createCell(index.getAndIncrement(), CellType.STRING);
                String number = dimension.getNumber();
                String name = dimension.getName();
                dimCell.setCellValue(name + "#" + number);
                List<String> memberList = queryParameter.getQueryParam().get(number);


                memberCell.setCellValue(getMemberStr(modelCacheHelper, memberList.get(0), number));
            }
        });
        addTotalCols(dimRow, memberRow, index.get(), exportParameter.getPeriodRange(), modelCacheHelper);
    }

    // 累计期间
    private void addTotalCols(SXSSFRow dimRow, SXSSFRow memberRow, int index, Map<String, String> periodRange,
                              IModelCacheHelper modelCacheHelper) {
        // With no accumulated period range, no extra column is added. Otherwise the column after
        // the page dimensions shows the start and end periods as "name#number - name#number".
        if (periodRange.size() == 0) {
            return;
        }
        SXSSFCell dimCell = dimRow.createCell(index, CellType.STRING);
        SXSSFCell memberCell = memberRow.createCell(index, CellType.STRING);

        dimCell.setCellValue(ResManager.loadKDString("累计期间#BudgetPeriod", "ExecAnalyseExportTask_4",
                "epm-eb-formplugin"));

        List<String> rangeList = new ArrayList<>(16);
        rangeList.add(getMemberStr(modelCacheHelper, periodRange.get("range_pre"),
                SysDimensionEnum.BudgetPeriod.getNumber()));
        rangeList.add(getMemberStr(modelCacheHelper, periodRange.get("range_after"),
                SysDimensionEnum.BudgetPeriod.getNumber()));

        memberCell.setCellValue(String.join(" - ", rangeList));
    }

    /**
     * Formats a member as name#number. The member must exist in the model cache under that
     * dimension.
     */
    private String getMemberStr(IModelCacheHelper modelCacheHelper, String memberNum, String number) {
        Member member = modelCacheHelper.getMember(number, memberNum);
        return member.getName() + "#" + member.getNumber();
    }

    /**
     * Header column order is: row-dimension columns, then one block per column-dimension member
     * for the shown settings, then an accumulated-period block when a period range exists. Each
     * column's index is stored in dataColMapping, which fillDataToSheet and fillBalanceValues use
     * to place values.
     */
    private void createTitleRows(SXSSFSheet sheet, AnalyseExportParameter exportParameter,
                                 List<SchemeColSetting> schemeColSettings) {
        //分组行
        SXSSFRow groupRow = ExcelWriter.getRow(sheet, 3);
        //标题行
        SXSSFRow titleRow = ExcelWriter.getRow(sheet, 4);
        List<Dimension> rowDimensions = exportParameter.getSchemeDimension().getRowDimensions();

        Map<String, Integer> dataColMapping = exportParameter.getDataColMapping();
        int index = 0;
        index = fillRowDimInfos(sheet, rowDimensions, groupRow, titleRow, dataColMapping,
                exportParameter.getShowType(), index);

        CellStyle groupSettingStyle = this.getGroupSettingStyle();

        index = fillColSettingInfos(sheet, exportParameter, schemeColSettings, groupRow, titleRow,
                groupSettingStyle, index);

        if (exportParameter.getPeriodRange().size() != 0) {
            addTotalCol(sheet, schemeColSettings, groupRow, titleRow,
                    groupSettingStyle, dataColMapping, index);
        }
    }

    /**
     * Adds one column per shown setting under a shared "累计期间" group cell merged across row 3.
     * Values are located through keys of the form entryentity_amountrange_ plus the setting
     * number.
     */
    private void addTotalCol(SXSSFSheet sheet, List<SchemeColSetting> schemeColSettings,
                             SXSSFRow groupRow, SXSSFRow titleRow,
                             CellStyle groupSettingStyle, Map<String, Integer> dataMap, int index) {
        String name = ResManager.loadKDString("累计期间", "ExecAnalyseExportTask_5", "epm-eb-formplugin");
        int beginIndex = index;
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (!schemeColSetting.getShow()) {
                continue;
            }
            SXSSFCell groupCell = groupRow.createCell(index, CellType.STRING);
            groupCell.setCellValue(name);
            groupCell.setCellStyle(groupSettingStyle);
            dataMap.put("entryentity_amountrange_" + schemeColSetting.getNumber(), index);
            SXSSFCell titleCell = titleRow.createCell(index++, CellType.STRING);
            titleCell.setCellValue(schemeColSetting.getShowName());
            titleCell.setCellStyle(groupSettingStyle);
        }
        CellRangeAddress titleRegion = new CellRangeAddress(3, 3, beginIndex, index - 1);
        sheet.addMergedRegion(titleRegion);
    }

    /**
     * For each column-dimension member, a block of shown settings is written under a group cell
     * merged across row 3. Mapping keys are lowercased with dots turned into underscores. For
     * example, member "Ab.C" and setting "n1" give "entryentity_ab_c_n1". fillDataToSheet looks
     * values up by colKeyList keys, so a key that differs leaves that column empty.
     */
    private int fillColSettingInfos(SXSSFSheet sheet, AnalyseExportParameter exportParameter,
                                    List<SchemeColSetting> schemeColSettings, SXSSFRow groupRow, SXSSFRow titleRow, CellStyle groupSettingStyle, int index) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        String number = queryParameter.getColDimKey();
        List<String> colMembers = queryParameter.getQueryParam().get(number);
        for (String colMember : colMembers) {
            Member member = queryParameter.getModelCacheHelper().getMember(number, colMember);
            String name = getShowValue(member, exportParameter.getShowType());
            int beginIndex = index;
            for (SchemeColSetting schemeColSetting : schemeColSettings) {
                if (!schemeColSetting.getShow()) {
                    continue;
                }
                SXSSFCell groupCell = groupRow.createCell(index, CellType.STRING);
                groupCell.setCellValue(name);
                groupCell.setCellStyle(groupSettingStyle);
                exportParameter.getDataColMapping().put("entryentity_" + colMember.toLowerCase().replaceAll("\\.",
                        "_") + "_" + schemeColSetting.getNumber(), index);
                SXSSFCell titleCell = titleRow.createCell(index++, CellType.STRING);
                titleCell.setCellValue(schemeColSetting.getShowName());
                titleCell.setCellStyle(groupSettingStyle);
            }
            CellRangeAddress titleRegion = new CellRangeAddress(3, 3, beginIndex, index - 1);

            sheet.addMergedRegion(titleRegion);
        }
        return index;
    }

    /**
     * Show types other than the three handled give null.
     */
    private String getShowValue(Member member, MemberShowType showType) {
        String value = null;
        switch (showType) {
            case NAME:
                value = member.getName();
                break;
            case NUMBER:
                value = member.getNumber();
                break;
            case NAME_NUMBER:
                value = member.getName() + "#" + member.getNumber();
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Each row dimension maps "entryentity_" plus its lowercased number to its first column.
     * NAME_NUMBER uses two columns, and fillDataToSheet writes the code into the second one at
     * cellIndex + 1.
     */
    private int fillRowDimInfos(SXSSFSheet sheet, List<Dimension> rowDimensions,
                                SXSSFRow groupRow, SXSSFRow titleRow, Map<String, Integer> dataMap, MemberShowType showType, int index) {
        CellStyle cellStyle = getDimTitleStyle();
        for (Dimension rowDimension : rowDimensions) {
            dataMap.put("entryentity_" + rowDimension.getNumber().toLowerCase(), index);
            String name = rowDimension.getName();
            if (MemberShowType.NAME == showType || MemberShowType.NAME_NUMBER == showType) {
                index = addDimCol(sheet, groupRow, titleRow, cellStyle, name, index);
            }
            // Adds the code column, labelled from the "%1编码" resource filled with the dimension
            // name.
            if (MemberShowType.NUMBER == showType || MemberShowType.NAME_NUMBER == showType) {
                index = addDimCol(sheet, groupRow, groupRow, cellStyle,
                        ResManager.loadResFormat("%1编码", "ExecAnalyseExportTask_6",
                                "epm-eb-formplugin", name), index);
            }
        }
        return index;
    }

    /**
     * Writes the label into both header rows and merges rows 3–4 of this single column, then
     * returns the next free column index.
     */
    private int addDimCol(SXSSFSheet sheet, SXSSFRow groupRow, SXSSFRow titleRow, CellStyle cellStyle,
                          String name, int index) {
        SXSSFCell groupCell = groupRow.createCell(index, CellType.STRING);
        groupCell.setCellStyle(cellStyle);
        groupCell.setCellValue(name);
        SXSSFCell titleCell = titleRow.createCell(index, CellType.STRING);
        titleCell.setCellStyle(cellStyle);
        titleCell.setCellValue(name);
        CellRangeAddress titleRegion = new CellRangeAddress(3, 4, index, index);
        sheet.addMergedRegion(titleRegion);
        index++;
        return index;
    }

    /**
     * 将查询的数据填入sheet中
     *
     * @param sheet               -
     * @param exportParameter     导出variables
     * @param curData             当前已经填好的数据，可能含有部分行维度或/和页维度的值
     * @param schemeColSettings   保存的方案列设置
     * @param olapDataMap         查询到的数据
     * @param dataKeyList         存在明细数据的维度值，等比快速查询
     * @param dimSize             当前处理的行维度下标
     * @param notNeedFeedBack     是否反馈给前端
     */
    private void fillMemberData(SXSSFSheet sheet, AnalyseExportParameter exportParameter,
                                Object[] curData, List<SchemeColSetting> schemeColSettings,
                                Map<MembersKey, IKDCell> olapDataMap, List<Set<String>> dataKeyList,
                                int dimSize, boolean notNeedFeedBack) {
        // tmp holds one value per colKeyList position, and curData carries the members chosen for
        // the earlier row dimensions. Each recursion level copies curData into its own tmp, so
        // callers' arrays are not changed. At the last dimension each surviving combination
        // produces at most one sheet row, followed by the child rows of its first-dimension
        // member.
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int size = rowDimKeys.size() - 1;
        String rowDimKey = rowDimKeys.get(dimSize);
        List<String> memberList = queryParameter.getQueryParam().get(rowDimKey);
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        String controlKey = rowDimControlKeys.get(dimSize);
        int dimIndex = colKeyList.indexOf(controlKey);
        StringBuilder memberKey = new StringBuilder();
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        List<Object[]> retData = new ArrayList<>(16);
        Map<Long, SchemeColSetting> colSettingMap = schemeColSettings.stream()
                .collect(Collectors.toMap(SchemeColSetting::getId, e -> e, (n1, n2) -> n2));
        List<IDataRow> dataRows = instance.convertToDataRows(schemeColSettings);
        Object[] tmp = new Object[colKeyList.size()];
        for (String memberNumber : memberList) {
            // Stopping, whether flagged by the parameter or requested by the scheduler, sets the
            // shared flag so every recursion level returns.
            if (exportParameter.isStop() || isStop(notNeedFeedBack)) {
                exportParameter.setStop(true);
                return;
            }
            if (curData != null) {
                System.arraycopy(curData, 0, tmp, 0, colKeyList.size());
            } else {
                Arrays.fill(tmp, null);
            }
            tmp[dimIndex] = memberNumber;
            updatePercent(sheet, exportParameter, notNeedFeedBack);
            // isNotNextSplitExistData is only evaluated when existOlapData finds no known data. A
            // member whose check fails gets no row and is not descended into.
            if (instance.existOlapData(tmp, rowDimControlKeys, colKeyList, dataKeyList, memberKey,
                    true, dimSize) || !instance.isNotNextSplitExistData(queryParameter,
                    exportParameter, olapDataMap, dataKeyList, tmp, memberKey, dimSize)) {
                // 如果存在、还是不是拆分查询的最后一次，继续执行
                // 存在数据，则调用olap接口进行查询
                if (dimSize < size) {
                    this.fillMemberData(sheet, exportParameter, tmp, schemeColSettings,
                            olapDataMap, dataKeyList, dimSize + 1, notNeedFeedBack);
                    if (exportParameter.isOverLimit()) {
                        return;
                    }
                } else if (dimSize == size) {
                    // Counts one finished combination for the progress percentage before the row
                    // is built; only the first row fillOtherData returns is written.
                    queryParameter.increaseRangeCount();
                    instance.fillOtherData(queryParameter, retData, tmp, olapDataMap, colSettingMap, dataRows);
                    if (retData.size() == 0) {
                        continue;
                    }
                    Object[] entryRow = retData.get(0);
                    this.fillDataToSheet(sheet, entryRow, exportParameter, "");
                    if (exportParameter.isOverLimit()) {
                        return;
                    }
                    exportParameter.increaseRowIndex();
                    // tmp is rebuilt from curData, so anything fillOtherData changed in tmp does
                    // not reach the child rows. The child pass starts from the member held in the
                    // first row dimension's slot.
                    if (curData != null) {
                        System.arraycopy(curData, 0, tmp, 0, curData.length);
                    } else {
                        Arrays.fill(tmp, null);
                    }
                    tmp[dimIndex] = memberNumber;
                    fillChildDataToSheet(sheet, exportParameter, tmp,
                            tmp[colKeyList.indexOf(rowDimControlKeys.get(0))].toString(),
                            olapDataMap, colSettingMap, dataRows, " ", false);
                    retData.clear();
                }
            }
        }
    }

    /**
     * Progress is the larger of two ratios: finished combinations over allRowCount, and written
     * rows over maxExportRow. For example, 30 of 120 combinations gives 25 and row 500 of 1000
     * gives 50, so 50 is reported. Feedback is sent only when the value changes.
     */
    private void updatePercent(SXSSFSheet sheet, AnalyseExportParameter exportParameter, boolean notNeedFeedBack) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        int curRangeCount = queryParameter.getCurRangeCount();
        int allRowCount = exportParameter.getAllRowCount();

        int curPercent = getPercent(curRangeCount, allRowCount);

        int lastRowNum = sheet.getLastRowNum();
        int curPercent_sheet = getPercent(lastRowNum, exportParameter.getMaxExportRow());
        if (curPercent_sheet > curPercent) {
            curPercent = curPercent_sheet;
        }
        if (exportParameter.getExportTaskPercent() != curPercent) {
            feedbackProgress(curPercent, notNeedFeedBack);
            exportParameter.setExportTaskPercent(curPercent);
        }
    }

    /**
     * Rounds the ratio to two decimals, half up, then scales it by 100. For example, 1/3 → 0.33 →
     * 33 and 2/3 → 0.67 → 67. A zero toDivider throws ArithmeticException.
     */
    private int getPercent(int divider, int toDivider) {
        BigDecimal bigDecimal = new BigDecimal(divider);
        BigDecimal toDivide = new BigDecimal(toDivider);
        BigDecimal divide = bigDecimal.divide(toDivide, 2, BigDecimal.ROUND_HALF_UP);
        return divide.multiply(BigDecimal.TEN.pow(2)).intValue();
    }

    /**
     * Writes rows for the children of a non-leaf main-dimension member that appear in its
     * detailMemberMap entry, in the cache's child order. Each level adds one leading space to the
     * name prefix. This relies on an entry existing for each non-leaf member reached;
     * replaceDetailMembers records one for every non-leaf member it keeps.
     */
    private void fillChildDataToSheet(SXSSFSheet sheet, AnalyseExportParameter exportParameter,
                                      Object[] curData, String memberNumber, Map<MembersKey, IKDCell> olapDataMap,
                                      Map<Long, SchemeColSetting> colSettingMap,
                                      List<IDataRow> dataRows, String prefix, boolean needGroupCollapsed) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        String controlKey = rowDimControlKeys.get(0);
        int dimIndex = colKeyList.indexOf(controlKey);
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        List<Object[]> retData = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();

        Member member = modelCacheHelper.getMember(exportParameter.getMainDimKey(), memberNumber);
        if (member.isLeaf()) {
            return;
        }
        List<String> childMembers = exportParameter.getDetailMemberMap().get(memberNumber);

        int beginIndex = exportParameter.getRowIndex();
        List<Member> children = member.getChildren(true);
        Object[] tmp = new Object[colKeyList.size()];
        for (Member child : children) {
            if (!childMembers.contains(child.getNumber())) {
                continue;
            }
            if (curData != null) {
                System.arraycopy(curData, 0, tmp, 0, curData.length);
            } else {
                Arrays.fill(tmp, null);
            }
            tmp[dimIndex] = child.getNumber();
            instance.fillOtherData(queryParameter, retData, tmp, olapDataMap, colSettingMap, dataRows);
            if (retData.size() == 0) {
                continue;
            }
            Object[] entryRow = retData.get(0);
            fillDataToSheet(sheet, entryRow, exportParameter, prefix);
            if (exportParameter.isOverLimit()) {
                return;
            }
            exportParameter.increaseRowIndex();
            // Recursion passes the original curData, not tmp, because only the main-dimension slot
            // changes between levels and it is overwritten for every child.
            this.fillChildDataToSheet(sheet, exportParameter, curData, child.getNumber(),
                    olapDataMap, colSettingMap, dataRows, " " + prefix, true);
            retData.clear();
        }

        // Only nested levels are grouped. The top-level call passes false, so a member's direct
        // children stay ungrouped while deeper descendants are grouped under their parent.
        if (needGroupCollapsed && beginIndex < exportParameter.getRowIndex()) {
            sheet.groupRow(beginIndex, exportParameter.getRowIndex() - 1);
        }
    }


    /**
     * Mutates the query member lists in place, so every later step sees the reduced lists. viewId
     * stays 0 for dimensions without views. The first row dimension keeps only members that have
     * data themselves or through a descendant. Every other row dimension is expanded to all detail
     * members of its selected members and then cut to those with data.
     */
    private void replaceDetailMembers(AnalyseExportParameter exportParameter, List<Dataset> datasets) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        Model model = modelCacheHelper.getModelobj();
        for (int i = 0; i < rowDimKeys.size(); i++) {
            String rowDimKey = rowDimKeys.get(i);
            List<String> membersList = queryParameter.getQueryParam().get(rowDimKey);
            Long viewId = 0L;
            if (SysDimensionEnum.dimHasView(rowDimKey)) {
                viewId = ExecuteAnalyseUtil.getInstance()
                        .getViewIdByDim(rowDimKey, queryParameter.getBizModelId());
            }
            if (i == 0) {
                List<String> tmp = new ArrayList<>(membersList);
                membersList.clear();
                for (String memberNumber : tmp) {
                    if (this.isNotDetailExistDataMember(model, datasets, rowDimKey, exportParameter.getDetailMemberMap(),
                            viewId, memberNumber)) {
                        membersList.add(memberNumber);
                    }
                }
            } else {
                List<Member> member = new ArrayList<>(16);
                for (String memberNumber : membersList) {
                    member.addAll(modelCacheHelper.getMemberSort(rowDimKey, viewId, memberNumber,
                            RangeEnum.ALL_DETAIL.getIndex()));
                }
                membersList.clear();
                member.forEach(e -> membersList.add(e.getNumber()));

                Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(model, datasets,
                        rowDimKey, new HashSet<>(membersList));
                membersList.retainAll(existDataMember);
            }
        }

    }

    /**
     * Returns true when a leaf has data, or when a non-leaf has at least one child that is a leaf
     * with data or a non-leaf passing this same test. In that case the qualifying children, in
     * their original order, are stored in detailMemberMap. For example, P with L1 (leaf, data), L2
     * (leaf, no data) and Q (non-leaf, a descendant with data) stores P → [L1, Q]. Leaf children
     * are checked in one batched existence call.
     */
    private boolean isNotDetailExistDataMember(Model model, List<Dataset> datasets, String rowDimKey,
                                               Map<String, List<String>> detailMemberMap,
                                               Long viewId, String memberNumber) {
        kd.epm.eb.common.cache.impl.Dimension dimension = model.getDimension(rowDimKey);
        Member member = dimension.getMember(viewId, memberNumber);
        if (member.isLeaf()) {
            Set<String> memberList = new HashSet<>(16);
            memberList.add(memberNumber);
            Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(model, datasets,
                    rowDimKey, memberList);
            return existDataMember.size() != 0;
        } else {
            Set<String> existDataMember = new HashSet<>(16);
            Set<String> detailMembers = new HashSet<>(16);
            List<Member> children = member.getChildren(true);
            for (Member child : children) {
                String number = child.getNumber();
                if (child.isLeaf()) {
                    detailMembers.add(number);
                    continue;
                }
                if (isNotDetailExistDataMember(model, datasets, rowDimKey, detailMemberMap, viewId, number)) {
                    existDataMember.add(number);
                }
            }
            existDataMember.addAll(ShrekOlapServiceHelper.getExistDataMember(model, datasets, rowDimKey, detailMembers));
            List<String> collect = children.stream().map(BaseCache::getNumber)
                    .filter(existDataMember::contains).collect(Collectors.toList());
            if (collect.size() != 0) {
                detailMemberMap.put(memberNumber, collect);
                return true;
            }
        }
        return false;
    }

    /**
     * Once the row index reaches maxExportRow, the over-limit flag is set and a tip is added
     * instead of writing. Callers then return. Values go to the columns from dataColMapping, and
     * cells without a mapping are skipped.
     */
    private void fillDataToSheet(SXSSFSheet sheet, Object[] entryRow, AnalyseExportParameter exportParameter, String prefix) {
        if (exportParameter.getRowIndex() >= exportParameter.getMaxExportRow()) {
            exportParameter.setOverLimit(true);
            exportParameter.addTipMessage(ResManager.loadResFormat(
                    "本次需要导出的总数据行数超出最大行数限制： %s行，请合理设置过滤条件，分批导出。",
                    "ExecAnalyseExportTask_9", "epm-eb-formplugin", exportParameter.getMaxExportRow()));
            return;
        }
        SXSSFRow row = ExcelWriter.getRow(sheet, exportParameter.getRowIndex());

        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> colKeyList = queryParameter.getColKeyList();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        MemberShowType showType = exportParameter.getShowType();
        for (int i = 0; i < colKeyList.size(); i++) {
            String key = colKeyList.get(i);
            Integer cellIndex = exportParameter.getDataColMapping().get(key);
            if (cellIndex != null) {
                SXSSFCell cell = row.createCell(cellIndex);
                String realKey = queryParameter.getColKeys().get(key);
                // The first row dimension shows the prefixed name, or the number for NUMBER. Other
                // dimensions show the member's ancestor path joined by "-". NAME_NUMBER also
                // writes the code into the following column.
                if (AnalyseBudgetQueryService.getInstance().isDimensionCol(realKey, modelCacheHelper)) {
                    Member member = modelCacheHelper.getMember(realKey, entryRow[i].toString());
                    if (queryParameter.getRowDimKeys().get(0).equals(realKey)) {
                        cell.setCellValue(prefix + (MemberShowType.NUMBER == showType ? member.getNumber()
                                : member.getName()));
                    } else {
                        cell.setCellValue(this.getMemberLongValue(member, showType));
                    }
                    if (MemberShowType.NAME_NUMBER == showType) {
                        cell = row.createCell(cellIndex + 1);
                        if (queryParameter.getRowDimKeys().get(0).equals(realKey)) {
                            cell.setCellValue(prefix + member.getNumber());
                        } else {
                            cell.setCellValue(this.getMemberLongValue(member, MemberShowType.NUMBER));
                        }
                    }

                } else {
                    Object cellValue = entryRow[i];
                    // Values ending in "%" stay text. Everything else becomes a two-decimal string
                    // rounded half up, with null shown as "0.00"; for example 12.345 → "12.35".
                    // All cells are written as strings.
                    if (cellValue != null && cellValue.toString().endsWith("%")) {
                        cell.setCellValue(cellValue.toString());
                    } else {
                        BigDecimal bigDecimal = ConvertUtils.toDecimal(cellValue);
                        if (bigDecimal == null) {
                            bigDecimal = BigDecimal.ZERO;
                        }
                        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                        cell.setCellValue(bigDecimal.toString());
                    }
                }
            }
        }
        // Passing the window size means balances are only computed once a full window of rows is
        // pending.
        this.fillBalanceValues(sheet, exportParameter, exportParameter.getMaxWindowRow());
    }

    /**
     * Runs when the pending list reaches maxWindowRow, or for any non-empty list when maxWindowRow
     * is null. Entry i goes to row lastRowNum − size + 1 + i, so the list is taken to line up with
     * the last rows written. For example, 5 entries with lastRowNum 104 fill rows 100–104. The
     * list is cleared afterwards.
     */
    private void fillBalanceValues(SXSSFSheet sheet, AnalyseExportParameter exportParameter, Integer maxWindowRow) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, String> colKeys = queryParameter.getColKeys();
        List<Map<String, String>> balanceMemberList = queryParameter.getBalanceMemberList();
        if (balanceMemberList.size() == 0) {
            return;
        }
        if (maxWindowRow == null || balanceMemberList.size() == maxWindowRow) {
            Map<String, BigDecimal> allBalances = AnalyseBudgetQueryService.getInstance()
                    .getAllBalances(queryParameter);

            int curRowIndex = sheet.getLastRowNum() - balanceMemberList.size() + 1;

            AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
            for (int i = 0; i < balanceMemberList.size(); i++) {
                Map<String, String> balanceMemberMap = balanceMemberList.get(i);
                for (String balanceCol : analyseColTypeGroup.getBalanceCols()) {
                    AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(balanceCol));
                    if (preColType == null) {
                        continue;
                    }
                    // Balance columns without a column member use the "amountRange" key. When the
                    // column dimension is BudgetPeriod the column's own member is used; otherwise
                    // the row's period is used. maxMonthMap then supplies the period placed in a
                    // copy of the row's members before the balance key is built.
                    String colMember = analyseColTypeGroup.getColMemberMap()
                            .get(balanceCol);
                    String bPeriod;
                    if (colMember == null) {
                        bPeriod = "amountRange";
                    } else if (SysDimensionEnum.BudgetPeriod.getNumber()
                            .equals(queryParameter.getColDimKey())) {
                        // 得到具体成员
                        bPeriod = colKeys.get(colMember);
                    } else {
                        bPeriod = balanceMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    }
                    Map<String, String> balanceMemberMap_new = new HashMap<>(balanceMemberMap);
                    balanceMemberMap_new.put(SysDimensionEnum.BudgetPeriod.getNumber(),
                            queryParameter.getMaxMonthMap().get(bPeriod));
                    SXSSFRow curRow = ExcelWriter.getRow(sheet, curRowIndex + i);
                    Integer cellIndex = exportParameter.getDataColMapping().get(balanceCol);

                    SXSSFCell cell = curRow.createCell(cellIndex);
                    BigDecimal bigDecimal = allBalances.get(AnalyseBudgetQueryService.getInstance()
                            .getCtlKey(balanceMemberMap_new, queryParameter.getControlDimensions()));
                    // A missing balance is written as "0.00", with the same two-decimal half-up
                    // rounding as the data cells.
                    if (bigDecimal == null) {
                        bigDecimal = BigDecimal.ZERO;
                    }
                    bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                    cell.setCellValue(bigDecimal.toString());
                }
            }
            balanceMemberList.clear();
        }
    }

    /**
     * Splits the long number on "!" and joins each segment's number or name with "-". For example,
     * "A!B!C" with names nA, nB and nC gives "nA-nB-nC". Every segment must resolve through
     * dimension.getMember.
     */
    private String getMemberLongValue(Member member, MemberShowType showType) {
        List<String> parentNames = new ArrayList<>(16);
        String longNumber = member.getLongNumber();
        String[] parents = longNumber.split("!");
        kd.epm.eb.common.cache.impl.Dimension dimension = member.getDimension();
        for (String parent : parents) {
            Member parentMember = dimension.getMember(parent);
            if (MemberShowType.NUMBER == showType) {
                parentNames.add(parentMember.getNumber());
            } else {
                parentNames.add(parentMember.getName());
            }
        }
        return String.join("-", parentNames);
    }

    /**
     * Solid fill with RGB (0, 176, 240), left-aligned and vertically centred; used for the title
     * cell only.
     */
    private CellStyle getTopCellStyle() {
        CellStyle cellStyle;
        cellStyle = workBook.createCellStyle();
        XSSFColor xssfColor = new XSSFColor(new Color(0, 176, 240), new DefaultIndexedColorMap());
        ((XSSFCellStyle) cellStyle).setFillForegroundColor(xssfColor);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }

    private CellStyle getDimTitleStyle() {
        CellStyle cellStyle;
        cellStyle = workBook.createCellStyle();
        Font font = workBook.createFont();
        // POI font heights are in twentieths of a point, so 280 is a 14-point font.
        font.setFontHeight((short) 280);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * Same 14-point font as the dimension titles but centred, for the group and setting title
     * cells.
     */
    private CellStyle getGroupSettingStyle() {
        CellStyle cellStyle;
        cellStyle = workBook.createCellStyle();
        Font font = workBook.createFont();
        font.setFontHeight((short) 280);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }


}
