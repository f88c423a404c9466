-- 分析报告模板的共享用户（kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService.queryShareUserIdsFromTemp）
CREATE TABLE IF NOT EXISTS t_eb_rpttemplate_user (fid BIGINT, fbasedataid BIGINT);
-- 勾稽关系的公共维度（eb_examine 的多选基础资料 dimensionlist：kd.epm.eb.formplugin.examine.EbExamineEditPlugin.initPublicDimensionList）
CREATE TABLE IF NOT EXISTS t_eb_examine_dimgrop (fid BIGINT, fbasedataid BIGINT);
