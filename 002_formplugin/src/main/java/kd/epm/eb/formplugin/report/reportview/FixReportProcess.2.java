package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * Report plugin for fixed-layout budget report processes: it applies lock and style controllers to
 * the spreadsheet, opens member pickers for float cells and rescales currency values when the data
 * unit changes.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport {

    protected ITemplateModel templateModel = null;

    @Override
    public String getSpreadKey() {
        return "report";
    }
    
    /**
     * The report process id goes into the lock context first, so each lock controller can judge
     * editability for this process.
     */
    protected void resolveSpreadLock() {
        List<ISpreadLockControl> spreadStyleControls = new ArrayList(16) ;
        resolveSpreadLockController(spreadStyleControls);
        FixSpreadLockContext controlContext = getFixSpreadContext() ;
        // Without a context or spread manager no lock controller runs and no lock style is sent.
        if(controlContext==null||controlContext.getEbSpreadManager() ==null){
            return ;
        }
        Long reportProcessId = getProcessId();
        // When the current process fails the status check, another process is searched for, keyed
        // by the entity in the page dimensions.
        if(!ReportProcessUtil.checkReportProcessStatus(reportProcessId)) {
            //查一下没有创建实体的流程
            if (getSpreadManager() != null && getSpreadManager().getPageViewDims() != null
                    && getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber()) != null) {

                //得到PAGE维度中的实体
                Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
                if (pageViewDims != null && pageViewDims.get(SysDimensionEnum.Entity.getNumber()) != null) {
                    PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
                    if (pageViewDimMember != null) {
                        //得到实体参与情况下的filter
                        Map<String, Long> map = ReportProcessUtil.getDimensionIdByReportProcess(IDUtils.toLong(reportProcessId));
                        reportProcessId = ReportProcessUtil.getReportProcessId(getTemplateModel().getModelId(), getTemplateModel().getTemplateBaseInfo().getId()
                                , pageViewDimMember.getNumber(), map.get(SysDimensionEnum.BudgetPeriod.getNumber()), map.get(SysDimensionEnum.Version.getNumber())
                                , map.get(SysDimensionEnum.DataType.getNumber()), (Long) getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber()));
                        // 0L means no process matched the entity. The second lookup is then tried
                        // with the same arguments.
                        if(reportProcessId == 0L){
                            reportProcessId =
                                    ReportProcessUtil.checkVimReportProcessStatus(getTemplateModel().getModelId(), getTemplateModel().getTemplateBaseInfo().getId()
                                            , pageViewDimMember.getNumber(), map.get(SysDimensionEnum.BudgetPeriod.getNumber()), map.get(SysDimensionEnum.Version.getNumber())
                                            , map.get(SysDimensionEnum.DataType.getNumber()), (Long) getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber()));
                        }
                    }
                }
            }
        }

        controlContext.setProcessId(reportProcessId);
        controlContext.setProcessType(getProcessType());

        // Controllers run in list order, and one that sets the stop flag keeps the later ones from
        // running.
        for(ISpreadLockControl style: spreadStyleControls){
            style.controlfix(controlContext);
            if(controlContext.isStopcommand()){
                break;
            }
        }

        // Styles are pushed to the view only when at least one area style was collected.
        if(controlContext.getAreasStyles().size()>0){
            getspreadContainer().setCellStyle(controlContext.getAreasStyles());
        }

    }


    @Override
    public void setCellStyles(){
        List<ISpreadStyleControl> spreadStyleControls = new ArrayList(16) ;
        resolveSpreadStyleController(spreadStyleControls);
        FixSpreadStyleControlContext spreadStyleControlContext = getFixSpreadStyleControlContext() ;
        
        // Unlike the lock pass, every style controller always runs, since there is no stop flag
        // here.
        spreadStyleControls.forEach(stylecontrol -> stylecontrol.controlFix(spreadStyleControlContext));

        if(spreadStyleControlContext.getAreasStyles().size()>0){
            getspreadContainer().setCellStyle(spreadStyleControlContext.getAreasStyles());
        }
        // Enum cells are sent separately from area styles, as drop-down list cells.
        if(spreadStyleControlContext.getEnumCells().size()>0){
            getspreadContainer().setFListCells(spreadStyleControlContext.getEnumCells(),true,true);
        }


    }

    
    /**
     * 打开浮动表格参照
     * @param areaInfo  表格区域
     * @param parentview 父页面
     */    
    public void openF7Form(AreaInfo areaInfo, boolean isMul, IFormView parentview) {
    	
    	// A null area or parent view opens no picker. The same holds when the cell is missing or
    	// is not a float cell.
    	if(areaInfo == null || parentview == null) {
    		return;
    	}
    	
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager() ;
        ECell cell = multiAreaManager.getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol()) ;
        if(cell == null || !cell.isFloatCell()) {
        	return;
        }
        
        Map<String, Map<String, String>> varValus = null ;
        // Template variables can only be resolved against a task process, so without one varValus
        // stays null.
        if(IDUtils.isNotNull(getTaskProcessId())) {
        	varValus = ReportVarUtil.getVarValues(getProcessType(), getTemplateModel().getModelId(), getTaskProcessId(), getTemplateModel().getTemplateBaseInfo().getVarBase()) ;
        }
 
        
        // The range saved here is what later inserted rows are placed against.
        getPageCache().remove("floatarea");
        //记住起始位置，以便插入新行时有参照
        int r = areaInfo.getRow_start() + areaInfo.getRelativerow();
        // The range starts after the row partition dimension columns and spans one row. Example:
        // x_start 0, two row dimensions and x_end 10 give column 2 with a width of 8.
        int c =  areaInfo.getMultiAreaManager().getAreaRange().getX_start() + areaInfo.getMultiAreaManager().getRowpartitionDims().size();
        int rc =  1;
        int cc = areaInfo.getMultiAreaManager().getAreaRange().getX_end() - areaInfo.getMultiAreaManager().getRowpartitionDims().size();
		CellArea floatarea = new CellArea(r, c, rc, cc);

        //保存选择数据区域
        getPageCache().put("floatarea", SerializationUtils.serializeToBase64(floatarea));
        
        UserObject floatCellUserObject = AutoFloatHelper.getFloatCellUserObject(multiAreaManager, areaInfo.getRelativerow(), areaInfo.getRelativecol());
        if (floatCellUserObject == null){
            return;
        }
        
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry)floatCellUserObject.get("scope");
        Integer rangeType = (Integer)floatCellUserObject.get("rangeType");
        String dimNumber = dimensionEntry.getDimension().getNumber() ;
        Long viewId = DimensionViewServiceHelper.getViewId(getSpreadManager().getDimemsionViews(), dimNumber, multiAreaManager.getAreaIndex());
        
        List<QFilter> qFilters = new ArrayList<QFilter>(16) ;
        // Picking is limited to leaf members when rangeType is 0. It is also limited when any "all
        // detail" member is itself not a leaf.
        boolean isAllLeafChild = rangeType != null && rangeType == 0;
        for(IDimensionMember dimensionMember : dimensionEntry.getMembers()){
            if(dimensionMember.getScope() == RangeEnum.ALL_DETAIL.getIndex()){
                
                if(IDUtils.isNotNull(getTaskProcessId())) {
                	dimensionMember.setNumber(ReportVarUtil.getRealDimByVar(getTemplateModel().getModelId(), dimensionMember.getNumber(), dimNumber, varValus));
                }
                
                // getMember is expected to find the resolved number in the model cache for this
                // view.
                if(!getModelCacheHelper().getMember(dimNumber, viewId , dimensionMember.getNumber()).isLeaf()) {
                    isAllLeafChild = true;
                }
            }
         }
        
        List<String> numbers = new ArrayList<String>(16);
        List<String> qFilterNums = new ArrayList<String>(16);
        for(IDimensionMember member : dimensionEntry.getMembers()){
        	
        	// Variable members are replaced by real members here on every pass, even when varValus
        	// is null.
        	member.setNumber(ReportVarUtil.getRealDimByVar(getTemplateModel().getModelId(), member.getNumber(), dimNumber, varValus));
        	
        	List<Member> members = getModelCacheHelper().getMember(dimensionEntry.getDimension().getNumber(), viewId , member.getNumber(), member.getScope());
            if(members != null){
                for(Member member1 : members){
                    numbers.add(member1.getNumber());
                }
            }
        }
        // qFilterNums feeds the query filter and filterNums is passed to the picker. Both start
        // from the same expanded member numbers.
        qFilterNums.addAll(numbers);
        if(SysDimensionEnum.Account.getNumber().equals(dimensionEntry.getDimension().getNumber())){
            // Account members are limited to the template's dataset.
            qFilters.add(new QFilter("dataset","=",getTemplateModel().getTemplateBaseInfo().getDatasetID()));
        }
        if(SysDimensionEnum.Entity.getNumber().equals(dimensionEntry.getDimension().getNumber()) && !getIsPreview()) {
            // Outside preview, entities are limited to the current entity and its descendants.
            // Descendants are matched by the long number prefix followed by "!".
            qFilters.add(new QFilter("number","=",getCurrentEntityNumber()).or("longnumber","like", getCurrentEntityLongNumber() + "!%"));
        }
        
        List<String> filterNums = new ArrayList<String>(16) ;
        filterNums.addAll(numbers);
        
        // When a dimension relation applies, both lists are narrowed to the related members, with
        // non-leaf members merged first.
        if(checkPageDimNeedRelationFilter(dimNumber)) {
            List<String> relationMems = getRowDimRelationMems(dimNumber);
            relationMems = DimensionRelationUtils.mergeNotLeafMember(getModelCacheHelper(), viewId, dimNumber, relationMems, false);
            filterNums.retainAll(relationMems);
            qFilterNums.retainAll(relationMems);
        } 
        
        qFilters.add(new QFilter("number","in",qFilterNums));

        Set<Long> seletedIds = null ;
        //选中的当前值
        UserObject userObject = getUserObject(multiAreaManager, areaInfo.getRelativerow(), areaInfo.getRelativecol());
        // The cell's current member is preselected in the picker when it still exists in the model
        // cache.
        if(userObject != null && userObject.get("number") != null){
        	Member selectedMember = getModelCacheHelper().getMember(dimNumber, viewId ,  String.valueOf((Object) userObject.get("number")));
        	if(selectedMember != null) {
        		seletedIds = Sets.newLinkedHashSet() ;
        		seletedIds.add(selectedMember.getId()) ;
        	}
        }
        
    	// In the paste form, the close callback goes to its FloatPasteCheckPlugin. Without that
    	// plugin no picker opens.
    	if("eb_fixreportpaste".equals(((FormView) parentview).getFormId())){
    		FormViewPluginProxy pluginProxy = (FormViewPluginProxy) parentview.getService(FormViewPluginProxy.class);

     		FloatPasteCheckPlugin floatPasteCheckPlugin = null;
    		for(IFormPlugin formPlugin : pluginProxy.getPlugIns()){
    			if(formPlugin instanceof FloatPasteCheckPlugin){
    				floatPasteCheckPlugin = (FloatPasteCheckPlugin)formPlugin ;
    				break;
    			}
    		}
    		if(floatPasteCheckPlugin == null){
    			return;
    		}
    		
            CloseCallBack closeCallBack = new CloseCallBack(floatPasteCheckPlugin, "cellF7");
            String pasteValue = parentview.getPageCache().get("pasteValue");
            
            // The pasted text narrows the choices by name with a contains match.
            if(pasteValue!=null){
            	qFilters.add(new QFilter("name","like", "%" + pasteValue + "%")) ;
            }
            
            mulCustomF7(parentview, dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId, isAllLeafChild);
    		return;
    	}
        
        // Otherwise the picker's result comes back to this plugin under the "cellf7" control key.
        CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
        closeCallBack.setControlKey("cellf7");
        mulCustomF7(getView(), dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId, isAllLeafChild);
    }
    
    
    /**
     * Returns null when the data sheet or the cell at that position is missing.
     */
    private UserObject getUserObject(MultiAreaManager multiAreaManager, int realrow , int realcol){
    	
    	if(multiAreaManager == null || multiAreaManager.getData() == null || multiAreaManager.getData().getDataSheet() == null) {
    		return null;
    	}
    	
        ECell cell = multiAreaManager.getData().getDataSheet().getECellNotAdd(realrow, realcol) ;
        
        if(cell != null) {
        	return cell.getUserObject() ;
        }
        return null;
    }
    
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks reach this plugin through "toolbarap".
        addItemClickListeners(new String[]{"toolbarap"});
    }

    /*
    * ==============================================================  动作处理类
    * */

    protected  void invokeDeleteRowCol(boolean resolveSpread){

         FixReportRowColDeleteHelper.invokeDeleteRowCol(getTemplateModel(),
                getSpreadManager(),
                getSpreadContainer(),
                getView(),
                resolveSpread);
    }

    private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber){

        IEbSpreadManager spreadManager = getSpreadManager() ;
        spreadManager.setShowNumber(isshowdimnumber);
        spreadManager.setShowMetricNumber(isshowmetricnumber);
        // The report manager is built only when the template defines at least one area range.
        // Cached variables are set before the build.
        if (templateModel.getAreaRanges() != null && templateModel.getAreaRanges().size() > 0) {
            setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
            spreadManager.buildReportManager(templateModel);
        }
        return spreadManager;
    }

    public void dataUnitChange(String key) {

        String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit() ;
        // An empty template unit counts as unit "0".
        if(kd.bos.util.StringUtils.isEmpty(dataunit)) {
            dataunit = "0" ;
        }
        // The target unit is the last character of the key. It must be a digit, or the rescale
        // throws NumberFormatException.
        String changeunit = key.substring(key.length() - 1) ;
        if(dataunit.equals(changeunit)){
            return ;
        }
        // The new unit is cached before the values are rescaled, and unit formula cells are
        // refreshed after them.
        cacheDataUnit(changeunit);
        refreshBtnUnitStyle();
        refreshDataWhenUnitChange(dataunit, changeunit, true) ;
        TemplateFormulaUtil.getInstance().refreshUnitFormulaCell(getSpreadContainer(), getSpreadManager().getFormulaMap(), changeunit);

    }
    void cacheDataUnit(String changeunit) {
        BgTemplate templateBaseInfo = this.getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            //同步到缓存
            templateBaseInfo.setDataunit(changeunit);
            // The unit is written both to the cached template info and to the cached template
            // model, so the two stay in step.
            this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        }
        //同步到缓存模型
        getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
        cacheTemplateModel();
    }
    
   
    /**
     * 单位转换
     * @param oldunit
     * @param newunit
     * @param needSendToView
     */
    private void refreshDataWhenUnitChange(String oldunit, String newunit, boolean needSendToView) {
        // The divisor is 10^new / 10^old. For old "0" and new "4" it is 10000, so 50000 shows as
        // 5. Going back, it is 0.0001 and 5 becomes 50000. Powers of ten always divide exactly, so
        // divide without a MathContext does not throw.
        BigDecimal changebigdecimal  = BigDecimal.TEN.pow(Integer.parseInt(newunit));
        changebigdecimal  = changebigdecimal.divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));

        IEbSpreadManager ebSpreadManager = getSpreadManager() ;
        //处理multimanager
        List<MultiAreaManager> multiAreaManagers =  ebSpreadManager.getMultiAreaManager();

        List<Map<String, Object>> parameters = new ArrayList<>(16);


        //当子areainfo指标不一样时，无法草根据整个area切片获取指标注册是不同的，所以要先找到真正指标所在行列
        String metricDataTypePageView = this.getMetricDataTypeFromPageView();
        String metricDataType=null;

        for(MultiAreaManager multiAreaManager: multiAreaManagers){
            ISheet sheet = multiAreaManager.getData().getDataSheet() ;
            MultiAreaManager.ValueArea valueStart = multiAreaManager.getValueAreaStart();
            int valueStartRow = valueStart.getRow_start();
            int valueStartCol = valueStart.getCol_start();

            for(int row = sheet.getValueAreaRowStart() ; row<= sheet.getRealMaxRows() ; row ++){
                Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row) ;

                // Rows without row partition members are skipped, and so are columns without
                // column partition members.
                if (rowdims==null||rowdims.size() == 0 ){
                    continue;
                }

                for(int col = sheet.getValueAreaColStart() ; col < sheet.getRealMaxCols(); col ++){
                    Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);

                    if(coldims==null || coldims.size() == 0){
                        continue;
                    }

                    // A metric data type set in the page view applies to every cell. Otherwise the
                    // row's metric is used, then the column's.
                    if(metricDataTypePageView != null ){
                        metricDataType = metricDataTypePageView ;
                    }else{
                        //当不是切片时，行列指标，且不一样时，不作处理，可以认为是标题
                        CellDimMember cellDimMember =  rowdims.get(SysDimensionEnum.Metric.getNumber());
                        if(cellDimMember==null){
                            cellDimMember = coldims.get(SysDimensionEnum.Metric.getNumber());
                        }
                        if((Object) cellDimMember instanceof MetricCellDimMember){
                            metricDataType = String.valueOf(((MetricCellDimMember)(Object)cellDimMember).getDatatype()) ;
                        }

                    }

                    if(metricDataType!=null){
                        ECell cell = sheet.getECellNotAdd(row, col) ;
                        if(cell == null) {
                            //无值不需要刷新
                            continue ;
                        }

                        Object value = cell.getValue() ;
                        // Only currency metrics are rescaled, and a Long value becomes a
                        // BigDecimal. Other values are set back unchanged.
                        if(value!=null && MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)){
                            if(value instanceof Long){
                                value = BigDecimal.valueOf((Long) value)
                                        .divide(changebigdecimal);
                            }else if(value instanceof BigDecimal){
                                value = ((BigDecimal) value).divide(changebigdecimal);

                            }
                        }
                        cell.setValue(value);
                        if(needSendToView) {
                            //处理面板的值
                            Map<String, Object> valMap = new HashMap<>(16);
                            // Sheet positions are offset by the start of the value area to give
                            // view coordinates.
                            valMap.put(SpreadProperties.UpdataValueMethod.R.k(), valueStartRow + row);
                            valMap.put(SpreadProperties.UpdataValueMethod.C.k(), valueStartCol + col);
                            valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
                            parameters.add(valMap);
                        }
                    }
                }
            }

        }

        // The view update and the spread manager cache happen only when the change is sent to the
        // view.
        if(needSendToView) {
            getspreadContainer().updateCellValue(parameters);

            cacheSpreadManager() ;

        }

    }

    protected Object getSpreadDataModelService(){
        // Spreadsheet data actions for this plugin go through a FixSpreadJsAction bound to the
        // "report" spread key.
        return new FixSpreadJsAction(this, getSpreadKey()) ;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

}
