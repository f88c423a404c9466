/*
 * Imports organization members from spreadsheet rows by overriding hooks of the member import
 * base: the aggregation cell of each row is validated, simple name and aggregation are copied onto
 * new or updated members, and a parent whose number ends with "offsetentry" is refused. The
 * template gets header titles for columns 2 to 4 and a dropdown of aggregation choices on column
 * 4.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * 组织成员引入: each row gives the number, name, simple name, parent number and aggregation of a member.
 */
public class EntityMemberImport extends DimMemImportBasePlugin {

    @Override
    protected String checkOtherProperties(Row uploadRow, MemberEntity temp, int columnNumber, DynamicObject mainSubData) {
        // 聚合算法
        Cell uploadCell = uploadRow.getCell(columnNumber);
        // The cell is read as text according to its cell type, and checkAggoprt's message is
        // returned as this row's result.
        return checkAggoprt(temp.getData(), getStringValue(uploadCell, getCellTypeEnum(uploadCell)), mainSubData);
    }

    @Override
    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
        // New members take both values as given, null included, unlike updateSelfData, which skips
        // nulls.
        object.set("simplename", data.get("simplename"));
        object.set("aggoprt", data.get("aggoprt"));
    }

    @Override
    protected void updateSelfData(DynamicObject object, MemberEntity memberEntity) {
        super.updateSelfData(object, memberEntity);
        // An empty cell keeps the stored value.
        Map<String, Object> data = memberEntity.getData();
        // The base update runs first; a null value here, as from an empty cell, leaves the stored
        // field untouched.
        if (data.get("simplename") != null) {
            object.set("simplename", data.get("simplename"));
        }
        if (data.get("aggoprt") != null) {
            object.set("aggoprt", data.get("aggoprt"));
        }
    }

    @Override
    protected String checkParentReference(MemberEntity parent) {
        String message = super.checkParentReference(parent);
        // Only tested when the base check returned an empty message, so the base message wins; a
        // parent numbered "Aoffsetentry" gets this message.
        if (StringUtils.isEmpty(message) && parent.getNumber().endsWith("offsetentry")) {
            return ResManager.loadKDString("抵销分录组织不可以新增下级。", "EntityAction_0", "epm-eb-cube");
        }
        return message;
    }

    @Override
    protected Map<String, Header> getHeaderData() {
        Map<String, Header> headerData = super.getHeaderData();
        // Keys 2 to 4 are put after the base headers, so they replace any base entries with the
        // same keys; column 4 matches the dropdown index in prepareTemplateData.
        headerData.put("2", new Header(getSimpleNameTitle(), ResManager.loadKDString("非必填项", "EntityMemberImport_0", "epm-eb-formplugin")));
        headerData.put("3", new Header(getParentNumberTitle(), ResManager.loadKDString("非必填项，默认根节点", "EntityMemberImport_1", "epm-eb-formplugin")));
        headerData.put("4", new Header(ResManager.loadKDString("聚合算法", "EntityMemberImport_2", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认+", "EntityMemberImport_3", "epm-eb-formplugin")));
        return headerData;
    }

    @Override
    protected ImportEntity prepareTemplateData() {
        ImportEntity importEntity = super.prepareTemplateData();
        // 聚合算法下拉框
        importEntity.getComboBoxList().put(4, new String[] {
                ResManager.loadKDString("加(+)", "EntityMemberImport_4", "epm-eb-formplugin"),
                ResManager.loadKDString("减(-)", "EntityMemberImport_5", "epm-eb-formplugin"),
                ResManager.loadKDString("忽略(~)", "EntityMemberImport_6", "epm-eb-formplugin") });
        return importEntity;
    }
}
