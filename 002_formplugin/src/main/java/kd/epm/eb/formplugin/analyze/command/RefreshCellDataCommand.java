/*
 * Refreshes a range of rows in a difference-analysis spreadsheet with values from OLAP.
 * beforeExecute resolves the model cache, the member permission cache and the spread container,
 * and hands the first two to the spread manager. doExecute then builds a DrillQueryRequest from
 * the row members that are not yet refreshed in startRow..endRow, plus the column members and the
 * common dimensions. It runs the drill query and writes each returned value into the matching
 * sheet cell, found through a MembersKey laid out in the request's dimension order. Rows that
 * receive a value are flagged refreshed, and afterExecute asks the plugin to cache the spread
 * manager.
 */
package kd.epm.eb.formplugin.analyze.command;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.olap.service.DiffAnalyzeService;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.stylecontroller.DiffAnalyzeStyleController;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 刷新单元格数据
 */
public class RefreshCellDataCommand extends DiffAnalyzeCommand {

    /**
     * First sheet row to refresh; together with endRow it forms an inclusive range that is used
     * both to build the query and to write values back.
     */
    private int startRow;

    private int endRow;

    /**
     * Scheme whose analyze columns supply the queried data rows; it is also pushed back to the
     * spread manager before the cell styles are reapplied.
     */
    private DiffAnalyzeScheme diffAnalyzeScheme;

    /**
     * 差异分析电子表格管理
     */
    private IDiffAnalyzeSpreadManager spreadManager = null;

    /**
     * Resolves dimensions and members by number; it is created from the spread manager's model id
     * in beforeExecute unless a setter supplied one first.
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Permission cache built for the model and for the business model of the spread manager's
     * dataset; like the model cache, it is built only while still null.
     */
    private IMemberPermCache memberPerm = null;

    /**
     * Spreadsheet control that receives the changed cell values and styles; it is created from the
     * form view and the plugin's spread key when not set.
     */
    private SpreadContainer spreadContainer = null;

    /**
     * Only stores the arguments; the caches and the container are resolved later in beforeExecute.
     */
    public RefreshCellDataCommand(int startRow, int endRow, DiffAnalyzeScheme diffAnalyzeScheme, IDiffAnalyzeSpreadManager spreadManager) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.diffAnalyzeScheme = diffAnalyzeScheme;
        this.spreadManager = spreadManager;
    }
    
    /**
     * Order matters: the permission cache needs the model cache to find the business model, and
     * both are then given to the spread manager so its own lookups use the same instances.
     */
    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        if(this.modelCacheHelper==null && this.spreadManager!=null) {
            this.modelCacheHelper = ModelCacheContext.getOrCreate(this.spreadManager.getModelid());
        }
        if(this.memberPerm==null && this.modelCacheHelper!=null && this.spreadManager!=null) {
            this.memberPerm = MemberPermCacheServiceHelper.build(null, this.spreadManager.getModelid(), 
                    this.modelCacheHelper.getBusModelByDataSet(this.spreadManager.getDatasetid()), null);
        }
        if(this.spreadContainer==null) {
            this.spreadContainer = new SpreadContainer(this.formView, formPlugin.getSpreadKey());
        }
        
        if(this.spreadManager != null) {
            this.spreadManager.setModelCacheHelper(this.modelCacheHelper);
            this.spreadManager.setMemberPerm(this.memberPerm);
        }
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        // 取olap数据
        DrillQueryRequest request = getDrillRequest(startRow, endRow, diffAnalyzeScheme);
        // Null when there is nothing to query (no scheme columns, or no unrefreshed row members in
        // range); then no cells are written, but empty-row hiding still runs.
        Map<MembersKey, Object[]> datas = getDrillData(request);

        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        List<DiffCellDimMember> colCellDimMembers = spreadManager.getColCellDimMembers();
        List<Dimension> commonDimension = spreadManager.getCommonDimension();
        
        DiffAnalyzeScheme scheme = formPlugin.getSchemeConfig();
        
        // Maps each column's display name to its display format; header cells are matched against
        // these names by value to detect percentage columns.
        Map<String, String> colFm = new HashMap<>(16);
        List<DiffAnalyzeScheme.DiffAnalyzeColumn> columns = scheme.getAnalyzeColumns();
        for(DiffAnalyzeScheme.DiffAnalyzeColumn column : columns) {
            colFm.put(column.getDisplayName(), column.getDisplayFormat());
        }

        if (datas != null && datas.size() > 0 && rowCellDimMembers != null) {
            // 赋值
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            List<Map<String, Object>> parameters = new ArrayList<>(16);

            MembersKey membersKey = null;
            Object[] groupValues = null;
            Object value = null;
            ECell cell = null;
            ECell rowCell = null;
            ECell colCell = null;

            boolean isRadix;

            // 遍历行
            int schemeRowIndex = spreadManager.getSchemeRowIndex();
            // Dimension numbers in row-then-column order, taken from the request;
            // computeMembersKey fills its key slots in this order to look values up in the drill
            // result.
            List<String> keyDims = new LinkedList<>();
            if (request.getRowDims() != null) {
                keyDims.addAll(request.getRowDims().stream().map(Dimension::getNumber).collect(Collectors.toList()));
            }
            if (request.getColDims() != null) {
                keyDims.addAll(request.getColDims().stream().map(Dimension::getNumber).collect(Collectors.toList()));
            }
            int cnt = 0;
            boolean refreshed = false;
            
            // A row is skipped when it has no cell in column 0, has no row member entry, or is
            // already flagged refreshed.
            for (int row = startRow; row <= endRow; row++,cnt++) {
                rowCell = sheet.getECellNotAdd(row, 0);
                if(rowCell == null) {
                    continue;
                }
                if (rowCellDimMembers.get(row) == null || rowCellDimMembers.get(row).isRefreshed()) {
                    continue;
                }
                
                // Reset for each row, so a row is flagged only if at least one of its cells got a
                // value; rows without data stay unflagged and are queried again on the next
                // refresh.
                refreshed = false;

                // 遍历列坐标
                for (int col = 0; col < sheet.getRealMaxCols(); col++) {
                    // 取方案的维度信息
                    colCell = sheet.getECellNotAdd(schemeRowIndex, col);
                    
                    // The header cell in the scheme row describes the column: its value is the
                    // column's display name, and its user objects hold the position in the value
                    // group and the metric data type.
                    if(colCell==null) {
                        continue;
                    }
                    // 判断当前科目是否为比率科目
                    isRadix = false;
                    // Columns with a percentage format keep the raw value; every other column is
                    // scaled by the data unit below.
                    if (colFm.get(colCell.getValue()) != null && colFm.get(colCell.getValue()).endsWith("%")) {// 判断是否是比率科目
                        isRadix = true;
                    }

                    // Combines this row's and this column's members into the key used by the drill
                    // result map.
                    membersKey = computeMembersKey((rowCellDimMembers != null ? rowCellDimMembers.get(row) : null),
                            (colCellDimMembers != null ? colCellDimMembers.get(col) : null), commonDimension, keyDims);
                    if(membersKey.getKeys()==null) {
                        continue;
                    }
                    
                    cell = sheet.getECell(row, col);
                    // The returned values for this member combination, read by the header cell's
                    // index; with no values the cell keeps its current content.
                    groupValues = datas.get(membersKey);
                    if (groupValues == null || groupValues.length <= 0) {// 查不到数据不修改
                        continue;
                    }
                    
                    // Only header cells that carry an index are value columns; for the others
                    // nothing is written.
                    Integer indexInGroup = (Integer) colCell.getUserObject("index");
                    // 非比率科目去掉金额的数据单位
                    if (indexInGroup != null) {
                        if (isRadix) {
                            value = groupValues[indexInGroup];
                        } else {
                            // Currency values are divided by 10^dataUnit here, so the cell shows
                            // amounts in the chosen unit.
                            value = getRealValueWithDataUnit(colCell.getUserObject("metricDT"), groupValues[indexInGroup]);
                        }
                        cell.setValue(value);

                        // Collects the changed cell, so all values reach the client in a single
                        // updateCellValue call after the loop.
                        DiffAnalyzeHelper.packageCells(parameters, cell);
                        refreshed = true;
                    }
                }
                // Stores the flag on the shared row member, which getDrillRequest reads to leave
                // this row out of later queries.
                rowCellDimMembers.get(row).setRefreshed(refreshed);
            }

            // The client is contacted only when at least one cell changed.
            if (parameters.size() > 0) {
                spreadContainer.updateCellValue(parameters);
            }

            // 重置单元格样式
            spreadManager.setDiffAnalyzeScheme(diffAnalyzeScheme);
            //设置单元格样式
            DiffAnalyzeStyleController.setCellStyles(startRow, endRow, spreadManager, spreadContainer);
        }
        
        //隐藏空行
        if(spreadManager.isHideEmptyRows()) {
            // Runs whether or not any data came back.
            DiffAnalyzeStyleController.hideEmptyRows(spreadManager, spreadContainer);
        }
    }

    @Override
    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
        super.afterExecute(formPlugin);
        // Called after doExecute, so the refreshed flags set during the write are in place when
        // the plugin caches the spread manager.
        formPlugin.cacheSpreadManager();
    }

    // 取olap上下文（维度、成员、科目。。。。）
    private DrillQueryRequest getDrillRequest(int startRow, int endRow, DiffAnalyzeScheme diffAnalyzeScheme) {
        // Without a scheme or its columns there are no data rows to ask for; returning null makes
        // getDrillData skip the query.
        if (diffAnalyzeScheme == null || diffAnalyzeScheme.getAnalyzeColumns() == null) {
            return null;
        }

        Long modelId = spreadManager.getModelid();
        Long datasetId = spreadManager.getDatasetid();
        // A zero id is treated as missing, the same as null.
        if (modelId == null || modelId == 0 || datasetId == null || datasetId == 0) {
            // 没体系和数据集不行
            throw new KDBizException(ResManager.loadKDString("olap查询失败，体系和数据集不能为空。",
                    "DiffAnalyzeSpreadManager_4", "epm-eb-formplugin", new Object[0]));
        }

        Long busModelId = spreadManager.getBusmodelid();
        // Falls back to the business model bound to the dataset when the spread manager has none.
        if (busModelId == null) {
            busModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
        }

        Map<String, kd.epm.eb.common.model.Dimension> rowDimMap = new HashMap<>();
        Map<String, kd.epm.eb.common.model.Dimension> colDimMap = new HashMap<>();
        Map<String, Set<String>> memsMap = new HashMap<>();

        Set<String> mems = null;

        kd.epm.eb.common.model.Dimension dimension = null;
        kd.epm.eb.common.cache.impl.Dimension cacheDimension = null;

        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        DiffCellDimMember cellDimMember = null;
        if (rowCellDimMembers != null) {
            int i = startRow;
            int cnt = 0,size = rowCellDimMembers.size();
            // Stops at whichever comes first, endRow or the end of the member list, so an endRow
            // past the list is tolerated while the request is built.
            for (; i <= endRow && i < size; i++,cnt++) {
                cellDimMember = rowCellDimMembers.get(i);
                if (cellDimMember == null || cellDimMember.isRefreshed()) {
                    continue;
                }
                setDimMemsFromCell(cellDimMember, rowDimMap, memsMap);

                // Each parent in the getUpperDimParent chain also adds its dimension and member,
                // so the query covers every level of a nested row header.
                cellDimMember = cellDimMember.getUpperDimParent();
                while (cellDimMember != null) {
                    setDimMemsFromCell(cellDimMember, rowDimMap, memsMap);
                    cellDimMember = cellDimMember.getUpperDimParent();
                }
            }
        }

        // Empty means every row in range is already refreshed or has no members, so no request is
        // built.
        if (rowDimMap.isEmpty()) {
           return null;
        }

        DrillQueryRequest drillQueryRequest = new DrillQueryRequest();
        drillQueryRequest.setModelId(modelId);
        drillQueryRequest.setBizModelId(busModelId);
        drillQueryRequest.setDatasetId(datasetId);
        // The dimension views also choose which view each member is looked up in below.
        drillQueryRequest.setViewMap(spreadManager.getDimemsionViews());
        drillQueryRequest.setRowDims(Lists.newArrayList(rowDimMap.values()));

        // 列维度
        List<DiffCellDimMember> colCellDimMembers = spreadManager.getColCellDimMembers();
        if (colCellDimMembers != null) {
            for (int i = 0; i < colCellDimMembers.size(); i++) {
                cellDimMember = colCellDimMembers.get(i);
                if (cellDimMember == null) {
                    continue;
                }

                String dimNumber = cellDimMember.getDimNumber();
                String memNumber = cellDimMember.getMemNumber();

                dimension = colDimMap.get(dimNumber);

                if (dimension == null) {
                    cacheDimension= modelCacheHelper.getDimension(dimNumber);
                    if (cacheDimension == null) {
                        // 该编码对应的维度不存在
                        throw new KDBizException(ResManager.loadResFormat("编码%1对应的维度不存在。",
                                "DiffAnalyzeSpreadManager_5", "epm-eb-formplugin", new Object[] { dimNumber }));
                    }
                    
                    dimension = kd.epm.eb.common.model.Dimension.loadFormCache(cacheDimension);
                    
                    colDimMap.put(dimNumber, dimension);
                }

                // memsMap is shared with the row pass, so a member number already gathered for the
                // same dimension from the rows is not added again here.
                mems = memsMap.get(dimNumber);
                if(mems==null) {
                    mems = new HashSet<>(16);
                    memsMap.put(dimNumber, mems);
                }
                
                if (mems.contains(memNumber)) {
                    continue;
                }
                // Members are resolved through the dimension's configured view; a number the cache
                // does not know is left out of the request.
                Member member = modelCacheHelper.getMember(dimension.getNumber(), spreadManager.getDimemsionViews().get(dimension.getNumber()), memNumber);
                if (member != null) {
                    dimension.add(kd.epm.eb.common.model.Member.loadFormCache(member));
                }
            }
        }
        
        drillQueryRequest.setColDims(Lists.newArrayList(colDimMap.values()));

        List<Dimension> commonDimension = spreadManager.getCommonDimension();
        if(commonDimension!=null) {
            // 补全公共维度成员的id
            for(Dimension d:commonDimension) {
                for(kd.epm.eb.common.model.Member m : d.getMembers()) {
                    if(m.getId()==null && m.getNumber()!=null) {
                        Member cacheMem = modelCacheHelper.getMember(d.getNumber(), spreadManager.getDimemsionViews().get(d.getNumber()), m.getNumber());
                        if(cacheMem!=null) {
                            m.setId(cacheMem.getId());
                        }
                    }
                }
            }
            
            drillQueryRequest.setCommDims(commonDimension);
        }

        // One data row per analyze column, in column order; groupValues in doExecute are read by
        // the header cell's index.
        drillQueryRequest.setDataRows(diffAnalyzeScheme.getAnalyzeColumns().stream().map(c -> c.getDataRow())
                .collect(Collectors.toList()));

        return drillQueryRequest;
    }

    /**
     * Adds the cell's dimension to dimMap, loading it from the model cache the first time it
     * appears, and adds its member to that dimension once per member number; it throws
     * KDBizException when the model has no dimension with that number.
     */
    private void setDimMemsFromCell(DiffCellDimMember cellDimMember, Map<String, kd.epm.eb.common.model.Dimension> dimMap,
            Map<String, Set<String>> memsMap) {
        if (cellDimMember == null) {
            return;
        }

        String dimNumber = cellDimMember.getDimNumber();
        String memNumber = cellDimMember.getMemNumber();

        kd.epm.eb.common.model.Dimension dimension = dimMap.get(dimNumber);

        if (dimension == null) {
            kd.epm.eb.common.cache.impl.Dimension cacheDimension= modelCacheHelper.getDimension(dimNumber);
            if (cacheDimension == null) {
                // 该编码对应的维度不存在
                throw new KDBizException(ResManager.loadResFormat("编码%1对应的维度不存在。",
                        "DiffAnalyzeSpreadManager_5", "epm-eb-formplugin", new Object[] { dimNumber }));
            }
            
            dimension = kd.epm.eb.common.model.Dimension.loadFormCache(cacheDimension);
            dimMap.put(dimNumber, dimension);
        }

        Set<String> mems = memsMap.get(dimNumber);
        if(mems==null) {
            mems = new HashSet<>(16);
            memsMap.put(dimNumber, mems);
        }

        // The number is recorded even when the cache has no such member, so a missing member is
        // not looked up again.
        if (mems.add(memNumber)) {
            // 首次出现的成员才加入维度
            Member member = modelCacheHelper.getMember(dimension.getNumber(),  this.spreadManager.getDimemsionViews().get(dimension.getNumber()), memNumber);
            if (member != null) {
                dimension.add(kd.epm.eb.common.model.Member.loadFormCache(member));
            }
        }
    }

    /**
     * Builds an OLAP select over the row dimension, the column dimension and the common
     * dimensions, in that order, with the money field as the only measure. The array is sized as
     * the common count plus one for each row or column dimension present, so it is filled exactly.
     */
    @SuppressWarnings("unused")
    private SelectCommandInfo getQueryInfo() {
        SelectCommandInfo queryInfo = new SelectCommandInfo();

        List<Dimension> commonDimension = spreadManager.getCommonDimension();
        // 行维度
        Dimension rowDimension = spreadManager.getRowDimension();
        // 列维度
        Dimension colDimension = spreadManager.getColDimension();
        int dimSize = commonDimension.size();
        if (rowDimension != null) {
            dimSize++;
        }
        if (colDimension != null) {
            dimSize++;
        }
        String[] dims = new String[dimSize];

        int index = 0;
        if (rowDimension != null) {
            dims[index++] = rowDimension.getNumber();
        }
        if (colDimension != null) {
            dims[index++] = colDimension.getNumber();
        }
        if (commonDimension != null) {
            for (Dimension dimension : commonDimension) {
                dims[index++] = dimension.getNumber();
            }
        }
        queryInfo.addDims(dims);
        queryInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        return queryInfo;
    }

    // 去olap取数
    private Map<MembersKey, Object[]> getDrillData(DrillQueryRequest request) {
        Map<MembersKey, Object[]> datas = null;
        // A null request yields null without calling the service; any failure in the drill is
        // logged and rethrown as a KDBizException carrying the cause's message.
        if (request != null) {
            try {
                log.info("getDrillData: drillQuery=" + (request == null ? "null" : request.toString()));
                datas = DiffAnalyzeService.getInstance().drill(request);
                log.info("getDrillData: datas=" + (datas == null ? "null" : datas.toString()));
            } catch (Exception ex) {
                log.error(ex);
                throw new KDBizException(ResManager.loadResFormat("olap查询失败，%1",
                        "DiffAnalyzeSpreadManager_3", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(ex) }));
            }
        } else {
            log.info("getDrillData: request is null.");
        }
        return datas;
    }

    // 计算行维+列维组成的key
    private MembersKey computeMembersKey(DiffCellDimMember rowCellDimMem, DiffCellDimMember colCellDimMem,
            List<Dimension> commonDimension, List<String> keyDims) {
        // Row and column members are merged by dimension number, and on a clash the column's
        // member wins. Their member numbers are then laid out in keyDims order starting at slot 1.
        // Example: keyDims [Account, Entity, Period], a row map with Account→A1 and Entity→E1, and
        // a column map with Period→P1 give keys [null, A1, E1, P1]. A dimension in keyDims with no
        // member is skipped, so any unused slots stay null at the end.
        MembersKey membersKey = new MembersKey();
        Map<String, DiffCellDimMember> dimMap = new HashMap<>(2);
        if (rowCellDimMem != null) {
            dimMap.putAll(rowCellDimMem.getDimMap());
        }
        if (colCellDimMem != null) {
            dimMap.putAll(colCellDimMem.getDimMap());
        }

        String[] dimMemNums = new String[dimMap.size() + 1];

        // 从1开始，第0位留空
        int i = 1;
        DiffCellDimMember cellDimMember;
        for (String dimK : keyDims) {
            cellDimMember = dimMap.get(dimK);
            if (cellDimMember != null) {
                dimMemNums[i] = cellDimMember.getMemNumber();
                i++;
            }
        }
        membersKey.setKeys(dimMemNums);

        return membersKey;
    }

    /**
     * Only values whose metric data type equals the currency index are scaled, and those values
     * must then be BigDecimal. Example: with data unit 4 the divisor is 10000, so 1234500 becomes
     * 123.45; dividing by a power of ten always gives an exact quotient.
     */
    private Object getRealValueWithDataUnit(Object metricDataType, Object value) {
    	if(value != null && getDataUnitInBigDecimal() != null){
            if(MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)){
            	value = ((BigDecimal)value).divide(getDataUnitInBigDecimal());
            }
    	}
    	return value;
    }
    
    /**
     * Lazily computed divisor 10^dataUnit; it stays null when the data unit is empty or "0", which
     * means no scaling.
     */
    BigDecimal dataUnitInBigDecimal = null;
    private BigDecimal getDataUnitInBigDecimal(){
    	if(dataUnitInBigDecimal != null){
    		return dataUnitInBigDecimal;
    	}
        // A non-numeric unit makes parseInt throw NumberFormatException, and a negative one makes
        // BigDecimal.pow throw ArithmeticException. Only a non-null result is cached, so an empty
        // unit is read again on every call.
        if(StringUtils.isNotEmpty(spreadManager.getDataUnit()) && !"0".equals(spreadManager.getDataUnit())){
            dataUnitInBigDecimal = BigDecimal.TEN.pow(Integer.parseInt(spreadManager.getDataUnit()));
        }
    	return dataUnitInBigDecimal;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /**
     * Setters return this for chaining; a value set before execution is kept, because
     * beforeExecute only fills fields that are still null.
     */
    public RefreshCellDataCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public RefreshCellDataCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public RefreshCellDataCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }
}
