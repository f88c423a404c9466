package kd.epm.eb.formplugin.report.reportview;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport {

    private Map<String,Long> defaultDimMember;
    private Map<String,QFilter> extraQfilter = new HashMap<>(16);
    private Log logger = LogFactory.getLog(FixReportProcess.class);

    protected void showDimensionInfoOnBottom(SpreadSelector selector){
        AreaInfo areaInfo = null;
        // A missing selection, a cell outside every area, or a negative relative row or column
        // clears the status bar and removes the insert-float-rows menu item, so no stale text or
        // menu entry remains.
        if(selector==null || getSpreadManager()==null
                || (areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol()))==null
                ||(areaInfo.getRelativerow()<0||areaInfo.getRelativecol()<0)){
            this.setStatusBarContent("", "", "");
            this.getspreadContainer().deleteContextMenuItems(new String[]{"insertFloatRows"});
            return;
        }

        ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(),areaInfo.getRelativecol());
        String dimnumber=null;
        String floatDimNumber = null;
        String propertyName = "";
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
        boolean onfloatcell = false;
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        int rowPropetyCount = 0;
        int colPropetyCount = 0;
        //引用数据后计算偏移量
        Map<String,Integer> rowDimIndex;
        Map<String,Integer> colDimIndex;
        rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowpartitionDims(),multiAreaManager.getDimPropertys());
        colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColpartitionDims(),multiAreaManager.getDimPropertys());
        if(multiAreaManager!=null && multiAreaManager.getDimPropertys()!=null) {//万一配了属性
            rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
            colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
        }
        // With float direction 0, the area's leading columns (one per row partition dimension plus
        // property columns) are row dimension labels. With 2 row dimensions and 1 property column,
        // relative columns 0 to 2 are labels and the column index picks the dimension.
        if(areaInfo.getMultiAreaManager().getFloatonWhere()==0) {
            if(areaInfo.getRelativecol() < ( areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount))
            {
                cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(),areaInfo.getRelativecol());
                dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex,areaInfo.getRelativecol());
                onfloatcell=true;//是行维度名称区域，则不能按之前的单元格维度成员显示，因为会出现浮动维度
                // Only a float cell in the row label area enables the insert-float-rows menu; the
                // column label branch never sets floatDimNumber.
                if(cell!=null && cell.isFloatCell()) {
                    floatDimNumber = dimnumber;
                }
            }
        }else if(areaInfo.getMultiAreaManager().getFloatonWhere()==1) {
            if (areaInfo.getRelativerow()
                    < (areaInfo.getMultiAreaManager().getColpartitionDims().size()+colPropetyCount)) {
                cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(),areaInfo.getRelativecol());
                // 列维度按行排列，按行位置取维度
                dimnumber = TemplateHelper.getDimNumByPos(colDimIndex,areaInfo.getRelativerow());
                onfloatcell=true;
            }
        }
        // For data cells the member map is built from row members, then column members, then
        // page-view dims. Later puts overwrite earlier ones with the same dimension number, so a
        // page-view member wins over a row or column one.
        if(onfloatcell==false) {
            Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
            if (rowMems != null) {
                dimMemberMap.putAll(rowMems);
            }
            Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
            if (colMems != null) {
                dimMemberMap.putAll(colMems);
            }
            Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
            if (pageViewDimMemberMap != null) {
                for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                    dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
                }
            }
            // A member count that differs from the template's row/column dimension count means the
            // anchor belongs to another template. The status bar is cleared and the
            // insert-float-rows item removed, as for an invalid selection.
            if (dimMemberMap.size() != getTemplateModel().getRowcolDims().size()) {
                //非本模板的锚点信息，应该清除底部提示信息
                this.setStatusBarContent("", "", "");
                this.getspreadContainer().deleteContextMenuItems(new String[]{"insertFloatRows"});
                return;
            }
        }
        StringBuilder sb = new StringBuilder();
        Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
        // Written for every selection that passes the checks above, null included.
        getPageCache().put("floatDimNumber",floatDimNumber);
        if(floatDimNumber!=null) {
            this.getspreadContainer().addContextMenuItems("insertFloatRows", ResManager.loadKDString("插入浮动行", "FixReportProcess_16", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
        }
        if(cell!=null && dimnumber!=null ) {
                //能找到ecell
                Dimension dim = getModelCacheHelper().getDimension(dimnumber);
                if (dim != null) {
                    sb.append(dim.getName()).append("：");
                    // Property cells resolve the member through "memnum" and append the property
                    // type and value. Ordinary label cells resolve it through "number".
                    if (TemplateHelper.checkPropertyCell(cell)) {
                        if (cell.getUserObject() != null && cell.getUserObject().containsKey("typename")) {
                            String cellValue = cell.getValue() == null ? "" : cell.getValue().toString();
                            String property = ResManager.loadResFormat("属性[%1：%2]","FixReportProcess_11","epm-eb-formplugin",new Object[]{cell.getUserObject("typename"), cellValue});
                            Member m = getModelCacheHelper().getMember(dimnumber
                                    , DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex())
                                    , String.valueOf(cell.getUserObject("memnum")));
                            if (m != null) {
                                sb.append(m.getNumber()).append(" ").append(m.getName()).append(" ").append(property).append("，");
                            }
                        }
                    } else {
                        Member m = getModelCacheHelper().getMember(dimnumber
                                , DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex())
                                , String.valueOf(cell.getUserObject("number")));
                        if (m != null) {
                            sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
                        }
                    }
                }
        }else {
            for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
                if (entry.getValue() == null) continue;
                Dimension dim = getModelCacheHelper().getDimension(entry.getKey());
                if (dim != null) {
                    sb.append(dim.getName()).append("：");
                    Member m = getModelCacheHelper().getMember(entry.getKey(), dimensionViews.get(dimnumber), entry.getValue().getDimMemberNumber());
                    if (m != null) {
                        sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
                    }
                }
            }
        }
        // Each segment ends with a full-width comma, and dropping the last character removes the
        // trailing one: "Entity：E01 Head，" becomes "Entity：E01 Head". If nothing was appended, the
        // status bar is left unchanged.
        if(sb.length()>0) {
            sb.setLength(sb.length() - 1);
            this.setStatusBarContent("", sb.toString(), "");
        }
    }

    /**
     * Default members and the entity filter are rebuilt first, and afterCreateNewData(null) runs
     * only after that.
     */
    private void refreshSpreadAfterSave(){
        refreshDefaultDimMember();
        afterCreateNewData(null);
    }
    protected void refreshDefaultDimMember(){
        //刷新一下默认维度成员
        Map<String, String> mapping = this.getDimMapping();
        // Without the F7-to-dimension mapping no defaults can be derived, so this fails with a
        // business exception asking the user to reopen the page.
        if(mapping==null){
            throw new KDBizException(ResManager.loadKDString("页面维维度映射为空，请打开页面重试。","FixReportProcess_12","epm-eb-formplugin",new Object[0]));
        }
        Map<String,Long> defaultDimMember = new HashMap<>(16);

        mapping.forEach((f7key,dimnumber)->{
            DynamicObject dynamicObject = (DynamicObject)getModel().getValue(f7key);
            // Empty F7 fields are skipped, so their dimension gets no entry instead of a null id.
            if(dynamicObject != null) {
                defaultDimMember.put(dimnumber, dynamicObject.getLong("id"));
            }
            //实体维度的过滤也重新弄下吧
            if(f7key.equals("ebf7_entity")){
                BasedataEdit basedataEdit = (BasedataEdit)(this.getView().getControl(f7key));
                if(basedataEdit !=null && basedataEdit.getQFilter()!=null){
                    Map<String, QFilter> extraQfilter = new HashMap<>(16);
                    extraQfilter.put(SysDimensionEnum.Entity.getNumber(),basedataEdit.getQFilter());
                    this.setExtraQfilter(extraQfilter);
                }
            }
        });
        // The defaults are stored serialized in the page cache; the defaultDimMember field is not
        // assigned here.
        getPageCache().put("defaultDimMember", ObjectSerialUtil.toByteSerialized(defaultDimMember));

    }

	@Override
    public void cellValueUpdate(CellValueEvent cellValueEvent){
        super.cellValueUpdate(cellValueEvent);
        // When float members have been inserted, every edit is cancelled, after the superclass
        // handler has already run.
        if(floatMembersInserted()){//经过嵌套列计算模板下不支持修改
            cellValueEvent.setCancel(true);
            return;
        }
        AreaInfo areaInfo = cellValueEvent.getAreaInfo();
        String metricMember = null;
        String metricDataType = null;
        // The metric comes first from the page-view metric member. Only when that yields no data
        // type is it taken from the cell's row partition members, then its column ones. With no
        // metric at all, the edit passes without validation.
        PageViewDimMember pageViewDimMember = (PageViewDimMember) getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if(pageViewDimMember != null){
            Member cacheMember = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), pageViewDimMember.getNumber());
            if(cacheMember != null){
                metricMember = cacheMember.getNumber();
                metricDataType = cacheMember.getDatatype();
            }
        }
        if(metricDataType == null){
            MetricCellDimMember metricCellDimMember = getMetricCellDimMember(areaInfo);
            if(metricCellDimMember == null){
                return;
            }
            metricMember = metricCellDimMember.getDimMemberNumber();
            metricDataType = String.valueOf(metricCellDimMember.getDatatype());
        }
        if (metricDataType == null) {
            return;
        }
        // Rate, currency and non-monetary metrics accept only numeric input, and date metrics only
        // dates. A passing value marks the sheet changed. In approval bills the old and new values
        // are recorded at the absolute sheet position: an area starting at row 3, col 2 with the
        // cell at (1, 4) gives (4, 6).
        if(MetricDataTypeEnum.RATE.getIndex().equals(metricDataType) || MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType)){
            if(checkDataIsDouble(cellValueEvent)){
                areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
                if(isApproveBill()){
                    ECell cell = cellValueEvent.getCell();
                    cacheUpdateMembersKey(areaInfo.getRow_start()+cell.getRow(),
                            areaInfo.getCol_start()+cell.getCol(),
                            cellValueEvent.getOldValue(),
                            cellValueEvent.getNewValue());
                }
            }
        }else if(MetricDataTypeEnum.DATE.getIndex().equals(metricDataType)){
            if(checkDataIsDate(cellValueEvent)){
                areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
                if(isApproveBill()){
                    ECell cell = cellValueEvent.getCell();
                    cacheUpdateMembersKey(areaInfo.getRow_start()+cell.getRow(),
                            areaInfo.getCol_start()+cell.getCol(),
                            cellValueEvent.getOldValue(),
                            cellValueEvent.getNewValue());
                }
            }
        }else if(MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)){
            // For enum metrics, an invalid original input clears the cell, and a valid one is
            // written back into the cell as the original input.
            if(!checkEnumValueIsValid(metricMember, String.valueOf(cellValueEvent.getOriginValue()))){
                cellValueEvent.setSetValueNull(true);
            }else {
                ECell cell = cellValueEvent.getCell();
                //把原始的枚举值写回单元格
                cell.setValue(cellValueEvent.getOriginValue());
            }
        }
    }

    /**
     * 从页面维取度量的数据类型
     */
    private String getMetricDataTypeFromPageView(){
        PageViewDimMember pageViewDimMember = (PageViewDimMember) getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if(pageViewDimMember != null){
            return getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),pageViewDimMember.getNumber()).getDatatype();
        }
        return null;
    }

    private MetricCellDimMember getMetricCellDimMember(AreaInfo areaInfo){
        // Returns null only when both relative coordinates are negative. Row partition members are
        // checked before column ones, so a metric on the row axis takes precedence.
        if(areaInfo == null || (areaInfo.getRelativerow()<0 && areaInfo.getRelativecol()<0)){
            return null;
        }
        Map<String, CellDimMember> dimMemberMap = null;
        if(areaInfo.getRelativerow()>=0) {
            dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
            if(dimMemberMap!=null && dimMemberMap.containsKey(SysDimensionEnum.Metric.getNumber())){
                return (MetricCellDimMember)dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
            }
        }
        if(areaInfo.getRelativecol() >=0 ){
            dimMemberMap = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
            if(dimMemberMap!=null && dimMemberMap.containsKey(SysDimensionEnum.Metric.getNumber())){
                return (MetricCellDimMember)dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
            }
        }
        return null;
    }

    /**
     * Business exceptions show their own message; any other failure is reported as an invalid cell
     * selection.
     */
    public void drillthrough(Object param){
        try {
            IBgTaskExecutePlugin taskPlugin = new BgTaskExecutePlugin();
            taskPlugin.setView(this.getView());
            taskPlugin.initialize();
            taskPlugin.getView().getPageCache().put("processId", getProcessId() + "");
            taskPlugin.getView().getPageCache().put("processType", getProcessType());
            new ShowInfoCommand("drillthrough").execute(taskPlugin);
        }catch (KDBizException e){
            this.getView().showErrorNotification(e.getMessage());
        }catch (Exception e){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择有效的单元格。","FixReportProcess_14","epm-eb-formplugin",new Object[0]));
        }
    }

    /**
     * 界面刷新，需要加载数据
     */
    @Override
    public void virtualModelCallBack(Object dataInfo){
        // Duplicate callbacks are dropped while a refresh is running. The finally block resets the
        // flag to "false" on every path, including the early return for non-map input and any
        // exception, so one failed refresh cannot block later ones.
        if ("true".equals(getPageCache().get("refreshInprogress"))){
            // 过滤重复的请求
            return;
        }
        try {
            if(!(dataInfo instanceof LinkedHashMap)){
                return;
            }
            // The flag is set only after the payload shape check passes.
            getPageCache().put("refreshInprogress", "true");
            LinkedHashMap map = ((LinkedHashMap) dataInfo);
            LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) map.get("data");
            OlapQuerySync.ViewArea viewArea =
                    new OlapQuerySync.ViewArea(data.get("topRow"), data.get("bottomRow"),
                            data.get("leftCol"), data.get("rightCol"));
            // The whole visible area is cached before viewAreaToRefresh runs. When that returns
            // null, or there is no spread manager, no cell data is loaded.
            cacheLastViewArea(viewArea);
            viewArea = viewAreaToRefresh(viewArea);
            if(viewArea!=null&&getSpreadManager()!=null){
                refreshCellData(false, viewArea, false);
                Long taskProId = getProcessId();
                String processType = getProcessType();
                // For report processes the attachment tag uses the report id from the page cache
                // instead of the process id.
                if (ProcessTypeEnum.REPORT.getNumber().equals(processType)) {
                    taskProId = IDUtils.toLong(getPageCache().get("current_report_id"));
                }
                if (IDUtils.isNotNull(taskProId)) {
                    String pageMembersKey = getPageMembersKey();
                    //如果临时任务页面任务附件没保存，就这里设置
                    setTaskAttachementTag(taskProId, pageMembersKey);
                }
            }
        }catch (Exception ex){
            logger.error(ex);
            this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
        } finally {
            getPageCache().put("refreshInprogress", "false");
        }
    }
}
