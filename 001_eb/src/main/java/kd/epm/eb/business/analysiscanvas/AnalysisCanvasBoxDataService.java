/*
 * Stores sandbox component data as one row per box and component id. save replaces a row by
 * deleting it and inserting it again, and load returns all of a box's rows as a map keyed by
 * component. The package-level copy and delete methods are called by AnalysisCanvasBoxService when
 * it copies or removes boxes. One shared instance serves all callers and holds no state.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;

/**
 * 沙盘中组件的数据（eb_analysiscanvas_boxdata）：每行是一个沙盘中一个组件（itemid）的数据（JSON 文本）。
 */
public class AnalysisCanvasBoxDataService {

    private static final String ENTITY_NAME = "eb_analysiscanvas_boxdata";

    private static final String FIELDS = "id, canvasid, boxid, itemid, data";

    private static final AnalysisCanvasBoxDataService INSTANCE = new AnalysisCanvasBoxDataService();

    private AnalysisCanvasBoxDataService() {
    }

    public static AnalysisCanvasBoxDataService getInstance() {
        return INSTANCE;
    }

    /**
     * 沙盘的数据：组件id -> 数据
     */
    public Map<String, String> load(long boxId) {
        Map<String, String> data = new HashMap<>(16);
        // If two rows share a component id, the later one overwrites the earlier in the map.
        for (DynamicObject obj : BusinessDataServiceHelper.load(ENTITY_NAME, FIELDS,
                new QFilter[]{new QFilter("boxid", "=", boxId)})) {
            data.put(obj.getString("itemid"), obj.getString("data"));
        }
        return data;
    }

    /**
     * 删除画布上已不存在的组件的数据
     */
    public void deleteNotExistItem(List<CustomItem> itemList, Long canvasId) {
        // A null list is treated like an empty one.
        Set<String> itemIds = itemList == null ? new java.util.HashSet<>(0)
                : itemList.stream().map(CustomItem::getId).collect(Collectors.toSet());
        QFilter filter = new QFilter("canvasid", "=", canvasId);
        // With no remaining components the itemid filter is left off, so every data row of the
        // canvas is deleted.
        if (!itemIds.isEmpty()) {
            filter.and("itemid", "not in", new ArrayList<>(itemIds));
        }
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{filter});
    }

    /**
     * 清除画布中其他沙盘里该组件的数据（组件配置变了，其他沙盘的旧数据作废）
     */
    public void clearOtherBoxItemData(long canvasId, long boxId, String itemId) {
        // The row for the given box itself is kept; only the same component's rows in the canvas's
        // other boxes are removed.
        QFilter filter = new QFilter("canvasid", "=", canvasId).and("boxid", "!=", boxId).and("itemid", "=", itemId);
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{filter});
    }

    /**
     * 写入沙盘中一个组件的数据（已有则替换）
     */
    public void save(long canvasId, long boxId, String itemId, String data) {
        // Deleting first keeps at most one row per box and component after the insert.
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("boxid", "=", boxId).and("itemid", "=", itemId)});
        // Null data only removes the existing row and writes nothing back.
        if (data != null) {
            SaveServiceHelper.save(new DynamicObject[]{newData(canvasId, boxId, itemId, data)});
        }
    }

    void copyBoxData(long boxId, long newBoxId, long newCanvasId) {
        List<DynamicObject> objs = new ArrayList<>(16);
        // Rows are rebuilt under the new canvas and box ids with the same component ids and data.
        load(boxId).forEach((itemId, data) -> objs.add(newData(newCanvasId, newBoxId, itemId, data)));
        // A box without data saves nothing.
        if (!objs.isEmpty()) {
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }

    void deleteByBoxIds(List<Long> boxIds) {
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("boxid", "in", boxIds)});
    }

    private DynamicObject newData(long canvasId, long boxId, String itemId, String data) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        obj.set("canvasid", canvasId);
        obj.set("boxid", boxId);
        obj.set("itemid", itemId);
        obj.set("data", data);
        return obj;
    }
}
