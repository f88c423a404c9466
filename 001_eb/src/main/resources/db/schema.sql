-- 维度、成员引用信息（kd.epm.eb.business.quote）
CREATE TABLE IF NOT EXISTS t_eb_memberquote (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdatasetid BIGINT, fdimensionid BIGINT, fmemberid BIGINT, ftype VARCHAR(10), fstatus CHAR(1));
CREATE TABLE IF NOT EXISTS t_eb_memberquoteentry (fid BIGINT PRIMARY KEY, fquoteid BIGINT, fsourcetype INT, fsourceid BIGINT, frange VARCHAR(10));
