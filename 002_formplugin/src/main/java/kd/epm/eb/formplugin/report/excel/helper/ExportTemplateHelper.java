/*
 * Prepares an exported template sheet so it can be imported again. The existing content is pushed
 * down and one column to the right, and a header block is written with the template number, name
 * and page-dimension members. For FixTemplateModel templates, the area and float-range addresses
 * are marked in the freed first column. A separate shared workbook also receives a drop-down
 * source sheet, which lists for each floating dimension cell the members the user may write, plus
 * a sheet of import notes. handleExportTemplateWorkbook drives these steps in a fixed order, and
 * the source-sheet column counters live in instance fields, so one helper instance reused for
 * several templates lays their blocks side by side; the move helpers shift merged regions, widths,
 * frozen panes and pictures together with the cells.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExportTemplateHelper {

    /**
     * Second workbook that receives the drop-down source sheet and the import-notes sheet; it is
     * created lazily by getOtherSheetWorkBook and shared by every call made on this instance.
     */
    private Workbook otherSheetWorkBook = null;

    /**
     * First column of the source sheet that the next template's block will occupy;
     * setFloatAreaDataValidItems writes the template name there in row 0 and then advances it by
     * the number of dimension header columns it added.
     */
    private Integer beginDataValidCol = 0;
    /**
     * 浮动成员区域中浮动维度值是否允许选择所使用的数据有效性的下拉，计数使用的变量
     */
    private int dataValidColIndex = 0;

    /**
     * Creates an XLSX workbook on first use, so callers never receive null; after
     * setOtherSheetWorkBook(null) the next call starts a fresh empty workbook.
     */
    public Workbook getOtherSheetWorkBook() {
        if (otherSheetWorkBook == null) {
            otherSheetWorkBook = new XSSFWorkbook();
        }
        return otherSheetWorkBook;
    }

    /**
     * Replaces the shared workbook; later lookups by sheet name only find sheets that exist in the
     * new workbook.
     */
    public void setOtherSheetWorkBook(Workbook otherSheetWorkBook) {
        this.otherSheetWorkBook = otherSheetWorkBook;
    }

    /**
     * 根据工作表名称获取工作表
     *
     * @param sheetName 工作表名称
     * @return 工作表，不存在时为 null
     */
    private Sheet getOtherWorkBookSheet(String sheetName) {
        // Goes through the lazy getter, so a lookup may create the empty workbook but never
        // creates a sheet.
        Workbook workBook = getOtherSheetWorkBook();
        return workBook.getSheet(sheetName);
    }

    /**
     * Localized name of the drop-down source sheet, resolved once at class load;
     * setFloatImportDescSheet treats the presence of this sheet as the signal that float
     * drop-downs were written.
     */
    public static final String dataValidSourceSheetName = getDataValidSourceSheetName();

    private static String getDataValidSourceSheetName() {
        // 浮动成员范围
        return new MultiLangEnumBridge("浮动成员范围", "ExportTemplateHelper_002",  // $NON-NLS-1$
                "epm-eb-formplugin").getDescription();  // $NON-NLS-1$
    }

    /**
     * Localized name of the import-notes sheet, also resolved once when the class loads.
     */
    public static final String floatTemplateImportDescSheetName = getFloatTemplateImportDescSheetName();

    private static String getFloatTemplateImportDescSheetName() {
        return new MultiLangEnumBridge("浮动模板导入注意事项", "ExportTemplateHelper_003",  // $NON-NLS-1$
                "epm-eb-formplugin").getDescription();  // $NON-NLS-1$
    }


    /**
     * Localized body of the notes sheet: seven numbered rules separated by newlines, which show on
     * separate lines because the notes cell is given wrap-text.
     */
    public static final String floatTemplateImportDesc = getFloatTemplateImportDesc();

    private static String getFloatTemplateImportDesc() {
        return new MultiLangEnumBridge("1、插入行时，请不要在浮动区域的第一行之上去插行\n" +
                "2、插入行时，请在浮动区域的中间位置插行\n" +
                "3、粘贴维度成员时，请先插入足够的行，然后再粘贴\n" +
                "4、浮动区域插行时，整行插入，不允许区域插行\n" +
                "5、浮动区域行与行之间不要存在空行\n" +
                "6、当预算模板存在左右两个以上数据区域时，不允许导入\n" +
                "7、不允许插列导入",  // $NON-NLS-1$
                "ExportTemplateHelper_004",  // $NON-NLS-1$
                "epm-eb-formplugin").getDescription();  // $NON-NLS-1$
    }

    // 模板列默认表头偏移量
    public static final int templateColOffset = 1;
    // 页维度起始行下标
    public static final int templatePageStartRow = 1;

    /**
     * 获取模板行的偏移量：表头一行加上页维度的个数
     *
     * @param templateModel 模板模型对象
     */
    public int getTemplateRowOffset(ITemplateModel templateModel, boolean isOpenReport) {
        // KD 头部+1
        int moveCount = 1;
        // The offset is one header row plus one row per page dimension; for example, two page
        // dimensions give 3, so the template content starts at row index 3.
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        // 存在页维度时加上页维度个数
        if (CollectionUtils.isNotEmpty(pagemembentry)) {
            // A null or empty page-dimension list leaves the offset at 1, which is just the header
            // row.
            moveCount += pagemembentry.size();
        }
        return moveCount;
    }

    /**
     * 设置 Excel 模板信息。
     *
     * @param sheetAt             Excel 工作表对象。
     * @param templateModel       模板模型对象。
     * @param defaultDimMemberMap 默认维度成员映射表。
     * @param modelCacheHelper    模型缓存帮助类对象
     */
    private int setExcelHeadCells(Sheet sheetAt, ITemplateModel templateModel, Map<String, String> defaultDimMemberMap,
                                  IModelCacheHelper modelCacheHelper, boolean isOpenReport) {
        // Every page dimension is counted here, even ones whose member is later found to be
        // deleted, so the reserved header rows can outnumber the rows actually filled.
        int moveCount = getTemplateRowOffset(templateModel, isOpenReport);
        //移动行
        moveDownRow(sheetAt, 0, sheetAt.getLastRowNum(), moveCount);
        // After the rows move down by the header height, all columns move right by one, matching
        // templateColOffset; this leaves column 0 empty for the header marker and for the area and
        // float markers written later.
        moveRightCol(sheetAt, 0, POIHelper.getLastFilledColumn(sheetAt), 1);
        // Row 0 carries the fixed marker text in column 0, the template number in column 1 and the
        // template name in column 2.
        Row row = getOrCreateRow(sheetAt, 0);

        // 设置表头样式
        Workbook workbook = sheetAt.getWorkbook();
        // A new bold, light-blue, thin-bordered style is created on each call rather than being
        // reused between exports.
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_BLUE.index);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFont(font);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        //Sheet第一行
        Cell kingDeeCell = getOrCreateCell(row, 0);
        // This marker text sits in the cell that the collapsed column-0 group later hides.
        kingDeeCell.setCellValue("Kingdee");
        kingDeeCell.setCellStyle(cellStyle);

        // A single grey-font style object is shared by the template number, template name and
        // member cells.
        CellStyle pageDimMemberCellStyle = createPageDimMemberCellStyle(sheetAt);
        //Sheet第一行第1个单元格
        Cell templateNumberCell = getOrCreateCell(row, 1);
        //模板编码
        templateNumberCell.setCellValue(templateModel.getTemplateBaseInfo().getNumber());
        templateNumberCell.setCellStyle(pageDimMemberCellStyle);

        //Sheet第一行第2个单元格
        Cell templateNameCell = getOrCreateCell(row, 2);
        //模板名称
        templateNameCell.setCellValue(templateModel.getTemplateBaseInfo().getName());
        templateNameCell.setCellStyle(pageDimMemberCellStyle);

        //页标题
        CellStyle pageDimCellStyle = createPageDimCellStyle(sheetAt);
        // 获取页维度
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        // With no page dimensions, the header is only row 0, and the offset of 1 is returned.
        if (CollectionUtils.isEmpty(pagemembentry)) {
            // 不存在页维度
            return moveCount;
        }

        // Page-dimension rows start right under row 0, matching templatePageStartRow, and index
        // advances only when a row is actually written.
        int index = 1;
        //重新排序
        Map<String, String> map = ReportExportHelper.getInstance().sortPageDimMap(defaultDimMemberMap, pagemembentry);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String dimensionNumber = entry.getKey();
            String defaultMemberNum = entry.getValue();
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            String dimName = dimension.getName();
            // A missing member skips the row without advancing index, so later dimensions move up
            // and the last reserved rows stay blank; for example, three page dimensions with one
            // deleted member fill rows 1 and 2 and leave row 3 empty.
            Member member = modelCacheHelper.getMember(dimensionNumber, defaultMemberNum);
            if (member == null) {
                // 页签成员被删除，不显示
                continue;
            }
            // Each page row puts the dimension name in column 1 (yellow, bold) and the member
            // number and name in columns 2 and 3 (grey).
            Row pageDimRow = getOrCreateRow(sheetAt, index++);
            Cell dimNameCell = getOrCreateCell(pageDimRow, 1);
            Cell dimMemberNumberCell = getOrCreateCell(pageDimRow, 2);
            Cell dimMemberNameCell = getOrCreateCell(pageDimRow, 3);

            dimNameCell.setCellValue(dimName);
            dimNameCell.setCellStyle(pageDimCellStyle);

            dimMemberNumberCell.setCellValue(member.getNumber());
            dimMemberNameCell.setCellValue(member.getName());

            dimMemberNumberCell.setCellStyle(pageDimMemberCellStyle);
            dimMemberNameCell.setCellStyle(pageDimMemberCellStyle);
        }
        // Returns the full reserved offset, not the count of rows filled, because the content was
        // shifted by that amount.
        return moveCount;
    }

    /**
     * 处理导出模板工作簿。
     *
     * @param sheetAt                    Excel 工作表对象。
     * @param templateModel              模板模型对象。
     * @param noRefreshDataSpreadManager 数据不刷新的 Spread 管理器
     * @param abstractReportPlugin       抽象报表插件
     * @param modelCacheHelper           模型缓存帮助类对象
     * @param request                    导出请求
     */
    public void handleExportTemplateWorkbook(Sheet sheetAt, ITemplateModel templateModel, IEbSpreadManager noRefreshDataSpreadManager,
                                             AbstractReportPlugin abstractReportPlugin, IModelCacheHelper modelCacheHelper, ReportExportDataRequest request) {
        //设置模板单元格
        int rowOffset = setExcelHeadCells(sheetAt, templateModel, request.getDefaultDimMemberMap(), modelCacheHelper, request.isOpenReport());
        //浮动模板，添加浮动区域提示信息
        if (templateModel instanceof FixTemplateModel) {
            // The float steps run only for FixTemplateModel, and their order matters:
            // setFloatImportDescSheet creates the notes sheet only if setFloatAreaDataValidItems
            // has already created the source sheet. rowOffset is passed on so that markers land on
            // the shifted rows.
            setFloatTemplateAreaFlag(abstractReportPlugin, noRefreshDataSpreadManager, sheetAt, rowOffset, request.getSheetName());
            //设置浮动区域单元格的下拉列表
            setFloatAreaDataValidItems(abstractReportPlugin);
            //设置浮动模板导入注意事项
            setFloatImportDescSheet();
        }
        // Groups and collapses header rows 0 to rowOffset-1 and marker column 0, so they are
        // hidden by default but can be expanded; rowOffset is at least 1, so the row range is
        // never empty.
        sheetAt.groupRow(0, rowOffset - 1);
        sheetAt.setRowGroupCollapsed(0, true);
        sheetAt.groupColumn(0, 0);
        sheetAt.setColumnGroupCollapsed(0, true);
    }

    /**
     * Adds the notes sheet at most once per shared workbook, and only when the drop-down source
     * sheet exists; later calls for other templates find it already present and do nothing.
     */
    private void setFloatImportDescSheet() {
        Sheet sheet = getOtherWorkBookSheet(dataValidSourceSheetName);
        if (sheet != null) {
            // 存在浮动成员范围表时，添加导入注意事项表，已存在则不重复创建
            sheet = getOtherWorkBookSheet(floatTemplateImportDescSheetName);
            if (sheet == null) {
                Workbook workbook = getOtherSheetWorkBook();
                sheet = workbook.createSheet(floatTemplateImportDescSheetName);
                // 创建第1行
                Row row = sheet.createRow(0);
                // 创建第一个列
                Cell cell = row.createCell(0);
                // 设置单元格值
                cell.setCellValue(floatTemplateImportDesc);
                //调整单元格宽度
                sheet.setColumnWidth(0, 1000);
                //调整单元格高度
                row.setHeight((short) 1500);
                // 创建合并单元格范围，（firstRow, lastRow, firstCol, lastCol）
                CellRangeAddress cellAddresses = new CellRangeAddress(0, 3, 0, 10);
                // The merge covers rows 0–3 and columns 0–10, which gives the wrapped notes room
                // beyond the narrow first column (width 1000, in 1/256 of a character) and the
                // 75-point first row (height 1500 twips).
                sheet.addMergedRegion(cellAddresses);
                // Both branches produce red, wrapped, top-left text; the first branch also copies
                // the cell's existing style attributes before overriding them.
                CellStyle existingStyle = cell.getCellStyle();
                // 如果原本有单元格样式,便以原本的单元格样式
                if (existingStyle != null) {
                    CellStyle cellStyle = workbook.createCellStyle();
                    cellStyle.cloneStyleFrom(existingStyle);
                    Font font = workbook.createFont();
                    font.setColor(IndexedColors.RED.index);
                    cellStyle.setWrapText(true);
                    cellStyle.setFont(font);
                    cellStyle.setAlignment(HorizontalAlignment.LEFT);
                    cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
                    cell.setCellStyle(cellStyle);
                } else {
                    CellStyle cellStyle = workbook.createCellStyle();
                    Font font = workbook.createFont();
                    font.setColor(IndexedColors.RED.index);
                    cellStyle.setWrapText(true);
                    cellStyle.setFont(font);
                    cellStyle.setAlignment(HorizontalAlignment.LEFT);
                    cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
                    cell.setCellStyle(cellStyle);
                }
            }
        }
    }

    /**
     * 设置浮动区域的数据有效性的数据源，以便在浮动区域的对应维度的单元格上添加下拉列表功能，选择当前参数可操作的数值功能
     *
     * @param abstractReportPlugin 抽象报表插件
     */
    private void setFloatAreaDataValidItems(AbstractReportPlugin abstractReportPlugin) {
        // Requires POIFixReportProcess because the selectable member range of each cell is
        // obtained by simulating an F7 click on that process.
        if (!(abstractReportPlugin instanceof POIFixReportProcess)) {
            return;
        }
        // The sheet is looked up before the float check, so an existing sheet from an earlier
        // template is reused; nothing is created when the template has no float.
        Sheet dataValidSourceSheet = getOtherWorkBookSheet(dataValidSourceSheetName);
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
        ITemplateModel templateModel = abstractReportPlugin.getTemplateModel();
        POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
        boolean hasFloat = spreadManager.isHasFloat();
        if (!hasFloat) {
            return;
        }
        Workbook workbook = getOtherSheetWorkBook();
        Row templateNameRow;
        Row dimNameRow;
        // Sheet layout: row 0 holds template names, row 1 holds dimension names, and rows from 2
        // down hold "number@name" member entries, with one column per handled floating dimension
        // cell.
        if (dataValidSourceSheet == null) {
            // 工作表不存在时新建，存在则沿用
            dataValidSourceSheet = workbook.createSheet(dataValidSourceSheetName);
            // 创建第0行、1行（第0行用来记录模板名称，第1行用来记录维度名称）
            templateNameRow = dataValidSourceSheet.createRow(0);
            dimNameRow = dataValidSourceSheet.createRow(1);
        } else {
            // Reusing the existing rows 0 and 1 lets this template's headers go into the columns
            // after earlier templates' blocks.
            templateNameRow = dataValidSourceSheet.getRow(0);
            dimNameRow = dataValidSourceSheet.getRow(1);
        }
        // The model cache supplies the dimension names, the member expansion and the model id used
        // for the permission lookup.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        // 此时计算浮动区域的数据有效性的数据源并记录
        List<MultiAreaManager> multiAreaManagerList = spreadManager.getMultiAreaManager();
        // 第 0 行 记录模板名称
        CellStyle cellStyleCommon = workbook.createCellStyle();
        Font boldFont = workbook.createFont();
        boldFont.setBold(true);
        cellStyleCommon.setFont(boldFont);
        cellStyleCommon.setAlignment(HorizontalAlignment.CENTER);
        // Counts the header columns this template adds; it sets the width of the row-0 merge and
        // how far beginDataValidCol advances.
        int dimColSize = 0;
        for (MultiAreaManager multiAreaManager : multiAreaManagerList) {
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            // Row and column start of the value area; they are added to table-relative cell
            // positions to get the sheet coordinates used for the F7 click.
            int data_row_start = valueAreaStart.getData_row_start();
            int col_start = valueAreaStart.getCol_start();
            // 获取浮动区域信息
            Map<String, List<ECell>> floatAreaCellsList = getFloatAreaCellsList(multiAreaManager);
            // 需要获取浮动区域所有的单元格（存在合并单元格的情况、然后再次筛选出浮动区域可编辑的所有单元格）
            Map<String, List<ECell>> floatAreaScopeMap = getFloatAreaScopeMap(floatAreaCellsList);
            for (Map.Entry<String, List<ECell>> floatAreaEntry : floatAreaScopeMap.entrySet()) {
                List<ECell> cells = floatAreaEntry.getValue();
                for (ECell eCell : cells) {
                    Object scope = eCell.getUserObject("scope");
                    // 如果成员不是范围内成员，则判定此浮动区域不需要添加范围内成员
                    if (!(scope instanceof DefaultRowColDimensionEntry)) {
                        // Processing of a group stops at its first cell without a range entry; in
                        // groups built by getFloatAreaCellsList, only the opening cell can carry a
                        // range entry, so at most that one cell per group gets a column.
                        break;
                    }
                    DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry) scope;
                    List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                    IDimension dimension = rowColDimensionEntry.getDimension();
                    String dimensionNumber = dimension.getNumber();
                    // The header cell shows the model dimension name when the cache knows it, and
                    // otherwise the raw dimension number.
                    if (dimNameRow != null) {
                        Cell cell = dimNameRow.createCell(dataValidColIndex);
                        //浮动区域维度名称
                        Dimension modelDimension = modelCacheHelper.getDimension(dimension.getNumber());
                        cell.setCellValue(modelDimension == null ? dimensionNumber : modelDimension.getName());
                        CellStyle cellStyle = cell.getCellStyle();
                        if (cellStyle != null) {
                            CellStyle cellStyleCommonTemp = workbook.createCellStyle();
                            cellStyle.cloneStyleFrom(cellStyleCommonTemp);
                            Font dimBoldFont = workbook.createFont();
                            dimBoldFont.setBold(true);
                            cellStyleCommonTemp.setFont(dimBoldFont);
                            cellStyleCommonTemp.setAlignment(HorizontalAlignment.CENTER);
                            // Either branch leaves the dimension header bold and centered.
                            cell.setCellStyle(cellStyleCommonTemp);
                        } else {
                            cell.setCellStyle(cellStyleCommon);
                        }
                        // dimColSize counts only columns whose header was written, while
                        // dataValidColIndex advances for every handled cell.
                        dimColSize++;
                    }
                    // 此时需要查找当前操作用户拥有权限的维度成员以及范围内成员
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelCacheHelper.getModelobj().getId(), spreadManager.getBusModelid(), DimMembPermType.WRITE, true);
                    // 如果无可写权限，则跳过此次循环
                    if (CollectionUtils.isEmpty(permMembIds) && permMembIds != null) {
                        // A non-null empty set means the user has no writable members, so the
                        // column keeps only its header. A null set means no restriction, and
                        // members are later kept without a permission filter.
                        dataValidColIndex++;
                        continue;
                    }
                    // 获取单元格坐标，设置当前单元格数据
                    int rowIndex = eCell.getRow() + data_row_start;
                    // The position is the table-relative position plus the value-area start; for
                    // example, cell row 2, column 1 with data_row_start 5 and col_start 3 gives
                    // (7, 4).
                    int colIndex = eCell.getCol() + col_start;
                    SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
                    // 设置当前单元选中，打开浮动区域F7，设置浮动区域当前参数可操作的成员范围
                    poiFixReportProcess.setSpreadSelector(spreadSelector);
                    // Selecting the cell and firing F7 fills the process container's operateMaps,
                    // where backFloatF7Scopes lists the member numbers selectable in this cell; as
                    // a side effect, the process's current selection changes.
                    poiFixReportProcess.spreadF7Click(rowIndex, colIndex);
                    POISpreadContainer spreadContainer = (POISpreadContainer) poiFixReportProcess.getspreadContainer();
                    // 浮动区域具体map对象
                    LinkedHashMap<String, Object> operateMaps = spreadContainer.getOperateMaps();
                    // When there is no F7 result, the column is left without members but still
                    // consumes its index.
                    if (operateMaps == null || operateMaps.size() == 0) {
                        dataValidColIndex++;
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    List<String> backFloatF7Scopes = (List<String>) operateMaps.get("backFloatF7Scopes");
                    if (CollectionUtils.isEmpty(backFloatF7Scopes)) {
                        dataValidColIndex++;
                        continue;
                    }
                    // Keyed by member id in insertion order, so a member reached through several
                    // configured ranges is listed only once.
                    Map<Long, Member> memberMap = new LinkedHashMap<>(16);
                    for (IDimensionMember member : members) {
                        int scopeType = member.getScope();
                        String memberNumber = member.getNumber();
                        // Expands each configured member by its scope type through the model
                        // cache. Only members that the F7 result also offers are kept, and, when a
                        // permission set exists, only those the user may write.
                        List<Member> memberScopes = modelCacheHelper.getMember(dimensionNumber, memberNumber, scopeType);
                        for (Member memberScope : memberScopes) {
                            if (backFloatF7Scopes.contains(memberScope.getNumber())) {
                                if (permMembIds != null && !permMembIds.contains(memberScope.getId())) {
                                    continue;
                                }
                                memberMap.put(memberScope.getId(), memberScope);
                            }
                        }
                    }
                    // 第 2 行开始 记录维度成员
                    String textValue = "";
                    // 从第二行开始
                    int sourceRowIndex = 2;
                    // Sorted by seq and written from row 2 downward in this column; for example,
                    // three members fill rows 2 to 4 with "number@name" text.
                    List<Member> sortedMems = memberMap.values().stream().sorted((
                            (m1, m2) -> m1.getSeq() - m2.getSeq())).collect(Collectors.toList());
                    for (Member member : sortedMems) {
                        textValue = member.getNumber() + "@" + member.getName();
                        Row row = getOrCreateRow(dataValidSourceSheet, sourceRowIndex++);
                        Cell excelCell = getOrCreateCell(row, dataValidColIndex);
                        excelCell.setCellValue(textValue);
                    }
                    // A width of 12984 (about 50 characters) fits the "number@name" entries; the
                    // index then moves to the next column.
                    dataValidSourceSheet.setColumnWidth(dataValidColIndex, 12984);
                    dataValidColIndex++;
                }
            }
        }
        // 将名称记录在第一行
        if (templateNameRow != null) {
            // The template name goes in row 0 at the first column of this block, so successive
            // templates' blocks sit side by side.
            Cell cell = templateNameRow.getCell(beginDataValidCol);
            if (cell == null) {
                cell = templateNameRow.createCell(beginDataValidCol);
            }
            cell.setCellValue(templateModel.getTemplateBaseInfo().getName());
            CellStyle existingStyle = cell.getCellStyle();
            if (existingStyle != null) {
                CellStyle cellStyle = workbook.createCellStyle();
                cellStyle.cloneStyleFrom(existingStyle);
                Font font = workbook.createFont();
                font.setBold(true);
                cellStyle.setFont(font);
                cellStyle.setAlignment(HorizontalAlignment.CENTER);
                cell.setCellStyle(cellStyle);
            } else {
                cell.setCellStyle(cellStyleCommon);
            }
        }
        // True only when more than one header column was added; for example, beginDataValidCol 3
        // and dimColSize 2 merge row 0 across columns 3–4, while a single column is left unmerged.
        if (beginDataValidCol < beginDataValidCol + dimColSize - 1) {
            //单元格合并
            CellRangeAddress cellAddresses = new CellRangeAddress(0, 0, beginDataValidCol, beginDataValidCol + dimColSize - 1);
            dataValidSourceSheet.addMergedRegion(cellAddresses);
        }
        // The next template's block begins right after these columns.
        beginDataValidCol += dimColSize;
    }

    /**
     * 获取合并单元格的情况下，浮动区域位置信息
     *
     * @param floatAreaCellsList 获取浮动区域位置信息
     * @return {@link Map<String, List<ECell>>} Key：浮动区域标识位置 V : 浮动区域列表
     */
    public Map<String, List<ECell>> getFloatAreaScopeMap(Map<String, List<ECell>> floatAreaCellsList) {
        // Each group is re-keyed by its bounding box as "firstRow:firstCol:lastRow:lastCol"; for
        // example, cells at (3,0), (4,0) and (5,0) give "3:0:5:0". Groups with the same box keep
        // only the later list, and an empty group yields "-1:-1:-1:-1".
        Map<String, List<ECell>> result = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> cells = entry.getValue();
            int firstRow = -1;
            int firstCol = -1;
            int lastRow = -1;
            int lastCol = -1;
            for (ECell cell : cells) {
                int row = cell.getRow();
                int col = cell.getCol();
                // -1 marks an unset value: the first cell seeds both minimums, while the maximums
                // start below any valid index and rise from there.
                if (firstRow == -1) {
                    firstRow = row;
                }
                if (firstCol == -1) {
                    firstCol = col;
                }
                if (firstRow > row) {
                    firstRow = row;
                }
                if (firstCol > col) {
                    firstCol = col;
                }
                if (lastCol < col) {
                    lastCol = col;
                }
                if (lastRow < row) {
                    lastRow = row;
                }
            }
            String scopeKey = firstRow + ":" + firstCol + ":" + lastRow + ":" + lastCol;
            result.put(scopeKey, cells);
        }
        return result;
    }

    /**
     * 根据浮动区域获取与浮动区域交叉的维度列下标
     *
     * @param multiAreaManager 浮动应用
     * @return {@link Map<Integer, String>> key : 列下标 value : 维度编码}
     */
    public Map<Integer, String> getFloatColDimMap(MultiAreaManager multiAreaManager) {
        // Maps each column index to a dimension number across all groups; a range entry takes
        // precedence within its own cell, otherwise the cell's dimnumber is used, and later cells
        // in the same column overwrite earlier ones.
        Map<Integer, String> result = new HashMap<>(16);
        // 单元格范围  map{单元格位置（行号:列号）: 单元格列表}
        Map<String, List<ECell>> floatAreaCellsList = getFloatAreaCellsList(multiAreaManager);
        // 记录列下标与该列维度的关系（范围内成员优先，否则取单元格上的维度编码）
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> cells = entry.getValue();
            for (ECell cell : cells) {
                if (cell == null) {
                    continue;
                }
                Object scope = cell.getUserObject("scope");
                Object dimnumber = cell.getUserObject("dimnumber");
                if (scope instanceof DefaultRowColDimensionEntry) {
                    DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry) scope;
                    result.put(cell.getCol(), rowColDimensionEntry.getDimension().getNumber());
                } else if (dimnumber != null) {
                    result.put(cell.getCol(), dimnumber.toString());
                }
            }
        }
        return result;
    }

    /**
     * 根据浮动应用获取浮动单元格的集合，以标准 Excel 单元格应用为基准
     *
     * @param multiAreaManager 浮动应用
     * @return {@link Map<String, List<ECell>>}
     */
    public Map<String, List<ECell>> getFloatAreaCellsList(MultiAreaManager multiAreaManager) {
        // 获取数据表
        ISheet dataSheet = multiAreaManager.getData().getDataSheet();
        // 获取配置行列成员描述表
        List<List<ECell>> table = dataSheet.getTable();
        // 以单元格位置（行号:列号）为 key
        Map<String, List<ECell>> result = new LinkedHashMap<>(16);
        // 先以列为基准，分割浮动区域
        Map<Integer, List<ECell>> tableColListMap = new LinkedHashMap<>(16);
        // rowIndex tracks the table row and is stamped onto each kept cell with setRow; the ECell
        // objects themselves are modified, so row values read later are these table positions.
        int rowIndex = -1;
        for (List<ECell> cells : table) {
            rowIndex++;
            if (CollectionUtils.isEmpty(cells)) {
                continue;
            }
            for (ECell cell : cells) {
                // Cells without user data are skipped, and property cells (isproperty equal to
                // "1") never join a float group.
                if (cell == null || cell.getUserObject() == null || cell.getUserObject().size() == 0) {
                    continue;
                }
                Object isproperty = cell.getUserObject("isproperty");
                if (isproperty != null && "1".equals(isproperty.toString())) {
                    continue;
                }
                // The first pass buckets cells by column, in order of first appearance, keeping
                // top-to-bottom row order within each column.
                List<ECell> eCellList = tableColListMap.computeIfAbsent(cell.getCol(), t -> new ArrayList<>(16));
                cell.setRow(rowIndex);
                eCellList.add(cell);
            }
        }
        // 再根据行范围，分割浮动区域
        List<ECell> eCellList = new ArrayList<>(16);
        // eCellList is the group being extended, and firstFixMember tells whether a run of
        // fixed-member cells is in progress; both carry across the cells of the second pass.
        boolean firstFixMember = false;
        for (Map.Entry<Integer, List<ECell>> entry : tableColListMap.entrySet()) {
            List<ECell> value = entry.getValue();
            for (ECell cell : value) {
                // 范围内成员
                Object scope = cell.getUserObject("scope");
                // A cell with a range entry always opens its own group keyed "row:col" and becomes
                // the current list.
                if (scope != null) {
                    eCellList = result.computeIfAbsent(cell.getRow() + ":" + cell.getCol(), t -> new ArrayList<>(16));
                    eCellList.add(cell);
                    continue;
                }
                // Floating cells extend the current group, but only after some group has been
                // opened.
                if (cell.isFloatCell() && CollectionUtils.isNotEmpty(eCellList)) {
                    eCellList.add(cell);
                    continue;
                }
                Object fixMember = cell.getUserObject("fixMember");
                if (fixMember != null && Boolean.parseBoolean(fixMember.toString())) {
                    if (!firstFixMember) {
                        eCellList = result.computeIfAbsent(cell.getRow() + ":" + cell.getCol(), t -> new ArrayList<>(16));
                        eCellList.add(cell);
                        firstFixMember = true;
                    } else {
                        eCellList.add(cell);
                    }
                } else {
                    firstFixMember = false;
                }
            }
        }
        return result;
    }

    /**
     * 模板是否需要设置浮动区域标志（存在多区域且存在浮动时需要）
     *
     * @param spreadManager Spread 管理器
     * @return boolean true : 需要标记 false : 不需要标记
     */
    public boolean templateIsNeedSetFloatAreaFlag(IEbSpreadManager spreadManager) {
        // 获取模板的所有的浮动应用
        List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
        // Returns false when there are no areas at all; otherwise the answer depends only on
        // whether the manager reports a float.
        if (CollectionUtils.isEmpty(multiAreaManager)) {
            return false;
        }
        return spreadManager.isHasFloat();
    }

    /**
     * 设置模板浮动区域标志。
     *
     * @param noRefreshDataSpreadManager IEbSpreadManager 对象，用于管理不需要刷新数据的浮动区域。
     * @param sheetAt                    org.apache.poi.ss.usermodel.Sheet 对象，表示要操作的 Excel 工作表。
     * @param rowMoveCount               int 类型，表示已经移动的行数。
     */
    private void setFloatTemplateAreaFlag(AbstractReportPlugin abstractReportPlugin, IEbSpreadManager noRefreshDataSpreadManager, Sheet sheetAt, int rowMoveCount, String sheetName) {
        // The area layout used for marker rows comes from the plugin's own manager, while the
        // written addresses come from noRefreshDataSpreadManager.
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
        // 判断是否需要设置浮动区域标志
        boolean flag = templateIsNeedSetFloatAreaFlag(spreadManager);
        if (!flag) {
            // 如果不需要设置浮动区域标志，则直接返回
            return;
        }
        // 获取多区域管理器
        List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
        // 获取不刷新数据的多区域管理器
        List<MultiAreaManager> noRefreshDataSpreadManagerMultiAreaManager = noRefreshDataSpreadManager.getMultiAreaManager();
        // A grey-font style is shared by all area and float markers written in column 0.
        Workbook workbook = sheetAt.getWorkbook();
        // 创建单元格样式
        CellStyle cellStyle = workbook.createCellStyle();
        // 创建字体对象
        Font font = workbook.createFont();
        // 设置字体颜色为灰色
        font.setColor(IndexedColors.GREY_50_PERCENT.index);
        // 设置单元格字体
        cellStyle.setFont(font);
        // 遍历不刷新数据的多区域管理器
        for (int i = 0; i < noRefreshDataSpreadManagerMultiAreaManager.size(); i++) {
            // Areas of the two managers are matched by list position, so both lists must describe
            // the same areas in the same order, and the refreshed list must be at least as long.
            MultiAreaManager noRefreshAreaManager = noRefreshDataSpreadManagerMultiAreaManager.get(i);
            MultiAreaManager refreshDataAreaManager = multiAreaManager.get(i);
            // The area marker's row comes from the refreshed range plus the header offset, while
            // its text is the no-refresh range.
            RangeModel refreshAreaRange = refreshDataAreaManager.getAreaRange();
            // 获取范围模型
            RangeModel areaRange = noRefreshAreaManager.getAreaRange();
            // 获取y起始坐标
            int y_start = refreshAreaRange.getY_start();
            // 设置第一行的第一个单元格，用于记录多区域的范围
            Row row = getOrCreateRow(sheetAt, y_start + rowMoveCount);
            // 获取第一个单元格对象
            Cell cell = getOrCreateCell(row, 0);
            // 获取单元格的值
            String value = cell.getStringCellValue();
            // 如果值不为空
            if (StringUtils.isNotBlank(value)) {
                // 如果多区域表头标注范围由多个区域组成
                Set<String> temp = new HashSet<>(16);
                // The HashSet drops a repeated range when two areas start on the same row, but its
                // iteration order is undefined, so the ";"-joined parts may appear in any order.
                temp.add(value);
                temp.add(areaRange.toString());
                // 设置单元格的值为区域的字符串表示，并以分号分隔
                cell.setCellValue(String.join(";", temp));
            } else {
                // 如果多区域表头标注范围为空，则设置单元格的值为区域的字符串表示
                cell.setCellValue(areaRange.toString());
            }
            // 设置单元格样式
            cell.setCellStyle(cellStyle);

            // Areas whose floatonWhere is -1 get only the area marker and no float-range markers.
            if (noRefreshAreaManager.getFloatonWhere() == -1) {
                continue;
            }
            // 记录浮动区域范围
            // 获取浮动区域列表
            Map<String, List<ECell>> floatAreaMapCells = getFloatAreaCellsList(refreshDataAreaManager);
            // 获取不刷新数据的浮动区域列表
            Map<String, List<ECell>> noRefreshDataFloatAreaMapCells = getFloatAreaCellsList(noRefreshAreaManager);
            // areaIndex pairs each refreshed float group with the no-refresh group at the same
            // ordinal position.
            int areaIndex = 0;
            // 遍历浮动区域列表
            for (Map.Entry<String, List<ECell>> entry : floatAreaMapCells.entrySet()) {
                // 获取 Excel 单元格列表
                List<ECell> eCellList = entry.getValue();
                List<ECell> noRefreshDataCellList = null;
                int noRefreshIndex = 0;
                // Walks the no-refresh map up to the areaIndex-th entry, because a map cannot be
                // indexed directly.
                for (Map.Entry<String, List<ECell>> noRefreshEntry : noRefreshDataFloatAreaMapCells.entrySet()) {
                    if (areaIndex == noRefreshIndex) {
                        noRefreshDataCellList = noRefreshEntry.getValue();
                        break;
                    }
                    noRefreshIndex++;
                }
                // With no matching no-refresh group, this group gets no markers and areaIndex is
                // not advanced for it.
                if (CollectionUtils.isEmpty(noRefreshDataCellList)) {
                    continue;
                }
                // 获取浮动区域的起始行和结束行
                Integer floatAreaFirstPosRow = getFloatAreaFirstPosRow(eCellList, refreshDataAreaManager.getValueAreaStart());
                String floatAreaFirstPos = getFloatAreaFirstPos(noRefreshDataCellList, noRefreshAreaManager.getValueAreaStart());
                Integer floatAreaLastPosRow = getFloatAreaLastPosRow(eCellList, refreshDataAreaManager.getValueAreaStart());
                String floatAreaLastPos = getFloatAreaLastPos(noRefreshDataCellList, noRefreshAreaManager.getValueAreaStart());
                ECell eCell = eCellList.get(0);
                Object rangeType = eCell.getUserObject("rangeType");
                // rangeType "0" with equal start and end addresses means a one-cell detail range,
                // which stops the export with the sheet name in the message.
                if (rangeType != null && StringUtils.equals(rangeType.toString(), "0") && StringUtils.equals(floatAreaFirstPos, floatAreaLastPos)) {
                    // 每个明细浮动区域范围至少有两行才允许导出
                    throw new KDBizException(ResManager.loadResFormat("浮动模板【%1】的每个明细浮动区域范围至少有两行才允许导出，请修改模板后导出。", "ExportTemplateHelper_001", // $NON-NLS-1$
                            "epm-eb-formplugin", sheetAt.getSheetName()));  // $NON-NLS-1$
                }

                // 创建或获取起始行
                row = getOrCreateRow(sheetAt, floatAreaFirstPosRow + rowMoveCount + refreshDataAreaManager.getValueAreaStart().getRow_start());
                // 获取起始行的第一个单元格
                cell = getOrCreateCell(row, 0);
                // The start marker's row is the table row plus the header offset plus the
                // value-area row_start; for example, table row 2, offset 3 and row_start 4 put it
                // on row 9.
                value = cell.getStringCellValue();
                // Unlike the area marker, existing text is kept first and duplicates are allowed,
                // because a list preserves the order.
                if (StringUtils.isNotBlank(value)) {
                    List<String> temp = new ArrayList<>(16);
                    temp.add(value);
                    temp.add(floatAreaFirstPos);
                    // 在单元格中写入浮动区域起始行的位置信息
                    cell.setCellValue(String.join(";", temp));
                } else {
                    // 在单元格中写入浮动区域起始行的位置信息
                    cell.setCellValue(floatAreaFirstPos);
                }
                // 设置单元格样式
                cell.setCellStyle(cellStyle);

                // 创建或获取结束行
                row = getOrCreateRow(sheetAt, floatAreaLastPosRow + rowMoveCount + refreshDataAreaManager.getValueAreaStart().getRow_start());
                // 获取结束行的第一个单元格
                cell = getOrCreateCell(row, 0);
                // The end marker follows the same append rule on the row of the group's last cell.
                value = cell.getStringCellValue();
                if (StringUtils.isNotBlank(value)) {
                    List<String> temp = new ArrayList<>(16);
                    temp.add(value);
                    temp.add(floatAreaLastPos);
                    // 在单元格中写入浮动区域结束行的位置信息
                    cell.setCellValue(String.join(";", temp));
                } else {
                    // 在单元格中写入浮动区域结束行的位置信息
                    cell.setCellValue(floatAreaLastPos);
                }
                // 设置单元格样式
                cell.setCellStyle(cellStyle);
                // Advances only after both markers are written, keeping the pairing with the
                // no-refresh groups in step.
                areaIndex++;
            }
        }
    }

    /**
     * 获取列表中第一个浮动单元格所在行的位置。
     *
     * @param valueArea 值区域对象ValueArea。
     * @return 第一个浮动单元格所在行的位置。
     */
    public Integer getFloatAreaFirstPosRow(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // 获取列表中的第一个浮动单元格
        ECell firstFloatRow = eCellList.get(0);
        // Returns the table-relative row of the list's first cell, which is the topmost cell given
        // the order built by getFloatAreaCellsList; callers add the header offset and row_start
        // themselves. An empty list throws.
        return firstFloatRow.getRow();    // 返回第一个浮动单元格所在行的位置
    }

    /**
     * 获取列表中最后一个浮动单元格所在行的位置。
     *
     * @param valueArea 值区域对象ValueArea。
     * @return 最后一个浮动单元格所在行的位置。
     */
    public Integer getFloatAreaLastPosRow(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // 获取列表中的最后一个浮动单元格
        ECell lastFloatRow = eCellList.get(eCellList.size() - 1);
        // Returns the table-relative row of the last cell, the bottom row of the group; an empty
        // list throws.
        return lastFloatRow.getRow();    // 返回最后一个浮动单元格所在行的位置
    }

    /**
     * 获取浮动区域中第一个选择的单元格位置。
     *
     * @param eCellList 浮动区域中的所有单元格对象列表。
     * @param valueArea 值区域对象ValueArea，用于计算单元格的位置。
     * @return 第一个选择的单元格位置，即在Excel中对应单元格的位置（如A1, B2等），使用xy2Pos方法进行转换。
     */
    public String getFloatAreaFirstPos(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // Adds the value area's column and row start before converting; for example, column 1, row
        // 2 with col_start 1 and row_start 3 passes x 2 and y 5 to xy2Pos.
        ECell firstFloatRow = eCellList.get(0);        // 获取第一个浮动区域中的单元格对象
        // 调用xy2Pos方法将单元格的列和行索引加上值区域的起始列和起始行索引，转换为单元格位置（如A1, B2等）
        return ExcelUtils.xy2Pos(firstFloatRow.getCol() + valueArea.getCol_start(), firstFloatRow.getRow() + valueArea.getRow_start());
    }

    /**
     * 获取浮动区域最后一个单元格的位置。
     *
     * @param eCellList 浮动区域中的单元格列表
     * @param valueArea 值区域对象
     * @return 浮动区域最后一个单元格在Excel中的位置，使用xy2Pos方法进行转换
     */
    public String getFloatAreaLastPos(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // Uses the same conversion on the list's last cell, so the group's first and last
        // addresses are equal when it holds a single cell.
        ECell lastFloatRow = eCellList.get(eCellList.size() - 1);        // 获取浮动区域中的最后一个单元格
        // 调用xy2Pos方法将单元格的列和行索引加上值区域的起始列和起始行索引，转换为单元格位置（如A1, B2等）
        return ExcelUtils.xy2Pos(lastFloatRow.getCol() + valueArea.getCol_start(), lastFloatRow.getRow() + valueArea.getRow_start());
    }

    /**
     * 获取浮动区域的位置信息。
     *
     * @param floatAreaCellsList 浮动区域中所有单元格对象的Map，其中key为单元格位置的字符串表示，value为ECell对象列表。
     * @param valueArea          值区域对象ValueArea，用于计算单元格的位置。
     * @return 浮动区域的位置信息Map，其中key为第一个选择的单元格位置，value为最后一个选择的单元格位置。
     */
    public Map<String, String> getFloatAreaPos(Map<String, List<ECell>> floatAreaCellsList, MultiAreaManager.ValueArea valueArea) {
        // Produces one entry per group, mapping the first address to the last; groups sharing a
        // first address keep only the later last address.
        Map<String, String> result = new LinkedHashMap<>(16);

        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> eCellList = entry.getValue();
            result.put(getFloatAreaFirstPos(eCellList, valueArea), getFloatAreaLastPos(eCellList, valueArea));
        }
        return result;
    }

    /**
     * 创建用于显示页维度成员的单元格样式
     *
     * @param sheetAt Excel工作表对象
     * @return CellStyle 单元格样式对象
     */
    private CellStyle createPageDimMemberCellStyle(Sheet sheetAt) {
        // setExcelHeadCells calls this once per header and shares the returned style across all
        // grey cells.
        Workbook workbook = sheetAt.getWorkbook();       // 获取当前工作表所属的工作簿对象
        CellStyle cellStyle = workbook.createCellStyle();        // 创建一个新的单元格样式对象
        Font font = workbook.createFont();     // 创建一个新的字体对象
        font.setColor(IndexedColors.GREY_50_PERCENT.index);       // 设置字体颜色为 50% 灰色
        cellStyle.setFont(font);        // 将字体应用于单元格样式
        return cellStyle;       // 返回创建好的单元格样式对象
    }

    /**
     * 创建用于显示页维度信息的单元格样式
     *
     * @param sheetAt Excel工作表对象
     * @return CellStyle 单元格样式对象
     */
    private CellStyle createPageDimCellStyle(Sheet sheetAt) {
        Workbook workbook = sheetAt.getWorkbook();     // 获取当前工作表所属的工作簿对象
        CellStyle cellStyle = workbook.createCellStyle();        // 创建一个新的单元格样式对象
        Font font = workbook.createFont();     // 创建一个新的字体对象
        font.setBold(true);      // 设置字体为粗体
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.index);        // 设置填充色为浅黄色
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);        // 设置填充模式为实心填充
        cellStyle.setFont(font);        // 将字体应用于单元格样式
        cellStyle.setBorderTop(BorderStyle.THIN);        // 设置顶部边框样式为细线
        cellStyle.setBorderBottom(BorderStyle.THIN);        // 设置底部边框样式为细线
        cellStyle.setBorderLeft(BorderStyle.THIN);        // 设置左边边框样式为细线
        cellStyle.setBorderRight(BorderStyle.THIN);        // 设置右边边框样式为细线
        return cellStyle;        // 返回创建好的单元格样式对象
    }

    /**
     * 获取或创建行对象
     *
     * @param sheet    Excel 工作表对象
     * @param rowIndex 行的索引
     * @return Row 行对象
     */
    private Row getOrCreateRow(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);       // 尝试获取已存在的行对象
        if (row == null) {
            row = sheet.createRow(rowIndex);// 如果行不存在，则创建新的行对象
        }
        // The height is forced to 15 points on every fetch, so existing rows touched here, such as
        // page rows and marker rows, lose any custom height.
        row.setHeight((short) 300);     // 设置行高为300，单位是1/20磅
        return row;
    }

    /**
     * 获取或创建单元格对象
     *
     * @param row 行对象
     * @param col 列索引
     * @return Cell 单元格对象
     */
    private Cell getOrCreateCell(Row row, int col) {
        Cell cell = row.getCell(col);        // 尝试获取已存在的单元格对象
        if (cell == null) {
            cell = row.createCell(col);        // 如果单元格不存在，则创建新的单元格对象
        }
        CellStyle cellStyle = cell.getCellStyle();        // 获取单元格的样式
        // Left alignment is set on the cell's current style object itself, so any other cells
        // sharing that style also become left-aligned.
        cellStyle.setAlignment(HorizontalAlignment.LEFT);        // 设置水平对齐方式为左对齐
        return cell;        // 返回单元格对象
    }

    /**
     * 向右移动指定列数的单元格
     *
     * @param sheet     Excel 工作表对象
     * @param startCol  起始列索引
     * @param endCol    结束列索引
     * @param moveCount 移动的列数
     */
    public void moveRightCol(Sheet sheet, int startCol, int endCol, int moveCount) {
        // Merged regions are removed, shifted and re-added around shiftColumns instead of being
        // shifted in place.
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();  // 获取所有合并单元格的范围列表
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);  // 用于存放新的合并单元格范围
        Set<Integer> deleteIndex = new HashSet<>(16);

        // 调整原有合并单元格的位置
        for (int i = 0; i < mergedRegions.size(); i++) {
            // Every index is marked for removal, but only regions spanning more than one cell are
            // re-added, so single-cell merges are not restored.
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // 首先判断是否为单独合并的单元格，如果是不需要处理
            if (cellAddresses.getFirstColumn() != cellAddresses.getLastColumn() || cellAddresses.getFirstRow() != cellAddresses.getLastRow()) {
                // 设置新的起始列和结束列
                cellAddresses.setFirstColumn(cellAddresses.getFirstColumn() + moveCount);
                cellAddresses.setLastColumn(cellAddresses.getLastColumn() + moveCount);
                newMergedRegions.add(cellAddresses);  // 将新的合并单元格范围加入列表中
            }
        }

        sheet.removeMergedRegions(deleteIndex);  // 移除原有的合并单元格范围

        // Shifts the cells of columns startCol to endCol in every row; setExcelHeadCells passes
        // the whole filled width, leaving column 0 empty.
        sheet.shiftColumns(startCol, endCol, moveCount);

        // 添加新的合并单元格范围到工作表中
        for (CellRangeAddress mergedRegion : newMergedRegions) {
            sheet.addMergedRegion(mergedRegion);
        }

        // 移动列宽
        int lastFilledColumn = POIHelper.getLastFilledColumn(sheet);
        // Widths are copied one column to the right, walking from the last filled column down to 1
        // so each source width is read before it is overwritten, while hidden columns move their
        // hidden flag by moveCount. Afterwards, column 0 is set to 25784 (about 100 characters)
        // for the marker text.
        for (int i = lastFilledColumn; i > 0; i--) {
            if (sheet.isColumnHidden(i - 1)) {
                sheet.setColumnHidden(i - 1, false);
                sheet.setColumnHidden(i - 1 + moveCount, true);
            } else {
                sheet.setColumnWidth(i, sheet.getColumnWidth(i - 1));
            }
        }
        // 第一列宽度设置为一个比较大的值
        sheet.setColumnWidth(0, 25784);

        // Frozen panes move with the content: the split column and the leftmost visible column
        // both grow by moveCount, and the row split is unchanged.
        PaneInformation paneInformation = sheet.getPaneInformation();
        if (paneInformation != null) {
            short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
            short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
            boolean freezePane = paneInformation.isFreezePane();
            if (freezePane) {
                sheet.createFreezePane(verticalSplitPosition + moveCount, horizontalSplitPosition, paneInformation.getVerticalSplitLeftColumn() + moveCount, paneInformation.getHorizontalSplitTopRow());
            }
        }
        // 获取工作表的绘图包装器
        Drawing<?> pictureDrawing = sheet.getDrawingPatriarch();
        // 如果包装器不为 null，说明工作表中有图片等图形对象
        if (pictureDrawing != null) {
            // 遍历工作表中的所有图形对象
            for (Iterator iterator = pictureDrawing.iterator(); iterator.hasNext();) {
                // 获取当前迭代器指向的图形对象
                Shape shape = (Shape) iterator.next();
                // 判断图形对象是否为图片类型
                if (shape instanceof XSSFPicture) {
                    // 如果是图片类型，则将其转换为 XSSFPicture 类型
                    XSSFPicture xssfPicture = (XSSFPicture) shape;
                    // 获取图片的锚定对象
                    XSSFClientAnchor clientAnchor = xssfPicture.getClientAnchor();
                    // 设置图片的起始列和结束列，使其向右移动 moveCount 列
                    clientAnchor.setCol1(clientAnchor.getCol1() + moveCount);
                    // Only XSSF pictures are moved, and both anchor columns shift so the picture
                    // keeps its width; other shape types keep their anchors.
                    clientAnchor.setCol2(clientAnchor.getCol2() + moveCount);
                }
            }
        }
    }

    /**
     * 向下移动指定行数的单元格
     *
     * @param sheet     Excel 工作表对象
     * @param startRow  起始行索引
     * @param endRow    结束行索引
     * @param moveCount 移动的行数
     */
    public void moveDownRow(Sheet sheet, int startRow, int endRow, int moveCount) {
        // Merged regions are handled as in moveRightCol, shifted here along rows, and single-cell
        // merges are likewise not restored.
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();  // 获取所有合并单元格的范围列表
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);  // 用于存放新的合并单元格范围
        Set<Integer> deleteIndex = new HashSet<>(16);

        // 调整原有合并单元格的位置
        for (int i = 0; i < mergedRegions.size(); i++) {
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // 首先判断是否为单独合并的单元格，如果是不需要处理
            if (cellAddresses.getFirstColumn() != cellAddresses.getLastColumn() || cellAddresses.getFirstRow() != cellAddresses.getLastRow()) {
                // 设置新的起始行和结束行
                cellAddresses.setFirstRow(cellAddresses.getFirstRow() + moveCount);
                cellAddresses.setLastRow(cellAddresses.getLastRow() + moveCount);
                newMergedRegions.add(cellAddresses);  // 将新的合并单元格范围加入列表中
            }
        }
        sheet.removeMergedRegions(deleteIndex);  // 移除原有的合并单元格范围

        // Shifts rows startRow to endRow down by moveCount; setExcelHeadCells passes the whole
        // used range, so the top moveCount rows are left empty for the header.
        sheet.shiftRows(startRow, endRow, moveCount);

        // 添加新的合并单元格范围到工作表中
        for (CellRangeAddress mergedRegion : newMergedRegions) {
            sheet.addMergedRegion(mergedRegion);
        }

        PaneInformation paneInformation = sheet.getPaneInformation();
        if (paneInformation != null) {
            short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
            short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
            boolean freezePane = paneInformation.isFreezePane();
            if (freezePane) {
                // The frozen row split and the top visible row both move down by moveCount, and
                // the column split is unchanged.
                sheet.createFreezePane(verticalSplitPosition, horizontalSplitPosition + moveCount, paneInformation.getVerticalSplitLeftColumn(), paneInformation.getHorizontalSplitTopRow() + moveCount);
            }
        }

        // 获取工作表的绘图包装器
        Drawing<?> pictureDrawing = sheet.getDrawingPatriarch();
        // 如果包装器不为 null，说明工作表中有图片等图形对象
        if (pictureDrawing != null) {
            // 遍历工作表中的所有图形对象
            for (Iterator iterator = pictureDrawing.iterator(); iterator.hasNext();) {
                // 获取当前迭代器指向的图形对象
                Shape shape = (Shape) iterator.next();
                // 判断图形对象是否为图片类型
                if (shape instanceof XSSFPicture) {
                    // 如果是图片类型，则将其转换为 XSSFPicture 类型
                    XSSFPicture xssfPicture = (XSSFPicture) shape;
                    // 获取图片的锚定对象
                    XSSFClientAnchor clientAnchor = xssfPicture.getClientAnchor();
                    // 设置图片的起始行和结束行，使其向下移动 moveCount 行
                    clientAnchor.setRow1(clientAnchor.getRow1() + moveCount);
                    // Both anchor rows shift, so each XSSF picture keeps its height and stays over
                    // the same content.
                    clientAnchor.setRow2(clientAnchor.getRow2() + moveCount);
                }
            }
        }
    }
}
