/*
 * Supplies the canvas with component type names in the current language through a lazily created
 * singleton. getI18NData builds an ordered map from each component type constant to text loaded
 * through ResManager with its own resource key in epm-eb-formplugin.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;

/**
 * 画布控件的多语言文本：随数据初始化事件下发给画布，按组件类型给出组件名称。
 */
public class AnalysisCanvasI18N {

    /**
     * Holder class: the JVM creates the instance once, on the first getInstance call, with no
     * explicit locking.
     */
    private static class InnerClass {
        private static final AnalysisCanvasI18N instance = new AnalysisCanvasI18N();
    }

    public static AnalysisCanvasI18N getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasI18N() {
    }

    /**
     * 组件类型 -> 当前语言的组件名称（每次取时按当前语言加载）
     */
    public Map<String, String> getI18NData() {
        // A new map is built on every call rather than cached, so each call reflects the language
        // current at that moment; insertion order of the types is kept.
        Map<String, String> data = new LinkedHashMap<>(16);
        data.put(AnalysisCanvasConstants.TYPE_SLIDER, ResManager.loadKDString("切片器", "AnalysisCanvasI18N_0", "epm-eb-formplugin"));
        data.put(AnalysisCanvasConstants.TYPE_CHART, ResManager.loadKDString("图表", "AnalysisCanvasI18N_1", "epm-eb-formplugin"));
        data.put(AnalysisCanvasConstants.TYPE_BIZINDICATOR, ResManager.loadKDString("业务指标", "AnalysisCanvasI18N_2", "epm-eb-formplugin"));
        data.put(AnalysisCanvasConstants.TYPE_TABLE, ResManager.loadKDString("报表", "AnalysisCanvasI18N_3", "epm-eb-formplugin"));
        data.put(AnalysisCanvasConstants.TYPE_SELECT, ResManager.loadKDString("下拉选择器", "AnalysisCanvasI18N_4", "epm-eb-formplugin"));
        data.put(AnalysisCanvasConstants.TYPE_REPORT, ResManager.loadKDString("灵活查询多维", "AnalysisCanvasI18N_5", "epm-eb-formplugin"));
        data.put(AnalysisCanvasConstants.TYPE_DUPONT, ResManager.loadKDString("杜邦", "AnalysisCanvasI18N_6", "epm-eb-formplugin"));
        data.put(AnalysisCanvasConstants.TYPE_TAB, ResManager.loadKDString("TAB", "AnalysisCanvasI18N_7", "epm-eb-formplugin"));
        data.put(AnalysisCanvasConstants.TYPE_SUB_TAB, ResManager.loadKDString("二级Tab", "AnalysisCanvasI18N_8", "epm-eb-formplugin"));
        data.put(AnalysisCanvasConstants.TYPE_IMAGE, ResManager.loadKDString("图片", "AnalysisCanvasI18N_9", "epm-eb-formplugin"));
        return data;
    }
}
