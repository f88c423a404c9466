/*
 * Column headings and template paths for the centralized-control Excel import. The headings are
 * loaded through ResManager with a fallback text, and are kept in two orders. The base list has
 * twelve columns. The business-model list has sixteen: it adds model name and code after the first
 * column, and custom attribute name and code at the end. Some headings end in an asterisk.
 * DATA_ROW_INDEX and the two template paths sit next to each heading list.
 */
package kd.epm.eb.business.centralizedcontrol.constants;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Only static members are declared, so nothing here depends on an instance.
 */
public class ImportHeaderConstants {

    /**
     * Headings in column order. Because this is a static final list, each string is resolved once,
     * when the class initializes. Arrays.asList gives a fixed-size list: set works, but add or
     * remove throws UnsupportedOperationException. Both lists share the resource keys ending _16
     * to _27, so the shared headings read the same in each.
     */
    public final static List<String> IMPORT_HEADER = Arrays.asList(
            ResManager.loadKDString("编码*","CentralizedFileServiceImpl_16","epm-eb-business"),
            ResManager.loadKDString("科目名称","CentralizedFileServiceImpl_17","epm-eb-business"),
            ResManager.loadKDString("科目编码*","CentralizedFileServiceImpl_18","epm-eb-business"),
            ResManager.loadKDString("说明","CentralizedFileServiceImpl_19","epm-eb-business"),
            ResManager.loadKDString("归口管理范围编码*","CentralizedFileServiceImpl_20", "epm-eb-business"),
            ResManager.loadKDString("方案号","CentralizedFileServiceImpl_21", "epm-eb-business"),
            ResManager.loadKDString("归口组织名称","CentralizedFileServiceImpl_22","epm-eb-business"),
            ResManager.loadKDString("归口组织编码*","CentralizedFileServiceImpl_23","epm-eb-business"),
            ResManager.loadKDString("管控范围名称","CentralizedFileServiceImpl_24","epm-eb-business"),
            ResManager.loadKDString("管控范围编码*","CentralizedFileServiceImpl_25","epm-eb-business"),
            ResManager.loadKDString("组织范围名称","CentralizedFileServiceImpl_26","epm-eb-business"),
            ResManager.loadKDString("组织范围编码","CentralizedFileServiceImpl_27","epm-eb-business")
    );



    /**
     * 表头占用5行，从第6行可能存在数据列
     */
    public final static Integer DATA_ROW_INDEX = 5;
    /**
     * 导入模板路径
     */
    public final static String TEMPLATE_PATH = "excel/centralized/importTemplate.xlsx";

    public final static int DIVIDE_INDEX = 10;


    /**
     * 业务模型导入表头
     */
    public final static List<String> BGMD_IMPORT_HEADER = Arrays.asList(
            ResManager.loadKDString("编码*","CentralizedFileServiceImpl_16","epm-eb-business"),
            ResManager.loadKDString("业务模型名称","ImportHeaderConstants_0","epm-eb-business"),
            ResManager.loadKDString("业务模型编码*","ImportHeaderConstants_1","epm-eb-business"),
            ResManager.loadKDString("科目名称","CentralizedFileServiceImpl_17","epm-eb-business"),
            ResManager.loadKDString("科目编码*","CentralizedFileServiceImpl_18","epm-eb-business"),
            ResManager.loadKDString("说明","CentralizedFileServiceImpl_19","epm-eb-business"),
            ResManager.loadKDString("归口管理范围编码*","CentralizedFileServiceImpl_20", "epm-eb-business"),
            ResManager.loadKDString("方案号","CentralizedFileServiceImpl_21", "epm-eb-business"),
            ResManager.loadKDString("归口组织名称","CentralizedFileServiceImpl_22","epm-eb-business"),
            ResManager.loadKDString("归口组织编码*","CentralizedFileServiceImpl_23","epm-eb-business"),
            ResManager.loadKDString("管控范围名称","CentralizedFileServiceImpl_24","epm-eb-business"),
            ResManager.loadKDString("管控范围编码*","CentralizedFileServiceImpl_25","epm-eb-business"),
            ResManager.loadKDString("组织范围名称","CentralizedFileServiceImpl_26","epm-eb-business"),
            ResManager.loadKDString("组织范围编码","CentralizedFileServiceImpl_27","epm-eb-business"),
            ResManager.loadKDString("自定义属性名称","ImportHeaderConstants_2","epm-eb-business"),
            ResManager.loadKDString("自定义属性编码","ImportHeaderConstants_3","epm-eb-business")
    );


    /**
     * 业务模型导入模板路径
     */
    public final static String BGMD_TEMPLATE_PATH = "excel/centralized/bgmdimportTemplate.xlsx";
}
