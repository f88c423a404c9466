/*
 * Runs a dialog that sets the display format of a model's currency and non-monetary metric
 * members. On load it queries those metrics and shows their decimal places, taken from the
 * template's existing metric style info or from defaults. The template is found lazily and kept in
 * a field. On confirm it converts each row's decimal places back to a number format string. It
 * then returns the formats and the default show setting to the parent as a Base64-serialized map
 * and closes.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

public class BgMetricStyleSettingPlugin extends AbstractFormPlugin {

    /**
     * One key is used both for the parent page cache entry and for the custom parameter holding
     * the serialized template.
     */
    private static final String TEMPLATE_MODEL = "TemplateModel";
    private ITemplateModel templateModel;

    @Override
    public void afterCreateNewData(EventObject e) {
        loadData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_confirm", "btn_cancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clickKey = control.getKey();
        if (clickKey.equals("btn_confirm")) {
            Map<String, Object> map = new HashMap<>(16);
            //默认显示设置
            Object defaultShowSetting = this.getModel().getValue("defaultshowsetting");
            if (defaultShowSetting != null) {
                // The default show setting is sent back as an int, so a non-numeric value would
                // fail here.
                map.put("defaultShowSetting", Integer.parseInt(defaultShowSetting.toString()));
            }
            //指标样式集合
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (entryentity != null) {
                List<MetricCellStyleInfo> metricCellStyleInfos = new ArrayList<>(16);
                for (DynamicObject o : entryentity) {
                    MetricCellStyleInfo metricCellStyleInfo = new MetricCellStyleInfo();
                    metricCellStyleInfo.setMetricNumber(o.getString("number"));
                    metricCellStyleInfo.setDatatype(o.getInt("datatype"));
                    // Decimal places are sent back as a format string, e.g. 3 becomes "#,##0.000".
                    metricCellStyleInfo.setFm(this.decimalnumToFM(o.getInt("decimalnum")));
                    metricCellStyleInfos.add(metricCellStyleInfo);
                }
                map.put("metricCellStyleInfos", metricCellStyleInfos);
            }
            // 回传参数
            this.getView().returnDataToParent(SerializationUtils.serializeToBase64(map));
            this.getView().close();
        }
    }

    private void loadData() {
        this.getModel().setValue("defaultshowsetting", this.getView().getFormShowParameter().getCustomParam("defaultshowsetting"));

        //查询模型的币种和非货币型指标成员
        Long modelId = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        // The filters keep metrics of this model in the two data types, excluding the root Metric
        // member, ordered by dseq.
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("number", "!=", SysDimensionEnum.Metric.getNumber());
        QFilter qf3 = new QFilter("datatype", "in", new String[]{MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex()});
        DynamicObjectCollection eb_metric = QueryServiceHelper.query("epm_metricmembertree", "id,name,number,datatype", new QFilter[]{qf1, qf2, qf3}, "dseq");

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Existing rows are cleared first so that reopening the dialog does not duplicate rows.
        this.getModel().deleteEntryData("entryentity");

        if (eb_metric != null) {
            Map<String, String> map = getMetricStyleMap();
            for (DynamicObject o : eb_metric) {
                DynamicObject dynamicObject = new DynamicObject(entryentity.getDynamicObjectType(),o.get("id"));
                dynamicObject.set("number",o.getString("number"));
                dynamicObject.set("name",o.getString("name"));
                dynamicObject.set("datatype",o.getString("datatype"));
                String fm = map.get(o.getString("number"));
                // Metrics with no stored format default to 0 decimals for "Amount" and 2 for all
                // others; a stored format sets the count, e.g. "#,##0.0" gives 1.
                int decimalnum = fmToDecimalnum(fm);
                if(fm != null){
                    dynamicObject.set("decimalnum",decimalnum );
                }else{
                    if("Amount".equals(o.getString("number"))){
                        dynamicObject.set("decimalnum",0);
                    }else{
                        dynamicObject.set("decimalnum",2);
                    }
                }
                entryentity.add(dynamicObject);
            }
        }

    }

    /**
     * 指标成员和格式映射
     */
    private Map getMetricStyleMap(){
        Map<String,String> map = new HashMap<>(16);
        templateModel = getTemplateModel();
        if(templateModel == null){
            return map;
        }
        List<MetricCellStyleInfo> metricCellStyleInfos = templateModel.getMetricCellStyleInfo();
        if(metricCellStyleInfos != null){
            for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfos) {
                map.put(metricCellStyleInfo.getMetricNumber(), metricCellStyleInfo.getFm());
            }
        }
        return map;
    }

    /**
     * 获取模板
     */
    private ITemplateModel getTemplateModel(){
        if(templateModel != null){
            return templateModel;
        }
        // 先从父页面缓存获取
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String template = pageCache.get(TEMPLATE_MODEL);
        //缓存中没有，则从初始化参数获取
        if(StringUtils.isEmpty(template)){
            template = (String) this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }
        //如果都为空，则新建一个
        if(StringUtils.isEmpty(template)){
            templateModel = new FixTemplateModel();
        }else{
            templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
        }
        return templateModel;
    }

    /**
     * 小数位数转为字符串示例
     *          0    #,##0
     *          1    #,##0.0
     *          2    #,##0.00
     */
    private String decimalnumToFM(int decimalnum){
        StringBuilder sb = new StringBuilder("#,##0");
        if(decimalnum > 0){
            sb.append(".");
            for (int i = 0; i < decimalnum; i++) {
                sb.append("0");
            }
        }
        return sb.toString();
    }

    /**
     * 示例转为小数位
     */
    private int fmToDecimalnum(String fm){
        int decimalnum = 2;
        if(fm != null){
            String[] fmSplit = fm.split("\\.");
            if(fmSplit.length == 2){
                decimalnum = fmSplit[1].length();
            }else {
                decimalnum = 0;
            }
        }
        return decimalnum;
    }
}
