/*
 * Customizes the base dimension-member import for the internal-company dimension. The aggregation
 * column is validated and written onto new and updated members, and parents of added members are
 * restricted. The template also gets notes on the parent and aggregation columns and a dropdown
 * for aggregation. The base plugin calls these hooks, and this class only supplies the per-column
 * rules.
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
 * 往来组织成员引入: each row gives the number, name, parent number and aggregation of a member; new members go
 * under the external organizations (ICOEntity) only, and the names of existing members are kept.
 */
public class InternalCompanyMemberImport extends DimMemImportBasePlugin {

    @Override
    protected String checkOtherProperties(Row uploadRow, MemberEntity temp, int columnNumber, DynamicObject mainSubData) {
        // 聚合算法
        Cell uploadCell = uploadRow.getCell(columnNumber);
        // The cell is read as text according to its cell type, then checkAggoprt checks it against
        // the member's data map and mainSubData; its return value is passed back as this column's
        // message.
        return checkAggoprt(temp.getData(), getStringValue(uploadCell, getCellTypeEnum(uploadCell)), mainSubData);
    }

    @Override
    protected String checkParentReference(MemberEntity parent) {
        String message = super.checkParentReference(parent);
        // Base checks run first and the ICOEntity rule applies only when they pass, so a base
        // error is returned unchanged instead of being replaced; a parent numbered ICOEntity gets
        // the base result back.
        if (StringUtils.isEmpty(message) && !"ICOEntity".equals(parent.getNumber())) {
            return ResManager.loadKDString("往来组织只允许外部组织新增下级", "InternalCompanyAction_0", "epm-eb-cube");
        }
        return message;
    }

    @Override
    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
        object.set("aggoprt", data.get("aggoprt"));
    }

    @Override
    protected void updateSelfData(DynamicObject object, MemberEntity memberEntity) {
        // 公司间成员不可修改名称; an empty cell keeps the stored aggregation.
        Object aggoprt = memberEntity.getData().get("aggoprt");
        if (aggoprt != null) {
            object.set("aggoprt", aggoprt);
        }
    }

    @Override
    protected Map<String, Header> getHeaderData() {
        Map<String, Header> headerData = super.getHeaderData();
        // Replaces the base header at key 2, the parent number column, so its note tells users
        // that ICOEntity is the parent to use when adding.
        headerData.put("2", new Header(getParentNumberTitle(), ResManager.loadKDString("新增时必填，外部组织ICOEntity", "InternalCompanyMemberImport_0", "epm-eb-formplugin")));
        // Key 3 adds the aggregation column after the base columns, with a note that it may be
        // left empty.
        headerData.put("3", new Header(ResManager.loadKDString("聚合算法", "InternalCompanyMemberImport_1", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认+", "InternalCompanyMemberImport_2", "epm-eb-formplugin")));
        return headerData;
    }

    @Override
    protected ImportEntity prepareTemplateData() {
        // The base template is extended with a dropdown at column index 3, the same column as the
        // aggregation header keyed "3".
        ImportEntity importEntity = super.prepareTemplateData();
        // 聚合算法下拉框
        importEntity.getComboBoxList().put(3, new String[] {
                ResManager.loadKDString("加(+)", "InternalCompanyMemberImport_3", "epm-eb-formplugin"),
                ResManager.loadKDString("减(-)", "InternalCompanyMemberImport_4", "epm-eb-formplugin"),
                ResManager.loadKDString("忽略(~)", "InternalCompanyMemberImport_5", "epm-eb-formplugin") });
        return importEntity;
    }
}
