-- 维度、成员引用信息（kd.epm.eb.business.quote）
CREATE TABLE IF NOT EXISTS t_eb_memberquote (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdatasetid BIGINT, fdimensionid BIGINT, fmemberid BIGINT, ftype VARCHAR(10), fstatus CHAR(1));
CREATE TABLE IF NOT EXISTS t_eb_memberquoteentry (fid BIGINT PRIMARY KEY, fquoteid BIGINT, fsourcetype INT, fsourceid BIGINT, frange VARCHAR(10));
-- 参数设置（参数树节点 × 体系的参数 JSON）与管控参数（按业务单元）：kd.epm.eb.common.utils.controlParamsSetting / .control
CREATE TABLE IF NOT EXISTS t_eb_param_setting (fid BIGINT PRIMARY KEY, fnodeid BIGINT, fmodelid BIGINT, fparams CLOB, fcreatedate TIMESTAMP, fmodifydate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_startparamter (forgid BIGINT PRIMARY KEY, fshowebbalance CHAR(1), fshowcheckmempermission CHAR(1), fshowbeyondmessage CHAR(1), fparent BIGINT);
