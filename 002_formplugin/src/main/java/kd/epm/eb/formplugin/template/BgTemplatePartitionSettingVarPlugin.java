/*
 * Serves BgTemplatePartitionSettingPlugin, which passes itself into every public method, by
 * managing the template's hidden viewpoint dimension members. loadViewPointEntryVar builds the
 * hidden-dimension panel with one F7 field per selected viewpoint dimension. It caches the
 * dimension list under "allPoint" and the field keys under "hidedimFields". initDataViewpintVar
 * writes each dimension's current member into its field and caches it as a JSON list under a
 * per-field key, and the fillBack2 methods read that list back, check it and write it into the
 * template model. The plugin's page cache is the shared state that links these steps.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no fields, so all state comes from the plugin, model and page cache passed to each call.
 */
public class BgTemplatePartitionSettingVarPlugin implements ClickListener{
	
	
	/**
	 * Returns a fresh instance on every call; the constructor is private, so this is the only way
	 * to get one.
	 */
	public static BgTemplatePartitionSettingVarPlugin getInstance(){
		return new BgTemplatePartitionSettingVarPlugin();
	}
	
	private BgTemplatePartitionSettingVarPlugin(){
	}
	
	/**
	 * For each viewpoint entry whose dimension number is in dimNumbers, builds a one-element
	 * member list, shows the member name in the field and caches the list as JSON. Entries whose
	 * dimension the plugin cannot resolve are skipped entirely, so neither the field nor the cache
	 * is set.
	 */
	public void initDataViewpintVar(final Map<String, Map<String, String>> varNumberNameMap, final BgTemplatePartitionSettingPlugin plugin, IDataModel dm,Set<String> dimNumbers) {
		if (plugin.templateModel.getViewpointmembentry().size()>0) { 
			// Fetched once for the whole loop and used only by the name fallback in
			// getUserDefinedIdField.
			IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(plugin.getModelId());
			int size = plugin.templateModel.getViewpointmembentry().size();
			for (int i = 0; i < size; i++) {
				final String dimNumber=plugin.templateModel.getViewpointmembentry().get(i).getDimension().getNumber();
				if(dimNumbers.contains(dimNumber)) {
					IDimensionMember members = plugin.templateModel.getViewpointmembentry().get(i).getMember();
						
					// Kept as a list because hasNullDim and the fillBack2 methods iterate the
					// cached value as a list of member maps.
					List<Map<String, String>> list = new ArrayList<Map<String,String>>(16);
					Map<String, String> map = new HashMap<String, String>(8);
					String id = String.valueOf(members.getId());
					String number = String.valueOf(members.getNumber());
					String name =String.valueOf(members.getName());
					// Stored as text; fillBack2TemplateModelPutViewPanelVar parses it back with
					// Integer.parseInt, so it must stay numeric.
					map.put("scope", String.valueOf(members.getScope()));
					map.put("number", number);
					// The cached id and name are the values returned by
					// TemplateVarUtil.getVarNameID for this dimension and member number, not the
					// raw member values.
					map.put("id", TemplateVarUtil.getVarNameID(false, dimNumber , number, id, varNumberNameMap));
					name=TemplateVarUtil.getVarNameID(true, dimNumber , number, name, varNumberNameMap);
					// String.valueOf turns a null name into the text "null", which the fallback
					// treats as missing and replaces with a lookup by member number.
					name=getUserDefinedIdField(modelCacheHelper,dimNumber,name,number);
					map.put("name", name);
					list.add(map);
					
					String entity=SysDimensionEnum.getMemberTreemodelByNumber(plugin.templateModel.getViewpointmembentry().get(i).getDimension().getNumber());
					IDimension iDimension = plugin.getDimByNumber(dimNumber);
					if(iDimension!=null) {
						String seq = iDimension.getDSeq() + "";
						// The key is the tree model name plus the dimension sequence plus "s"; for
						// sequence 3 it ends in "3s". The same key names the form field and the
						// page cache entry.
						entity += seq;
						dm.setValue(entity + "s", map.get("name"));
						plugin.getPageCache().put(entity + "s" , SerializationUtils.toJsonString(list));
					}
				}
			}
		}
	}
	
	/**
	 * Returns the given name unless it is null or "null" in any case. Otherwise it looks the
	 * member up by number in the model cache and returns null if nothing matches.
	 */
	private static String getUserDefinedIdField(IModelCacheHelper modelCacheHelper,String dimNumber,String name,String number) {
		if(name!=null && !name.equalsIgnoreCase("null"))
			return name;
		
		String userDefined=null;
		if(BgDimensionServiceHelper.hasUserDefinedDimension(modelCacheHelper.getDimension(dimNumber))) {
			List<Member> userDefins=modelCacheHelper.getDimension(dimNumber).getAllMembers();
			// The loop does not break, so if several members share the number ignoring case, the
			// last one's name wins.
			for(Member userDefin:userDefins) {
				if(number.equalsIgnoreCase(userDefin.getNumber())) {
					userDefined=userDefin.getName();
				}
			}
		}else {
			Member member=modelCacheHelper.getMember(dimNumber, number);
			if(member!=null) {
				userDefined=member.getName();
			}
		}
		return userDefined;
	}

	/**
	 * Builds the "hidedimpanel" panel from the viewpoint entries in dimNumbers that the plugin can
	 * resolve. Each field map carries the id, name, entity, number, seq, sign and panel that the
	 * fillBack2 methods later read.
	 */
	public void loadViewPointEntryVar(ITemplateModel template, final BgTemplatePartitionSettingPlugin plugin,Set<String> dimNumbers) {
		FlexPanelAp pageviewpanel = new FlexPanelAp();
		pageviewpanel.setKey("hidedimpanel");
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		if (template.getViewpointmembentry().size()>0) {
			int size = template.getViewpointmembentry().size();
			for (int i = 0; i < size; i++) {
				IViewPointDimensionEntry pe = template.getViewpointmembentry().get(i);
				
				if(dimNumbers.contains(pe.getDimension().getNumber())) {
					IDimension dimension = plugin.getDimByNumber(pe.getDimension().getNumber());
					if(dimension!=null) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", dimension.getId() + "");
						map.put("name", dimension.getName());
						map.put("entity", dimension.getMemberModel());
						map.put("number", dimension.getNumber());
						String seq = dimension.getDSeq() + "";
						map.put("seq", seq);
						// The sign is the member model, the sequence and "s" (model M with seq 2
						// gives "M2s"). It is both the F7 field key and the page cache key of that
						// field's member list.
						map.put("sign", dimension.getMemberModel() + seq + "s");
						map.put("panel", "panel1");
						list.add(map);
					}
				}
				
			}
		}
		// Cached even when no dimension qualified, in which case the stored JSON is an empty list.
		plugin.getPageCache().put("allPoint", SerializationUtils.toJsonString(list));
		
		// addF7Items fills pageviewpanel with the field controls, and only then is the built panel
		// pushed to the form metadata.
		plugin.addF7Items(pageviewpanel, list,false,false);
		plugin.updateControlMetadata("hidedimpanel", pageviewpanel.createControl());

		StringBuilder sb = new StringBuilder();
		// Only keys accepted by plugin.checkControlKey are recorded, joined with ";".
		for (ControlAp<?> ap : pageviewpanel.getItems()) {
			if (plugin.checkControlKey(ap.getKey())) {
				sb.append(ap.getKey()).append(";");
			}
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);  //清除最后的;
		}
		plugin.getPageCache().put("hidedimFields", sb.toString());
	}
	
	/**
	 * Answers the control lookup for a hidden-dimension field with a text edit bound to this model
	 * and view. Its clicks go to the partition plugin, and it accepts drag and drop.
	 */
	public void getControlViewpointVar(final OnGetControlArgs e,final Long modelID, final BgTemplatePartitionSettingPlugin plugin,IDataModel dm) {
		String ctrlKey = e.getKey();
		final TextEdit edit = new TextEdit();
		edit.setKey(ctrlKey);
		edit.setModel(dm);
		edit.setView(plugin.getView());
		edit.setDraggable(true);
		edit.setDroppable(true);
		edit.addClickListener(plugin);
		e.setControl(edit);
		
		// The model id is cached on every control request, so the latest request determines the
		// stored value.
		plugin.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelID));
	}
	
	/**
	 * Does nothing if the model id, plugin or callback is null. The picker is single-select, shows
	 * variables, preselects oldValues, returns full ListSelectedRow data, skips permission checks
	 * and shows the uncut tree.
	 */
	public void openSingleViewpointF7(final Long modelid, final String dimKey, final Set<Long> oldValues, final BgTemplatePartitionSettingPlugin plugin,final CloseCallBack closeCallBack) {
		if (modelid == null || plugin == null || closeCallBack == null) {
			return;
		}
		
		Long businessModelId = plugin.getTemplateModel().getTemplateBaseInfo().getBizModel(); 
		
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelid, NewF7Utils.getDimension(modelid, dimKey));
		f7Param.setShowVariable(true);
		//业务模型存在时传入业务模型ID
		if(IDUtils.isNotNull(businessModelId)){
			f7Param.setBusModelId(businessModelId);
		}
		
		// For the Account dimension the root cannot be picked and the picker is limited to the
		// template's dataset.
		if ("Account".equals(dimKey)) {
			f7Param.setCanSelectRoot(false);
			f7Param.setDatasetId(plugin.getTemplateModel().getTemplateBaseInfo().getDatasetID());
		}
		f7Param.setSelectIds(oldValues);
		f7Param.setReturnClassName(ListSelectedRow.class.getName());
		f7Param.setReturnAllData(true);
		f7Param.setVerifyPermission(false);
		f7Param.setCutTree(false);
		NewF7Utils.openF7(plugin.getView(), f7Param, closeCallBack);
	}
	
	/**
	 * Returns true without changes when the map is null or has no number. On a missing or
	 * incomplete cached member list, it shows a tip and returns false. Otherwise it adds the map
	 * to view and the number to visibleDims, and copies the first cached member id into the map as
	 * "viewmemb_Id".
	 */
	public boolean fillBack2TemplateModelCheckViewPanelVar(final Map<String, String> map, final List<Map<String, String>> view,final Set<String> visibleDims, final BgTemplatePartitionSettingPlugin plugin) {
		if (map != null && map.get("number") != null) {
			String dimNumber=map.get("number");
			if (hasNullDim(map,plugin)) {
				plugin.getView().showTipNotification(ResManager.loadKDString("请选择隐藏维成员", "BgTemplatePartitionSettingVarPlugin_0", "epm-eb-formplugin", new Object[0]));
				return false;
			} else {
				// The map is added before "viewmemb_Id" is put, so the entry in view carries that
				// key too, because it is the same object.
				view.add(map);
				visibleDims.add(dimNumber);
				List<Map<String, String>> signCache = SerializationUtils.fromJsonString(plugin.getPageCache().get(map.get("sign")), List.class);
				if(signCache!=null  && signCache.size()>0) {
					map.put("viewmemb_Id", signCache.get(0).get("id"));
				}
				// The dimension view id is read from the key dimNumber + "viewId" here.
				if(plugin.getPageCache().get(dimNumber + "viewId")!=null) {
					plugin.templateModel.getDimemsionViews().put(dimNumber,IDUtils.toLong(plugin.getPageCache().get(dimNumber + "viewId")));
				}
				return true;
			}
		}else {
			return true;
		}
	}
	
	/**
	 * True if the sign has no cache entry or an empty list, or if any member entry other than
	 * "pid" has an empty or "null" key or value. For example, {"id":"12","name":"null"} counts as
	 * missing.
	 */
	private boolean hasNullDim(Map<String, String> entry,  final BgTemplatePartitionSettingPlugin plugin) {
		boolean hasNull = false;
			if (plugin.getPageCache().get(entry.get("sign")) == null)
				return true;
			else {
				List<Map<String, String>> membColl = SerializationUtils.fromJsonString(plugin.getPageCache().get(entry.get("sign")), List.class);
				if (CollectionUtils.isEmpty(membColl))
					return true;
				for (Map<String, String> memb : membColl) {
					for (Map.Entry<String, String> entrysub : memb.entrySet()) {
						// pid is exempt, so an empty or "null" parent id never makes a member
						// count as missing.
						if ("pid".equalsIgnoreCase(entrysub.getKey()))
							continue;
						if (entrysub == null || StringUtils.isEmpty(entrysub.getKey()) || StringUtils.isEmpty(entrysub.getValue())) {
							return true;
						}

						if ("null".equalsIgnoreCase(entrysub.getKey()) || "null".equalsIgnoreCase(entrysub.getValue())) {
							return true;
						}
					}
				}
			}
		return hasNull;
	}
	
	/**
	 * The entry must carry a numeric id and seq, or parsing throws before any check runs. On
	 * failure it shows an error and returns false, and nothing is added to the template model.
	 */
	public boolean fillBack2TemplateModelPutViewPanelVar(final Map<String, String> entry,final BgTemplatePartitionSettingPlugin plugin) {
		// 生成IDimension的实体
		IViewPointDimensionEntry dimensionEntry = new DefaultViewPointDimensionEntry();
		dimensionEntry.setDimension(new DefaultDimension(Long.valueOf(Long.parseLong(entry.get("id") + "")), entry.get("name"), entry.get("number"), Integer.valueOf(Integer.parseInt(entry.get("seq"))), entry.get("entity")));
		if (hasNullDim(entry,plugin)) {
			plugin.getView().showErrorNotification(ResManager.loadKDString("请选择隐藏维成员", "BgTemplatePartitionSettingVarPlugin_0", "epm-eb-formplugin", new Object[0]));
			return false;
		} else {
			List<Map<String, String>> membColl = SerializationUtils.fromJsonString(plugin.getPageCache().get(entry.get("sign")), List.class);
			// setMember runs once per cached member, so the last one is kept; lists written by
			// initDataViewpintVar hold a single member.
			for (Map<String, String> m : membColl) {
				dimensionEntry.setMember(new DefaultDimMember(IDUtils.toLong(m.get("id") + ""), m.get("name"), m.get("number"), Integer.parseInt(m.get("scope"))));
			}
			plugin.templateModel.addViewpointmembentry(dimensionEntry);
			// The view id key here is the sign plus "viewId", not the dimension number plus
			// "viewId" used by the check method.
			String viewId = plugin.getPageCache().get(entry.get("sign") + "viewId");
			if(viewId!=null)
				plugin.templateModel.getDimemsionViews().put( entry.get("number"),IDUtils.toLong(viewId));
		}
		return true;
	}
	
	
}
