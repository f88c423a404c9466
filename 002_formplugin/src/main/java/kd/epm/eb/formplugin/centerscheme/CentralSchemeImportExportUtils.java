/*
 * Supplies the shared pieces of central-scheme Excel import and export. These are the fixed
 * 15-column header list, the range names allowed for approval entities and accounts, the status
 * labels, and lookups of a model's existing schemes and of the dimension members of each business
 * model. All lists are built once, when the single eager instance is constructed during class
 * initialization, and are kept in static fields that the getters return. Export renames the first
 * sheet and overwrites its first three rows from the header list. Import compares a read header
 * row against that same list, so the template and its check stay in step.
 */
package kd.epm.eb.formplugin.centerscheme;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.excel.BgExcelWriter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 归口方案导入导出公共服务类
 */

public class CentralSchemeImportExportUtils {


    /**
     * Header titles in column order. Both checkTemplateFormat and modifyTitleRow read this list,
     * so its order defines the template's columns. Arrays.asList makes it fixed-size.
     */
    private static List<String> commonTitle;

    /**
     * Range names accepted for the approval entity column: four RangeEnum names, all of which also
     * appear among the seven in the account set.
     */
    private static Set<String> rangeApproveEntityList;
    private static Set<String> rangeApproveAccountList;

    /**
     * Localized status labels: index 0 is the enabled label and index 1 the closed label.
     */
    private static List<String> status;


    /**
     * Runs from the static initializer of instance and fills the static fields. The static fields
     * carry no initializers of their own. An initializer on a field declared after instance would
     * run later and overwrite the value set here.
     */
    private CentralSchemeImportExportUtils() {
        initParams();
    }

    /**
     * Created eagerly at class initialization, so the static lists are filled before any getter
     * can be reached.
     */
    private static final CentralSchemeImportExportUtils instance = new CentralSchemeImportExportUtils();

    /**
     * Every caller gets this one instance. Its getters hand out the same mutable sets and lists,
     * so a change made by one caller is seen by all.
     */
    public static CentralSchemeImportExportUtils getInstance() {
        return instance;
    }

    private final void initParams() {
        commonTitle = Arrays.asList(
                ResManager.loadKDString("*归口方案编码", "CentralSchemeImportExportUtils_0", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*归口方案名称", "CentralSchemeImportExportUtils_1", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*业务模型编码", "CentralSchemeImportExportUtils_2", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("业务模型名称", "CentralSchemeImportExportUtils_3", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*归口组织编码", "CentralSchemeImportExportUtils_4", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("归口组织名称", "CentralSchemeImportExportUtils_5", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*审批编制组织编码（Entity)", "CentralSchemeImportExportUtils_6", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("审批编制组织名称", "CentralSchemeImportExportUtils_7", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*审批编制组织范围", "CentralSchemeImportExportUtils_8", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*审批科目编码", "CentralSchemeImportExportUtils_9", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("审批科目名称", "CentralSchemeImportExportUtils_10", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*审批科目范围", "CentralSchemeImportExportUtils_11", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*审批人编码", "CentralSchemeImportExportUtils_12", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("审批人名称", "CentralSchemeImportExportUtils_13", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*状态", "CentralSchemeImportExportUtils_14", "epm-eb-formplugin", new Object[0])
        );

        // Stores display names rather than enum constants, so imported cells are matched against
        // the text of RangeEnum.getName().
        rangeApproveEntityList = Sets.newHashSet(RangeEnum.ONLY.getName(), RangeEnum.DIRECTSUB_EXCLUDE.getName(), RangeEnum.DIRECTSUB.getName(), RangeEnum.ALL_DETAIL.getName());
        rangeApproveAccountList = Sets.newHashSet(RangeEnum.ONLY.getName(), RangeEnum.DIRECTSUB_EXCLUDE.getName(), RangeEnum.DIRECTSUB.getName(), RangeEnum.ALL_EXCLUDE.getName(), RangeEnum.ALL.getName(), RangeEnum.ALL_DETAIL.getName(), RangeEnum.ALL_NOTDETAIL.getName());

        status = Arrays.asList(
                ResManager.loadKDString("启用", "CentralSchemeImportExportUtils_15", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("关闭", "CentralSchemeImportExportUtils_16", "epm-eb-formplugin", new Object[0])
        );
    }

    public Set<String> getRangeApproveEntityList() {
        return rangeApproveEntityList;
    }

    public Set<String> getRangeApproveAccountList() {
        return rangeApproveAccountList;
    }

    public List<String> getStatus() {
        return status;
    }

    /**
     * Adds an instruction sheet containing the localized heading and the two usage rules, each
     * written as a single-cell row.
     */
    public void createDimExplain(BgExcelWriter excelWriter) {
        excelWriter.createSheet(ResManager.loadKDString("模板使用说明", "CentralSchemeImportExportUtils_25", "epm-eb-formplugin", new Object[0]));

        List<String> explainInfo = Arrays.asList(
                ResManager.loadKDString("模板使用说明信息", "CentralSchemeImportExportUtils_26", "epm-eb-formplugin", new Object[0]),
        ResManager.loadKDString("1. 第一行归口方案（组织）到第二行归口方案（组织）之间的审批范围数据都属于第一个归口方案的审批范围；", "CentralSchemeImportExportUtils_27", "epm-eb-formplugin", new Object[0]),
        ResManager.loadKDString("2. 归口方案编码相同，视为同一条数据导入；归口方案编码不同视为不同数据导入", "CentralSchemeImportExportUtils_28", "epm-eb-formplugin", new Object[0])
        );

        for (String info : explainInfo) {
            excelWriter.createRow(new Object[]{info});
        }
    }

    /**
     * Returns true when the headers do NOT match, so true means the template is wrong. A list
     * whose size differs from the 15 expected titles is reported as a wrong template.
     */
    public Boolean checkTemplateFormat(List<String> strings) {

        // The check is exact and positional. For example, a header with columns 4 and 5 swapped
        // has the right size and passes this test, then returns true at i = 4. A null entry in
        // strings also yields true, because equals on a title returns false for null.
        if (strings.size() != commonTitle.size()) {
            return true;
        }
        for (int i = 0; i < strings.size(); i++) {
            if (!commonTitle.get(i).equals(strings.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each business model number of the model to a map with the keys "Account" and "Entity",
     * each holding member numbers. Both keys are always present, possibly with empty sets. Returns
     * an empty map when the model has no business models.
     */
    public Map<String, Map<String, Set<String>>> getBizModelToDimMemberInfoMap(Long modelId) {
        DynamicObjectCollection bizModels = QueryServiceHelper.query("eb_businessmodel", "id,name,number", new QFilter[]{new QFilter("model", "=", modelId)});
        Map<String, Map<String, Set<String>>> bizDimMemberMap = new HashMap<>(16);
        if (bizModels == null || bizModels.size() == 0) {
            return bizDimMemberMap;
        }

        // One cache for the whole model serves every business model in the loop.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject bizModel : bizModels) {
            // 存储单个业务模型下的维度成员信息，(维度编码,成员编号)
            Map<String, Set<String>> dimMemberMap = new HashMap<>(16);

            Set<String> accountMembers = new HashSet<>(16);
            // Loads all Account members of the model on each pass, then lets DimMembPermUtil
            // narrow them to those kept for this business model's id. A null result leaves the
            // account set empty.
            List<Member> accounts = modelCache.getMembers("Account");
            List<Member> newMembers = DimMembPermUtil.delAccountMembByBusModel(accounts, "Account", bizModel.getLong("id"));
            if (newMembers != null) {
                newMembers.forEach(k -> accountMembers.add(k.getNumber()));
            }
            Set<String> entityMembers = new HashSet<>(16);
            // Entity members come from the Entity view bound to this business model rather than
            // from the whole dimension, so business models can list different entities.
            Map<String, Long> viewsByBusModel = modelCache.getViewsByBusModel(bizModel.getLong("id"));
            List<Member> entities = modelCache.getMembers(viewsByBusModel.get("Entity"), "Entity");
            if (entities != null) {
                entities.forEach(k -> entityMembers.add(k.getNumber()));
            }
            dimMemberMap.put("Account", accountMembers);
            dimMemberMap.put("Entity", entityMembers);

            // Keyed by business model number, so two business models sharing a number would leave
            // only the later one.
            bizDimMemberMap.put(bizModel.getString("number"), dimMemberMap);
        }

        return bizDimMemberMap;
    }


    /**
     * Loads all central schemes of the model in one query and returns their names, their numbers
     * and a number-to-scheme map, so callers can look schemes up without further queries. A null
     * query result yields an empty holder. A repeated number keeps only the last row in the map,
     * while every distinct name is still added to nameSet.
     */
    public CentralSchemeDataOfModel getCentralSchemeDataOfModel(Long modelId) {
        Set<String> nameSet = new HashSet<>(16);
        Set<String> numberSet = new HashSet<>(16);
        Map<String, SimpleCentralScheme> centralSchemeDtoMap = new HashMap<>(16);
        //模型下所有归口方案 <编码，方案>
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_centralscheme", "name,number,bizrange.number", new QFilter("model", "=", modelId).toArray());
        if (dynamicObjects != null) {
            for (DynamicObject object : dynamicObjects) {
                nameSet.add(object.getString("name"));
                numberSet.add(object.getString("number"));
                SimpleCentralScheme centralSchemeDto = new SimpleCentralScheme();
                centralSchemeDto.setBizRangeNumber(object.getString("bizrange.number"));
                centralSchemeDto.setNumber(object.getString("number"));
                centralSchemeDto.setName(object.getString("name"));
                centralSchemeDtoMap.put(object.getString("number"), centralSchemeDto);
            }
        }
        return new CentralSchemeDataOfModel(nameSet, numberSet, centralSchemeDtoMap);
    }



    /**
     * 修改第一行标题行、第二行提示话术和第三行表头为需要的格式
     *
     * @param excelWriter
     * @param isErrorExcel
     */
    public void modifyTitleRow(BgExcelWriter excelWriter, Boolean isErrorExcel) {

        // In an error workbook, column 0 holds error details, so the title, hint and all headers
        // shift one column right. The first header then lands in column 1 and the fifteenth in
        // column 15; otherwise they fill columns 0 to 14.
        int startColIndex = isErrorExcel ? 1 : 0;

        // 重命名第一个sheet
        excelWriter.getWorkbook().setSheetName(0, ResManager.loadKDString("归口方案", "BgCenterSchemeListPlugin_3", "epm-eb-formplugin", new Object[0]));
        //修改第一行标题行 第二行提示话术为需要格式
        Sheet sheetAt = excelWriter.getWorkbook().getSheetAt(0);
        // Rows 0 to 2 of the first sheet, and every cell written here, must already exist. POI's
        // getRow and getCell return null for missing ones, and the following setCellValue call
        // would then throw.
        Row row0 = sheetAt.getRow(0);
        row0.getCell(startColIndex).setCellValue(ResManager.loadKDString("归口方案引入模板", "CentralSchemeImportExportUtils_29", "epm-eb-formplugin", new Object[0]));
        Row row1 = sheetAt.getRow(1);
        row1.getCell(startColIndex).setCellValue(ResManager.loadKDString("红色*必填", "CentralSchemeImportExportUtils_30", "epm-eb-formplugin", new Object[0]));
        Row row2 = sheetAt.getRow(2);
        // Only an error workbook gets the error-details label, placed in column 0 of the header
        // row to the left of the shifted headers.
        if (isErrorExcel) {
            row2.getCell(0).setCellValue(ResManager.loadKDString("错误详情如下", "CentralSchemeImportExportUtils_31", "epm-eb-formplugin", new Object[0]));
        }
        // 模版表头行填统一的表头数据
        int i = startColIndex;
        for (String column : commonTitle) {
            row2.getCell(i).setCellValue(column);
            i++;
        }
    }


    /**
     * Holds the existing schemes of one model. The constructor stores the given sets and map
     * themselves, replacing the empty defaults, so changes made through either side are visible to
     * the other.
     */
    static class CentralSchemeDataOfModel {
        /**
         * 归口方案编码与方案的映射
         */
        Map<String, SimpleCentralScheme> allNumberToSchemeMap = new HashMap<>(16);

        private Set<String> allNames = new HashSet<>(16);

        private Set<String> allNumbers = new HashSet<>(16);

        public CentralSchemeDataOfModel(Set<String> allNames, Set<String> allNumbers, Map<String, SimpleCentralScheme> allNumberToSchemeMap) {
            this.allNames = allNames;
            this.allNumbers = allNumbers;
            this.allNumberToSchemeMap = allNumberToSchemeMap;
        }

        public Set<String> getAllNames() {
            return allNames;
        }

        public void setAllNames(Set<String> allNames) {
            this.allNames = allNames;
        }

        public Set<String> getAllNumbers() {
            return allNumbers;
        }

        public void setAllNumbers(Set<String> allNumbers) {
            this.allNumbers = allNumbers;
        }

        public Map<String, SimpleCentralScheme> getAllNumberToSchemeMap() {
            return allNumberToSchemeMap;
        }

        public void setAllNumberToSchemeMap(Map<String, SimpleCentralScheme> allNumberToSchemeMap) {
            this.allNumberToSchemeMap = allNumberToSchemeMap;
        }
    }

    /**
     * Slim copy of one scheme row: its name, its number and the number read from bizrange.number.
     */
    static class SimpleCentralScheme {
        private String name;
        private String number;
        private String bizRangeNumber;

        public SimpleCentralScheme() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getBizRangeNumber() {
            return bizRangeNumber;
        }

        public void setBizRangeNumber(String bizRangeNumber) {
            this.bizRangeNumber = bizRangeNumber;
        }
    }
}
