package kd.epm.eb.business.analysiscanvas;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;

/**
 * 分析画布沙盘（eb_analysiscanvas_box）的读写：每个画布有一个基准沙盘和若干模拟沙盘，其中一个为激活状态。
 */
public class AnalysisCanvasBoxService {

    private static final String ENTITY_NAME = "eb_analysiscanvas_box";

    private static final String FIELDS = "id, canvasid, name, type, status, bseq";

    private static final AnalysisCanvasBoxService INSTANCE = new AnalysisCanvasBoxService();

    private AnalysisCanvasBoxService() {
    }

    public static AnalysisCanvasBoxService getInstance() {
        return INSTANCE;
    }

    public AnalysisCanvasBox load(long boxId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(boxId, ENTITY_NAME, FIELDS);
        return obj == null ? null : toBox(obj);
    }

    public AnalysisCanvasBox load(Long boxId) {
        return boxId == null ? null : load(boxId.longValue());
    }

    /**
     * 画布下的沙盘，按顺序号排列
     */
    public List<AnalysisCanvasBox> loadByCanvas(long canvasId) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME, FIELDS,
                new QFilter[]{new QFilter("canvasid", "=", canvasId)}, "bseq");
        List<AnalysisCanvasBox> boxes = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            boxes.add(toBox(obj));
        }
        return boxes;
    }

    /**
     * 画布当前激活的沙盘；没有激活的沙盘时用基准沙盘，画布还没有基准沙盘时建立一个（激活状态）
     */
    public AnalysisCanvasBox loadActivated(long canvasId) {
        // Boxes arrive in bseq order, so the first activated box wins, and among boxes of base
        // type the first one is the fallback.
        AnalysisCanvasBox base = null;
        for (AnalysisCanvasBox box : loadByCanvas(canvasId)) {
            if (AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue().equals(box.getStatus())) {
                return box;
            }
            if (base == null && AnalysisCanvasConstants.BoxType.BASE.getValue().equals(box.getType())) {
                base = box;
            }
        }
        if (base != null) {
            return base;
        }
        // This branch runs only when the canvas has no activated box and no base box. The created
        // base box is stored activated with sequence 0.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        obj.set("canvasid", canvasId);
        obj.set("name", ResManager.loadKDString("基准", "AnalysisCanvasBoxService_0", "epm-eb-business"));
        obj.set("type", AnalysisCanvasConstants.BoxType.BASE.getValue());
        obj.set("status", AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue());
        obj.set("bseq", 0);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return toBox(obj);
    }

    /**
     * 激活画布的某个沙盘，其余沙盘置为未激活
     */
    public void updateActivatedBox(Long boxId, long canvasId) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME, FIELDS,
                new QFilter[]{new QFilter("canvasid", "=", canvasId)});
        for (DynamicObject obj : objs) {
            // A null boxId matches no box, so every box of the canvas becomes unactivated.
            AnalysisCanvasConstants.BoxStatus status = boxId != null && boxId == obj.getLong("id")
                    ? AnalysisCanvasConstants.BoxStatus.ACTIVATED : AnalysisCanvasConstants.BoxStatus.UNACTIVATED;
            obj.set("status", status.getValue());
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * 新沙盘的顺序号：画布下已有的最大顺序号加一
     */
    public int getSeq(Long canvasId) {
        // Starting at 0 makes the first box of an empty canvas get 1, and the result is never
        // below 1.
        int max = 0;
        for (DynamicObject obj : BusinessDataServiceHelper.load(ENTITY_NAME, "id, bseq",
                new QFilter[]{new QFilter("canvasid", "=", canvasId)})) {
            max = Math.max(max, obj.getInt("bseq"));
        }
        return max + 1;
    }

    /**
     * 把画布的沙盘（连同沙盘数据）复制到新画布
     */
    public void copySandbox(Long canvasId, long newCanvasId) {
        for (AnalysisCanvasBox box : loadByCanvas(canvasId)) {
            // The row is loaded again to read bseq, which AnalysisCanvasBox does not carry.
            DynamicObject src = BusinessDataServiceHelper.loadSingle(box.getId(), ENTITY_NAME, FIELDS);
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            copy.set("canvasid", newCanvasId);
            copy.set("name", src.getString("name"));
            copy.set("type", src.getString("type"));
            copy.set("status", src.getString("status"));
            copy.set("bseq", src.getInt("bseq"));
            // Each copy is saved before its data is copied, because the data rows are written
            // under the copy's id.
            SaveServiceHelper.save(new DynamicObject[]{copy});
            AnalysisCanvasBoxDataService.getInstance().copyBoxData(box.getId(), copy.getLong("id"), newCanvasId);
        }
    }

    public void deleteByCanvasId(Long canvasId) {
        List<Long> ids = new ArrayList<>(16);
        loadByCanvas(canvasId).forEach(box -> ids.add(box.getId()));
        delete(ids);
    }

    /**
     * 删除沙盘及其数据
     */
    public void delete(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // Component data is deleted before the boxes it belongs to.
        AnalysisCanvasBoxDataService.getInstance().deleteByBoxIds(ids);
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * bseq is not copied into the box object, so callers that need the order rely on the sort of
     * loadByCanvas.
     */
    private AnalysisCanvasBox toBox(DynamicObject obj) {
        AnalysisCanvasBox box = new AnalysisCanvasBox();
        box.setId(obj.getLong("id"));
        box.setCanvasId(obj.getLong("canvasid"));
        box.setName(obj.getString("name"));
        box.setType(obj.getString("type"));
        box.setStatus(obj.getString("status"));
        return box;
    }
}
