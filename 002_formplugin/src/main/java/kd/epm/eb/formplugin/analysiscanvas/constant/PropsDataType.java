package kd.epm.eb.formplugin.analysiscanvas.constant;

/**
 * 数据类型
 **/
public enum PropsDataType {
    /**
     * 事件
     */
    EVENT,
    /**
     * 初始化渲染
     */
    DATA_INIT,
    /**
     * 更新
     * */
    DATA_UPDATE,
    /**
     * 删除
     */
    DATA_REMOVE,
    /**
     * 刷新画布配置
     */
    DATA_PAGECONFIG;
}
