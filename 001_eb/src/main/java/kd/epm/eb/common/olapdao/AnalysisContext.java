package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * The analysis canvas a cube request of the current thread works for: its analysis cube, canvas,
 * box and the dataset's sequence on the canvas.
 */
public class AnalysisContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long analysisCubeId;
    private final Long analysisCanvasId;
    private final Long analysisBoxId;
    private final int seq;

    /**
     * The context of a canvas box, before its analysis cube is known.
     */
    public AnalysisContext(Long analysisCanvasId, Long analysisBoxId) {
        // The cube id stays null and seq stays 0. The context is immutable, so a new one is needed
        // once the cube is known.
        this(null, analysisCanvasId, analysisBoxId, 0);
    }

    /**
     * All fields are final. A context shared between threads cannot change after it is built.
     */
    public AnalysisContext(Long analysisCubeId, Long analysisCanvasId, Long analysisBoxId, int seq) {
        this.analysisCubeId = analysisCubeId;
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;
        this.seq = seq;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public Long getAnalysisCanvasId() {
        return analysisCanvasId;
    }

    public Long getAnalysisBoxId() {
        return analysisBoxId;
    }

    public int getSeq() {
        return seq;
    }
}
