-- 分析报告模板的共享用户（kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService.queryShareUserIdsFromTemp）
CREATE TABLE IF NOT EXISTS t_eb_rpttemplate_user (fid BIGINT, fbasedataid BIGINT);
