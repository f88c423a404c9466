/*
 * Exports reconciliation check reports into an .xlsx workbook, with one sheet per report, and
 * hands the file to the client as a download. The two public entry points load the reports either
 * by report ids or by report-process ids and reject an empty result. Both then call exportData,
 * which fetches the model cache, template names and range strings once and shares them across
 * every sheet. Each sheet holds a block of base-info rows, a blank row, a header row, and then
 * data rows in tree order: item, formula, factor. The header step assigns dimension columns into a
 * map that the data rows reuse, so the header must be written before any data row.
 */
package kd.epm.eb.formplugin.examine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRow;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * @description：勾稽检查报告导出excel插件
 */
public  class ExamineCheckReportExportPlugin {

    /**
     * Instance field initializers run before the constructor body, so headers already exists here
     * even though its declaration appears below. The insertion order of the LinkedHashMap fixes
     * the five leading columns at 0 to 4, and this must match the cell order used in
     * createEntryRow.
     */
    public ExamineCheckReportExportPlugin() {
        headers.put("examine_or_checkproject",ResManager.loadKDString("勾稽关系/检查项目", "", "epm-eb-formplugin", new Object[0]));
        headers.put("check_result",ResManager.loadKDString("检查结果", "", "epm-eb-formplugin", new Object[0]));
        headers.put("leftresult",ResManager.loadKDString("左式值", "", "epm-eb-formplugin", new Object[0]));
        headers.put("rightresult",ResManager.loadKDString("右式值", "", "epm-eb-formplugin", new Object[0]));
        headers.put("diffbalance",ResManager.loadKDString("差额", "", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * The one shared instance is built when the class loads. Because headers is filled only in the
     * constructor, later exports only read it.
     */
    private static final ExamineCheckReportExportPlugin INSTANCE = new ExamineCheckReportExportPlugin();
    /**
     * Only the values and their iteration order are used, to label the header row. The keys are
     * not read by the export.
     */
    private final Map<String, String> headers =  new LinkedHashMap<>();

    public static ExamineCheckReportExportPlugin getInstance(){
        return INSTANCE;
    }

    /**
     * 导出方法之一 通过checkReportIds
     * @param view
     * @param checkReportIds
     * @param modelId
     */
    public  void exportDataByReportIds(IFormView view, List<Long> checkReportIds,Long modelId){
        List<ExamineCheckReport> examineCheckReports = ExamineCheckReportServiceImpl.getInstance().queryCheckReport(checkReportIds);
        // A null or empty query result stops the export with a business error before any workbook
        // is created.
        if(CollectionUtils.isEmpty(examineCheckReports)){
            throw new KDBizException(ResManager.loadKDString("当前勾稽报告不存在，可能已被删除，请关闭页面重新打开。", "ExamineCheckReportExportPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        exportData(view,modelId,examineCheckReports);
    }

    /**
     * 导出方法之一 通过reportProcessIds
     * @param view
     * @param reportProcessIds
     * @param modelId
     */
    public  void exportDataByReportProcess(IFormView view, List<Long> reportProcessIds,Long modelId){
        //根据ReportProcess查询对应的勾稽报告列表
        List<ExamineCheckReport> examineCheckReports = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessList(reportProcessIds);
        // This is the same guard as in exportDataByReportIds, applied to reports found through
        // their report processes.
        if(CollectionUtils.isEmpty(examineCheckReports)){
            throw new KDBizException(ResManager.loadKDString("当前勾稽报告不存在，可能已被删除，请关闭页面重新打开。", "ExamineCheckReportExportPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        exportData(view,modelId,examineCheckReports);
    }

    /**
     * Every report goes into one workbook. The model cache, the template-name map and the range
     * map are each obtained once and passed to every sheet, so the range strings cost one query no
     * matter how many reports there are.
     */
    private  void exportData(IFormView view, Long modelId,List<ExamineCheckReport> examineCheckReports){


        //获取缓存
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        //    获取该体系下的所有模板信息
        Map<Long, String> templateNameMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(modelId);
        //报表范围缓存
        Map<Long, String> dimRangeStrMap = getDimRangeStr(examineCheckReports);
        //创建excel工作簿
        XSSFWorkbook  excelBook = new XSSFWorkbook();
        //循环每一个勾稽报告,创建Sheet页
        for (ExamineCheckReport examineCheckReport : examineCheckReports) {
            // Each report becomes its own sheet. Sheet names come from report numbers, and POI
            // rejects a name that already exists in the workbook, so two reports sharing a number
            // cannot both be exported.
            createSingleSheet(excelBook,examineCheckReport,orCreate,templateNameMap,dimRangeStrMap);  //初始化sheet
        }
        //写入文件
        try {
            // The file name gets its .xlsx suffix inside writeFile. The download action is sent
            // only when a non-empty URL comes back.
            String url = writeFile(excelBook, ResManager.loadKDString("勾稽检查报告", "", "epm-eb-formplugin", new Object[0]));
            if(StringUtils.isNotEmpty(url)){
                view.getService(IClientViewProxy.class).addAction("download",url);
            }
        } catch (IOException ex) {
            // Serialization failures are rethrown unchecked as a system error, with the
            // IOException as the cause.
            throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
        }
    }

    /**
     * 创建单个sheet
     * @param excelBook
     * @param examineCheckReport
     * @param orCreate
     * @param templateNameMap
     * @param dimRangeStrMap
     */
    private  void createSingleSheet(XSSFWorkbook excelBook, ExamineCheckReport examineCheckReport, IModelCacheHelper orCreate , Map<Long, String> templateNameMap,Map<Long, String> dimRangeStrMap){

        //设置sheet页的名字为勾稽报告的编码，编码为空时使用reportProcessId
        String sheetName = StringUtils.isNotEmpty(examineCheckReport.getNumber()) ? examineCheckReport.getNumber() : String.valueOf(examineCheckReport.getReportProcessId());
        // The name is the report number, or the report-process id when the number is empty.
        XSSFSheet billSheet = excelBook.createSheet(sheetName);
        // The default width of 20 characters applies to every column, including the dimension
        // columns added later.
        billSheet.setDefaultColumnWidth(20);
        //填充基础信息 返回entry的起始行
        Integer rowIndex = fillBaseInfo(examineCheckReport,billSheet,orCreate,templateNameMap,dimRangeStrMap);
        //填充entry信息
        fillEntryEntityInfo(examineCheckReport,billSheet,orCreate,rowIndex);
    }

    /**
     * The header row is written at rowIndex, and data starts on the next row. The post-increment
     * passes the original value and then advances the local copy.
     */
    private void  fillEntryEntityInfo(ExamineCheckReport examineCheckReport, XSSFSheet billSheet,IModelCacheHelper orCreate,Integer rowIndex){
        //填充表格头部行
        //填充表头 并返回勾稽项目存在的维度
        Map<String, Integer> dimColIndex = fillEntryEntityHeaderInfo(examineCheckReport, billSheet, orCreate,rowIndex++);
        //填充表格数据
        fillEntryEntityDataInfo(examineCheckReport,billSheet,orCreate,rowIndex,dimColIndex);
    }

    /**
     * 填充entry的row
     * @param curExamineCheckReport
     * @param billSheet
     * @param orCreate
     * @param rowIndex
     * @param dimColIndex
     */
    private void fillEntryEntityDataInfo(ExamineCheckReport curExamineCheckReport, XSSFSheet billSheet,IModelCacheHelper orCreate,Integer rowIndex,Map<String, Integer> dimColIndex) {

        // Reports with no result groups keep only their header row.
        List<ExamineCheckResultForExamine> examineCheckResultForExamineList = curExamineCheckReport.getExamineCheckResultForExamineList();
        if(CollectionUtils.isEmpty(examineCheckResultForExamineList)){
            return;
        }

        //遍历curExamineCheckResultRow
        for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckResultForExamineList) {
            //每个分组对应判断标识（是否所有维度）和同一次迭代各个勾稽项目结果list
            Map<String, String> sameMembers = examineCheckResultForExamine.getSameMembers() != null ? examineCheckResultForExamine.getSameMembers() : new HashMap<>(16);
            List<ExamineCheckResultItem> examineCheckResultItemList = examineCheckResultForExamine.getExamineCheckResultItemList();
            List<String> diffDimensions = examineCheckResultForExamine.getDiffDimensions();

            // With an empty fallback map, a lookup by member key returns null, and the item row is
            // then not filtered by used dimensions.
            Map<String, Set<String>> memberKeyUsedDimMap = examineCheckResultForExamine.getMemberKeyUsedDimMap()!=null ? examineCheckResultForExamine.getMemberKeyUsedDimMap() : new HashMap<>(0);

            // Groups without items add no rows, but the header step has already given their
            // dimensions columns.
            if(examineCheckResultItemList.isEmpty()){
                continue;
            }

            //循环分组对应的examineCheckResultItem 即对应的每行勾稽项目结果组成的结果
            for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList) {
                //填入勾稽行信息 ExamineCheckResultRow：定义勾稽关系与勾稽项目的layout结构为主单，不存在勾稽计算的公式行
                ExamineCheckResultRow mainRow = examineCheckResultItem.getMainRow();
                List<ExamineCheckResultRow> childRows = examineCheckResultItem.getChildRows();
                // The member map built from the group and this item's iteration members is
                // computed once and inherited by the item's formula and factor rows. Rows are
                // written depth-first: the item, then each formula followed by its factors. An
                // item with 2 formulas of 3 factors each fills 1 + 2 × (1 + 3) = 9 consecutive
                // rows.
                List<String> itrMemberList = examineCheckResultItem.getItrMemberList();

                //获取同次迭代的维度成员关系Map
                Map<String, String> examineRowMemberInfo = getRowDimMemberInfo(sameMembers, diffDimensions, itrMemberList,memberKeyUsedDimMap.get(mainRow.getMemberKey()));
                //创建行数据
                createEntryRow(orCreate, billSheet, rowIndex++, mainRow, examineRowMemberInfo, dimColIndex, "examine", memberKeyUsedDimMap);

                //检查迭代公式
                if(CollectionUtils.isNotEmpty(childRows)){
                    //childRows一条勾稽公式构成的list
                    for (ExamineCheckResultRow childRow : childRows) {
                        //生成勾稽子行
                        createEntryRow(orCreate, billSheet, rowIndex++, childRow, examineRowMemberInfo, dimColIndex, "formula", memberKeyUsedDimMap);
                        //For循环 根据每个公式行生成勾稽因子行
                        List<ExamineCheckResultRow> factorRows = childRow.getChildRows();
                        // A formula with no factor rows is followed directly by the next formula
                        // or item.
                        if(CollectionUtils.isNotEmpty(factorRows)){
                            //factorRows一个勾稽公式下对应的因子list
                            for (ExamineCheckResultRow factorRow : factorRows) {
                                createEntryRow(orCreate,billSheet,rowIndex++,factorRow,examineRowMemberInfo,dimColIndex,"factor",memberKeyUsedDimMap);
                            }
                        }

                    }
                    int lastRowIndex = rowIndex - 1;

                }
            }
        }
    }

    /**
     * 区别于前台的差异 后台是示例和同样维度需要分开传
     * 获取行上维度成员关系
     * @param sameMembers
     * @param diffDimensions
     * @param itrMemberList
     * @param memberKeyUsedDim
     * @return
     */
    @NotNull
    private Map<String, String> getRowDimMemberInfo(Map<String, String> sameMembers, List<String> diffDimensions, List<String> itrMemberList, Set<String> memberKeyUsedDim) {
        //填充当前行行索引对应的维度成员关系
        Map<String,String> dimMemberInfo = new HashMap<>(16);

        //对每次迭代来说 维度成员相同的部分传入map dimensions表示维度顺序
        //如果迭代的相同维度成员为0 则保持和entityInfo一致 如果不为0 则添加相同维度成员
        if(sameMembers != null){
            // The result starts as a copy of the shared members, so filtering below never changes
            // the group's own map.
            dimMemberInfo.putAll(sameMembers);
        }

        // When the item declares the dimensions it uses, shared members on other dimensions are
        // dropped. A null or empty set keeps them all.
        if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(memberKeyUsedDim)){
            //移除sameMember中不存在memberKeyUsedDim中的key
            dimMemberInfo.keySet().removeIf(e -> !memberKeyUsedDim.contains(e));
        }

        //如果迭代的维度成员结果是数字表示迭代全是相同维度成员 不存在差异维度 也不需要处理
        //再次迭代由于相同维度成员已经排除 可以将迭代维度成员结果完整的传入即可
        if(CollectionUtils.isNotEmpty(diffDimensions)){

            // Differing dimensions are matched to iteration members by position. They are added
            // after the filter, so they are never removed by it.
            for(int j=0;j<diffDimensions.size();j++){
                //这里进行一次判空 维度取不到成员时跳过
                if(itrMemberList!=null && itrMemberList.size()>j){
                    // Example: shared {Entity:E1, Account:A1}, used {Entity}, differing [Version,
                    // DataType], iteration members [V1]. The result is {Entity:E1, Version:V1},
                    // and DataType is skipped because the list is shorter.
                    dimMemberInfo.put(diffDimensions.get(j),itrMemberList.get(j));
                }
            }
        }
        // The map is keyed by dimension number with member numbers as values, which is the shape
        // fillDimColMemberInfo resolves against the cache.
        return dimMemberInfo;
    }

    /**
     * 创建单行树形信息
     * @param orCreate
     * @param billSheet
     * @param rowIndex
     * @param examineCheckResultRow
     * @param examineRowMemberInfo
     * @param dimColIndex
     * @param type
     */
    private  void  createEntryRow(IModelCacheHelper orCreate, XSSFSheet billSheet, Integer rowIndex,
                                  ExamineCheckResultRow examineCheckResultRow,Map<String, String> examineRowMemberInfo,
                                  Map<String, Integer> dimColIndex,String type,Map<String, Set<String>> memberKeyUsedDimMap){
        // The five fixed cells are created in the same order as the header labels: name, result,
        // left value, right value and difference.
        XSSFRow dataRow = billSheet.createRow(rowIndex);
        int cellIndex = 0;
        //填写基础数据
        XSSFCell nameCell = dataRow.createCell(cellIndex++);
        XSSFCell resultCell = dataRow.createCell(cellIndex++);
        XSSFCell leftFormulaCell = dataRow.createCell(cellIndex++);
        XSSFCell rightFormulaCell = dataRow.createCell(cellIndex++);
        XSSFCell diffCell = dataRow.createCell(cellIndex);
        String name = examineCheckResultRow.getName();
        // The leading tab plus one space for formulas or four spaces for factors indents the name
        // to show tree depth, while item rows stay flush.
        if ("formula".equals(type)) {
            nameCell.setCellValue("\t "+name);
        }else if("factor".equals(type)){
            nameCell.setCellValue("\t    "+name);
        }else{
            nameCell.setCellValue(name);
        }
        // 勾稽检查结果列
        if(examineCheckResultRow.getCheckResult()!=null){
            // When there is no check result, the result cell is left empty. Otherwise it holds the
            // localized description.
            resultCell.setCellValue(examineCheckResultRow.getCheckResult().getDescription().loadKDString());
        }

        leftFormulaCell.setCellValue(examineCheckResultRow.getLeftValue());
        rightFormulaCell.setCellValue(examineCheckResultRow.getRightValue());
        diffCell.setCellValue(examineCheckResultRow.getDifference());

        //填写维度信息
        if("examine".equals(type)){
            //勾稽项目的维度信息
            fillDimColMemberInfo(orCreate,dataRow,examineRowMemberInfo,dimColIndex);
        }else{
            //勾稽项目下级因子/公式的维度信息
            Map<String, String> dimMemberInfo = new HashMap<>(16);
            // A formula or factor row gets dimension cells only when it carries its own differing
            // members. Otherwise the map stays empty and no dimension cell is written.
            Map<String, String> diffMembers = examineCheckResultRow.getDiffMembers();
            if(diffMembers != null){

                dimMemberInfo.putAll(examineRowMemberInfo);
                // The row's own members are applied last, so they override the inherited value for
                // the same dimension. For example, inherited {Entity:E1, Version:V1} plus own
                // {Version:V2} gives {Entity:E1, Version:V2}.
                dimMemberInfo.putAll(diffMembers);

                String memberKey = examineCheckResultRow.getMemberKey();
                // Unlike the item row, filtering here runs after the row's own members are merged,
                // so those members are also dropped when their dimension is not in the used set.
                if (memberKey != null && memberKeyUsedDimMap.containsKey(memberKey)) {
                    //移除sameMember中不存在memberKeyUsedDim中的key
                    Set<String> usedDims = memberKeyUsedDimMap.get(memberKey);
                    if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(usedDims)){
                        dimMemberInfo.keySet().removeIf(e -> !usedDims.contains(e));
                    }
                }
            }

            fillDimColMemberInfo(orCreate,dataRow,dimMemberInfo,dimColIndex);
        }

    }

    private   void  fillDimColMemberInfo(IModelCacheHelper orCreate,XSSFRow dataRow,Map<String, String> dimInfo,Map<String, Integer> dimColIndex){
        // A null or empty map leaves every dimension cell of the row absent.
        if(dimInfo==null || dimInfo.size() == 0){
            return;
        }
        for (Map.Entry<String, String> entry : dimInfo.entrySet()) {
            String dimNumber = entry.getKey();

            //从维度->XX列
            Integer colIndex = dimColIndex.get(dimNumber);
            // Dimensions that got no column in the header row are skipped.
            if(colIndex != null){
                //获取对应成员信息
                Member member = orCreate.getMember(dimNumber, entry.getValue());
                // Member numbers that the model cache cannot resolve leave the cell absent instead
                // of writing the raw number.
                if(member != null){
                    //行设置数据信息
                    XSSFCell cell = dataRow.createCell(colIndex);
                    cell.setCellValue(member.getName());
                }

            }

        }

    }

    private   Map<String, Integer> fillEntryEntityHeaderInfo(ExamineCheckReport examineCheckReport, XSSFSheet billSheet,IModelCacheHelper orCreate, Integer rowIndex){
        //表头
        XSSFRow gridTitleRow = billSheet.createRow(rowIndex);

        // After the fixed labels are written, i is 5, so dimension columns start at column 5.
        int i = 0;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            XSSFCell titleCell = gridTitleRow.createCell(i);
            titleCell.setCellValue(entry.getValue());
            i++;
        }
        //用来维度的key->列索引
        Map<String,Integer> dimColIndex = new HashMap<>(16);
        List<ExamineCheckResultForExamine> examineCheckResultForExamineList = examineCheckReport.getExamineCheckResultForExamineList();
        // Columns are collected across all groups. Within a group, shared-member keys come first
        // in the map's iteration order, then the differing dimensions in list order.
        if(CollectionUtils.isNotEmpty(examineCheckResultForExamineList)){
            for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckResultForExamineList) {
                List<String> examineDims = new ArrayList<>(10);
                if(examineCheckResultForExamine.getSameMembers() != null){
                    examineDims.addAll(examineCheckResultForExamine.getSameMembers().keySet());
                }
                if(examineCheckResultForExamine.getDiffDimensions() != null){
                    examineDims.addAll(examineCheckResultForExamine.getDiffDimensions());
                }
                //拼接维度
                if(CollectionUtils.isNotEmpty(examineDims)){
                    for (String dimNumber : examineDims) {
                        // The first occurrence of a dimension keeps its column. Example: group 1
                        // has shared {Entity} and differing [Account], and group 2 has differing
                        // [Account, Version]. This gives Entity column 5, Account column 6 and
                        // Version column 7.
                        if(dimColIndex.containsKey(dimNumber)){
                            continue;
                        }
                        dimColIndex.put(dimNumber,i);
                        XSSFCell titleCell = gridTitleRow.createCell(i++);
                        // The header shows the dimension's name from the model cache, while the
                        // returned map stays keyed by dimension number.
                        titleCell.setCellValue(orCreate.getDimension(dimNumber).getName());

                    }

                }

            }
        }

        return dimColIndex;
    }

    /**
     * 填充基础模板信息
     * 模型信息、模板信息、报表范围、批注信息（如存在）读取存在的维度信息用于后续填入模板
     * @param examineCheckReport
     * @param billSheet
     * @param orCreate
     * @param templateNameMap
     * @param dimRangeStrMap
     * @return
     */
   private   Integer fillBaseInfo(ExamineCheckReport examineCheckReport ,XSSFSheet billSheet,IModelCacheHelper orCreate,Map<Long, String> templateNameMap,Map<Long, String> dimRangeStrMap){
        //行号
        int index = 0;
        //模型信息
        XSSFRow modelRow = billSheet.createRow(index++);
        // Each base-info row puts a label in column 0 and its value in column 1, starting at row
        // 0.
        XSSFCell modelLabel = modelRow.createCell(0);
        XSSFCell modelValue = modelRow.createCell(1);
        modelLabel.setCellValue(ResManager.loadKDString("体系:","","" , new Object[0]));
        modelValue.setCellValue(orCreate.getModelobj().getName());
        //模板信息
        XSSFRow templateRow = billSheet.createRow(index++);
        XSSFCell templateLabel = templateRow.createCell(0);
        XSSFCell templateValue = templateRow.createCell(1);
        templateLabel.setCellValue(ResManager.loadKDString("模板:","","" , new Object[0]));
        // The template name is looked up by the report's template id in the map built once per
        // export.
        templateValue.setCellValue(templateNameMap.get(examineCheckReport.getTemplateId()));
        //勾稽检查报告 编号
       XSSFRow numberRow = billSheet.createRow(index++);
       XSSFCell numberLabel = numberRow.createCell(0);
       XSSFCell numberValue = numberRow.createCell(1);
       numberLabel.setCellValue(ResManager.loadKDString("检查报告编号:", "", "",new Object[0]));
       numberValue.setCellValue(examineCheckReport.getNumber());
       //报表范围
       XSSFRow rangeRow = billSheet.createRow(index++);
       XSSFCell rangeLabel = rangeRow.createCell(0);
       XSSFCell rangeValue = rangeRow.createCell(1);
       rangeLabel.setCellValue(ResManager.loadKDString("勾稽维度范围:", "", "",new Object[0]));
       // The range text comes from getDimRangeStr, keyed by report-process id.
       rangeValue.setCellValue(dimRangeStrMap.get(examineCheckReport.getReportProcessId()));

       //勾稽批注信息 如果有的话
       DynamicObject annotation = ExamineCheckReportServiceImpl.getInstance().getAnnotationInfo(examineCheckReport.getModelId(), examineCheckReport.getReportProcessId());
       // The annotation is queried per report. When one exists, three more rows follow for remark,
       // modifier name and modify date, which moves the data start from 5 to 8.
       if(annotation != null){

           XSSFRow annotationInfoRow = billSheet.createRow(index++);
           XSSFCell annotationInfoLabel = annotationInfoRow.createCell(0);
           XSSFCell annotationInfo = annotationInfoRow.createCell(1);
           annotationInfoLabel.setCellValue(ResManager.loadKDString("勾稽批注信息:", "", "",new Object[0]));
           annotationInfo.setCellValue(annotation.getString("remark"));

           XSSFRow annotationUserRow = billSheet.createRow(index++);
           XSSFCell annotationUserLabel = annotationUserRow.createCell(0);
           XSSFCell annotationUser = annotationUserRow.createCell(1);
           annotationUserLabel.setCellValue(ResManager.loadKDString("批注人:", "", "",new Object[0]));
           annotationUser.setCellValue(annotation.getString("modifier.name"));

           XSSFRow annotationTimeRow = billSheet.createRow(index++);
           XSSFCell annotationTimeLabel = annotationTimeRow.createCell(0);
           XSSFCell annotationTime = annotationTimeRow.createCell(1);
           annotationTimeLabel.setCellValue(ResManager.loadKDString("批注时间:", "", "",new Object[0]));
           annotationTime.setCellValue(annotation.getString("modifydate"));
       }

       // Skipping one index leaves a blank row between the base info and the header row.
       index++;


       // The returned value is where fillEntryEntityHeaderInfo writes the header.
       return index;
    }

    /**
     * 获取报表范围
     * @param examineCheckReports
     * @return
     */
    private Map<Long, String>  getDimRangeStr(List<ExamineCheckReport> examineCheckReports){

        //获取所有的ReportProcessId
        Set<Long> reportProcessIds = examineCheckReports.stream()
                .map(ExamineCheckReport::getReportProcessId)
                .collect(Collectors.toSet());

        //缓存对应
        Map<Long, String> dimRangeMap = new HashMap<>(reportProcessIds.size());
        //查询
        DynamicObjectCollection process = QueryServiceHelper.query("eb_reportprocess", "id,entity.name,period.name,version.name,datatype.name", new QFilter("id", "in", reportProcessIds).toArray());

        // A single query covers all distinct process ids from the reports. Ids that the query does
        // not return get no entry, so their range lookup yields null.
        if(CollectionUtils.isNotEmpty(process)){
            for (DynamicObject object : process) {
                // The range joins entity, period, version and data-type names with slashes. For
                // example, the names HQ, Q1, Budget and Amount give "HQ/Q1/Budget/Amount".
                dimRangeMap.put(object.getLong("id"),object.getString("entity.name") + "/" + object.getString("period.name") + "/" + object.getString("version.name")+ "/" + object.getString("datatype.name"));
            }
        }

        return dimRangeMap;
    }

    /**
     * 导出excel文件到前端
     */
    public String writeFile(XSSFWorkbook wb, String fileName) throws IOException {

        // The whole workbook is serialized in memory, so memory use grows with the number and size
        // of the sheets.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try{
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            // The output bytes are copied into a new input stream, which the temp-file cache reads
            // to store the file.
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The cache stores the bytes under the given name plus .xlsx and returns the URL that
            // the client uses for the download.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
        }finally {
            // Both streams are closed in finally, so they are released whether saving succeeds or
            // throws.
            if(outStream!=null){
                outStream.close();
            }
            if(inStream!=null){
                inStream.close();
            }
        }

    }

}
