package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 应用首页-体系信息
 * The model card of an application's home page: it shows the model named by the KEY_MODEL_ID
 * custom parameter (name, number, and the counts of its dimensions, custom dimensions and
 * members), and its entries open the model, its dimension management and its template list.
 */
public class ModelDetailsViewEditPlugin extends AbstractBasePlugin {

    /**
     * The same key names the parameter this card reads, its page cache entry and the parameter
     * passed to the forms it opens.
     */
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";

    private static final String MODEL = "model";
    private static final String DIMENSION = "dimension";
    private static final String DIMENSION_SUM = "dsum";
    private static final String MEMBER_SUM = "msum";
    private static final String CUSTOM_DIMENSION_SUM = "ldsum";
    private static final String TEMPLATE = "template";

    private static final String LABEL_MODEL_NAME = "model_name";
    private static final String LABEL_MODEL_NUMBER = "model_number";

    private static final String FORM_MODEL = "epm_model";
    private static final String FORM_DIMENSION_MANAGER = "epm_dimensionmanager";
    private static final String FORM_TEMPLATE_LIST = "eb_templatelist";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners go on the card's entries. Clicks on any other key are ignored in click.
        this.addClickListeners(MODEL, DIMENSION, DIMENSION_SUM, MEMBER_SUM, CUSTOM_DIMENSION_SUM, TEMPLATE);
    }

    /**
     * Builds the card from the KEY_MODEL_ID custom parameter (a number or its text); the id is kept
     * in the page cache for the entries. Subclasses call it again, with a null event, after the
     * model changes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID));
        getPageCache().put(KEY_MODEL_ID, String.valueOf(modelId));
        showModelInfo(modelId);
    }

    /**
     * With no model, or one no longer in the store, the labels are cleared and the counts are 0.
     */
    private void showModelInfo(Long modelId) {
        Model model = null;
        IModelCacheHelper modelCache = null;
        // The cache is only built for an id that is not null. A null model below therefore covers
        // both a missing id and a model that was not found.
        if (IDUtils.isNotNull(modelId)) {
            modelCache = ModelCacheContext.getOrCreate(modelId);
            model = modelCache.getModelobj();
        }
        if (model == null) {
            setLabelText(LABEL_MODEL_NAME, "");
            setLabelText(LABEL_MODEL_NUMBER, "");
            setLabelText(DIMENSION_SUM, "0");
            setLabelText(CUSTOM_DIMENSION_SUM, "0");
            setLabelText(MEMBER_SUM, "0");
            return;
        }
        // Every dimension is counted, those that are not system dimensions count as custom, and
        // members are summed over all dimensions. For example, three dimensions, one of them
        // custom, with 10, 20 and 5 members give 3, 1 and 35.
        List<Dimension> dimensions = modelCache.getDimensionList();
        int customDimensionCount = 0;
        int memberCount = 0;
        for (Dimension dimension : dimensions) {
            if (!dimension.isSysDimension()) {
                customDimensionCount++;
            }
            memberCount += dimension.getMemberCount();
        }
        setLabelText(LABEL_MODEL_NAME, model.getName());
        setLabelText(LABEL_MODEL_NUMBER, model.getNumber());
        setLabelText(DIMENSION_SUM, String.valueOf(dimensions.size()));
        setLabelText(CUSTOM_DIMENSION_SUM, String.valueOf(customDimensionCount));
        setLabelText(MEMBER_SUM, String.valueOf(memberCount));
    }

    /**
     * A label missing from the form is skipped.
     */
    private void setLabelText(String key, String text) {
        Label label = this.getControl(key);
        if (label != null) {
            label.setText(text);
        }
    }

    /**
     * The model entry opens the model; the dimension, dimension count, custom dimension count and
     * member count open the model's dimension management; the template entry opens its template
     * list. Without a model nothing opens.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Keys are filtered first, so that clicks elsewhere never raise the missing-model tip.
        switch (key) {
            case MODEL:
            case DIMENSION:
            case DIMENSION_SUM:
            case MEMBER_SUM:
            case CUSTOM_DIMENSION_SUM:
            case TEMPLATE:
                break;
            default:
                return;
        }
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系", "ModelDetailsViewEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        switch (key) {
            case MODEL:
                openModel(modelId);
                break;
            case TEMPLATE:
                openForm(FORM_TEMPLATE_LIST, modelId);
                break;
            // The dimension entry and the three counts all open dimension management.
            default:
                openForm(FORM_DIMENSION_MANAGER, modelId);
                break;
        }
    }

    private void openModel(Long modelId) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(FORM_MODEL);
        param.setPkId(modelId);
        param.setStatus(OperationStatus.EDIT);
        show(param, modelId);
    }

    private void openForm(String formId, Long modelId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        show(param, modelId);
    }

    /**
     * Opens the form in a new tab of the application page, one tab per form and model: an open
     * tab is activated instead of opening a second one.
     */
    private void show(FormShowParameter param, Long modelId) {
        // The application page id is taken from the page cache, then from the parent view, and
        // finally from this page's own id.
        String appPageId = getPageCache().get("appPageId");
        IFormView parentView = getView().getParentView();
        if (StringUtils.isEmpty(appPageId) && parentView != null) {
            appPageId = parentView.getPageId();
        }
        // The page id combines form, model and application page, so each of these triples gets one
        // tab, for example "eb_templatelist_12_p1".
        param.setPageId(param.getFormId() + "_" + modelId + "_" + (appPageId == null ? getView().getPageId() : appPageId));
        param.setCustomParam(KEY_MODEL_ID, modelId);
        // The model id is passed under both keys.
        param.setCustomParam(MODEL, modelId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The parent page is set only when an application page id is known.
        if (appPageId != null) {
            param.setParentPageId(appPageId);
        }
        // A tab that is already open is activated and its action sent, instead of showing the form
        // a second time.
        IFormView opened = getView().getView(param.getPageId());
        if (opened != null) {
            opened.activate();
            getView().sendFormAction(opened);
        } else {
            getView().showForm(param);
        }
    }
}
