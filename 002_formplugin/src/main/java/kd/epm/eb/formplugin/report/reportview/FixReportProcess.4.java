package kd.epm.eb.formplugin.report.reportview;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixPageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.CellMarkerForAdjustDataColorController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixSheetMetricDimStyleController;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Report plugin for fixed-layout templates. It uses the Fix lock and style contexts, so the
 * base-class context getters return null.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener , ITemplateModelSupport {

    private Log logger = LogFactory.getLog(FixReportProcess.class);


    /**
     * Returns null for fixed reports. Lock handling goes through getFixSpreadContext instead.
     */
    protected SpreadLockContext getSpreadContext() {
        return null;
    }

    protected FixSpreadLockContext getFixSpreadContext() {
        return new FixSpreadLockContext(this.getSpreadManager(), this.getTemplateModel());
    }

    @Override
    protected SpreadStyleControlContext getSpreadStyleControlContext() {
        return null;
    }

    protected FixSpreadStyleControlContext getFixSpreadStyleControlContext() {
        FixSpreadStyleControlContext spreadStyleControlContext = new FixSpreadStyleControlContext(this.getSpreadManager(), this.getTemplateModel());
        return spreadStyleControlContext;
    }

    /**
     * Adds cell lock controllers in a set order. The approval lock needs a report process id that
     * is resolved partway through, and the metric lock is always added last.
     */
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls){
        spreadLockControls.add(new FixPageViewDimNoLeafController());
        spreadLockControls.add(new FixNoLeafCellLockController());
        spreadLockControls.add(new DimRelationLockController(this.getView()));
        spreadLockControls.add(new FixRollCellLockController());
        spreadLockControls.add(new FixDataLockCellLockController());
        spreadLockControls.add(new AdjustDecomposeCellLockController());
        spreadLockControls.add(new FixActualChangesLeafCellLockController());
        // The process id comes from the page cache, checked first under "curProcessId" and then
        // under "current_report_id".
        String reportProcessId = this.getPageCache().get("curProcessId");
        if (StringUtils.isEmpty(reportProcessId)){
            reportProcessId = this.getPageCache().get("current_report_id");
        }
        // The id is only re-resolved when the status check on the cached process returns false and
        // an Entity page dimension is present. Otherwise the cached id is passed on unchanged.
        if (!ReportProcessUtil.checkReportProcessStatus(IDUtils.toLong(reportProcessId)) && getSpreadManager() != null
                && getSpreadManager().getPageViewDims() != null && getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber()) != null){
            Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
            if (pageViewDims != null && pageViewDims.get(SysDimensionEnum.Entity.getNumber()) != null){
                PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
                if (pageViewDimMember != null){
                    // The budget period, version and data type come from the cached process. The
                    // entity comes from the current Entity page member and its dimension view, so
                    // switching entity on the page points the lock at that entity's process.
                    Map<String, Long> map = ReportProcessUtil.getDimensionIdByReportProcess(IDUtils.toLong(reportProcessId));
                    reportProcessId = String.valueOf(
                            ReportProcessUtil.getReportProcessId(this.getTemplateModel().getModelId(), this.getTemplateModel().getTemplateBaseInfo().getId(), pageViewDimMember.getNumber(),
                            map.get(SysDimensionEnum.BudgetPeriod.getNumber()), map.get(SysDimensionEnum.Version.getNumber()), map.get(SysDimensionEnum.DataType.getNumber()), (Long) getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
                    // A result of "0" means no process matched. The id is then resolved a second
                    // time through checkVimReportProcessStatus with the same arguments.
                    if (StringUtils.equals(reportProcessId, "0")){
                        reportProcessId = String
                                .valueOf(ReportProcessUtil.checkVimReportProcessStatus(this.getTemplateModel().getModelId(),
                                        this.getTemplateModel().getTemplateBaseInfo().getId(), pageViewDimMember.getNumber(),
                                        map.get(SysDimensionEnum.BudgetPeriod.getNumber()), map.get(SysDimensionEnum.Version.getNumber()),
                                        map.get(SysDimensionEnum.DataType.getNumber()),
                                        (Long) getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
                    }
                }
            }
        }
        spreadLockControls.add(new FixApproveNeedLockCellController(reportProcessId, this.getView()));
        // 指标字段锁定
        spreadLockControls.add(new FixMetricCellLockController());
    }

    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls)
    {
        spreadStyleControls.add(new FixSheetMetricDimStyleController());
        spreadStyleControls.add(new FixEnumMetricCellController());
        spreadStyleControls.add(new CellMarkerForAdjustDataColorController());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // 控制默认单元格f7的界面刷新
        if ("cellf7".equals(e.getKey())) {
            // Swaps in a control for "cellf7" whose close callback goes to this plugin.
            e.setControl(new CellF7Control(this));
        }
    }

    /**
     * 单元选择服务打开时不触发当前界面的事件
     */
    private static class CellF7Control extends Control implements ICloseCallBack {

        private IFormPlugin formPlugin;

        /**
         * Keeps the owning plugin so that close events from the cell selector reach it.
         */
        public CellF7Control(IFormPlugin formPlugin) {
            this.formPlugin = formPlugin;
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
            this.formPlugin.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public Map<String, String> getDimMapping() {
        // The page cache takes priority over the form's custom parameter. If neither holds a
        // value, an empty map is returned.
        String f7serial = getPageCache().get("f7_mapping_cache");
        if(f7serial == null){
            f7serial = (String) this.getView().getFormShowParameter().getCustomParam("f7_mapping_key");
        }
        // 将之前的界面值重赋值
        Map<String, String> dim_f7Key = new HashMap<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(f7serial)) {
            dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
        }
        return dim_f7Key;
    }
    @Override
    public boolean beginSaveReportData() {

        if(getSpreadManager()!=null){

            if(getTemplateModel()!=null && getTemplateModel().getAreaRanges() != null && !getTemplateModel().getAreaRanges().isEmpty()){
                String dataunit = this.getTemplateModel().getTemplateBaseInfo().getDataunit();
                BigDecimal unit = null;
                if(kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)){
                    unit = BigDecimal.TEN.pow(Integer.parseInt(dataunit));
                }
                IEbSpreadManager ebSpreadManager = this.getSpreadManager();
                ebSpreadManager.getModelobj().getId();
                try {
                    //设置工作表未更新状态
                    setModified(false);
                    //收集页面维成员
                    Map<String, String> pageViewMemberMap = new HashMap<>(16);
                    for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
                        // Any non-leaf page or hidden dimension member stops the save before
                        // anything is written. It also clears the data-changed flag on every area
                        // and names the offending dimension and member.
                        if(pageviewdim.getValue().isIsleaf()==false){
                            //重置数据变更标记
                            for(MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()){
                                multiAreaManager.getData().getDataSheet().setIsdatachanged(false);
                            }
                            this.getView().showTipNotification(ResManager.loadResFormat("隐藏维或页面维含非明细成员: %1=%2","FixReportProcess_1", "epm-eb-formplugin", new Object[] { pageviewdim.getKey(), pageviewdim.getValue().getNumber() }));
                            return false;
                        }
                        pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
                    }
                    // When doSaveReportData reports failure, false is returned without the success
                    // notice.
                    boolean b = doSaveReportData(pageViewMemberMap);
                    if(!b){
                        return b;
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
                    return true;
                } catch (KDBizException ex) {
                    logger.error(ex);
                    if(ex.getErrorCode().getCode().equals("EB030001")){
                        this.getView().showTipNotification(ResManager.loadResFormat("请检查维度成员数据，维度成员为空，%1","FixReportProcess_6", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(ex)}), 10000);
                        return false;
                    }
                    writeLog(ResManager.loadKDString("报表保存","FixReportProcess_4", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("Olap保存失败","FixReportProcess_7", "epm-eb-formplugin", new Object[0]));
                    throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1","FixReportProcess_8", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(ex)}));
                } catch (Exception e) {
                    logger.error(e);
                    writeLog(ResManager.loadKDString("报表保存","FixReportProcess_4", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("Olap保存失败","FixReportProcess_7", "epm-eb-formplugin", new Object[0]));
                    throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1","FixReportProcess_8", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(e)}));
                }

            }
        }
        // Reached when there is no spread manager or the template has no area ranges. Success is
        // reported even though nothing was saved.
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
        return true;
    }

}
