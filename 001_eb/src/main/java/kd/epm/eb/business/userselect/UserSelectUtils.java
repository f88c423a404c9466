/*
 * Remembers per-user choices for planning forms: the last selected model and, for each model, a
 * business model id, a dataset id and a whole set of dimension selections. The last model lives in
 * the user-select entity, keyed by application index, modifier and model type, and is returned
 * only after it passes a permission check. The other choices go through the user-remember service,
 * with a key made of the user id plus a fixed suffix and a key group made of the application
 * index, form entity id and model id joined by backticks. Getters return 0 or null when nothing
 * usable is stored.
 */
package kd.epm.eb.business.userselect;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

public class UserSelectUtils {

  /**
   * Returns the model the user selected most recently in applications related to the current
   * form's application, or 0 when there is none or it fails the permission check.
   */
  public static long getUserSelectModelId(IFormView formView){
    long modelId = 0L;
    ApplicationTypeEnum app = ModelUtil.queryApp(formView);
    Long userId = UserUtils.getUserId();
    List<String> indexList = null;
    // Each application also searches records saved from related applications: a BGM form looks at
    // BGMD, BGM and BGC records, while BGBD looks only at its own. A form matching none of these,
    // including a null application, uses the index from getOtherAppNum.
    if(ApplicationTypeEnum.BGMD == app || ApplicationTypeEnum.BGM == app){
      indexList = Lists.newArrayList( ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BGM.getIndex(), ApplicationTypeEnum.BGC.getIndex() );
    }else if (ApplicationTypeEnum.EB == app) {
      indexList = Lists.newArrayList( ApplicationTypeEnum.EB.getIndex(),ApplicationTypeEnum.BGC.getIndex());
    }else if(ApplicationTypeEnum.BGC == app) {
      indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BGM.getIndex(), ApplicationTypeEnum.EB.getIndex(), ApplicationTypeEnum.BGC.getIndex());
    }else if(ApplicationTypeEnum.BG == app) {
      indexList = Lists.newArrayList(ApplicationTypeEnum.BG.getIndex(),ApplicationTypeEnum.BGC.getIndex());
    }else if(ApplicationTypeEnum.BGBD == app) {
      indexList = Lists.newArrayList(ApplicationTypeEnum.BGBD.getIndex());
    }else {
      indexList = Lists.newArrayList(ModelUtil.getOtherAppNum(formView));
    }
    QFilter qFilter = new QFilter("application", "in", indexList);
    qFilter.and("modifier", "=", userId);
    // Only dated records are eligible, because the newest one is picked by sorting on date.
    qFilter.and("date", "is not null", "");
    // 排序，取最近一次的
    List<DynamicObject> query = QueryServiceHelper.query("epm_userselect", "model,model.reporttype", qFilter.toArray(), "date desc", 1);
    if(query != null && query.size() > 0){
      // Only one row is fetched, so this filter never searches further back. For EB and BG the
      // model's report type must equal the app's own index, and for BGMD and BGM it must equal the
      // BGMD index. If the newest row's model fails this test, the list empties and modelId stays
      // 0.
      if (ApplicationTypeEnum.EB == app || ApplicationTypeEnum.BG == app){
        query = query.stream().filter(doj->app.getIndex().equals(doj.getString("model.reporttype"))).collect(Collectors.toList());
      }
      else if (ApplicationTypeEnum.BGMD == app || ApplicationTypeEnum.BGM == app) {
        query = query.stream().filter(doj -> ApplicationTypeEnum.BGMD.getIndex().equals(doj.getString("model.reporttype"))).collect(Collectors.toList());
      }
      if(!query.isEmpty()) {
        modelId = query.get(0).getLong("model");
      }
    }

    Set<Long> permIds = ModelUtil.getModelIds(formView, false);
    //如果用户选择的模型不在权限范围内，则返回为0
    if(permIds.size()>0){
      if (permIds.contains(modelId) && QueryServiceHelper.exists("epm_model",modelId)) {
        return modelId;
      }
      return 0L;
    }
    return 0;
  }
	/**
	 * User choose the model, optionally limited to the given model type
	 */
	public static long getUserSelectModelId(IFormView formView, String modelType){
		long modelId = 0L;
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		Long userId = UserUtils.getUserId();

		List<String> indexList = null;
		if(ApplicationTypeEnum.BGMD == app || ApplicationTypeEnum.BGM == app){
			indexList = Lists.newArrayList( ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BGM.getIndex(), ApplicationTypeEnum.BGC.getIndex() );
		}else if (ApplicationTypeEnum.EB == app) {
			indexList = Lists.newArrayList( ApplicationTypeEnum.EB.getIndex(),ApplicationTypeEnum.BGC.getIndex());
		}else if(ApplicationTypeEnum.BGC == app) {
			indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BGM.getIndex(), ApplicationTypeEnum.EB.getIndex(), ApplicationTypeEnum.BGC.getIndex());
		}else if(ApplicationTypeEnum.BG == app) {
			indexList = Lists.newArrayList(ApplicationTypeEnum.BG.getIndex(),ApplicationTypeEnum.BGC.getIndex());
		}else if(ApplicationTypeEnum.BGBD == app) {
			indexList = Lists.newArrayList(ApplicationTypeEnum.BGBD.getIndex());
		}else {
			indexList = Lists.newArrayList(ModelUtil.getOtherAppNum(formView));
		}
		QFilter qFilter = new QFilter("application", "in", indexList);
		qFilter.and("modifier", "=", userId);
		// A null or empty modelType leaves this filter off, so the newest record of any model type
		// wins.
		if (StringUtils.isNotEmpty(modelType)){
			qFilter.and("modeltype", "=", modelType);
		}
		qFilter.and("date", "is not null", "");
		// 排序，取最近一次的
		List<DynamicObject> query = QueryServiceHelper.query("epm_userselect", "model,model.reporttype", qFilter.toArray(), "date desc", 1);
		if(query != null && query.size() > 0){
			modelId = query.get(0).getLong("model");
		}
		// Permitted ids are the union of the three sets below; duplicates collapse in the set.
		Set<Long> permIds = new HashSet<>(16);

    Set<Long> effectives = FunPermissionHelper.getEffectiveByPermModel("eb_report_list",
            app);

    Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser(
        app);

    Set<Long> perRoleids= FunPermissionHelper.getRoleModel(UserUtils.getUserId(),
            "epm_model", app,  "eb_report_list", "47150e89000000ac");

    permIds.addAll(effectives);
    permIds.addAll(manageModelIds);
    permIds.addAll(perRoleids);
		//如果用户选择的模型不在权限范围内，则返回为0
		if(permIds.size()>0){
			if (permIds.contains(modelId) && QueryServiceHelper.exists("epm_model",modelId)) {
				return modelId;
			}
			return 0L;
		}
		return 0;
	}


	/**
	 * Stores modelId as the user's current choice for the form's application and the model's type.
	 * The newest matching row is overwritten with the new model and date; when no row matches, a
	 * new row is created.
	 */
	public static void saveUserSelectModelId(IFormView formView, long modelId){
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		Long userId = UserUtils.getUserId();
		// A null application falls back to getOtherAppNum, the same index the reading overloads
		// use in their else branch.
		String appIndex = (app == null)? ModelUtil.getOtherAppNum(formView): app.getIndex();
		QFilter qFilter = new QFilter("application", "=", appIndex);
		qFilter.and("modifier", "=", userId);
		// getModelType returns an empty string when the model cannot be read, and both the filter
		// and any new row then carry that empty type.
		qFilter.and("modeltype", "=", getModelType(modelId));
		DynamicObject[] userselects = BusinessDataServiceHelper.load("epm_userselect", "model,date", qFilter.toArray(), "date desc", 1);
		if(userselects != null && userselects.length >= 1){
			DynamicObject userSelectDoj = userselects[0];
			userSelectDoj.set("model", modelId);
			userSelectDoj.set("date", TimeServiceHelper.now());
			SaveServiceHelper.update(userSelectDoj);
		}else {
			DynamicObject userSelectDoj = BusinessDataServiceHelper.newDynamicObject("epm_userselect");
			userSelectDoj.set("model", modelId);
			userSelectDoj.set("application", appIndex);
			userSelectDoj.set("modifier", userId);
			userSelectDoj.set("date", TimeServiceHelper.now());
			userSelectDoj.set("modeltype", getModelType(modelId));
			SaveServiceHelper.save(new DynamicObject[]{userSelectDoj});
		}
	}

	/**
	 * Maps a model to the modeltype value stored on user-select rows. An EB report type gives the
	 * EB app number, any other report type gives the BGM app number, and any exception, for
	 * example when the model fails to load, gives an empty string.
	 */
	private static String getModelType(Long modelId) {
		try {
			DynamicObject model_new = ModelUtils.getModel(modelId);
			String reporttype = model_new.getString("reporttype");

			if (ApplicationTypeEnum.EB.getIndex().equals(reporttype)){
				return ApplicationTypeEnum.EB.getAppnum();
			}
			return ApplicationTypeEnum.BGM.getAppnum();
		}catch (Exception e){
			return "";
		}
	}

	/**
	 * Reads the remembered business model for this form and model, returning 0 for a null view, a
	 * zero model id or no stored value.
	 */
	public static long getUserSelectBusinessModelId(IFormView formView, long modelId) {
		if (formView == null || modelId == 0L) {
			return 0L;
		}
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();
		String appIndex = (app == null) ? ModelUtil.getOtherAppNum(formView) : app.getIndex();
		// Example: appIndex "A", form "f" and model 7 give the key group "A`f`7"; the char '`' is
		// joined as text because the left operand is already a String.
		String keyGroup = appIndex + '`' + formId + "`" + modelId;
		UserRememberEntity userRememberEntity = UserRememberService.getInstance()
				.getUserRemember(UserUtils.getUserId() + "businessModelId", keyGroup);
		if (userRememberEntity != null && StringUtils.isNotEmpty(userRememberEntity.getValue())) {
			// Values saved through String.valueOf parse back to the same long, while non-numeric
			// text throws NumberFormatException.
			return Long.parseLong(userRememberEntity.getValue());
		}
		return 0L;
	}

	public static void saveUserSelectBusinessModelId(IFormView formView, long modelId, long businessModelId) {
		// Zero ids are skipped, which matches the getter's use of 0 to mean nothing stored.
		if (formView == null || modelId == 0L || businessModelId == 0L) {
			return;
		}
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();
		String appIndex = (app == null) ? ModelUtil.getOtherAppNum(formView) : app.getIndex();
		String keyGroup = appIndex + '`' + formId + "`" + modelId;
		// The key is the user id followed by "businessModelId", so user 42 gives
		// "42businessModelId". Because the key group varies, one value is kept per application,
		// form and model.
		UserRememberService.getInstance().saveRemember(UserUtils.getUserId() + "businessModelId", String.valueOf(businessModelId),
				keyGroup);
	}

	/**
	 * Same lookup as the business model getter, under the "dataSetId" key suffix.
	 */
	public static long getUserSelectDatasetId(IFormView formView, long modelId) {
		if (formView == null || modelId == 0L) {
			return 0L;
		}
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();
		String appIndex = (app == null) ? ModelUtil.getOtherAppNum(formView) : app.getIndex();
		String keyGroup = appIndex + '`' + formId + "`" + modelId;
		UserRememberEntity userRememberEntity = UserRememberService.getInstance()
				.getUserRemember(UserUtils.getUserId() + "dataSetId", keyGroup);
		if (userRememberEntity != null && StringUtils.isNotEmpty(userRememberEntity.getValue())) {
			return Long.parseLong(userRememberEntity.getValue());
		}
		return 0L;
	}

	public static void saveUserSelectDataSetId(IFormView formView, long modelId, long dataSetId) {
		// A null view and zero ids are ignored, as in the business model save.
		if (formView == null || modelId == 0L || dataSetId == 0L) {
			return;
		}
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();
		String appIndex = (app == null) ? ModelUtil.getOtherAppNum(formView) : app.getIndex();
		String keyGroup = appIndex + '`' + formId + "`" + modelId;
		UserRememberService.getInstance().saveRemember(UserUtils.getUserId() + "dataSetId", String.valueOf(dataSetId), keyGroup);

	}

	public static WholeUserSelect getWholeUserSelect(IFormView formView) {
		// Deserializes into WholeUserSelect.
		return UserSelectUtils.getWholeUserSelect(formView, WholeUserSelect.class);
	}

	/**
	 * The key group uses the model id from getUserSelectModelId, so selections are found only for
	 * the permitted most recent model, and null is returned when that id is 0. The result is cast
	 * unchecked to T, so valueType must match the type the caller assigns it to.
	 */
	public static <T> T getWholeUserSelect(IFormView formView, Class<?> valueType) {
		// 仍然要校验模型权限
		long modelId = UserSelectUtils.getUserSelectModelId(formView);
		if (modelId == 0) {
			return null;
		}
		
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();
		String appIndex = (app == null) ? ModelUtil.getOtherAppNum(formView) : app.getIndex();
		String keyGroup = appIndex + '`' + formId + "`" + modelId;
		UserRememberEntity userRememberEntity = UserRememberService.getInstance()
				.getUserRemember(UserUtils.getUserId() + "WholeUserSelect", keyGroup);
		if (userRememberEntity != null && StringUtils.isNotEmpty(userRememberEntity.getValue())) {
			return (T)SerializationUtils.fromJsonString(userRememberEntity.getValue(), valueType);
		}
		return null;
	}

	
	/**
	 * Serializes any object to JSON under the WholeUserSelect key for the given model, and a zero
	 * model id saves nothing. formView must not be null, because its application and entity id
	 * build the key group.
	 */
	public static <T> void saveWholeUserSelect(IFormView formView, long modelId, T   wholeUserSelect) {

		if (modelId == 0L ) {
			return;
		}

		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();
		String appIndex = (app == null) ? ModelUtil.getOtherAppNum(formView) : app.getIndex();
		String keyGroup = appIndex + '`' + formId + "`" + modelId;
		
		
		String value = SerializationUtils.toJsonString( wholeUserSelect);
		UserRememberService.getInstance().saveRemember(UserUtils.getUserId() + "WholeUserSelect", value, keyGroup);
	}
	

	public static void saveWholeUserSelect(IFormView formView, WholeUserSelect wholeUserSelect) {

		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();

		// 模型存到wholeUserSelect中去
		Long modelId = wholeUserSelect.getModel();
		if (modelId == null || modelId == 0L) {
			return;
		}

		String appIndex = (app == null) ? ModelUtil.getOtherAppNum(formView) : app.getIndex();
		String keyGroup = appIndex + '`' + formId + "`" + modelId;
		
		String value = SerializationUtils.toJsonString(wholeUserSelect);
		UserRememberService.getInstance().saveRemember(UserUtils.getUserId() + "WholeUserSelect", value, keyGroup);
	}
	
	/**
	 * Works like the model-keyed getter, except that the key group ends in the business model id
	 * and no permission check runs. A null view, or an id that IDUtils.isEmptyLong treats as
	 * empty, returns null.
	 */
	public static <T> T getWholeUserSelectByBusinessModelId(IFormView formView, Long businessModelId,Class<?> valueType) {
			if (formView == null || IDUtils.isEmptyLong(businessModelId)) {
				return null;
			}
			
			ApplicationTypeEnum app = ModelUtil.queryApp(formView);
			String formId = formView.getEntityId();
			String appIndex = (app == null) ? ModelUtil.getOtherAppNum(formView) : app.getIndex();
			String keyGroup = appIndex + '`' + formId + "`" + businessModelId;
			UserRememberEntity userRememberEntity = UserRememberService.getInstance()
					.getUserRemember(UserUtils.getUserId() + "WholeUserSelect", keyGroup);
			if (userRememberEntity != null && StringUtils.isNotEmpty(userRememberEntity.getValue())) {
				return (T)SerializationUtils.fromJsonString(userRememberEntity.getValue(), valueType);
			}
			return null;
	}

	/**
	 * Writes under the same key and key-group shape that the getter above reads.
	 */
	public static <T> void saveWholeUserSelectByBusinessModelId(IFormView formView, Long businessModelId, T wholeUserSelect) {
		if (formView == null || IDUtils.isEmptyLong(businessModelId)) {
			return;
		}

		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();
		String appIndex = (app == null) ? ModelUtil.getOtherAppNum(formView) : app.getIndex();
		String keyGroup = appIndex + '`' + formId + "`" + businessModelId;

		String value = SerializationUtils.toJsonString(wholeUserSelect);
		UserRememberService.getInstance().saveRemember(UserUtils.getUserId() + "WholeUserSelect", value, keyGroup);
	}

	/**
	 * 清除用户的选择记忆，返回删除的记录数
	 */
	public static int clearUserSelect(Long userId) {
		// Deletes the user's remembered WholeUserSelect and businessModelId rows across all key
		// groups, then every user-select row where this user is the modifier. The returned count
		// is the sum of both deletes.
		String whole = userId + "WholeUserSelect";
		String busin= userId + "businessModelId";
		List<String> keyfilterList = Lists.newArrayList( whole,busin );
		QFilter keyfilter = new QFilter("key", "in", keyfilterList);
		int rememberCount = DeleteServiceHelper.delete("epm_userremember", keyfilter.toArray());

		QFilter modifyFilter = new QFilter("modifier", "=", userId);
		int selectCount = DeleteServiceHelper.delete("epm_userselect", modifyFilter.toArray());
		return rememberCount+selectCount;
	}
}
