/*
 * Feeds cell selections and edits sent by the Excel client into the spread action classes. A
 * selection is stored in the page cache as a serialised selector built from a single start cell.
 * An edit's list of value maps is wrapped as spread post data in a newly built spread event. That
 * event goes either to this class's parent fixed-report action or, for other report types, to a
 * new SpreadJsAction on the same plugin.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

public class ExcelSpreadJsAction extends FixSpreadJsAction {

	public static final String SPREAD_SELECTOR_CACHE_KEY = "spread_selector_cache_key";

	public ExcelSpreadJsAction(AbstractFormPlugin plugin,String spreadkey) {
		super(plugin,spreadkey);
	}
	
	public void selectedSpread(IPageCache pageCache, ExcelOpenReportParams openReportParams) {
        // The start row and start column are passed twice, so the selector covers the single start
        // cell only.
        SpreadSelector spreadSelector = new SpreadSelector(openReportParams.getStartrow(), openReportParams.getStartcol(), openReportParams.getStartrow(), openReportParams.getStartcol());
	    pageCache.put(SPREAD_SELECTOR_CACHE_KEY, ObjectSerialUtil.toByteSerialized(spreadSelector));
	}
	
	private LinkedHashMap<String, Object> convertJsonMap2LinkedHashMap(ExcelOpenReportParams openReportParams){
		// Each non-empty entry map is copied into its own LinkedHashMap; null or empty entries are
		// dropped, so "values" can be shorter than the input. For example, [{r:1,c:2,v:5}, {}]
		// gives values [{r:1,c:2,v:5}].
		List<Object> values = (List<Object>) openReportParams.getValue();
		if (values == null || values.size() == 0) {
			return null;
		}
		LinkedHashMap<String, Object> returns = new LinkedHashMap<>(5);
		List<Object> singleValues = new ArrayList<>(values.size());
		for (Object value : values){
			Map<String, Object> jsonMap = (Map<String, Object>)value;
			if (jsonMap != null && jsonMap.size() != 0){
				LinkedHashMap<String, Object> singleValue = new LinkedHashMap<>(5);
                for (Map.Entry<String,Object> entry : jsonMap.entrySet()) {
                    singleValue.put(entry.getKey(), entry.getValue());
                }
				singleValues.add(singleValue);
			}
		}
		returns.put("values",singleValues);
		return returns;
	}
	
	public void cellValueUpdate(ExcelOpenReportParams openReportParams) {
		List<Object> values = (List<Object>) openReportParams.getValue();
		// An empty or missing edit list returns early, so no event is built or dispatched.
		if (values == null || values.size() == 0) {
			return ;
		} 
		LinkedHashMap<String, Object> valueTmp = convertJsonMap2LinkedHashMap(openReportParams);
		SpreadPostDataInfo postData = new SpreadPostDataInfo();
		postData.setValues(valueTmp);
		SpreadEvent spreadEvent = new SpreadEvent(new Spread(), postData);
		boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
		// The cast requires the plugin given to the constructor to be an AbstractReportPlugin,
		// even when the fixed-report branch is taken.
		AbstractReportPlugin plugIn = (AbstractReportPlugin)plugin;
		// "isValueUpdate" is set to "0" in the page cache before dispatch, for both report types.
		plugin.getPageCache().put("isValueUpdate", "0");
		if (isFixReport) {
			super.cellValueUpdate(spreadEvent);
		}else {
			new SpreadJsAction(plugIn,plugIn.getSpreadKey()).cellValueUpdate(spreadEvent);
		}
        
	}
	
}
