/*
 * Shows the check relations (examines) that match one report cell. It loads their results from the
 * examine service using the form's custom parameters, caches them in the page cache and renders
 * them into panels built at runtime. On new data the form either closes with a tip in the parent
 * view or builds a row of examine-number labels. It remembers the first number as the focused
 * examine and then fills in that examine's name, status, formula panel, member grid and
 * annotation. Clicks on the runtime labels reach click() through controls created in onGetControl,
 * and click() dispatches on the key prefix to switch the focused examine, reload the member grid
 * or open related forms.
 */
package kd.epm.eb.formplugin.examine.reportshowexamine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineRow;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineVo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ReportShowExaminePlugin extends AbstractFormPlugin {

    /**
     * Page-cache keys, control keys and key prefixes. Each runtime label's key is a prefix plus an
     * examine number or a member key, and click() strips the prefix to recover that value.
     */
    private static final Log log = LogFactory.getLog(ReportShowExaminePlugin.class);
    private static final String ReportShowExamineVos = "reportShowExamineVos";
    private static final String FocusExamineNumber = "focusExamineNumber";
    private static final String label_examine_pre = "l_examine_";
    private static final String label_formula_pre = "l_formula_";
    private static final String label_val_pre = "l_val_";
    private static final String panel_examine_number = "examinenumberspanel";
    private static final String panel_formula_show = "formulashowpanel";
    private static final String panel_exa_mem_show = "p_exa_";
    private static final String label_examine_name = "examinenamelabel";
    private static final String label_status = "statuslabel";
    private static final String label_annotation = "annotationlabel";
    private static final String label_more = "label_more";
    private static final String MEMBER_SHOW_ENTRY = "membshowentity";


    private static final ExamineCheckReportServiceImpl examineCheckReportService = ExamineCheckReportServiceImpl.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the fixed controls are registered here; labels created at runtime get their
        // listener in onGetControl.
        this.addClickListeners(label_more,label_annotation);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The form is rebuilt each time a new page is created; later clicks reuse the cached
        // results instead of querying again.
        this.pageRefresh();
    }

    private void pageRefresh() {
        Map<String, ReportShowExamineVo> reportShowExamineVos = this.getReportShowExamineVos();
        // A null map means the service returned null, and the tip says the template has no bound
        // check relation. An empty map means the cell matched no formula, and the tip says so.
        if (reportShowExamineVos == null || CollectionUtils.isEmpty(reportShowExamineVos)) {
            IFormView parentView = this.getView().getParentView();
            String tips = reportShowExamineVos == null ?
                    ResManager.loadKDString("模板未绑定勾稽关系，不能进行勾稽联查。", "BgExamineCheckCommand_4", "epm-eb-formplugin") :
                    ResManager.loadKDString("该单元格没有匹配上勾稽关系公式。", "BgExamineCheckCommand_5", "epm-eb-formplugin");
            // The tip goes to the parent view and is flushed with sendFormAction, so it is still
            // seen after this form closes.
            parentView.showTipNotification(tips);
            this.getView().sendFormAction(parentView);
            this.getView().close();
            return;
        }
        loadExamineNumberLabel(reportShowExamineVos.keySet());
        loadCurExamineCheckReportInfo();
    }

    /**
     * Builds the panel of examine-number labels and replaces the panel's metadata. Only the first
     * number is stored as the focused examine. Example with keys a and b: a is cached; then a
     * non-clickable separator with key l_examine_b2 is added (i is already 1 when tested, then
     * becomes 2), followed by clickable label l_examine_b. Label order follows the map's key-set
     * iteration order.
     */
    private void loadExamineNumberLabel(Set<String> examineNumbers) {
        FlexPanelAp pathAp = new FlexPanelAp();
        pathAp.setKey(panel_examine_number);
        List<LabelAp> labelAps = new ArrayList<>();
        int i = 0;
        for (String examineNumber : examineNumbers) {
            if (i++ != 0) {
                addLabelAp(labelAps, " | ", examineNumber + i, false);
            } else {
                this.getOrCacheFocusExamineNumber(examineNumber);
            }
            addLabelAp(labelAps, examineNumber, examineNumber, true);
        }
        pathAp.setHeight(new LocaleString("30px"));
        pathAp.setDirection("row");
        pathAp.setWrap(false);
        pathAp.setAlignItems("center");
        pathAp.getItems().addAll(labelAps);
        FlexPanelAp updateParam = pathAp;
        this.getView().updateControlMetadata(updateParam.getKey(), updateParam.createControl());
    }

    /**
     * Depends on a focused number being cached; getCurExamineReportShowExamineVos throws when it
     * is missing. The annotation label is set only when an annotation record exists, otherwise it
     * keeps its previous text.
     */
    private void loadCurExamineCheckReportInfo() {
        ReportShowExamineVo curExamineReportShowExamineVos = this.getCurExamineReportShowExamineVos();
        Label examineNameLabel = (Label) this.getControl(label_examine_name);
        examineNameLabel.setText(curExamineReportShowExamineVos.getExamineDto().getName());
        Label statusLabel = (Label) this.getControl(label_status);
        statusLabel.setText(curExamineReportShowExamineVos.getExamineCheckResultEnum().getDescription().loadKDString());
        this.loadFormulaInfo(curExamineReportShowExamineVos);

        DynamicObject annotationInfo = this.examineCheckReportService.
                getAnnotationInfo(this.getModelId(), getReportProcessId());
        if (annotationInfo != null) {
            Label annotationLabel = (Label) this.getControl(label_annotation);
            annotationLabel.setText(annotationInfo.getString("remark"));
        }

    }

    /**
     * The panel metadata is replaced only when the row and its expression list are non-null. If
     * the row is null, the panel and the more-label visibility stay as they were.
     */
    private void loadFormulaInfo(ReportShowExamineVo reportShowExamineVo) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(panel_formula_show);
        ReportShowExamineRow reportShowExamineRow = reportShowExamineVo.getReportShowExamineRow();
        if (reportShowExamineRow == null) {
            return;
        }
        List<ExprPanel> exprPanelList = reportShowExamineRow.getExprPanelList();
        Map<String, ReportShowExamineMemberBo> examineMemberBoMap = reportShowExamineRow.getExamineMemberBoMap();
        //行转列记录维度成员
        if (exprPanelList != null) {
            int i = 0;
            for (ExprPanel exprPanel : exprPanelList) {
                FlexPanelAp examineMemPanel = createExamineMemPanel(exprPanel);
                flexPanelAp.getItems().add(examineMemPanel);
                // Only the first expression's member is loaded into the member grid up front; the
                // other members load when their labels are clicked.
                if (i++ == 0 && examineMemberBoMap != null) {
                    this.loadDimToMapInEntry(examineMemberBoMap.get(exprPanel.getMemberKey()));
                }
            }
            this.getView().setVisible(reportShowExamineVo.isShowMore(), label_more);
            this.getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
        }
    }

    /**
     * Rebuilds the member grid as a single row. Each dimension-to-member entry fills the next
     * column among examinedim1 to examinedim20, and entries beyond 20 are ignored. Example: a map
     * of 3 dimensions makes columns 1 to 3 visible with dimension names as headers and hides
     * columns 4 to 20.
     */
    private void loadDimToMapInEntry(ReportShowExamineMemberBo reportShowExamineMemberBo) {
        if (reportShowExamineMemberBo == null || reportShowExamineMemberBo.getDimToMemMap() == null) {
            return;
        }
        Map<String, String> dimToMemMap = reportShowExamineMemberBo.getDimToMemMap();
        log.info("dimToMemMap:" + SerializationUtils.toJsonString(dimToMemMap));
        IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        List<String> visibleCols = new ArrayList<>(10);
        List<String> noVisibleCols = new ArrayList<>(10);
        // beginInit/endInit wrap the delete and refill so the model does not raise change events
        // for the rebuilt row.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(MEMBER_SHOW_ENTRY);
        int newEntryRow = this.getModel().createNewEntryRow(MEMBER_SHOW_ENTRY);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(MEMBER_SHOW_ENTRY, newEntryRow);
        EntryGrid control = (EntryGrid) this.getControl(MEMBER_SHOW_ENTRY);
        Iterator<Map.Entry<String, String>> iterator = dimToMemMap.entrySet().iterator();
        for (int colIndex = 1; colIndex <= 20; colIndex++) {
            String colKey = "examinedim" + colIndex;
            if (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                Dimension dimension = iModelCacheHelper.getDimension(entry.getKey());
                // An entry whose dimension is not found in the model cache leaves its column
                // neither shown nor hidden, so it keeps its earlier visibility and header.
                if (dimension != null) {
                    visibleCols.add(colKey);
                    control.setColumnProperty(colKey, "header", dimension.getName());
                    Member member = iModelCacheHelper.getMember(entry.getKey(), entry.getValue());
                    if (member != null) {
                        // Cells read as number(name); a member missing from the cache leaves the
                        // cell empty.
                        rowEntity.set(colKey, member.getNumber() + "(" + member.getName() + ")");
                    }
                }
            } else {
                noVisibleCols.add(colKey);
            }
        }
        this.getModel().endInit();
        // When no dimension resolved, column visibility is left unchanged.
        if (visibleCols.size() > 0) {
            this.getView().setVisible(true, visibleCols.toArray(new String[0]));
            this.getView().setVisible(false, noVisibleCols.toArray(new String[0]));
        }
        this.getView().updateView(MEMBER_SHOW_ENTRY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        // The examine prefix is checked first; the key minus the prefix is the lowercased examine
        // number, which becomes the new focus before the display is reloaded.
        if (controlKey.startsWith(label_examine_pre)) {
            this.getOrCacheFocusExamineNumber(controlKey.replace(label_examine_pre, ""));
            this.loadCurExamineCheckReportInfo();
        } else if (controlKey.equals(label_annotation)) {
            this.openAnnotationPage();
        }else if (controlKey.startsWith(label_formula_pre)) {
            this.formulaClick(controlKey.replace(label_formula_pre, ""));
        }else if (controlKey.startsWith(label_val_pre)) {
            this.formulaClick(controlKey.replace(label_val_pre, ""));
        }else if (controlKey.startsWith(label_more)) {
            this.openExamineCheckReportPage();
        }
    }

    /**
     * Matches the member key ignoring case. If several keys match, each one is loaded in turn and
     * the last one is what stays on screen.
     */
    private void formulaClick(String memberKey) {
        ReportShowExamineVo reportShowExamineVo = this.getCurExamineReportShowExamineVos();
        ReportShowExamineRow reportShowExamineRow = reportShowExamineVo.getReportShowExamineRow();
        if(reportShowExamineRow == null){
            return;
        }
        Map<String, ReportShowExamineMemberBo> examineMemberBoMap = reportShowExamineRow.getExamineMemberBoMap();
        if (examineMemberBoMap != null && examineMemberBoMap.size() > 0) {
            for (Map.Entry<String, ReportShowExamineMemberBo> entry : examineMemberBoMap.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(memberKey)) {
                    this.loadDimToMapInEntry(entry.getValue());
                }
            }
        }
    }

    private void openAnnotationPage() {
        // The annotation is queried again here rather than taken from the earlier load, so the
        // form opens the record current at click time.
        DynamicObject annotationInfo = this.examineCheckReportService.
                getAnnotationInfo(this.getModelId(), getReportProcessId());
        if (annotationInfo == null) {
            log.info("annotationInfo is null.");
            return;
        }
        // The page id combines this page's id with the annotation id, so each annotation has one
        // modal page per host page.
        String pageId = "eb_examine_annotation_" + this.getView().getPageId() +"_"+ annotationInfo.getString("id");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPageId(pageId);
        showParameter.setPkId(annotationInfo.getLong("id"));
        showParameter.setFormId("eb_examine_annotation");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    private void openExamineCheckReportPage() {
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "eb_examine_checkreport");
        ExamineCheckReport examineCheckReport = examineCheckReportService.
                queryCheckReportByReportProcess(getReportProcessId());
        if(examineCheckReport == null){
            log.info("examineCheckReport is null.");
            return;
        }
        openParameter.put("pkId", examineCheckReport.getReportProcessId().toString());
        // The page id depends only on the report process id, so the same process maps to the same
        // tab page id.
        String pageId = "examineCheckReport" + examineCheckReport.getReportProcessId();
        FormShowParameter param = FormShowParameter.createFormShowParameter(openParameter);
        // The model id is passed under two parameter names for the opened form to read.
        param.setCustomParam("modelId", getModelId());
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setPageId(pageId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The newEbForm flag is passed on only when this view is itself a new EB form.
        if (NewEbAppUtil.isNewEbForm(this.getView())) {
            param.setCustomParam("newEbForm", "true");
        }
        this.getView().showForm(param);
    }



    /**
     * Throws KDBizException when the results map or the focused number is missing. Otherwise it
     * looks up the lowercased number, which returns null if that number is not in the map.
     */
    private ReportShowExamineVo getCurExamineReportShowExamineVos() {
        String focusExamineNumber = this.getOrCacheFocusExamineNumber(null);
        Map<String, ReportShowExamineVo> reportShowExamineVos = this.getReportShowExamineVos();
        if (reportShowExamineVos != null && focusExamineNumber != null) {
            return reportShowExamineVos.get(focusExamineNumber.toLowerCase());
        }
        throw new KDBizException(ResManager.loadKDString("当前勾稽关系没有相关检查信息。","",""));
    }


    /**
     * Works as a getter when given null and as a setter otherwise; the setter always returns null.
     */
    private String getOrCacheFocusExamineNumber(String examineNumber) {
        if (examineNumber == null) {
            return this.getPageCache().get(FocusExamineNumber);
        }
        this.getPageCache().put(FocusExamineNumber, examineNumber);
        return null;
    }

    /**
     * The first call queries the service and stores the map in the page cache as a
     * Base64-serialized string; later calls deserialize it. A null service result is not cached,
     * so it is queried again on the next call.
     */
    private Map<String, ReportShowExamineVo> getReportShowExamineVos() {
        String pageCache = this.getPageCache().get(ReportShowExamineVos);
        if (pageCache == null) {
            List<ReportShowExamineVo> reportShowExamineVos = examineCheckReportService.queryCellRefExamine(
                    getModelId(), getDataSetId(),getReportProcessId(), getExamineRelQueryCell(), getVarValues());
            if(reportShowExamineVos == null){
                return null;
            }
            // Keys are lowercased examine numbers. toMap throws IllegalStateException if two
            // numbers differ only by case, and a null number would fail on toLowerCase. An empty
            // list gives an empty map, which is cached.
            Map<String, ReportShowExamineVo> reportShowExamineVoMap = reportShowExamineVos.stream()
                    .collect(Collectors.toMap(e -> e.getExamineDto().getNumber().toLowerCase(), e -> e));
            this.getPageCache().put(ReportShowExamineVos, SerializationUtils.serializeToBase64(reportShowExamineVoMap));
            return reportShowExamineVoMap;
        }
        return (Map<String, ReportShowExamineVo>) SerializationUtils.deSerializeFromBase64(pageCache);
    }

    private Map<String, String> getExamineRelQueryCell() {
        // allDimNum holds the dimension-to-member numbers of the queried cell and is passed to the
        // service as the cell reference.
        return (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("allDimNum");
    }

    private void addLabelAp(List<LabelAp> labelApList, String controlName, String controlKey, boolean canClick) {
        LabelAp labelAp = createLabelAp(controlName, controlKey, canClick);
        labelApList.add(labelAp);
    }

    /**
     * Every label, including separators, gets the examine prefix, so onGetControl also supplies
     * controls for separators. Clickable labels are blue and the rest are black.
     */
    private static LabelAp createLabelAp(String controlName, String controlKey, boolean canClick) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(label_examine_pre + controlKey);
        labelAp.setClickable(canClick);
        if (canClick) {
            labelAp.setForeColor("#007fff");
        } else {
            labelAp.setForeColor("black");
        }
        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("5px");
        style.setPadding(padding);
        labelAp.setStyle(style);
        labelAp.setName(new LocaleString(controlName));
        return labelAp;
    }

    /**
     * The panel key uses the p_exa_ prefix and the formula label uses l_formula_, both followed by
     * the member key. A value label (l_val_) is added only for Member-type expressions with a
     * non-empty value and is always clickable. Column direction places the value under the formula
     * text.
     */
    private static FlexPanelAp createExamineMemPanel(ExprPanel exprPanel) {
        FlexPanelAp formulaAp = new FlexPanelAp();
        formulaAp.setKey(panel_exa_mem_show + exprPanel.getMemberKey());
        LabelAp memAp = new LabelAp();
        memAp.setFontSize(14);
        memAp.setKey(label_formula_pre + exprPanel.getMemberKey());
        memAp.setName(new LocaleString(exprPanel.getShowString()));
        formulaAp.getItems().add(memAp);
        if (exprPanel.isCanClick()) {
            memAp.setClickable(true);
            memAp.setForeColor("#007fff");
        }
        String value = exprPanel.getValue();
        if (ExprPanelTypeEnum.Member == exprPanel.getType() && StringUtils.isNotEmpty(value)) {
            LabelAp valAp = new LabelAp();
            valAp.setKey(label_val_pre + exprPanel.getMemberKey());
            valAp.setFontSize(14);
            valAp.setName(new LocaleString(value));
            valAp.setClickable(true);
            valAp.setForeColor("#007fff");
            formulaAp.getItems().add(valAp);
        }
        formulaAp.setDirection("column");
        formulaAp.setWrap(false);
        formulaAp.setShrink(1);
        formulaAp.setGrow(0);
        formulaAp.setAlignItems("center");
        formulaAp.setStyle(paddingStyle());
        return formulaAp;
    }

    private static Style paddingStyle() {
        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("5px");
        style.setPadding(padding);
        return style;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        if (controlKey.startsWith(label_formula_pre) ||
                        controlKey.startsWith(label_examine_pre) ||
                        controlKey.startsWith(label_val_pre) ) {
            Label control = new Label();
            control.addClickListener(this);
            control.setView(this.getView());
            control.setModel(this.getModel());
            control.setKey(controlKey);
            e.setControl(control);
        }
    }

    @Override
    public Long getModelId() {
        // Read from the custom parameters passed by the opening form; a missing entry gives null.
        return (Long)this.getView().getFormShowParameter().getCustomParam("modelId");
    }

    private Long getDataSetId() {
        return (Long)this.getView().getFormShowParameter().getCustomParam("dataSetId");
    }

    /**
     * Variable values passed through unchanged to the examine query.
     */
    private Map<String, Map<String, String>> getVarValues() {
        return (Map<String, Map<String, String>>)this.getView().getFormShowParameter().getCustomParam("varValues");
    }
    private Long getTemplateId() {
        return (Long)this.getView().getFormShowParameter().getCustomParam("templateId");
    }

    private Long getReportProcessId() {
        // The report/task object arrives as a JSON string under its class name; when it is absent
        // the id is null and the service calls receive null.
        String reportOrTaskPojoJsonStringObject = (String)this.getView().getFormShowParameter().getCustomParam(ReportOrTaskPojo.class.getName());
        if (reportOrTaskPojoJsonStringObject != null) {
            ReportOrTaskPojo reportOrTaskPojo = JsonUtils.readValue(reportOrTaskPojoJsonStringObject, ReportOrTaskPojo.class);
            return reportOrTaskPojo.getReportProcessIdLong();
        }
        return null;
    }
}
