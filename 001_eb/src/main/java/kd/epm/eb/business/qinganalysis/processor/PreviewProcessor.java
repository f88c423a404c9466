/*
 * Renders a preview of the dataset in a spread control rather than producing analysis data.
 * buildTextFieldCell turns a page of member combinations into one label cell per dimension,
 * numbered from row 1. process then rebuilds a sheet sized to the batch, writes a tips row and a
 * header row, and shifts the data cells down one so they start under the header. It styles the
 * dimension and measure columns as separate areas, and each process call starts from a rebuilt
 * sheet.
 */
package kd.epm.eb.business.qinganalysis.processor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PreviewProcessor implements IQingAnalysisDSProcessor {
    private final SpreadContainer spreadContainer;

    /**
     * 模型缓存工具类
     */
    private final IModelCacheHelper modelCache;

    /**
     * Its textFields and valueFieldConf give the column counts and header captions, and both are
     * read without null checks.
     */
    private final DsDataModel dataModel;

    /**
     * 表格数据边框
     */
    private static final String BORDER_COLOR = "#4c4c4c";
    private static final String BORDER_STYLE = "thin";

    /**
     * 单元格颜色
     */
    private static final String HEAD_FONT_COLOR = "#DEE6FC";
    /**
     * Text color for the merged tips row. The three *_FONT_COLOR values are passed to setBkc for
     * the header, measure and dimension areas.
     */
    private static final String TIPS_FONT_COLOR = "#FF5F1F";
    private static final String FIELD_FONT_COLOR = "#E6E8EE";
    private static final String VALUE_FONT_COLOR = "#FFF8E1";
    /** 特殊字符串，用于组装成员的key */
    private static final String SPE_CHAR = "!";

    public PreviewProcessor(SpreadContainer spreadContainer, IModelCacheHelper modelCache, DsDataModel dataModel) {
        this.spreadContainer = spreadContainer;
        this.dataModel = dataModel;
        this.modelCache = modelCache;
    }

    @Override
    public void process(List<DataCell> dataCellList, int batchRow) {
         // 维度数
        int fieldColSize = dataModel.getTextFields().size();
        // 指标数
        int valueColSize = dataModel.getValueFieldConf().size();
        // 总行数，总列数
        int totalRow = batchRow + 2;
        // The two extra rows hold the tips line in row 0 and the field header in row 1, so batch
        // rows occupy sheet rows 2..batchRow+1.
        int totalCol = fieldColSize + valueColSize;
        // 重建表格，清空之前的表格数据
        setDefaultStyle(totalRow, totalCol);
        // Runs after setDefaultStyle has replaced the spread with a new book, so the header and
        // body are written onto the rebuilt sheet.
        writeHead();
        // 然后在写表体内容。即维度和指标
        List<Map<String, Object>> cellList = transToCell(dataCellList);
        spreadContainer.updateCellValue(cellList);
        // 设置表体样式
        int startRow = 2;
        // Dimension columns 0..fieldColSize-1 get the field background and the measure columns
        // after them get the value background; both areas start at sheet row 2 and span batchRow
        // rows.
        setCellStyle(startRow, batchRow, 0, fieldColSize, false, false);
        setCellStyle(startRow, batchRow, fieldColSize, valueColSize, false, true);
    }

    /**
     * 将dataCell数据重新构建成填充spread控件所需要的格式
     */
    private List<Map<String, Object>> transToCell(List<DataCell> dataCellList) {
        // Adds 1 to each row because DataCell rows start at 1 while sheet rows 0 and 1 hold the
        // tips and header, so data row 1 lands on sheet row 2. The parallel stream still keeps
        // input order in the collected list.
        return dataCellList.parallelStream().map(dataCell ->
                buildCell(dataCell.getRow() + 1, dataCell.getCol(), dataCell.getValue())
        ).collect(Collectors.toList());
    }

    /**
     * 填充头部信息，即第一行提示信息，以及各个数据表格对应的字段名称
     */
    private void writeHead() {
        int headRow = 0;
        int headCol = 0;
        // 初始化一个长度，从而减少扩容的次数
        List<Map<String, Object>> headCellList = new ArrayList<>(16);
        // Row 0 holds only the tips text in column 0; setHeadTipsStyle later merges it across the
        // table width.
        headCellList.add(
                buildCell(headRow, headCol, ResManager.loadKDString("预览最多展示1000行数据", "PreviewProcessor_1",
                        "epm-eb-business", new Object[0]))
        );
        headRow++;
        // Header captions follow the body column order: dimension names, then measure names.
        for (DimensionDto dimDto : dataModel.getTextFields()) {
            // Every text dimension must exist in the model cache, since the result is used without
            // a check.
            Dimension dimension = modelCache.getDimension(dimDto.getDimNumber());
            headCellList.add(buildCell(headRow, headCol++, dimension.getName()));
        }
        for (ValueFieldConfigDto configDto : dataModel.getValueFieldConf()) {
            headCellList.add(buildCell(headRow, headCol++, configDto.getName()));
        }
        spreadContainer.updateCellValue(headCellList);
        // headCol now equals the total column count, so the tips span covers the whole table.
        setHeadTipsStyle(headCol);
        // 设置表头的样式
        setCellStyle(1, 1, 0, headCol, true, false);
    }

    /**
     * 构造cell的数据结构
     * 将单元格的信息封装成 key：属性名 value：属性值 的结构
     */
    private Map<String, Object> buildCell(int row, int col, Object value) {
        // Values are stored as text through String.valueOf, so a null value becomes the string
        // "null".
        Map<String, Object> valMap = new HashMap<>(3);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), String.valueOf(value));
        return valMap;
    }

    private void setDefaultStyle(int totalRow, int totalCol) {
        // Builds a fresh one-sheet book, serializes it to JSON, gzips and Base64-encodes it, and
        // passes it to rebuildSpread with a base64 prefix.
        IEBook ieBook = new EBook(new String[]{"Sheet1"});
        // 设置样式
        ISheet sheet = ieBook.getSheet(0);
        sheet.setStyleCell(true);
        // Called only for its effect on the sheet at the table's bottom-right cell; the returned
        // cell is not used.
        sheet.getECell(totalRow - 1, totalCol - 1);
        Map<String, Object> defaultStyle = Maps.newHashMapWithExpectedSize(2);
        defaultStyle.put("borderColor", "#D3D3D3");
        defaultStyle.put("font", "13px Microsoft YaHei");
        sheet.setDefaultDataNodeStyle(defaultStyle);
        byte[] encodedSpread;
        try {
            String spreadJson = ieBook.toJsonWithRealRowCol();
            encodedSpread = Base64.getEncoder().encode(GZIPUtils.compress(spreadJson));
        } catch (IOException e) {
            // A compression failure is rethrown as KDBizException carrying only the message.
            throw new KDBizException(e.getMessage());
        }
        spreadContainer.rebuildSpread("base64" + new String(encodedSpread));
        // 隐藏spread自身的工具栏
        spreadContainer.setToolbarExpandBtnVisible(false);
    }

    /**
     * 设置单元格样式
     * @param startRow 起始行号
     * @param rowSize 行数
     * @param startCol 起始列号
     * @param colSize 列数
     * @param isHead 是否是表头
     * @param isValue 是否是指标"列"即右半部分是否都是指标列
     */
    private void setCellStyle(int startRow, int rowSize, int startCol, int colSize, boolean isHead, boolean isValue) {
        // 设置自适应列宽
        List<Integer> colList = new ArrayList<>(colSize);
        for (int i = 0; i < colSize; i++) {
            colList.add(i);
        }
        spreadContainer.setColsAutoFit(colList);

        // The area arguments are start row, start column, row count and column count; for example,
        // the measure body is (2, fieldColSize, batchRow, valueColSize).
        CellArea cellArea = new CellArea(startRow, startCol, rowSize, colSize);
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        // 设置边框样式
        cellStyleInfo.setBlc(Collections.singletonList(BORDER_COLOR));
        cellStyleInfo.setBls(Collections.singletonList(BORDER_STYLE));
        cellStyleInfo.setL(true);
        // isHead takes precedence over isValue when both are true.
        if (isHead) {
            cellStyleInfo.setBkc(HEAD_FONT_COLOR);
        } else if (isValue) {
            cellStyleInfo.setBkc(VALUE_FONT_COLOR);
        } else {
            cellStyleInfo.setBkc(FIELD_FONT_COLOR);
        }
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setRange(Collections.singletonList(cellArea));
        areasStyle.setStyle(cellStyleInfo);
        spreadContainer.setCellStyle(Collections.singletonList(areasStyle));
    }

    /**
     * 设置头部提示信息的样式
     *
     * @param colSize 数据列数
     */
    private void setHeadTipsStyle(int colSize) {
        // Covers row 0 from column 0 across colSize columns; the same area is styled and then
        // merged, so the tips text spans the table.
        CellArea cellArea = new CellArea(0, 0, 1, colSize);
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        // 设置边框样式
        cellStyleInfo.setBlc(Collections.singletonList(BORDER_COLOR));
        cellStyleInfo.setBls(Collections.singletonList(BORDER_STYLE));
        cellStyleInfo.setL(true);
        cellStyleInfo.setBkc(HEAD_FONT_COLOR);
        cellStyleInfo.setFrc(TIPS_FONT_COLOR);
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setRange(Collections.singletonList(cellArea));
        areasStyle.setStyle(cellStyleInfo);
        spreadContainer.setCellStyle(Collections.singletonList(areasStyle));
        // 设置合并单元格
        spreadContainer.setSpan(Collections.singletonList(cellArea));
    }

    /**
     * 构建前端预览展示用数据
     *
     * @param memberMap         每个维度展示的成员
     * @param pageMemRowKeyList 本页面展示数据的rowKey。每列成员编码后接'!'，每列的值对应 dataModel.textFields 中的维度。例如：A!B!
     * @param pageMemNumberMap  本页面展示的数据。按维度分组，value中存储本页展示的成员编码
     */
    @Override
    public Pair<Integer, List<DataCell>> buildTextFieldCell(Map<String, List<Member>> memberMap,
                                                            List<String> pageMemRowKeyList,
                                                            Map<String, Set<String>> pageMemNumberMap,
                                                            int startRow, int limit) {
        // Tracks the full product size, which is used only as the initial capacity of cellList.
        AtomicInteger cartesianSize = new AtomicInteger(1);

        List<List<String>> nameList = new ArrayList<>(memberMap.size());
        memberMap.forEach((dimNumber, memberList) -> {
            // Each key is dim!code!label, where the label is the member name or, if the name is
            // blank, its code. Unlike DataProviderProcessor, blank-name and non-leaf period
            // members are kept.
            List<String> list = memberList.stream()
                    .map(m -> dimNumber + '!' + m.getNumber() + '!' + (StringUtils.isNotBlank(m.getName()) ? m.getName() : m.getNumber()))
                    .collect(Collectors.toList());
            nameList.add(list);
            cartesianSize.set(cartesianSize.get() * list.size());
        });
        // 笛卡尔积
        List<List<String>> nameCartesianList = Lists.cartesianProduct(nameList);
        // 截取本次需要展示的数据
        int endRow = startRow + limit;
        // endRow is clamped to the product size, and a startRow beyond it makes subList throw.
        if (endRow > nameCartesianList.size()) {
            endRow = nameCartesianList.size();
        }
        List<List<String>> subList = nameCartesianList.subList(startRow, endRow);

        List<DataCell> cellList = new ArrayList<>(cartesianSize.get());
        AtomicInteger colCount = new AtomicInteger(0);
        AtomicInteger nameRow = new AtomicInteger(1);
        subList.forEach(list -> {
            AtomicInteger dataCol = new AtomicInteger(0);
            StringBuilder rowKey = new StringBuilder();
            list.forEach(col -> {
                String[] arr = col.split("!");
                String dimNumber = arr[0];
                // 成员编码
                String memNumber = arr[1];
                // 成员名称
                String memName = arr[2];
                // Each dimension yields one label cell, with no parent-code or name columns. For
                // example, Entity E1 named East and Account A1 with a blank name give (1,0,East),
                // (1,1,A1) and rowKey E1!A1!.
                cellList.add(new DataCell(nameRow.get(), dataCol.getAndIncrement(), memName));
                // Member codes are gathered per dimension in first-seen order, as in
                // DataProviderProcessor.
                Set<String> memList = pageMemNumberMap.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(16));
                memList.add(memNumber);
                rowKey.append(memNumber).append('!');
            });
            nameRow.incrementAndGet();
            // The first row fixes the column count, which equals the number of dimensions; an
            // empty slice returns 0.
            if (colCount.get() == 0) {
                colCount.set(dataCol.get());
            }
            pageMemRowKeyList.add(rowKey.toString());
        });

        return Pair.of(colCount.get(), cellList);
    }
}
