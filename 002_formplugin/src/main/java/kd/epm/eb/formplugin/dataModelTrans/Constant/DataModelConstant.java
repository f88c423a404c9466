/*
 * Shared constants for data-model transfer: upper-case database column names, lower-case JSON
 * metadata keys, table names, import action types, log text and sizes.
 */
package kd.epm.eb.formplugin.dataModelTrans.Constant;

import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

public class DataModelConstant {

	/**
	 * Computed at class load from the number of DataModelTransEnum constants, so adding or
	 * removing a constant changes this size.
	 */
	public static final int ARRAYDEFAULTSIZE = DataModelTransEnum.values().length;
	
	public static final int INITSIZE = 16;
	
	public static final String CON_FNUMBER = "FNUMBER";
	
	public static final String CON_FNAME = "FNAME";

	/**
	 * ID
	 */
	public static final String CON_FID = "FID";
	
	/**
	 * 明细表id
	 */
	public static final String CON_FDETAILID = "FDETAILID";
	
	public static final String CON_FENTRYID = "FENTRYID";
	
	// 模型的表名称---主表
	public static final String CON_T_EB_MODEL = "t_eb_model";
	// 模型的表名称---语言表
	public static final String CON_T_EB_MODEL_L = "t_eb_model_l";
	// 模型的维度表名称
	public static final String CON_T_EB_DIMENSION = "t_eb_dimension";
	
	/**
	 * 用于导入时匹配对应模型
	 */
	public static final String CON_TOMODELID = "tomodelid";
	
	public static final String CON_FROMMODELID = "frommodelid";
	
	/**
	 * The escaped literal is four characters, backslash r backslash n, not a line break; used as a
	 * Java regex it matches a carriage return followed by a line feed.
	 */
	public static final String CON_RETURN = "\\r\\n";
	
	public static final String CON_LOG_REFIX = "epm_dataModel_import:";

	/**
	 * Holds the name of DataModelCommon, not of this class.
	 */
	public static final String CLASSNAME = DataModelCommon.class.getName();
	
	
	public static final String CON_TABLENAME = "tablename";
	public static final String CON_FIELDTYPE = "fieldtype";
	public static final String CON_FIELDSHOWNAME = "fieldshowname";
	public static final String CON_FIELDDBNAME = "fielddbname";
	/**
	 * The same key whose presence makes DataModelConfig skip a JSON row when collecting id-number
	 * pairs.
	 */
	public static final String CON_FATHERTABLE = "fathertable";
	public static final String CON_FIELDNUMBER = "fieldnumber";
	public static final String CON_FATHERRELATIONFIELD = "fatherrelationfield";
	
	/**
	 * Same value as CON_FNUMBER, just as DEFAULT_CON_FID matches CON_FID.
	 */
	public static final String DEFAULT_CON_FNUMBER = "FNUMBER";
	

	/**
	 * ID
	 */
	public static final String DEFAULT_CON_FID = "FID";
	
	//模型类型
	public static final String MODELTYPE = "MODELTYPE";
	public static final String DATASET_DIM_TABLE_NAME = "t_eb_datasetdim";
	
	public static final String VIEWENTRY_TABLE_NAME = "t_eb_viewentry";
	
	/**
	 * 导入Json数据的类型
	 */
	public static final String INSERT = "insert";
	public static final String DELETE = "delete";
	public static final String UPDATE = "update";
	
	public static final String CON_VALUE = "value";
	
	//秒单位
	public static final String CON_SEC = "sec";
}
