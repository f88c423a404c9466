/*
 * For new-style base variables, attaches the calling plugin as the BeforeF7Select listener of the
 * dim_year, dim_datatype and dim_version controls on its form. The plugin must implement
 * BeforeF7SelectListener, or the cast fails.
 */
package kd.epm.eb.formplugin.template;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.TemplateSetBaseVarUtil;

public class TemplateSetBaseVarPlugUtil {

	private static final String CONTROL_YEAR = "year";

	private static final String CONTROL_TYPE = "datatype";
	
	private static final String CONTROL_VERSION = "version";
	
	/**
	 * Control keys wired in the new style.
	 */
	private final static List<String> AlldimsionNew = Lists.newArrayList(
			"dim_year","dim_datatype","dim_version"
			);
	
/**
 * 注册事件
 */
private static void registerContorlNewStyle(AbstractFormPlugin plug,List<String> allDimsionCtrl){
		
		 BasedataEdit base = null;
		 for (int i = 0;i < allDimsionCtrl.size();i++) {
				String strControl_Dim = allDimsionCtrl.get(i);
				base = (BasedataEdit) plug.getControl(strControl_Dim);
				// Controls missing from the form are skipped.
				if(base != null) {
					base.addBeforeF7SelectListener((BeforeF7SelectListener) plug);
				}
			}
	}


	
	/**
	 * 注册事件（仅处理新样式）
	 */
	public static void registerListenerBaseVar(AbstractFormPlugin plug,String strVarBase){

		// Old-style variables register nothing.
		if(TemplateSetBaseVarUtil.isNewVarStyle(strVarBase)){
			registerContorlNewStyle(plug, AlldimsionNew);
		}
	}
	
}
