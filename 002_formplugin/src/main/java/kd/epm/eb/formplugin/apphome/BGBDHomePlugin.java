/*
 * Adapts the model details home page for the budget control app. When the current app is BGBD, it
 * picks a model with report type 9, stores its id as the KEY_MODEL_ID custom parameter, hides four
 * panels and disables the project switch. All of this happens before the parent's
 * afterCreateNewData runs. In that app, clicks on the model, dimension and summary controls are
 * swallowed, and every other click goes to the parent.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 应用首页-预算控制台适配类
 */
public class BGBDHomePlugin extends ModelDetailsViewEditPlugin {

    private static final String DISPLAYPART2 = "flexpanelap1";
    private static final String DISPLAYPART3 = "flexpanelap11";
    private static final String TEMPLATEFLEX = "template";
    private static final String MODELINFO1 = "flexpanelap9";


    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs before the parent's new-data handling so that KEY_MODEL_ID is already set when the
        // parent starts.
        initBgbdHomeModelId();
        super.afterCreateNewData(e);
        // Caches the parent view's page id under appPageId once the parent's setup has finished.
        resetAppPageId();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // Outside the BGBD app every click reaches the parent unchanged.
        if (isBgbd()) {
            if ("model".equals(source.getKey())) {
                return;
            }

            String key = source.getKey();
            switch (key) {
                case "dimension":
                case "dsum":
                case "msum":
                case "ldsum":
                    return;
                default:
                    break;
            }
        }
        super.click(evt);
    }


    /**
     * 初始化预算控制台体系
     */
    private void initBgbdHomeModelId() {
        if (isBgbd()) {
            getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", queryBgbdModel());
            bgbdHideControl();
        }
    }

    /**
     * 判断是否为预算控制台
     */
    private boolean isBgbd() {
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(getView());
        return ApplicationTypeEnum.BGBD == applicationTypeEnum;
    }

    /**
     * 默认查询报表类型为9的一个体系，无则返回"0"
     */
    private String queryBgbdModel() {
        DynamicObject bgbdModelDy = ModelServiceHelper.getOneModelByReportType("id", "9");
        if (Objects.nonNull(bgbdModelDy)) {
            return bgbdModelDy.getString("id");
        }
        // When no report-type-9 model exists, the id is the string "0", so KEY_MODEL_ID is still
        // set.
        return "0";
    }

    /**
     * 隐藏首页部分面板并禁用项目开关
     */
    private void bgbdHideControl() {
        getView().setVisible(false, DISPLAYPART2);
        getView().setVisible(false, DISPLAYPART3);
        getView().setVisible(false, TEMPLATEFLEX);
        getView().setVisible(false, MODELINFO1);
        getView().setEnable(false, "isspptproject");
    }

    private void resetAppPageId() {
        getPageCache().put("appPageId", getView().getParentView().getPageId());
    }
}
