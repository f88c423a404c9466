/*
 * Bundles the settings for one model export: the model's ID, number and name, the output type,
 * model parameters, per-table ID filters and the main/sub-table export parameter. Four switches
 * start with validation, multi-threaded reading and encryption on and output interruption off.
 */
package kd.epm.eb.formplugin.dataModelTrans.Entity;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubExportParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

public class DataModelExportParam {

	//模型id
	private Long modelid;
	
	//模型编码
	private String modelNumber;
	
	//模型名称
	private String modelName;
	
	// 是否开启数据验证
	private boolean isCheckDataValiad = true;
	
	// 是否中断输出
	private boolean isBreakOutput = false;
	
	//导出文件类型
	private OutputTypeEnum exportType;
	
	//模型参数
	private ModelParam modelParam;
	
	//是否使用多线程读取数据
	private boolean useMultiThread = true;
	
	//导出是否加密
	private boolean useEncry = true;
	
	
	
	/**
	 * 过滤的ID集合
	 */
	private Map<String,Set<Long>> filterMaps;
	
	

	/**
	 * Created together with the object, so the getter returns non-null unless a caller passes null
	 * to the setter.
	 */
	private DMMainSubExportParam mainSubExportParam = new DMMainSubExportParam();


	public DMMainSubExportParam getMainSubExportParam() {
		return mainSubExportParam;
	}


	public void setMainSubExportParam(DMMainSubExportParam mainSubExportParam) {
		this.mainSubExportParam = mainSubExportParam;
	}

	

	public boolean isUseEncry() {
		return useEncry;
	}


	public void setUseEncry(boolean useEncry) {
		this.useEncry = useEncry;
	}

	
	public boolean isUseMultiThread() {
		return useMultiThread;
	}


	public void setUseMultiThread(boolean useMultiThread) {
		this.useMultiThread = useMultiThread;
	}
	
	

	public boolean isBreakOutput() {
		return isBreakOutput;
	}




	public void setBreakOutput(boolean isBreakOutput) {
		this.isBreakOutput = isBreakOutput;
	}




	public boolean isCheckDataValiad() {
		return isCheckDataValiad;
	}


	public void setCheckDataValiad(boolean isCheckDataValiad) {
		this.isCheckDataValiad = isCheckDataValiad;
	}


	public Long getModelid() {
		return modelid;
	}


	public void setModelid(Long modelid) {
		this.modelid = modelid;
	}


	public String getModelNumber() {
		return modelNumber;
	}


	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}


	public String getModelName() {
		return modelName;
	}


	public void setModelName(String modelName) {
		this.modelName = modelName;
	}


	/**
	 * Null until setFilterMaps runs; the setter keeps the caller's map itself, so later changes by
	 * the caller show here.
	 */
	public Map<String, Set<Long>> getFilterMaps() {
		return filterMaps;
	}


	public void setFilterMaps(Map<String, Set<Long>> filterMaps) {
		this.filterMaps = filterMaps;
	}

	
	/**
	 * exportType and modelParam also stay null until their setters run.
	 */
	public OutputTypeEnum getExportType() {
		return exportType;
	}


	public void setExportType(OutputTypeEnum exportType) {
		this.exportType = exportType;
	}


	public ModelParam getModelParam() {
		return modelParam;
	}


	public void setModelParam(ModelParam modelParam) {
		this.modelParam = modelParam;
	}

	
	
	
}
