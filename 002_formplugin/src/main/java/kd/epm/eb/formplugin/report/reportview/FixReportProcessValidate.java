/*
 * Runs save-time checks over the rows of a fixed report's data sheet and, when problems exist,
 * shows a confirm box listing the affected Excel rows. A Builder supplies the sheet manager, the
 * page view, the cell list, the set of already-loaded member combinations and the set of refreshed
 * rows. validate() then runs the blank or incomplete row check and the duplicate combination
 * check, and both add single-cell background styles to areasStyleList. Duplicate row pairs collect
 * in strSet and reach joinerRepeat only through joinerRepeatHandler, so that call must come before
 * isFromItemClickSave for duplicates to be reported. isFromItemClickSave reads both joiners,
 * caches cells and styles in the page cache and opens the dialog.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 固定报表维度重复及按维度组合向下保存时校验,所有的校验都是保存时做的校验
 * 本类不处理校验之外的业务
 */
public class FixReportProcessValidate {

    /**
     * Must be set through the Builder before validate() runs, because both checks read the sheet
     * and value area from it.
     */
    private MultiAreaManager multiAreaManager;
    private StringJoiner joinerGroup;
    private StringJoiner joinerRepeat;
    private List<AreasStyle> areasStyleList;
    private IFormView iFormView;
    /**
     * Written to the page cache under REPEAT_CELLS_CACHE_KEY whenever a save-triggered check runs;
     * the Builder replaces this default list.
     */
    private List<BGCell> cells = new LinkedList<>();
    /**
     * Holds each duplicate pair as 'lower&higher' row numbers; because it is a set, a pair that is
     * found again is listed only once.
     */
    private Set<String> strSet = new HashSet<>();
    /**
     * Holds member combinations joined with '#'. A new row whose full combination is already here
     * is not flagged as blank or incomplete.
     */
    private Set<String> loadNumberSet = new HashSet<>();
    /**
     * Holds rows offset by the value area's row start; validateDimensionGroup inspects only rows
     * found here.
     */
    protected Set<Integer> refreshedRows = new HashSet<>(16);
    /**
     * 分隔符
     */
    private static final String SPLIT_01 = "\u3001";
    /**
     * Joins the member numbers of one row into its combination key.
     */
    private static final String SPLIT_02 = "#";
    /**
     * Joins the two row numbers of a duplicate pair.
     */
    private static final String SPLIT_03 = "&";

    /**
     * 重复行着色背景
     */
    public static final String BACK_COLOR = "#FF8888";
    /**
     * Background for rows with an incomplete combination or a missing value, kept apart from
     * BACK_COLOR, which marks duplicates.
     */
    public static final String BACK_COLOR_FFF = "#FFA07A";
    /**
     * 重复行提示缓存
     */
    public static final String REPEAT_CELLS_CACHE_KEY = "repeat_cells_CacheKey";
    /**
     *  标识位，用于判断多行选中点击的是否是保存
     */
    public static final String REFRESH_BOOLEAN_CACHEKEY = "refresh_boolean_CacheKey";
    /**
     * 区域着色列表缓存
     */
    public static final String AREA_STYLE_LIST_CACHE_KEY = "areaStyleListCacheKey";

    /**
     * Callback id of the confirm box, also written into the callback-method cache entry.
     */
    public static final String REPEAT_CONFIRM = "repeat_confirm";

    /**
     * 单维度及按维度组合向下校验
     * 所有校验都是保存时候的校验
     */
    public void validate() {
        // The group check runs first, then the repeat check; both append to the same
        // areasStyleList, and joinerRepeat is not filled here.
        validateDimensionGroup(multiAreaManager,joinerGroup, areasStyleList);
        validateDimensionGroupRepeat(multiAreaManager, areasStyleList);
    }


    /**
     * 判断是否保存时候的提示
     * @return
     */
    boolean isFromItemClickSave() {
        // Acts once per save click: the flag is cleared at once, so a later call without a new
        // click returns true without prompting.
        String isFromSave = this.getView().getPageCache().get("isFromItemClickSave");
        if("true".equals(isFromSave)){
            this.getView().getPageCache().put("isFromItemClickSave",null);
            // cells are cached whether or not any problem is found.
            String cellsStr= SerializationUtils.serializeToBase64(cells);
            this.getView().getPageCache().put(REPEAT_CELLS_CACHE_KEY,cellsStr);
            // Returns false only when at least one joiner holds rows; otherwise the method falls
            // through to true.
            boolean hasGroup = joinerGroup.length() != 0;
            boolean hasRepeat = joinerRepeat.length() != 0;
            if(hasGroup || hasRepeat){
                StringBuilder stringBuilder = new StringBuilder();
                if(hasGroup){
                    String ongoing = ResManager.loadResFormat("存在维度组合或数值为空的行：%1", "FixReportProcess_19", "epm-eb-formplugin", joinerGroup.toString());
                    stringBuilder.append(ongoing).append("\n");
                    //用户选择区域着色（三种组合提示信息时，选择重新编辑时，消息框会关闭，并着色）
                    String serialized = SerializationUtils.serializeToBase64(areasStyleList);
                    this.getView().getPageCache().put(AREA_STYLE_LIST_CACHE_KEY, serialized);
                }
                if(hasRepeat){
                    String confirm = ResManager.loadResFormat("存在维度组合重复的行：%1", "FixReportProcess_20", "epm-eb-formplugin", joinerRepeat.toString());
                    stringBuilder.append(confirm);
                    //用户选择区域着色（三种组合提示信息时，选择重新编辑时，消息框会关闭，并着色）
                    String serialized = SerializationUtils.serializeToBase64(areasStyleList);
                    this.getView().getPageCache().put(AREA_STYLE_LIST_CACHE_KEY, serialized);
                }
                confirmFormView(stringBuilder.toString());

                //设置当前界面不是手动保存按钮
                this.getView().getPageCache().put(REFRESH_BOOLEAN_CACHEKEY, "false");
                return false;
            }
        }
        return true;
    }


    /**
     * 提示重复的弹框，并注册回调
     *
     * @param str
     */
    private void confirmFormView(String str) {

        // The title is chosen from three texts: both problems, only blank or incomplete rows, or
        // only duplicates. It is shown together with str, the row lists built by the caller.
        String msg = "";
        boolean hasGroup = joinerGroup.length() != 0;
        boolean hasRepeat = joinerRepeat.length() != 0;
        if(hasGroup && hasRepeat){
            msg = ResManager.loadKDString("存在维度组合或数值为空的行,继续保存将会清空数据。\n存在维度组合重复的行,继续保存将只会存储最后编辑的数据。",
                 "FixReportProcess_28", "epm-eb-formplugin");
        }else {
            if(hasGroup){
                msg = ResManager.loadKDString("存在维度组合或数值为空的行,继续保存将会清空数据。",
                        "FixReportProcess_26", "epm-eb-formplugin");
            }
            if(hasRepeat){
                msg = ResManager.loadKDString("存在维度组合重复的行,继续保存将只会存储最后编辑的数据。",
                        "FixReportProcess_27", "epm-eb-formplugin");
            }
        }

        // The two custom labels are passed to showConfirm keyed by 2 and 6.
        Map<Integer, String> btnNames = new HashMap<>(16);
        final String cancel = ResManager.loadKDString("重新编辑", "FixReportProcess_23", "epm-eb-formplugin");
        final String sure = ResManager.loadKDString("继续保存", "FixReportProcess_24", "epm-eb-formplugin");
        btnNames.put(2, cancel);
        btnNames.put(6, sure);
        //显示弹出框   消息框
        this.getView().showConfirm(msg, str,
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(REPEAT_CONFIRM), btnNames);
        //回调调用 confirmCallBack 方法
        this.getView().getPageCache().put(ExcelApiCommon.CACHE_CALLBACKMETHOD, StringUtils.join(Arrays.asList("confirmCallBack", REPEAT_CONFIRM, ExcelApiCommon.CACHE_CALLBACKBUTTON + btnNames, msg, str).toArray(), "!"));
    }


    /**
     * 校验新行中维度组合或数值为空的行，并对其着色
     *
     * @param multiAreaManager
     * @param joinerGroup
     * @param areasStyleList
     */
    private void validateDimensionGroup(final MultiAreaManager multiAreaManager,
                                        StringJoiner joinerGroup,
                                        List<AreasStyle> areasStyleList) {
        //行 == 行维度对应的excel行号
        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
        //列，
        int dimGroupSize = multiAreaManager.getRowpartitionDims().size();
        // The colour column is the first row-dimension column: data starting at column 5 with 2
        // row dimensions gives column 3.
        int col = valueAreaStart.getData_col_start() - dimGroupSize;
        //行
        int row_start = valueAreaStart.getRow_start();
        ISheet sheet = multiAreaManager.getData().getDataSheet();
        int maxRowCount = sheet.getMaxRowCount();
        for (int row = sheet.getValueAreaRowStart(); row <= maxRowCount; row++) {
            List<ECell> rowCells = sheet.getRow(row);
            if (rowCells.size() == 0) {
                continue;
            }
            //实际刷出的新行
            if (!refreshedRows.contains(row_start + row)) {
                //仅处理新行
                continue;
            }

            //数值正文或浮动行为空
            int i = 0;
            //浮动行为空
            int j = 0;
            //浮动行维度组合成员
            int k = 0;
            //正文行维度组合成员
            int m = 0;
            //excel行号
            int newRow = 0;
            //组合成员
            StringJoiner tempJoiner = new StringJoiner(SPLIT_02);
            // Starts true and is recomputed at each member cell from all row-partition members of
            // the row. The last recomputation decides, and a row with no member cells is still
            // checked.
            boolean memberIsLeaf = true;
            for (ECell temp : rowCells) {
                UserObject userObject = temp.getUserObject();
                if (!temp.isFloatCell()) {
                    //可以存在多个数值
                    if (userObject.isEmpty()) {
                        // A cell without a user object is a value cell, and any non-blank value
                        // counts toward i.
                        Object value = temp.getValue();
                        String s = value == null ? "" : String.valueOf(value);
                        if (StringUtils.isNotEmpty(s)) {
                            //有值
                            i++;
                        }
                        continue;
                    }
                    // number marks a body member cell and adds to m and the combination key; ut
                    // marks a cell whose value also counts toward i.
                    Object number = userObject.get("number");
                    Object ut = userObject.get("ut");
                    if (number != null) {
                        m++;
                        tempJoiner.add(number.toString());
                        //判断是否为叶子节点
                        memberIsLeaf = validateMemberIsLeaf(multiAreaManager.getRowpartitionDimMemsByRow(row));
                    }
                    if (ut != null) {
                        Object value = temp.getValue();
                        if (value != null) {
                            String s = String.valueOf(value);
                            if (StringUtils.isNotEmpty(s)) {
                                //有值
                                i++;
                            }
                        }
                    }
                    continue;
                }
                //浮动行在excel行号与BGCell行号没有关系
                //浮动行（数值正文有）
                newRow = temp.getRow() + valueAreaStart.getData_row_start() + 1;
                if (userObject.isEmpty()) {
                    j++;
                    continue;
                }
                Object number = userObject.get("number");
                if (Objects.isNull(number)) {
                    //未加载编码
                    if (StringUtils.isEmpty((String) userObject.get("numberLoaded"))) {
                        j++;
                    }
                    continue;
                }
                //维度列组合
                k++;
                tempJoiner.add(number.toString());
                //判断是否为叶子节点
                memberIsLeaf = validateMemberIsLeaf(multiAreaManager.getRowpartitionDimMemsByRow(row));
            }
            //正文和浮动行都为叶子节点才校验
            if (memberIsLeaf) {
                // A row is skipped when its combination was already loaded and its body plus float
                // members equal the number of row dimensions.
                int all = m + k;
                //成员组合重复 且  成员组合个数(正文+浮动) = 维度数，excel就不改变
                if(loadNumberSet.contains(tempJoiner.toString()) && all == dimGroupSize){
                    continue;
                }
                //excel新行已编辑但无值
                boolean invalid = (i > 0 && j > 0) || (k > 0 && i == 0);
                if (invalid && newRow > 0) {
                    // The row is styled at newRow - 1, while the message lists newRow itself.
                    areasStyleList.add(setRepeatSpreadColor((newRow - 1), col, BACK_COLOR_FFF));
                    StringJoiner joiner = new StringJoiner(SPLIT_01);
                    joiner.add(String.valueOf(newRow));
                    // merge appends the single row number to joinerGroup using the list separator.
                    joinerGroup.merge(joiner);
                }
            }
        }
    }


    /**
     * 不允许维度组合重复
     * 非维度组合不记录，后续允许维度组合重复
     *
     * @param multiAreaManager
     * @param areasStyleList
     */
    private void validateDimensionGroupRepeat(final MultiAreaManager multiAreaManager,
                                              List<AreasStyle> areasStyleList) {
        //行 == 行维度对应的excel行号
        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();

        //列，行维度大小
        int rowDimSize = multiAreaManager.getRowpartitionDims().size();
        ISheet sheet = multiAreaManager.getData().getDataSheet();
        Map<String, Integer[]> map = new HashMap<>(16);
        int maxRowCount = sheet.getMaxRowCount();
        for (int row = sheet.getValueAreaRowStart(); row < maxRowCount; row++) {
            List<ECell> rowCells = sheet.getRow(row);
            if (rowCells.size() == 0) {
                continue;
            }

            // Row number relative to the data start; it is stored for styling and later shifted by
            // one for the message.
            int indexRow = valueAreaStart.getData_row_start() + row;
            StringJoiner joiner = new StringJoiner(SPLIT_02);
            //统计浮动行上的维度
            int i = 0;
            // Member numbers of every member cell in the row, body and float alike, go into the
            // key, but i counts float cells only. Rows without a float member are ignored.
            for (ECell rowCell : rowCells) {
                UserObject userObject = rowCell.getUserObject();
                if (userObject.isEmpty()) {
                    continue;
                }
                Object numberObj = userObject.get("number");
                if (numberObj == null) {
                    continue;
                }
                if (rowCell.isFloatCell()) {
                    i++;
                }
                String number = String.valueOf(numberObj);
                joiner.add(number);
            }
            // The row number is appended so every row gets its own key: members A and B on row 12
            // give 'A#B#12', mapped to {12, colour column}.
            if (joiner.length() > 0 && i > 0) {
                joiner.add(String.valueOf(indexRow));
                map.put(joiner.toString(), new Integer[]{indexRow, (valueAreaStart.getData_col_start() - rowDimSize)});
            }
        }
        repeatMapHandler(map, areasStyleList);
    }


    /**
     * 维度组合重复map数据处理
     * @param indexMap key： joiner的字符串  value：行号，列号
     * @param areasStyleList 区域着色列表
     */
    private void repeatMapHandler(Map<String, Integer[]> indexMap, List<AreasStyle> areasStyleList) {
        if (indexMap == null || indexMap.isEmpty()) {
            return;
        }
        Map<String, Integer[]> map = new HashMap<>(16);
        Set<Map.Entry<String, Integer[]>> entries = indexMap.entrySet();
        for (Map.Entry<String, Integer[]> entity : entries) {
            String key = entity.getKey();
            // Stripping the trailing row number leaves the bare combination. A second row with the
            // same combination displaces the first in map, and the pair is recorded.
            int i = key.lastIndexOf(SPLIT_02);
            String substring = key.substring(0, i);
            Integer[] value = entity.getValue();
            Integer[] put = map.put(substring, value);
            if (put != null) {
                // Both rows are shifted by one and sorted, so rows 12 and 15 give '13&16' whatever
                // order the HashMap iterates in.
                List<Integer> integers = Arrays.asList(put[0] + 1, value[0] + 1);
                integers.sort(Integer::compareTo);
                StringJoiner joiner = new StringJoiner(SPLIT_03);
                integers.forEach(num -> {
                    joiner.add(String.valueOf(num));
                });
                strSet.add(joiner.toString());
                //区域着色
                AreasStyle areasStyle = setRepeatSpreadColor(put[0], put[1], BACK_COLOR);
                areasStyleList.add(areasStyle);
                AreasStyle areasStyle1 = setRepeatSpreadColor(value[0], value[1], BACK_COLOR);
                areasStyleList.add(areasStyle1);
            }
        }
    }

    /**
     * 判断成员是否为叶子节点
     */
    private boolean validateMemberIsLeaf(Map<String, CellDimMember> map) {
        // Null members are dropped. The AND over the rest starts from TRUE, so a row with no
        // members counts as leaf.
        List<CellDimMember> list = new ArrayList<>(16);
        Set<Map.Entry<String, CellDimMember>> entries = map.entrySet();
        for (Map.Entry<String, CellDimMember> entity : entries) {
            CellDimMember value = entity.getValue();
            if (value != null) {
                list.add(value);
            }

        }
        return list.stream().map(CellDimMember::isIsleaf).reduce(Boolean.TRUE,(a,b)->a && b);
    }


    void joinerRepeatHandler() {
        // Copies the pairs from strSet into joinerRepeat, which stays empty until this is called.
        strSet.forEach(joinerRepeat::add);
    }


    /**
     * 重复时指定单元格背景颜色
     *
     * @param row
     * @param col
     * @param color 背景颜色
     */
    private AreasStyle setRepeatSpreadColor(int row, int col, String color) {
        // Builds a style for one cell (1 row by 1 column) at row and col, setting only its
        // background colour.
        AreasStyle areasStyle = new AreasStyle();
        CellArea cellArea = new CellArea(row, col, 1, 1);
        areasStyle.setRange(Collections.singletonList(cellArea));
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        areasStyle.setStyle(cellStyleInfo);
        cellStyleInfo.setBkc(color);
        return areasStyle;
    }

    /**
     * The package-private constructor creates fresh joiners and a fresh style list, so each built
     * validator starts empty. loadNumberSet and refreshedRows stay empty sets if their setters are
     * not called.
     */
    public static class Builder {
        private FixReportProcessValidate validate;

        Builder(IFormView iFormView, List<BGCell> cells) {
            validate = new FixReportProcessValidate();
            validate.joinerGroup = new StringJoiner(SPLIT_01);
            validate.joinerRepeat = new StringJoiner(SPLIT_01);
            validate.areasStyleList = new ArrayList<>(16);
            validate.iFormView = iFormView;
            validate.cells = cells;
        }

        Builder multiAreaManager(MultiAreaManager multiAreaManager) {
            validate.multiAreaManager = multiAreaManager;
            return this;
        }

        Builder loadNumberSet(Set<String> loadNumberSet){
            validate.loadNumberSet = loadNumberSet;
            return this;
        }

        Builder refreshedRows(Set<Integer> refreshedRows){
            validate.refreshedRows = refreshedRows;
            return this;
        }


        public FixReportProcessValidate build() {
            return validate;
        }

    }

    private IFormView getView() {
        return iFormView;
    }

}
