/*
 * Imports change-type dimension members from a spreadsheet, building on the generic member import
 * with an aggregation column, a fixed change way, name uniqueness and bans on adding children
 * under certain system members. The base class walks the rows and calls these hooks: check methods
 * fill each member's data map and return an error text or an empty string, then saveSelfData
 * writes new members and updateSelfData changes existing ones. The inherited isadd flag separates
 * adding from updating and changes how empty or unknown cells are treated.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubControlHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class ChangeTypeMemberImport extends DimMemImportBasePlugin {
    /**
     * Parent numbers that checkParentNumber refuses when members are being added.
     */
    private static List<String> notAdd = Arrays.asList("EndingBalance", "CurrentPeriod", "BOP", "YTD");

    @Override
    protected String checkName(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value) {
        String message = super.checkName(saveData, tempEntity, value);
        if (StringUtils.isEmpty(message)) {
            message = checkNoRepeatName(tempEntity, value);
        }
        return message;
    }

    @Override
    protected String checkParentNumber(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value,
            Set<Long> parentIds, String excelParentNumber, DynamicObject mainSubData) {
        // When updating, the row passes whatever the base parent check returned; when adding, a
        // clean base result is still rejected if the parent number is in notAdd.
        String message = super.checkParentNumber(saveData, tempEntity, value, parentIds, excelParentNumber, mainSubData);

        if (!isadd) {
            return "";
        }

        if (StringUtils.isEmpty(message)) {
            if (notAdd.contains(value)) {
                return ResManager.loadResFormat("编码为：%1的节点不可以导入下级。", "ChangeTypeMemberImport_0",
                        "epm-eb-formplugin", value);
            }
        }
        return message;
    }

    @Override
    public String checkAggoprt(Map<String, Object> data, String value, DynamicObject mainSubData) {
        // An empty cell defaults to "5" when adding and leaves aggoprt out of the data map when
        // updating, so updateSelfData keeps the stored value.
        if (StringUtils.isEmpty(value)) {
            if (isadd) {
                data.put("aggoprt", "5");
                return "";
            }
            else {
                return "";
            }
        }
        String aggoprt = explainAggoprt(value);
        // Main-sub validation runs on the raw cell text before anything is stored, and a failure
        // rejects the row.
        if (mainSubData != null) {
            if (!BgmdMainSubControlHelper.getInstance().validateDataWhenImport("aggoprt", value, mainSubData)) {
                return mainSubErrorMsg;
            }
        }
        // An unrecognised value falls back to "5" when adding; when updating it stores null, which
        // updateSelfData then skips.
        if (isadd) {
            if (aggoprt == null) {
                data.put("aggoprt", "5");
                return "";
            }
            else {
                data.put("aggoprt", aggoprt);
                return "";
            }
        }
        else {
            data.put("aggoprt", aggoprt);
            return "";
        }

    }

    @Override
    protected String checkOtherProperties(Row uploadRow, MemberEntity temp, int columnNumber,
            DynamicObject mainSubData) {
        Map<String, Object> data = temp.getData();
        // 聚合算法
        Cell uploadCell = uploadRow.getCell(columnNumber++);
        String value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        String message = checkAggoprt(data, value, mainSubData);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        return "";
    }

    @Override
    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
        // Bgmd imports also record the view. Every new member gets change way "5", whatever the
        // sheet holds, along with the aggregation code that checkAggoprt stored.
        if (isBgmd()) {
            object.set("view", getViewId());
        }
        // 变动方式固定为5
        object.set("changeway", "5");
        object.set("aggoprt", data.get("aggoprt"));
    }

    @Override
    protected void updateSelfData(DynamicObject object, MemberEntity memberEntity) {
        // 更新名称
        String name = memberEntity.getName();
        if (StringUtils.isNotEmpty(name)) {
            object.set("name", name);
            updateFormulaName(object);
        }
        Map<String, Object> data = memberEntity.getData();
        Object aggoprt = data.get("aggoprt");
        if (aggoprt != null) {
            object.set("aggoprt", data.get("aggoprt"));
        }
    }

    /**
     * 检查 “变动方式” 字段的数据
     * 
     * @param data
     *            模型数据集
     * @param value
     *            模板中 “变动方式” 中的值
     * @return 错误信息。
     */
    private String checkChangeWay(Map<String, String> data, String value) {
        // An empty change way defaults to "4" when adding and is left out when updating. An
        // unmatched label is an error on update but also defaults to "4" on add.
        if (StringUtils.isEmpty(value)) {
            if (isadd) {
                data.put("changeway", "4");
                return "";
            }
            else {
                return "";
            }
        }

        String changeWay = getChangeWay(value);
        if (StringUtils.isEmpty(changeWay)) {
            if (!isadd) { // 更新时
                return ResManager.loadKDString("输入的变动方式不匹配，无法更新。", "ChangeTypeMemberImport_4", "epm-eb-formplugin");
            }
            else {
                data.put("changeway", "4");
                return "";
            }
        }
        data.put("changeway", changeWay);
        return "";
    }

    /**
     * 根据 “变动方式” 字段的原文，获取对应的代码值
     */
    private String getChangeWay(String value) {
        // Matches the cell text against each localized label and returns its code, or null when
        // none matches.
        if (ResManager.loadKDString("期末类", "ChangeTypeMemberImport_5", "epm-eb-formplugin").equals(value)) {
            return "4";
        }
        else if (ResManager.loadKDString("本期类", "ChangeTypeMemberImport_6", "epm-eb-formplugin").equals(value)) {
            return "5";
        }
        else if (ResManager.loadKDString("年初调整类", "ChangeTypeMemberImport_7", "epm-eb-formplugin").equals(value)) {
            return "2";
        }
        else if (ResManager.loadKDString("年初结转类", "ChangeTypeMemberImport_8", "epm-eb-formplugin").equals(value)) {
            return "3";
        }
        else if (ResManager.loadKDString("增减变动类", "ChangeTypeMemberImport_9", "epm-eb-formplugin").equals(value)) {
            return "6";
        }
        else if (ResManager.loadKDString("折算差类", "ChangeTypeMemberImport_10", "epm-eb-formplugin").equals(value)) {
            return "7";
        }
        else if (ResManager.loadKDString("无", "ChangeTypeMemberImport_11", "epm-eb-formplugin").equals(value)) {
            return "0";
        }
        return null;
    }

    private Long getViewId() {
        // Returns null when the form got no viewId; 0 stands for the base view and is resolved
        // through the current model and dimension.
        Object customParam = getView().getFormShowParameter().getCustomParam("viewId");
        if (customParam == null) {
            return null;
        }
        Long viewId = Long.valueOf(customParam.toString());
        if (viewId == 0) {
            viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(getModelId(), getDimensionId());
        }
        return viewId;
    }

    @Override
    protected Map<String, Header> getHeaderData() {
        Map<String, Header> headerData = super.getHeaderData();
        // Column 3 gets the aggregation header, marked as optional with a default.
        headerData.put("3",
                new Header(ResManager.loadKDString("聚合算法", "ChangeTypeMemberImport_12", "epm-eb-formplugin"),
                        ResManager.loadKDString("非必填项，默认+", "ChangeTypeMemberImport_13", "epm-eb-formplugin")));
        return headerData;
    }

    @Override
    protected ImportEntity prepareTemplateData() {
        ImportEntity importEntity = super.prepareTemplateData();

        importEntity.setTemplateName(
                ResManager.loadKDString("变动类型导入模板", "ChangeTypeMemberImport_14", "epm-eb-formplugin"));
        importEntity.setSheetTitle(
                ResManager.loadKDString("变动类型—导入", "ChangeTypeMemberImport_15", "epm-eb-formplugin"));

        // The same column 3 gets a drop-down of plus, minus and ignore labels.
        Map<Integer, String[]> comboBoxList = importEntity.getComboBoxList();
        // 聚合算法下拉框
        comboBoxList.put(3,
                new String[] {
                        ResManager.loadKDString("加(+)", "ChangeTypeMemberImport_16", "epm-eb-formplugin"),
                        ResManager.loadKDString("减(-)", "ChangeTypeMemberImport_17", "epm-eb-formplugin"),
                        ResManager.loadKDString("忽略(~)", "ChangeTypeMemberImport_18", "epm-eb-formplugin") });
        return importEntity;
    }

    /**
     * 名称更新后，同步公式名称中等号左侧的名称
     */
    private void updateFormulaName(DynamicObject object) {
        // Only the first formula row is rewritten: for name "Opening" and formula "Old=A+B" it
        // becomes "Opening=A+B". A formula without exactly one '=' is left alone, and so is "X=",
        // since split drops the trailing empty part.
        DynamicObjectCollection entryentity_formul = object.getDynamicObjectCollection("entryentity_formul");
        if (entryentity_formul.size() == 0) {
            return;
        }
        DynamicObject formulaRow = entryentity_formul.get(0);
        String formulaname = formulaRow.getString("formulaname");
        if (StringUtils.isEmpty(formulaname)) {
            return;
        }
        String[] split = formulaname.split("=");
        if (split == null || split.length != 2) {
            return;
        }
        StringBuilder newFormulaName = new StringBuilder(object.getString("name"));
        newFormulaName.append('=').append(split[1]);
        formulaRow.set("formulaname", newFormulaName.toString());
    }

    @Override
    protected int getEndColIndex() {
        // Returns 4 as the end column index for this import, alongside the aggregation column at
        // index 3 set up in getHeaderData and prepareTemplateData.
        return 4;
    }

    /**
     * Member numbers under which checkParentReference forbids new children; this list is wider
     * than notAdd.
     */
    private static final Set<String> notaddsubStr = CollectionUtils.asSet("EndingBalance", "CurrentPeriod", "BOP",
            "YTD", "EBChanges", "Occupation", "Execute");

    @Override
    protected String checkParentReference(MemberEntity parent) {
        String s = super.checkParentReference(parent);
        if (StringUtils.isNotEmpty(s)) {
            return s;
        }
        // A base error wins; otherwise a member in notaddsubStr is refused, with the longer
        // message when the view ID is 0.
        if (notaddsubStr.contains(info.getMember().getNumber())) {
            String tips = ResManager.loadKDString("本期、期初、期末、本年累计不允许新增下级", "ChangeTypeAction_3", "epm-eb-formplugin");
            if (0L == info.getViewId()) {
                tips = ResManager.loadKDString("本期、期初、期末、本年累计、预算扣减、预算控制、占用、执行、数据采集不允许新增下级",
                        "ChangeTypeAction_0", "epm-eb-formplugin");
            }
            return tips;
        }
        return "";
    }

}
