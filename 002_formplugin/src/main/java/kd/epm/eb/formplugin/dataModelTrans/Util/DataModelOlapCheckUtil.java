package kd.epm.eb.formplugin.dataModelTrans.Util;

/**
 *
 * 逻辑检查
 */
public class DataModelOlapCheckUtil {
}
