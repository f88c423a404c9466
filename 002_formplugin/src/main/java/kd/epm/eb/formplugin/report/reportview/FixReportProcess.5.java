package kd.epm.eb.formplugin.report.reportview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

//固定报表
public class  FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener,ITemplateModelSupport {

    public  boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
        String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
        BigDecimal unit=null;
        // The unit is 10 to the power of dataunit; for example, "4" gives 10000, so an entered 1.5
        // is stored as 15000. An empty value or "0" leaves the unit null, which means no scaling.
        // A non-numeric value makes parseInt throw, and a negative value makes BigDecimal.pow
        // throw.
        if(kd.bos.util.StringUtils.isNotEmpty(dataunit)&&!"0".equals(dataunit)){
            unit=BigDecimal.TEN.pow(Integer.parseInt(dataunit));
        }

        List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
        // For each area start, this maps the key "rowOffset:rowEndOffset" to the position of that
        // float info in the area's list, for example "2:5" maps to 0. Float cells carry this key
        // as "floatIndex" and are resolved through it. If two float infos share a key, the later
        // position wins.
        HashMap<String, Map<String,Integer>> floatMap = new HashMap<>(16);
        for (int i = 0; i < areaRanges.size(); i++) {
            IMultiAreaSetting iMultiAreaSetting = areaRanges.get(i);
            Map<String, Integer> temp = new HashMap<>(16);
            for (int j = 0; j < iMultiAreaSetting.getFloatInfos().size(); j++) {
                MultiAreaSetting.FloatInfo floatInfo = iMultiAreaSetting.getFloatInfos().get(j);
                temp.put(floatInfo.getRow_offset()+":"+floatInfo.getRowEnd_offset(),j);
            }

            floatMap.put(iMultiAreaSetting.getAreaRangeStart(), temp);
        }
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = this.getModelCacheHelper().getDimensionList(datasetId);
        List<String> dimNumbers = dimensions.stream().map(e -> e.getNumber()).collect(Collectors.toList());
        List<BGCell> datas = new LinkedList<>();
        List<BGCell> toResetDatas = new LinkedList<>();
        FixReportProcessValidate.Builder processValidateBulder = new FixReportProcessValidate.Builder(getView(), datas);

        List<FloatRows> floatRowsList=new ArrayList<>(16);
        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
            List<BGCell> tempCells = new LinkedList<>();
            Map<String, Integer> indexMap = floatMap.get(multiAreaManager.getAreaIndex());
            ISheet sheet = multiAreaManager.getData().getDataSheet();
            int floatOnWhere = multiAreaManager.getFloatonWhere();
            Set<String> toDeleteRowCols = multiAreaManager.getToDeleteData();
            Set<String> updatedData = multiAreaManager.getUpdatedData();

            int realMaxRows=sheet.getRealMaxRows();
            int realMaxCols=sheet.getRealMaxCols();
            // Deleted cells may lie beyond the sheet's current real extent, for example after
            // trailing rows were removed. Widening the scan bounds to every "row&col" in the
            // delete set makes sure those cells are still visited and written.
            if (toDeleteRowCols != null ) {
                for (String rcs : toDeleteRowCols) {
                    String rc[] = rcs.split("&");
                    int dRow = Integer.parseInt(rc[0]);
                    int dCol = Integer.parseInt(rc[1]);
                    if (dRow > realMaxRows) realMaxRows = dRow;
                    if (dCol > realMaxCols) realMaxCols = dCol;
                }
            }
            // This is declared outside the row loop, so a float cell without a "floatIndex" user
            // object keeps the index found on an earlier row.
            Integer floatIndex=null;
            for (int row = sheet.getValueAreaRowStart(); row <= realMaxRows; row++) {

                Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
                if (rowdims == null || rowdims.size() == 0) {
                    continue;
                }
                Map<String, String> updatedDimMembers=new HashMap<>(16);
                Map<String, String> loadedDimMembers=new LinkedHashMap<>(16);
                String dimNumber=null;
                if(floatOnWhere==0){
                    List<ECell> rowCells = multiAreaManager.getData().getDataSheet().getRow(row);
                    List<String> tempMember=new ArrayList<>(16);
                    List<String> tempDim=new ArrayList<>(16);
                    boolean isFloatRow=false;
                    for (ECell rowCell : rowCells) {
                        if (rowCell.isFloatCell()){
                            if(rowCell.getUserObject("floatIndex")!=null){
                                floatIndex = indexMap.get(rowCell.getUserObject("floatIndex"));
                            }
                            isFloatRow=true;
                            Object numberLoaded = rowCell.getUserObject("numberLoaded");
                            if (numberLoaded != null&&(dimNumber=(String) rowCell.getUserObject("dimNumber"))!=null) {
                                loadedDimMembers.put(dimNumber, (String) numberLoaded);
                                if(updatedData.contains(String.valueOf(row))){
                                    if (!numberLoaded.equals((String) rowCell.getUserObject("number"))) {
                                        updatedDimMembers.put(dimNumber, (String) numberLoaded);
                                    }
                                }
                            }
                            if((String) rowCell.getUserObject("number")!=null){
                                tempMember.add((String) rowCell.getUserObject("number"));
                                if(StringUtils.isNotEmpty(dimNumber)){
                                    tempDim.add(dimNumber);
                                }
                            }
                        }
                    }
                    // Rows are grouped by area index and float index. Each floated row adds one
                    // entry holding the member numbers in cell order, and the first row of a group
                    // also supplies the group's dimension list.
                    if(tempMember.size()>0&&isFloatRow){
                        boolean isinclude=false;
                        for (FloatRows floatRows : floatRowsList) {
                            if(floatRows.getSeq()==floatIndex&&floatRows.getNumber().equals(multiAreaManager.getAreaIndex())){
                                FloatRows.FloatRow floatRow=new FloatRows.FloatRow();
                                floatRow.setColItems(tempMember);
                                floatRows.getFloatRows().add(floatRow);
                                isinclude=true;
                                break;
                            }
                        }
                        if(!isinclude){
                            FloatRows floatRows = new FloatRows(multiAreaManager.getAreaIndex(), floatIndex, tempDim);
                            FloatRows.FloatRow floatRow=new FloatRows.FloatRow();
                            floatRow.setColItems(tempMember);
                            List<FloatRows.FloatRow> floatRows1 = floatRows.getFloatRows();
                            if(floatRows1==null){
                                floatRows1 = new ArrayList<>(16);
                                floatRows1.add(floatRow);
                                floatRows.setFloatRows(floatRows1);
                            }else {
                                floatRows.getFloatRows().add(floatRow);
                            }
                            floatRowsList.add(floatRows);
                        }
                    }
                }
                for (int col = sheet.getValueAreaColStart(); col <= realMaxCols; col++) {

                    Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
                    if (coldims == null || coldims.size() == 0) {
                        continue;
                    }
                    ECell cell = sheet.getECellNotAdd(row, col);
                    // Deleted cells are kept even when empty, so that the save clears their stored
                    // values. Cells that are not deleted and have no value are skipped below.
                    boolean isdelete = multiAreaManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);
                    if (!isdelete &&(cell == null||cell.getValue()==null)) {//真正为空的单元格
                        continue;
                    }
                    if(TemplateHelper.checkPropertyCell(cell)){
                        continue;
                    }
                    BGCell data = new BGCell(new HashMap<>(pageViewMemberMap));
                    String metricdatedype = null;
                    // Area-level page dimensions are applied after the sheet-level ones and
                    // override them for the same key. A metric member on a row or column then
                    // overrides the data type taken from here.
                    for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
                        if("Metric".equals(pageviewdim.getKey())){
                            metricdatedype = getModelCacheHelper().getMember(pageviewdim.getKey(), pageviewdim.getValue().getNumber()).getDatatype();
                        }
                        data.getMemberMap().put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
                    }

                    for (Map.Entry<String, PageViewDimMember> areapageviewdim : multiAreaManager.getAreaPageViewDims().entrySet()) {
                        if("Metric".equals(areapageviewdim.getKey())){
                            metricdatedype = getModelCacheHelper().getMember(areapageviewdim.getKey(), areapageviewdim.getValue().getNumber()).getDatatype();
                        }
                        data.getMemberMap().put(areapageviewdim.getKey(), areapageviewdim.getValue().getNumber());
                    }

                    boolean isleaf = true;
                    boolean needContinue = false;//加载的维度，可能会删除，不能用
                    String memNumber=null;
                    for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
                        CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                        if (cellDimMember == null) {
                            // The empty branch is intended, because memNumber is assigned inside
                            // the condition. A row dimension without a current member is accepted
                            // only for a deleted cell whose row still remembers the member it was
                            // loaded with. Otherwise the cell cannot be addressed and is skipped.
                            if(isdelete&&(memNumber=loadedDimMembers.get(stringCellDimMemberEntry.getKey()))!=null){

                            }else {
                                needContinue = true;
                                break;
                            }
                        }else {
                            memNumber=cellDimMember.getDimMemberNumber();
                        }
                        // A non-leaf member on either axis excludes the cell, so values are
                        // written only at leaf coordinates.
                        if (cellDimMember != null && !cellDimMember.isIsleaf()) {
                            isleaf = false;
                            break;
                        }
                        if(cellDimMember instanceof MetricCellDimMember ) {
                            metricdatedype = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
                        }
                        data.getMemberMap().put(stringCellDimMemberEntry.getKey(), memNumber);
                    }
                    if(needContinue) continue;

                    for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
                        CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                        // Column dimensions have no loaded-member fallback: a missing member skips
                        // the cell, even for a deleted cell.
                        if (cellDimMember == null) {
                            needContinue = true;
                            break;
                        }
                        if (!cellDimMember.isIsleaf()) {
                            isleaf = false;
                            break;
                        }
                        if(cellDimMember instanceof MetricCellDimMember ) {
                            metricdatedype = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
                        }
                        data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                    }
                    if (needContinue) continue;
                    if (!isleaf) continue;
                    Object value = cell!=null?cell.getValue():null;
                    // Only BigDecimal values whose effective metric has the currency data type are
                    // scaled. Other metric types are stored as entered.
                    if (value instanceof BigDecimal && kd.bos.util.StringUtils.isNotEmpty(dataunit)&&MetricDataTypeEnum.CURRENCY.getIndex().equals(metricdatedype)&&!"0".equals(dataunit)) {
                        if(unit!=null){
                            value=((BigDecimal) value).multiply(unit);
                        }
                    }
                    data.setValue(value);
                    if(cell != null){
                        data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
                    }
                    datas.add(data);
                    tempCells.add(data);

                    if (updatedDimMembers.size() > 0) {
                        // This copies the cell's coordinates but swaps in the members the row was
                        // loaded with, so the old member combination is also sent in the save. No
                        // value is set on it here.
                        BGCell toResetData = new BGCell(new HashMap<>(data.getMemberMap()));
                        updatedDimMembers.forEach((k, v) -> toResetData.getMemberMap().put(k, v));
                        toResetDatas.add(toResetData);
                    }
                }
                if (loadedDimMembers.size() > 0) {
                    Collection<String> values = loadedDimMembers.values();
                    StringJoiner joiner=new StringJoiner("#");
                    values.forEach(joiner::add);
                }
            }
                // Validation runs per area only for areas with floatOnWhere 0, and only when the
                // page cache flag is exactly "true".
                if(0 == floatOnWhere && "true".equals(getView().getPageCache().get("isFromItemClickSave"))){
                    FixReportProcessValidate processValidate = processValidateBulder.multiAreaManager(multiAreaManager)
                    .refreshedRows(this.getRefreshedRows())
                    .build();
                    processValidate.validate();
                }
            // The changed flag is cleared for every area before the save result is known.
            multiAreaManager.getData().getDataSheet().setIsdatachanged(false);
        }
        FixReportProcessValidate validate = processValidateBulder.build();
        validate.joinerRepeatHandler();
        boolean bol = validate.isFromItemClickSave();
        // The float member layout is cached before the early return, so it is refreshed even when
        // nothing is saved.
        getPageCache().put("floatMembers",SerializationUtils.serializeToBase64(floatRowsList));
        // When the validator reports false, the method returns before float info or any cell
        // reaches storage.
        if(!bol){
            return bol;
        }else {
            saveFloatInfo(floatRowsList);
        }

            if(toResetDatas.size()>0){
                Map<String, List<BGCell>> dataMap = datas.stream().collect(Collectors.groupingBy(e -> e.getKey(dimNumbers)));
                // A reset cell is dropped when another cell in this save already writes the same
                // key, so the value entered on screen wins. For example, if one floated row moved
                // from member A to B while another row now holds A, the cell for A keeps its
                // entered value instead of being reset.
                toResetDatas.removeIf(e -> dataMap.containsKey(e.getKey(dimNumbers)));
                datas.addAll(toResetDatas);
            }

            if (!datas.isEmpty())
            saveToOlap(datas);

            return true;//保存成功


    }

    private void saveFloatInfo(List<FloatRows> floatRowsList) {
        Long taskProId = getCurrentReportId();
        String pageMembersKey = getPageMembersKey();

        // There is one stored record per report and page-member key. An existing record keeps its
        // creator and creation date, and only modifier, date, float info and key are rewritten.
        QFilter filter=new QFilter("reportid","=",taskProId);
        filter.and(new QFilter("memberkey", "like", pageMembersKey));
        DynamicObject dynamicObject;
        boolean exists = QueryServiceHelper.exists("eb_reportfloatmember", filter.toArray());
        if(exists){
            dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportfloatmember", "id,creater,createdate,reportid,modifier,modifydate,floatmemberinfo,memberkey", filter.toArray());
        }else {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_reportfloatmember");
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modelid", getTemplateModel().getModelId());
            dynamicObject.set("reportid", taskProId);
        }


        distinctFloatMember(floatRowsList);
        // History ordering is merged only when the flag is exactly "false"; a missing flag skips
        // it.
        if("false".equals(getPageCache().get("isFromItemClickSave"))){
            importHandleHistorySortInfo(floatRowsList);
        }


        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        dynamicObject.set("floatmemberinfo", SerializationUtils.serializeToBase64(floatRowsList));
        dynamicObject.set("memberkey", pageMembersKey);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 去重
     * @param floatRowsList
     */
    private void distinctFloatMember(List<FloatRows> floatRowsList) {
        // When a float row equals a later one, the earlier copy is removed and the same index is
        // checked again. Only the last occurrence survives, so [A,B,A] becomes [B,A]. This relies
        // on FloatRow.equals.
        if(CollectionUtils.isNotEmpty(floatRowsList)) {
            for (FloatRows floatinfo : floatRowsList) {
                List<FloatRows.FloatRow> floatRows = floatinfo.getFloatRows();
                for (int i = 0; i < floatRows.size(); i++) {
                    for (int j = i + 1; j < floatRows.size(); j++) {
                        if (floatRows.get(i).equals(floatRows.get(j))) {
                            floatRows.remove(i);
                            i--;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Within each group that equals a stored history group, the rows known from history stay in
     * front in their stored order, and the rows that are only new follow. For example, history
     * [A,B,C] and import [C,D] give [A,B,C,D]. The history list is modified in place as well.
     */
    private void importHandleHistorySortInfo(List<FloatRows> floatRows) {
        List<FloatRows> floatMemberInfo = getFloatMemberInfo();
        if(CollectionUtils.isEmpty(floatMemberInfo)){
            return;
        }
        for (FloatRows historyRow : floatMemberInfo) {
            for (FloatRows floatRow : floatRows) {
                if(historyRow.equals(floatRow)){
                    List<FloatRows.FloatRow> importFloatRow = floatRow.getFloatRows();
                    List<FloatRows.FloatRow> historyFloatRow = historyRow.getFloatRows();
                    historyFloatRow.removeAll(importFloatRow);
                    importFloatRow.addAll(0,historyFloatRow);
                }
            }

        }

    }

    protected void saveToOlap(List<BGCell> datas) {
        BgTemplate templateBaseInfo =getTemplateBaseInfo();
        // Nothing is written or logged when there is no template or no data.
        if (templateBaseInfo == null || datas == null || datas.isEmpty()) {
            return;
        }
        Long modelId = templateBaseInfo.getModelID();
        Long datasetId = templateBaseInfo.getDatasetID();
        Long currentOrgId = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = templateBaseInfo.getId();

        if(this.logCacheEnabled()){
            this.getPageCache().put("saveDatas", Arrays.toString(datas.toArray()));
        }
        putInSaveDataContext();
        // Pending deletions are cleared only after reportSave returns, so if it throws, they
        // remain for the next save.
        OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId, templateId, currentOrgId, getSpreadManager().getAlldimensionWithMembers()), new SaveRequest(modelId, datasetId, datas));
        //清除删除数据
        getSpreadManager().getMultiAreaManager().forEach(area -> area.getToDeleteData().clear());

        cacheSpreadManager();
        BgTemplate bgTemplate = getTemplateBaseInfo();
        writeLog(ResManager.loadKDString("报表保存", "FixReportProcess_4", "epm-eb-formplugin"), ResManager.loadResFormat("报表%1保存成功", "FixReportProcess_5", "epm-eb-formplugin", bgTemplate == null ? "" : bgTemplate.getName()));
        CacheServiceHelper.clearFloatDataByCache();
    }


    /**
     * 根据Cell获取维度数据：行、列、页面筛选条件
     *
     * @param point  单元格坐标
     * @return 维度数据
     */
    public Map<String, String> getAllDimMembNumByCell(Point point) {
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(point.y, point.x);//获取当前区域信息
        Map<String, String> dimNums = new HashMap<>(16);
        if (areaInfo == null) {
            return dimNums;
        }
        int realRowIndex = areaInfo.getRow_start();
        int readColIndex = areaInfo.getCol_start();
        MultiAreaManager.ValueArea rangeIndexs = areaInfo.getMultiAreaManager().getValueAreaStart();
        // Points before the data start of the area give an empty map. Row and column members are
        // then looked up by offsets relative to the area start.
        if (point.x < rangeIndexs.getData_col_start() || point.y < rangeIndexs.getData_row_start()) {
            return dimNums;
        }
        CellDimMember cellDimMember = null;

        Map<String, CellDimMember> colPartMembs = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(point.x - readColIndex);
        // A partition dimension without a member on this cell is still present in the result,
        // mapped to null.
        for (String dimNum : areaInfo.getMultiAreaManager().getColpartitionDims()) {
            if (colPartMembs == null) {
                continue;
            }
            cellDimMember = colPartMembs.get(dimNum);
            if (cellDimMember != null) {
                dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
            } else {
                dimNums.put(dimNum, null);
            }
        }
        Map<String, CellDimMember> rowPartMembs = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(point.y - realRowIndex);
        for (String dimNum : areaInfo.getMultiAreaManager().getRowpartitionDims()) {
            if (rowPartMembs == null) {
                continue;
            }
            cellDimMember = rowPartMembs.get(dimNum);
            if (cellDimMember != null) {
                dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
            } else {
                dimNums.put(dimNum, null);
            }
        }
        for (Map.Entry<String, PageViewDimMember> pvMemb : getSpreadManager().getPageViewDims().entrySet()) {
            dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
        }

        // Area page dimensions are put last, so they override sheet page dimensions and any row or
        // column entry with the same key.
        for (Map.Entry<String, PageViewDimMember> areaHideDimMemb : areaInfo.getMultiAreaManager().getAreaPageViewDims().entrySet()) {
            dimNums.put(areaHideDimMemb.getKey(), areaHideDimMemb.getValue().getNumber());
        }

        return dimNums;
    }


}
