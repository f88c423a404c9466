package kd.epm.eb.formplugin.billimpexp.handler;

import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.common.applybill.Count;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Base export hook. Every method is a no-op or pass-through, so subclasses override only the
 * stages they need; handlers are picked up by BillExportStart.parseImportHandler.
 */
public class AbstractBillExportHandler extends AbstractBasePlugIn {

    /**
     * 客户端初始化
     *
     * @param formView
     * @param params
     * @param entityKey
     */
    public void init(IFormView formView, Map<String, Object> params, String entityKey) {

    }

    //- Column-begin
    /**
     * 加载导入列定义
     *
     * @param colConfig
     */
    public void addBillColsInfo(BillColGroup colConfig) {

    }
    //- Column-end

    //- Data-begin
    /**
     * 初始话筛选的单据ID，默认只取列表选中的单据
     *
     * @param billIds
     */
    public void filterSelectedBillIds(List<Long> billIds) {

    }

    /**
     * 单据查询后达到钩子
     *
     * @param billObjs
     */
    public DynamicObject[] afterQueryBillData(DynamicObject[] billObjs) {
        // The returned array is ignored by BillExportStart.fireAfterQueryBillObjs, so handlers
        // must change the passed objects in place rather than return new ones.
        return billObjs;
    }
    //- Data-end

    //- fill-begin

    /**
     * 填充行数据
     * @param entryGroup  当前行所属的实体分组
     * @param entryRow   当前行对应的业务对象
     * @param row      当前行对应的excel对象
     */
    public void afterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
    }

    /**
     * 一张单据填充完毕(单据填充完毕的时机)
     * @param billGroup   当前单据对应的编码配置
     * @param billObj     当前单据对应的业务对象
     * @param beginRowIndex 当前单据开始行索引
     * @param endRowIndex 当前单据介数行索引
     * @param sheet  当前字对应的excel对象
     */
    public void afterFillOneBill(BillColGroup billGroup, DynamicObject billObj, int beginRowIndex, int endRowIndex, Sheet sheet) {
    }

    /**
     * 自定义实体的填充，当实体所在的数据库不在单据主实体所有的数据库时，会转入自定义填充
     * @param entryGroup   当前的实体配置
     * @param parentRow   当前实体对象父对象（可能是主表实体行，也可能是父实体行）
     * @param rowCount     当前的excel总行数
     * @param sheet
     */
    public void fillCustomEntry(BillColGroup entryGroup, DynamicObject parentRow, Count rowCount, Sheet sheet) {
    }

    /**
     * 所有单据填充完毕后的钩子
     * @param rowCount  总行数
     * @param workbook
     * @param billColGroup 模板对应的实体配置
     */
    public void afterFillData(int rowCount, Workbook workbook, BillColGroup billColGroup) {
    }
    //- fill-end

    public void addOpLog(String entityKey, StringBuilder logInfo, DynamicObject[] expBillObjs) {

    }

}
