/*
 * Customizes the base dimension-member import for user-defined dimensions. The aggregation column
 * is checked, stored on new members and overlaid on updated members, and it gets a header note and
 * a three-choice dropdown in the template. Parent rules and the parent column header are left to
 * the base plugin.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * 自定义维度成员引入: each row gives the number, name, parent number and aggregation of a member.
 */
public class UserDefineMemberImport extends DimMemImportBasePlugin {

    @Override
    protected String checkOtherProperties(Row uploadRow, MemberEntity temp, int columnNumber, DynamicObject mainSubData) {
        // 聚合算法
        Cell uploadCell = uploadRow.getCell(columnNumber);
        // Reads the cell as text by its type and lets checkAggoprt validate it against the
        // member's data; the returned text is this column's message.
        return checkAggoprt(temp.getData(), getStringValue(uploadCell, getCellTypeEnum(uploadCell)), mainSubData);
    }

    @Override
    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
        object.set("aggoprt", data.get("aggoprt"));
    }

    @Override
    protected void updateSelfData(DynamicObject object, MemberEntity memberEntity) {
        // The base update runs before aggoprt is set, so an aggoprt from the file is the value
        // left on the object; a null entry leaves whatever the base step or the stored record
        // holds.
        super.updateSelfData(object, memberEntity);
        // An empty cell keeps the stored aggregation.
        Object aggoprt = memberEntity.getData().get("aggoprt");
        if (aggoprt != null) {
            object.set("aggoprt", aggoprt);
        }
    }

    @Override
    protected Map<String, Header> getHeaderData() {
        Map<String, Header> headerData = super.getHeaderData();
        // Adds the aggregation column at header key 3 next to the base columns.
        headerData.put("3", new Header(ResManager.loadKDString("聚合算法", "UserDefineMemberImport_0", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认+", "UserDefineMemberImport_1", "epm-eb-formplugin")));
        return headerData;
    }

    @Override
    protected ImportEntity prepareTemplateData() {
        // The dropdown goes on column index 3, the column of the aggregation header keyed "3".
        ImportEntity importEntity = super.prepareTemplateData();
        // 聚合算法下拉框
        importEntity.getComboBoxList().put(3, new String[] {
                ResManager.loadKDString("加(+)", "UserDefineMemberImport_2", "epm-eb-formplugin"),
                ResManager.loadKDString("减(-)", "UserDefineMemberImport_3", "epm-eb-formplugin"),
                ResManager.loadKDString("忽略(~)", "UserDefineMemberImport_4", "epm-eb-formplugin") });
        return importEntity;
    }
}
