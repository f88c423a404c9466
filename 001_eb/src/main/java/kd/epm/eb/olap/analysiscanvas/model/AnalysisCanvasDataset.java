package kd.epm.eb.olap.analysiscanvas.model;

import java.io.Serializable;

/**
 * A dataset a sandbox (box) of an analysis canvas works on: the cube the box's data is kept in and
 * the sequence that names the box's sandbox member for the dataset.
 */
public class AnalysisCanvasDataset implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long canvasId;
    private Long boxId;
    /**
     * Primitive, so it is compared by value with the requested dataset id.
     */
    private long dataset;
    /**
     * Holds the model id of the dataset.
     */
    private Long analysisCubeId;
    private String analysisCubeNum;
    /**
     * Starts at 1 within a box and grows by one for each newly registered dataset. A box's
     * datasets are loaded in this order.
     */
    private int seq;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public Long getBoxId() {
        return boxId;
    }

    public void setBoxId(Long boxId) {
        this.boxId = boxId;
    }

    public long getDataset() {
        return dataset;
    }

    public void setDataset(long dataset) {
        this.dataset = dataset;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public void setAnalysisCubeId(Long analysisCubeId) {
        this.analysisCubeId = analysisCubeId;
    }

    public String getAnalysisCubeNum() {
        return analysisCubeNum;
    }

    public void setAnalysisCubeNum(String analysisCubeNum) {
        this.analysisCubeNum = analysisCubeNum;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
