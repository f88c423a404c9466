package kd.epm.eb.formplugin.template.templateview;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * The template view of a dynamic template (its design laid out in the spread, as the examine editor and the RPA
 * template mapping show it): the template model and base info come from the page cache or the form's custom
 * parameters ("TemplateModel", "bgtemplate_info"), the spread manager lays out the template's row and column
 * members with their tree indents, and the page dimensions are drawn in the page view panel.
 */
public class DynamicTemplateProcess extends AbstractReportPlugin {

    private static final Log log = LogFactory.getLog(DynamicTemplateProcess.class);

    public static final String TEMPLATE_MODEL = "TemplateModel";
    public static final String BGTEMPLATE_INFO = "bgtemplate_info";

    private ITemplateModel templateModel;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both the refresh and the caching need a template model and a spread manager, so neither
        // runs when either is missing.
        if (getTemplateModel() == null || getSpreadManager() == null) {
            return;
        }
        refreshBtnUnitStyle();
        // Cached after the refresh so later requests of this page read the model from the page
        // cache rather than from the form's custom parameter.
        cacheTemplateModel();
    }

    @Override
    protected void initSpreadManager() {
        EbSpreadManager spreadManager = new EbSpreadManager();
        spreadManager.initModelObj(getTemplateModel());
        IEBook book = new EBook(new String[]{"Sheet1"});
        spreadManager.setEbook(book);
        // Only the first and only sheet, "Sheet1", is set as a style cell sheet.
        book.getSheet(0).setStyleCell(true);
        setEbSpreadManager(spreadManager);
    }

    /**
     * Lays out the template's members in the spread manager when it has both row and column partitions, then
     * indents the row members by level.
     */
    @Override
    protected void rebuildSpreadReportView() {
        ITemplateModel model = getTemplateModel();
        IEbSpreadManager spreadManager = getSpreadManager();
        // Members are laid out only when both the row and the column partitions hold something; a
        // template with only one of them is logged and left without a layout.
        if (model.getPartitionSetting() != null && !model.getPartitionSetting().getRowPartition().isEmpty()
                && !model.getPartitionSetting().getColPartition().isEmpty()) {
            // The view spread type is handed over with the model before the manager lays it out.
            setCacheVar(model, SpreadTypeEnum.SPREADTYPE_VIEW.getIndex());
            spreadManager.buildReportManager(model);
        } else {
            log.info("dynamic template without row or column partition, nothing laid out");
        }
        // Indenting and setting the manager run even when nothing was laid out.
        dealCellsIndent(spreadManager);
        setEbSpreadManager(spreadManager);
    }

    /**
     * Draws the page dimensions of the template in the page view panel.
     */
    protected void rebuildPageView() {
        ITemplateModel model = getTemplateModel();
        setCacheVar(model, SpreadTypeEnum.SPREADTYPE_VIEW.getIndex());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), model, getSpreadManager());
        // The page panel is not locked and does not show hidden dimensions.
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
        pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
        pageViewPanelDraw.build();
    }

    @Override
    public String getSpreadKey() {
        return "template_spread";
    }

    /**
     * The template model, kept for the life of the plugin: from the page cache, else the form's custom
     * parameter, else an empty template; with the template's base info and its business model.
     */
    @Override
    public ITemplateModel getTemplateModel() {
        // Built once per plugin instance; only setTemplateModel replaces it.
        if (templateModel != null) {
            return templateModel;
        }
        // The page cache takes precedence over the custom parameter, so a model that
        // cacheTemplateModel stored in an earlier request wins over the one the form was opened
        // with.
        String template = getPageCache().get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            template = (String) getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }
        // When neither source has the model, a new empty template is built, so this method does
        // not return null.
        templateModel = StringUtils.isEmpty(template) ? TemplateFactory.buildTemplateModel() : TemplateModelJSONUtil.parseITemplateModel(template);
        BgTemplate baseInfo = getTemplateBaseInfo();
        if (baseInfo != null) {
            // The business model is looked up from the dataset only when it is missing and a
            // dataset id is known.
            if (baseInfo.getBizModel() == null && baseInfo.getDatasetID() != null) {
                baseInfo.setBizModel(getModelCacheHelper().getBusModelByDataSet(baseInfo.getDatasetID()));
            }
            templateModel.setTemplateBaseInfo(baseInfo);
        }
        return templateModel;
    }

    @Override
    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    private BgTemplate getTemplateBaseInfo() {
        String info = getPageCache().get(BGTEMPLATE_INFO);
        if (StringUtils.isEmpty(info)) {
            info = (String) getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        }
        // Base info is stored as a serialized string, under the same precedence as the model; it
        // is null when neither the cache nor the parameter holds it.
        return StringUtils.isEmpty(info) ? null : (BgTemplate) ObjectSerialUtil.deSerializedBytes(info);
    }

    /**
     * Keeps the template model and its base info in the page cache for the later requests of this page.
     */
    public void cacheTemplateModel() {
        // Nothing is cached until getTemplateModel or setTemplateModel has filled the field.
        if (templateModel == null) {
            return;
        }
        getPageCache().put(TEMPLATE_MODEL, TemplateModelJSONUtil.toJSONString(templateModel));
        // The base info key is written only when base info is present, so an earlier cached value
        // stays otherwise.
        if (templateModel.getTemplateBaseInfo() != null) {
            getPageCache().put(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        }
    }
}
