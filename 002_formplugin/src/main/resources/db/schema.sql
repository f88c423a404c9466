-- 报表编制进程（首页报表填报卡片按状态计数：kd.epm.eb.formplugin.apphome.EbHomeReportTaskPlugin）
CREATE TABLE IF NOT EXISTS t_eb_reportprocess (fid BIGINT PRIMARY KEY, fmodel BIGINT, fstatus VARCHAR(10));
