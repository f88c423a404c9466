package kd.epm.eb.common.elasticsearch;

/**
 * 写入多维数据的业务事件：数据审计日志按它记下数据由哪类业务写入。
 */
public enum OlapDataAuditEventEnum {
    /** 数据汇总 */
    DataGather,
    /** 数据上传 */
    DataUpload,
    /** 币种折算 */
    CurrencyConvert,
    /** 调整分解 */
    AdjustDecompose,
    /** 分解调整 */
    DecomposeAdjust,
    /** 数据集成 */
    DataIntegration,
    /** 预算控制 */
    BudgetControl,
    /** 报表导入 */
    ReportImport,
    /** Excel 接口取数写数 */
    ExcelApi
}
