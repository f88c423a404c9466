package kd.epm.eb.olap.service;

public class DiffAnalyzeService {
}
