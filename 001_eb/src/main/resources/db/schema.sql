-- 维度、成员引用信息（kd.epm.eb.business.quote）
CREATE TABLE IF NOT EXISTS t_eb_memberquote (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdatasetid BIGINT, fdimensionid BIGINT, fmemberid BIGINT, ftype VARCHAR(10), fstatus CHAR(1));
CREATE TABLE IF NOT EXISTS t_eb_memberquoteentry (fid BIGINT PRIMARY KEY, fquoteid BIGINT, fsourcetype INT, fsourceid BIGINT, frange VARCHAR(10));
-- 参数设置（参数树节点 × 体系的参数 JSON）与管控参数（按业务单元）：kd.epm.eb.common.utils.controlParamsSetting / .control
CREATE TABLE IF NOT EXISTS t_eb_param_setting (fid BIGINT PRIMARY KEY, fnodeid BIGINT, fmodelid BIGINT, fparams CLOB, fcreatedate TIMESTAMP, fmodifydate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_startparamter (forgid BIGINT PRIMARY KEY, fshowebbalance CHAR(1), fshowcheckmempermission CHAR(1), fshowbeyondmessage CHAR(1), fparent BIGINT);
-- 旧的成员数据权限（读 1 / 写 2），由 kd.epm.eb.service.DimMembPermUpdateServiceImpl 升级到成员权限记录
CREATE TABLE IF NOT EXISTS t_eb_dataperm (fid BIGINT PRIMARY KEY, fmodel BIGINT, fdimension BIGINT, fuser BIGINT, fmember BIGINT, fpermtype INT);
-- 业务规则（kd.epm.eb.common.utils.base.OrmBuilder / DbUtils 与 kd.epm.eb.common.orm 的行类）
CREATE TABLE IF NOT EXISTS t_eb_ruleinstance (fid BIGINT PRIMARY KEY, fexegraph VARCHAR);
CREATE TABLE IF NOT EXISTS t_eb_ruleinstancedetail (fid BIGINT PRIMARY KEY, flogid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_taskvariableset (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fdimension BIGINT, fvariablenumber BIGINT, fvariable VARCHAR, fvariablejsontext VARCHAR);
-- 成员引用的自定义属性值（kd.epm.eb.common.entity.property.CustomPropertyUtils）
CREATE TABLE IF NOT EXISTS t_eb_memberpropertyvalue (fid BIGINT, fpropertyvalueid BIGINT);
-- 数据采集中间表（kd.epm.eb.business.dataGather.service.DataGatherGLMiddleTableService 写入，db.DataGatherSum 汇总）
CREATE TABLE IF NOT EXISTS t_eb_datagatherdata (fid BIGINT PRIMARY KEY, fmodel BIGINT, fexcutescheme BIGINT, fcollectscheme BIGINT, fstatus CHAR(1), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_datagatherdataentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fglorg BIGINT, fglaccount BIGINT, fglperiod BIGINT, fdc VARCHAR(10), fdebitfor DECIMAL(23,10), fcreditfor DECIMAL(23,10), fvalue DECIMAL(23,10), febdim VARCHAR, febdiminfo VARCHAR, fissuc CHAR(1));
-- 维度成员映射的分录（表头 eb_dimmembermapping 见 db/entities.txt）与映射历史：kd.epm.eb.control.utils.BgMemMappingServiceHelper、BgMemberMapHisUtils，kd.epm.eb.formplugin.mapping.DimMappingImportUtils
CREATE TABLE IF NOT EXISTS t_eb_membermapping (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fentrystatus CHAR(1), fbizmemberid VARCHAR(100), fbiznumber VARCHAR(200), fbizname VARCHAR(500), frange VARCHAR(10), fbizmemberiextid VARCHAR(100), fbiznumberext VARCHAR(200), fbiznameext VARCHAR(500), fdimmemberid BIGINT, fdimmemnumber VARCHAR(200), fdimmemname VARCHAR(500), fbudimmemberid BIGINT, fbudimmemnumber VARCHAR(200), fbudimmemname VARCHAR(500), fmorebussdata VARCHAR, fwildcardstatus VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_eb_dimmemberhistory (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fbusinessdata VARCHAR(200), fdimension VARCHAR(200), fbiznumber VARCHAR(200), fbizname VARCHAR(500), fcreatedate TIMESTAMP, fmodifydate TIMESTAMP);
-- 管控记录索引（单据 - 管控记录表）：kd.epm.eb.control.utils.BgControlUtils 建控制表时建它、写入，BgControlRecordUtils 读取
CREATE TABLE IF NOT EXISTS t_eb_bgcontrolindex (fid BIGINT PRIMARY KEY, fentitynumber VARCHAR(80), fbizid VARCHAR(80), ftable VARCHAR(80));
-- 总账凭证与来源单据的关联（另一个应用的表，关闭预算时查下游凭证：kd.epm.eb.control.impl.AbstractCloseBudgetImpl）
CREATE TABLE IF NOT EXISTS t_ai_daptracker (fsourcebillid BIGINT, fvoucherid BIGINT);

-- 业务规则与模板（及任务包）的分配关系：kd.epm.eb.business.bizrule.RuleRelationService（子任务保存后重新分配规则到模板）
CREATE TABLE IF NOT EXISTS t_eb_leafbizruletempdis (fid BIGINT PRIMARY KEY, ftemplate BIGINT, fbizrule BIGINT, ftasklist BIGINT);

-- the control records of business model 902 on a BGMD model (t_eb_cr<business model id>, made by the save of the control dimension setting:
-- BgControlUtils.checkBgControlRecord, its form is not in the build), written and read by kd.epm.eb.control.utils.BgControlRecordUtils
CREATE TABLE IF NOT EXISTS t_eb_cr902 (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fentitynumber VARCHAR(80), fbizid VARCHAR(80), fbiznumber VARCHAR(80), foperation VARCHAR(80), freqorgunitid BIGINT, forgunitid BIGINT, freqaccountid BIGINT, faccountid BIGINT, fbgperiodid BIGINT, fcurrencyid BIGINT, fversionid BIGINT, fatid BIGINT, fctid BIGINT, fdtid BIGINT, fmetricid BIGINT, ficid BIGINT, famount DECIMAL(19,6), fcreatetime TIMESTAMP, fcreatorid BIGINT, fruleid BIGINT, frefbizid VARCHAR(80), fentryid BIGINT, foccperiodid BIGINT, focctype VARCHAR(80), fbgmemberjson VARCHAR(1000));

-- the host's roles and control types, as the upgrade finds the roles of the model control type (kd.epm.eb.business.ebupgrades.utils.PermUpgradesUtil)
CREATE TABLE IF NOT EXISTS t_perm_role (fid VARCHAR(36) PRIMARY KEY, fdimtypeid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_ctrltype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50));

