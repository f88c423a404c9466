/*
 * Edits the setup of one chart on an analysis canvas, and hands the chart-specific work to an
 * AbstractChartConfig subclass chosen by chart type. On creation the customItem, canvasId and
 * usedBoxId params are cached, and setInitData either starts a new bar chart from the remembered
 * model and dataset or passes a saved chart model to the matching config's loadData. After that,
 * property changes, clicks and closed callbacks all go to the config returned by
 * getChartConfig(null), while the model and dataset F7 lookups are filtered through
 * AnalysisCanvasPluginHelper. The config is built once and kept in a field, so the type it was
 * first built for stays in use for this plugin instance.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.chart.AbstractChartConfig;
import kd.epm.eb.formplugin.analysiscanvas.chart.BarConfig;
import kd.epm.eb.formplugin.analysiscanvas.chart.BarLineConfig;
import kd.epm.eb.formplugin.analysiscanvas.chart.PieConfig;
import kd.epm.eb.formplugin.analysiscanvas.chart.ProgressConfig;

import org.apache.commons.lang3.StringUtils;

public class AnalysisCanvasChartConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener {

	/**
	 * Created lazily by getChartConfig and given this plugin and its data model, so the config can
	 * read and write form fields.
	 */
	private AbstractChartConfig chartConfig;

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// customItem, canvasId and usedBoxId must all be present, because toString is called on
		// each of them.
		this.getPageCache().put("customItem", params.get("customItem").toString());

		String canvasId = params.get("canvasId").toString();
		this.getPageCache().put("canvasId", canvasId);
		this.getPageCache().put("usedBoxId", params.get("usedBoxId").toString());

		this.setInitData(canvasId, params);
	}

	/**
	 * 设置初始化的默认值。
	 * @param canvasId 自定义分析画布id
	 * @param params 参数
	 */
	private void setInitData(String canvasId, Map<String, Object> params) {
		CustomItem customItem = JSON.parseObject(params.get("customItem").toString(), CustomItem.class);
		JSONObject chartModelJson = customItem.getC().getJSONObject("chartModel");
		// A missing chartModel, or an item that AnalysisCanvasControlHelper marks as an add, is
		// treated as a new chart.
		if(chartModelJson == null || AnalysisCanvasControlHelper.isAdd(customItem)) {
		    // 初始配置，从上一次记住的操作中取数据。
		    String modelId = AnalysisCanvasRememberHelper.getModel(this.getView(), this.getPageCache().get("canvasId"));
		    String datasetId = AnalysisCanvasRememberHelper.getDataset(this.getPageCache().get("canvasId"), modelId);

            if(modelId != null) {
                this.getModel().setValue("model", modelId);
                this.getPageCache().put("model", modelId);
            }
            if(datasetId != null) {
                this.getModel().setValue("dataset", datasetId);
                this.getPageCache().put("dataset", datasetId);
            }
            // The charttype field is set before the config is built, and "bar" is passed, so the
            // new chart gets a BarConfig.
            this.getModel().setValue("charttype", "bar");
            this.getChartConfig("bar").initHorizontalDim();
        } else {
            ChartModel chartModel = chartModelJson.toJavaObject(ChartModel.class);
            // 根据不同图形类型，针对性加载。
            String chartType = chartModel.getType();
            // The saved type picks the config, so a pie chart model is loaded by PieConfig.
            getChartConfig(chartType).loadData(canvasId, chartModel);
		}
	}

    private AbstractChartConfig getChartConfig(String chartType) {
	    // Once a config exists it is returned whatever type is passed.
	    if(this.chartConfig != null) {
	        return this.chartConfig;
        }

        // A blank type falls back to the charttype field; the event forwarders pass null and rely
        // on this.
        if(StringUtils.isBlank(chartType) && this.getModel().getValue("charttype") != null) {
            chartType = this.getModel().getValue("charttype").toString();
        }

        // "pie" and "annular" share PieConfig, "progress" maps to ProgressConfig and "barLine" to
        // BarLineConfig, and any other or missing type gets BarConfig.
        if("pie".equals(chartType) || "annular".equals(chartType)) {
            this.chartConfig = new PieConfig();
        } else if ("progress".equals(chartType)) {
            this.chartConfig = new ProgressConfig();
        }  else if ("barLine".equals(chartType)) {
            this.chartConfig = new BarLineConfig();
        } else {
            this.chartConfig = new BarConfig();
        }
        this.chartConfig.setPlugin(this);
        this.chartConfig.setModel(this.getModel());
        return this.chartConfig;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Every button and dimension-range key listed here goes to click, which forwards it to the
        // chart config.
        this.addClickListeners("btn_ok", "btn_cancel", "herizontaldimrange", "serialdimrange",
                "sourcedimmember", "targetdimmember", "dimmember", "dimselect", "leftaxisdimrange", "rightaxisdimrange",
                "dimmember1", "dimselect1", "dimmember2", "dimselect2");

        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);

        BasedataEdit dataSet = this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The same helper handles the F7 lookup for both model and dataset, using this view.
        AnalysisCanvasPluginHelper.beforeF7Select(e, this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        this.getChartConfig(null).propertyChanged(e);
    }

    @Override
    public Long getModelId() {
        // The model id is read from the view by the helper, not from this plugin's page cache.
        return AnalysisCanvasPluginHelper.getModelId(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        this.getChartConfig(null).click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        this.getChartConfig(null).closedCallBack(evt);
    }

}
