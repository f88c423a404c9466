/*
 * Parameter page for the data log switch "opendatalog". The page's app id is set to "bgmd", and
 * the model picker goes through PluginUtils.setModelByManager. The switch is filled from the
 * stored parameter JSON and defaults to false. When the save button is clicked for a chosen model,
 * enabling logging requires a reachable Elasticsearch, and the data audit cache for that model's
 * number is cleared. The models offered come from the user's limited BGMD model list.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.elasticsearch.ElasticSearchService;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 数据日志 參數配置
 */
public class DataLogParamShowPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {
    /**
     * Serves both as the checkbox key and as the entry key inside the parameter JSON.
     */
    private final static String open_datalog = "opendatalog";

    @Override
    public void initialize() {
        super.initialize();
        this.getView().getFormShowParameter().setAppId("bgmd");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dataEdit = (BasedataEdit) this.getControl("model");
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_save".equals(evt.getItemKey())) {
            Long modelId = this.getModelId();
            // With no model selected (id 0), no check runs and no cache is cleared.
            if (modelId == 0l)
                return;
            // Saving with logging enabled fails with the Elasticsearch configuration error when
            // the service is not alive; with logging off, no check is made.
            if ((Boolean) this.getModel().getValue(open_datalog) && !ElasticSearchService.getInstance().checkEsAlive()) {
                throw new KDBizException(ElasticSearchService.getEsConfigError());
            }
            IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
            // The audit cache is keyed by model number, and the "dataChange" page cache entry is
            // dropped after the save.
            OlapDataAuditService.getInstance().clearCache(iModelCacheHelper.getModelobj().getNumber());
            this.getPageCache().remove("dataChange");
        }
    }

    @Override
    protected void setDefaultValue() {
        // An empty JSON string leaves an empty map, so the switch becomes false; a missing or null
        // key also gives false.
        String paramJson = getParamSettings();
        Map paramMap = Collections.emptyMap();
        if (StringUtils.isNotEmpty(paramJson)) {
            paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
        }
        if (Objects.nonNull(paramMap.get(open_datalog))) {
            this.getModel().setValue(open_datalog, (Boolean) paramMap.get(open_datalog));
        } else {
            this.getModel().setValue(open_datalog, Boolean.valueOf(false));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "model":
                // An empty filter list is passed, so only what setModelByManager adds narrows the
                // model picker.
                List<QFilter> filters = new ArrayList<>();
                PluginUtils.setModelByManager(beforeF7SelectEvent, filters, this.getView());
                break;

            default:
                break;
        }
    }

    @Override
    public Set<Long> getPermModelList() {
        return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
    }
}
