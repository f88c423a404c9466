package kd.epm.eb.olap.analysiscanvas.service;

public class AnalysisCubeService {
}
