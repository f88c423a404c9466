/*
 * Checks run before a bill form is opened. The first check is whether the current user is the
 * bill's applier. The second is whether the user holds licence and view permission for the bill
 * through some app that hosts its form. checkApplier resolves the applier through getApplierId
 * (the applier field, else the creator) and throws a KDBizException when none is found or it is
 * not the current user. checkViewPerm collects the form and its enabled extension forms and maps
 * each to its apps. It then tries each form/app pair for licence, function permission and view
 * data rule. It returns the first app that passes, or throws a KDBizException with a tailored
 * message.
 */
package kd.epm.eb.business.control;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 单据预打开时进行检查用的工具类
 * 
 */
public class BillPreOpenCheckUtil {
	/**
	 * Eagerly built shared instance; the class holds no per-call state in fields.
	 */
	private final static BillPreOpenCheckUtil instance = new BillPreOpenCheckUtil();
	
	public static BillPreOpenCheckUtil getInstance() {
		return instance;
	}

	private final static Log log = LogFactory.getLog(BillPreOpenCheckUtil.class);
	/**
	 * 检查当前单据申请人是否为当前用户
	 * 
	 * @param billType
	 *            单据类型
	 * @param billId
	 *            单据id
	 */
	public void checkApplier(String billType,Long billId) {
		// getApplierId yields 0 both when the bill is not found and when it has neither field, so
		// both cases end up in this error.
		Long applierId = getApplierId(billType, billId);
		if(applierId == 0) {
			throw new KDBizException(ResManager.loadKDString("获取申请人信息失败", "BillPreOpenCheckUtil_1", "epm-eb-business", new Object[0]));
		}else {
			checkApplier(applierId);
		}
	}
	
	/**
	 * Throws unless the current user id equals the given id; the comparison uses equals, not ==.
	 */
	public void checkApplier(Long applierId) {
		if (!UserUtils.getUserId().equals(applierId)) {
			throw new KDBizException(ResManager.loadKDString("不能查看申请人非本人的单据。", "BillPreOpenCheckUtil_0", "epm-eb-business", new Object[0]));
		}
	}
	
	public Long getApplierId(String billType,Long billId) {
		long applierId = 0l;
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billType);
		if (bill != null) {
			DataEntityPropertyCollection dataEntityPropertyCollection = bill.getDataEntityType().getProperties();
			// The property list is checked by name before reading, and "applier" takes precedence
			// over "creator" when a bill type has both.
			if(dataEntityPropertyCollection.stream().anyMatch(e -> "applier".equals(e.getName()))) {
				DynamicObject applier = bill.getDynamicObject("applier");
				applierId = applier.getLong("id");
			}else {
				if(dataEntityPropertyCollection.stream().anyMatch(e -> "creator".equals(e.getName()))) {
					DynamicObject creator = bill.getDynamicObject("creator");
					applierId = creator.getLong("id");
				}
			}
		}
		
		return applierId;
	}
	
	public String checkViewPerm(String billType, Long billId, IFormView view) {
        try {
            // Looks up the form metadata row whose number is the bill type; only the first
            // matching row is used below.
            QFilter qb = new QFilter("number", "=", billType);
            StringBuilder selectFields = new StringBuilder("id,number,name,type,masterid,parentid,bizappid,enabled,basedatafield");
            DynamicObjectCollection entitys = QueryServiceHelper.query("bos_formmeta", selectFields.toString(), qb.toArray());
            String appId = null;
            Map<String, String> masterIdMap = new HashMap<>(10);
            int result = 0;
            Long orgId = null;
            boolean hasPermisson = false;
            String noDataRuleName = null;
            LicenseCheckResult r = null;
            LicenseCheckResult noLicense = null;
            boolean hasOneLicense = false;

            DynamicObject bill = null;
            if (entitys != null && !entitys.isEmpty()) {
                Set<String> appIds = new HashSet<>(10);
                Map<String, Set<String>> entityAppIds = new LinkedHashMap<>(10);
                String _number;
                String _appId;
                // bill holds the form metadata row, not the bill data; later it only supplies the
                // form name for error messages.
                bill = (DynamicObject)(entitys.get(0));

                _number = ((DynamicObject)(entitys.get(0))).getString("number");
                _appId = ((DynamicObject)(entitys.get(0))).getString("bizappid");
                // A non-empty masterid marks an extension form. It is recorded so that permission
                // checks later run against the master entity's name.
                if (StringUtils.isNotEmpty(((DynamicObject)(entitys.get(0))).getString("masterid"))) {
                    masterIdMap.put(_number, ((DynamicObject)(entitys.get(0))).getString("masterid"));
                }
                appIds.add(_appId);
                entityAppIds.computeIfAbsent(_number, f -> new LinkedHashSet<>(10)).add(_appId);

                String _id = ((DynamicObject)(entitys.get(0))).getString("id");
                // Finds the forms whose masterid is this form's id, meaning its extensions. Only
                // enabled ones add their number, app and master id.
                qb = new QFilter("masterid", "=", _id);
                entitys = QueryServiceHelper.query("bos_formmeta",selectFields.toString(), qb.toArray());
                for (DynamicObject entity : entitys) {
                    if (Boolean.TRUE.equals(entity.getBoolean("enabled"))) {
                        _number = entity.getString("number");
                        _appId = entity.getString("bizappid");
                        appIds.add(_appId);
                        entityAppIds.computeIfAbsent(_number, f -> new LinkedHashSet<>(10)).add(_appId);
                        if (StringUtils.isNotEmpty(entity.getString("masterid"))) {
                            masterIdMap.put(_number, entity.getString("masterid"));
                        }
                    }
                }

                // Translates the collected app ids into app numbers through the app registry.
                qb = new QFilter("id", "in", appIds);
                entitys = QueryServiceHelper.query("bos_devportal_bizapp", "id,number", qb.toArray());
                Map<String, String> idNumber = new HashMap<>(entitys.size());
                for (DynamicObject entity : entitys) {
                    idNumber.put(entity.getString("id"), entity.getString("number"));
                }
                Set<String> ids = new LinkedHashSet<>(10);
                
                // Rewrites each form's app set in place. The ids are copied into the shared
                // scratch set and the original is cleared. Then only ids that have a known number
                // are added back as numbers, so unknown app ids are dropped.
                for (Map.Entry<String, Set<String>> entry : entityAppIds.entrySet()) {
                    ids.clear();
                    ids.addAll(entry.getValue());
                    entry.getValue().clear();
                    for (String id : ids) {
                        if (idNumber.containsKey(id)) {
                            entry.getValue().add(idNumber.get(id));
                        }
                    }
                }
                // One placeholder per form key. Each runtime menu row whose form id matches a key
                // adds its app id to that form's set.
                StringBuilder sql = new StringBuilder("select fformid, fappid from t_meta_menuruntime where fformid in(").append(SqlBatchUtils.getBatchParamsSql(entityAppIds.size())).append(")");
                try (DataSet ds = DB.queryDataSet("queryMenuruntime", DBRoute.meta, sql.toString(),
                        entityAppIds.keySet().toArray(new String[0]))) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        entityAppIds.computeIfAbsent(row.getString("fformid"), f -> new LinkedHashSet<>(10)).add(row.getString("fappid"));
                    }
                }
                String currentUserId = RequestContext.get().getUserId();


                // Forms are tried in insertion order: the base form first, then its enabled
                // extensions. The first form and app that pass end the search.
                for (Map.Entry<String, Set<String>> entry : entityAppIds.entrySet()) {
                    try {
                        String entityKey = entry.getKey();

                        // Extension forms are checked under their master entity's name rather than
                        // their own number.
                        if (masterIdMap.containsKey(entry.getKey())) {
                            entityKey = (EntityMetadataCache.getDataEntityTypeById(masterIdMap.get(entry.getKey()))).getName();
                        }
                        // The org field comes from the permission configuration first. If that is
                        // empty, it falls back to the entity's main org. A failure there is only
                        // logged, which leaves the bill to be loaded without an org field.
                        String orgField = PermCommonUtil.getCheckPermOrg(entityKey);
                        if (StringUtils.isEmpty(orgField)) {
                            try {
                                String entityNumber = FormMetadataCache.getFormConfig(entityKey).getEntityTypeId();
                                MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
                                orgField = type.getMainOrg();
                            } catch (Throwable ex) {
                                log.info("getMainOrg-error:", ex);
                            }
                        }


                        DynamicObject billObject = null;
                        if (StringUtils.isNotEmpty(orgField)) {
                            // When an org field is known, only that field is loaded with the bill;
                            // otherwise the default load is used.
                            billObject = BusinessDataServiceHelper.loadSingleFromCache(billId, entityKey, orgField);
                        } else {
                            billObject = BusinessDataServiceHelper.loadSingleFromCache(billId, entityKey);
                        }
                        if (billObject == null) {
                            log.info("no-found-bill:" + entry.getKey());
                        } else {
                            // orgId is reset for each form that finds the bill, so the error
                            // message shows the org of the last form that loaded it.
                            orgId = null;
                            Object orgObject = null;
                            if (StringUtils.isNotEmpty(orgField)) {
                                orgObject = billObject.get(orgField);
                            }

                            // The org value can come back as a raw id or as a referenced object.
                            // Any other type leaves orgId null, and the permission check then runs
                            // with a null org.
                            if (orgObject instanceof Long) {
                                orgId = (Long)orgObject;
                            } else if (orgObject instanceof DynamicObject) {
                                DynamicObject dynamicObject = (DynamicObject)orgObject;
                                orgId = dynamicObject.getLong("id");
                            }
                            StringBuilder  sbNotMatchTips = new StringBuilder();
                            for (String _appid : entry.getValue()) {
                                // The licence check comes first. A failed licence is remembered in
                                // noLicense and the next app is tried. A null result counts as
                                // licensed.
                                r = LicenseServiceHelper.checkLicenseRight(Long.parseLong(currentUserId), AppMetadataCache.getAppInfo(_appid).getId(), entityKey);
                                if (null != r && !Boolean.TRUE.equals(r.getHasLicense())) {
                                    noLicense = r;
                                } else {
                                    hasOneLicense = true;
                                    // A result of 1 means the function permission is granted. Any
                                    // other value skips this app without touching the data rule.
                                    result = PermissionServiceHelper.checkPermission(Long.valueOf(Long.parseLong(currentUserId)), orgId, _appid, entityKey, view.getFormShowParameter().getPermissionItemId());
                                    if (1 == result) {
                                        hasPermisson = true;
                                        boolean noRule = false;
                                        // If a view data rule exists and yields a filter, the bill
                                        // is reloaded by id under that filter. No row back means
                                        // the rule hides the bill, so this app is rejected and the
                                        // next one tried. The rule name is kept for the message.
                                        DataRule rule = PermissionServiceHelper.getOperationRule(_appid, entityKey, "view");
                                        if (rule != null) {
                                            QFilter filter = PermissionServiceHelper.getOperationRuleFilter(Long.parseLong(currentUserId), _appid, entityKey, "view",sbNotMatchTips);
                                            if (filter != null) {
                                                filter.and("id", "=", billId);
                                                DynamicObject[] objects = BusinessDataServiceHelper.load(entityKey,"id",filter.toArray());
                                                if (objects == null || objects.length == 0 ||objects[0] == null) {
                                                    noRule = true;
                                                }
                                                noDataRuleName = rule.getName();
                                            }
                                        }
                                        // An app is accepted when it has permission and no data
                                        // rule excluded the bill; the inner loop stops at the
                                        // first such app.
                                        if (!noRule){
                                            appId = _appid;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        log.info("hasViewPermission", e);
                    }
                    //循环条件解决
                    if (appId != null) {
                        break;
                    }
                }
            }

            if (appId != null) {
                return appId;
            } else {
                // The licence message is used only when no app on any tried form had a licence.
                // Otherwise the permission message below applies.
                if (!hasOneLicense && noLicense != null) {
                    log.info("no-checkRightAppId-noLicense:" + billType);
                    throw new KDBizException(noLicense.getMsg());
                } else {
                    String msg = null;
                    String org = "";

                    // Builds the org label as "number-name" from the first org structure row for
                    // the last seen org id; it stays empty when none is found.
                    if (orgId != null) {
                        QFilter filter = new QFilter("org", "=", orgId);
                        DynamicObject[] orgObject =BusinessDataServiceHelper.load("bos_org_structure", "id, org.number, org.name, name, number", filter.toArray());
                        if (orgObject != null && orgObject.length > 0) {
                            org = orgObject[0].getString("org.number") + "-" + orgObject[0].getString("org.name");
                        }
                    }
                    //根据是否被数据规则拦截生成提示
                    if (bill != null) {
                        // The data-rule message is chosen when permission was granted somewhere
                        // but a data rule was hit. Otherwise the user gets the plain
                        // no-view-permission message with the org label and form name.
                        if (hasPermisson && null != noDataRuleName) {
                            msg = ResManager.loadResFormat("%1启用了名称为%2的特殊数据权限，无法查看当前单据。", "BillPreOpenCheckUtil_3", "epm-eb-formplugin", new Object[]{bill.getString("name"), noDataRuleName});
                        } else {
                            msg = ResManager.loadResFormat("用户没有%1%2的查看权限。", "BillPreOpenCheckUtil_2", "epm-eb-formplugin", new Object[]{org, bill.getString("name")});
                        }
                    }

                    log.info("no-checkRightAppId:" + billType);
                    throw new KDBizException(msg);
                }
            }
        } catch (Throwable ex) {
            throw ex;
        }
    }
}
