/*
 * Maps sheet names passed by the caller to templates for one integration and saves the mappings.
 * On new-data creation, each sheet name is merged with the mapping already stored for it, one
 * entry row is built per sheet, and the template is locked on rows that are effective or already
 * mapped. The dataset ids of the business model are also cached. The template picker lists only
 * templates in those datasets with the EBFIX type, single-select. Pressing OK drops rows without a
 * template, saves the rest and closes the view, returning null to the parent.
 */
package kd.epm.eb.formplugin.rpa;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.entity.RpaIntegrationSheet;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

public class RpaIntegrationSheetEditPlugin extends AbstractBaseFormPlugin {
    private static final String BTN_OK = "btnok";
    private static final String SHEET_MAPPING = "sheetmapping";
    private static final String SHEET_NAMES = "sheetNames";
    private static final String TEMPLATE = "template";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //监听界面按钮事件
        this.addClickListeners(BTN_OK);
        BasedataEdit template = this.getControl(TEMPLATE);
        template.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("template".equals(key)){
            // The dataset ids come from the page cache filled in afterCreateNewData, so the picker
            // relies on that step having run.
            List<Long> dataSetIds = JSON.parseArray(this.getPageCache().get("dataset"), Long.class);
            QFilter qFilter = new QFilter("dataset", "in",dataSetIds);
            qFilter.and("templatetype", "=", BgTemplateTypeEnum.EBFIX.getNumber());
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qFilter);
            param.setMultiSelect(false);
            e.getFormShowParameter().setCustomParam("analysis.modelId",this.getModelId());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initData();
        // The ids are cached as a JSON array so that beforeF7Select can parse them back into a
        // list of longs.
        List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(this.getBizModel());
        this.getPageCache().put("dataset",JSON.toJSONString(dataSetIds));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)){
            DynamicObjectCollection sheetMapping = this.getModel().getEntryEntity(SHEET_MAPPING);
            //移除模板为空的数据
            sheetMapping.removeIf(next ->IDUtils.isEmptyLong(next.getLong("template.id")));
            RpaIntegrationSheetDao.getInstance().saveMapping(this.getIntegration(), sheetMapping);
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
    }

    private void initData() {
        List<String> sheetNames = (List<String>) this.getView().getFormShowParameter().getCustomParam("sheetNames");
        // Stored mappings are keyed by sheet name, which is how each passed sheet finds its
        // existing row.
        Map<String, DynamicObject> mappedMap = RpaIntegrationSheetDao.getInstance().getNameMapping(this.getIntegration());
        //获取数据
        Map<String, RpaIntegrationSheet> dataMap = this.collectSheetStatus(sheetNames, mappedMap);
        //生成数据
        if (dataMap.size()>0){
            this.getModel().batchCreateNewEntryRow(SHEET_MAPPING,dataMap.size());
        }
        int i = 0;
        for (Map.Entry<String, RpaIntegrationSheet> entry : dataMap.entrySet()) {
            String effectStatus = entry.getValue().getEffectStatus();
            String mappingStatus = entry.getValue().getMappingStatus();

            // An unmapped sheet carries id 0 and a null template, and a mapped sheet carries its
            // stored id and template.
            this.getModel().setValue("id",entry.getValue().getId(), i);
            this.getModel().setValue("sheetname",entry.getKey(), i);
            this.getModel().setValue("effectStatus",effectStatus, i);
            this.getModel().setValue(TEMPLATE, entry.getValue().getTemplateId(), i);
            this.getModel().setValue("mappingstatus",mappingStatus, i);
            //生效状态或者已映射状态的行模板不可编辑
            if (RpaConstants.EffectStatus.EFFECTIVE.getValue().equals(effectStatus)
            || RpaConstants.MappingStatus.MAPPING.getValue().equals(mappingStatus)){
                this.getView().setEnable(Boolean.FALSE,i,TEMPLATE);
            }
            i++;
        }
    }

    private Long getIntegration(){
        return (Long) this.getView().getFormShowParameter().getCustomParam("integrationId");
    }

    public Long getModelId(){
        return (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }

    public Long getBizModel(){
        return (Long) this.getView().getFormShowParameter().getCustomParam("bizmodel");
    }

    private Map<String,RpaIntegrationSheet> collectSheetStatus(List<String> sheetNames,Map<String, DynamicObject> mappedMap){
        Map<String,RpaIntegrationSheet> newMap = new LinkedHashMap<>(16);
        // sheetNames must be present in the custom parameters. A name that appears twice collapses
        // into one entry, so it produces a single row.
        sheetNames.forEach(sheetName ->{
            DynamicObject mappedObj = mappedMap.get(sheetName);
            if (mappedObj == null){
                // A sheet with no stored mapping gets id 0, no template, not-mapped status and
                // not-effective status, so its template stays editable.
                newMap.put(sheetName,new RpaIntegrationSheet(0L,null, RpaConstants.MappingStatus.NO_MAPPING.getValue(),RpaConstants.EffectStatus.NONEFFECTIVE.getValue()));
            }else {
                newMap.put(sheetName,new RpaIntegrationSheet(mappedObj.getLong("id"),
                        mappedObj.getLong(TEMPLATE), mappedObj.getString("mappingstatus"), mappedObj.getString("effectStatus")));
            }
        });
        return newMap;
    }

}
