/*
 * Holds one sandbox row of an analysis canvas; the item services pass getCanvasId and getId
 * together as the two keys under which each component's data is saved into the box.
 */
package kd.epm.eb.business.analysiscanvas.entity;

/**
 * 分析画布的沙盒（eb_analysiscanvas_box）：基准沙盒或模拟沙盒
 */
public class AnalysisCanvasBox {

    private long id;
    /**
     * Id of the owning canvas; always sent to the box data store alongside the sandbox's own id.
     */
    private long canvasId;
    private String name;
    private String type;
    private String status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(long canvasId) {
        this.canvasId = canvasId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
