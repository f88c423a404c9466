package kd.epm.eb.olap.analysiscanvas.model;

public class AnalysisCanvasDataset {
}
