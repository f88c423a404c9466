/*
 * Builds and reads back the viewpoint (hidden) dimension settings of a template, including
 * variable members, on behalf of BgFixTemplateDimSettingPlugin, whose page cache, data model and
 * template model it shares. loadViewPointEntryVar builds one F7 field per visible viewpoint
 * dimension, and initDataViewpintVar fills each field with the template's current member. Each
 * field's key is the dimension's member tree model plus its dimension sequence plus "s", and the
 * page cache holds the chosen members as a JSON list under that same key. openSingleViewpointF7
 * and getViewpointClosedCallBack update that cache entry when a user picks a member. The two
 * fillBack2TemplateModel methods then read the entry back into the template model.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.model.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

public class BgFixTemplateDimSettingVarPlugin implements ClickListener {


    /**
     * Each call returns a new instance, so callers get no shared state from this class.
     */
    public static BgFixTemplateDimSettingVarPlugin getInstance(){
        return new BgFixTemplateDimSettingVarPlugin();
    }
    private BgFixTemplateDimSettingVarPlugin(){

    }

    /**
     * Requires the template's viewpoint entries, the dimension lookup and the dimension number
     * list on plugin to be ready. For every usable entry it shows the member name in the field and
     * caches a one-element member list under the field key.
     */
    public void initDataViewpintVar(Map<String,Map<String,String>> varNumberNameMap, BgFixTemplateDimSettingPlugin plugin,IDataModel dm){
        if(plugin.getTemplateModel().getViewpointmembentry() != null){
            int size = plugin.getTemplateModel().getViewpointmembentry().size();
            for(int i = 0; i < size;i++){
                List<Map<String,String>> list = new ArrayList<>(16);
                String dimNumber = plugin.getTemplateModel().getViewpointmembentry().get(i).getDimension().getNumber();
                IDimension dimension = plugin.getDimByNumber(dimNumber);
                // Entries whose dimension cannot be resolved, or whose number is not in the
                // plugin's dimension list, are skipped, so they get no field value and no cache
                // entry.
                if(dimension == null){
                    continue;
                }
                if(!plugin.getDimNumbers().contains(dimNumber)){
                    continue;
                }
                IDimensionMember members = plugin.getTemplateModel().getViewpointmembentry().get(i).getMember();
                // The lookup may return null, for example when the stored number is a variable
                // rather than a real member; id and name then stay null and are resolved by
                // getVarNameID below.
                DynamicObject member = QueryDimensionServiceHelper.getMemberMsgByNumber(plugin.getTemplateModel().getModelId(),members.getNumber(), dimension.getMemberModel(), dimension.getId());
                Map<String,String> map = new HashMap<>(16);
                String id = member == null?null:member.getString("id");
                String number = String.valueOf(members.getNumber());
                String name = member == null?null:member.getString("name");
                map.put("scope",String.valueOf(members.getScope()));
                map.put("number",number );
                // The same helper fills id (false) and name (true) from varNumberNameMap, so
                // variable members still get a displayable value.
                map.put("id",TemplateVarUtil.getVarNameID(false,dimNumber,number,id,varNumberNameMap) );
                map.put("name",TemplateVarUtil.getVarNameID(true,dimNumber,number,name,varNumberNameMap));
                list.add(map);
                // Key example: a tree model "T" and dimension sequence 3 give field and cache key
                // "T3s", the same value loadViewPointEntryVar stores as "sign".
                String entity = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                String seq = dimension.getDSeq() + "";
                entity =  entity + seq;
                dm.setValue(entity + "s", map.get("name"));
                plugin.getPageCache().put(entity + "s", SerializationUtils.toJsonString(list));
            }
        }
    }

    /**
     * Replaces the control for the requested key with a draggable, droppable text field. Clicks go
     * to the outer plugin, not to this helper, and the model id is cached so later F7 handling can
     * read it.
     */
    public void getControlViewpointVar(OnGetControlArgs e,Long modelID,BgFixTemplateDimSettingPlugin plugin,IDataModel dm){
        String ctrlKey = e.getKey();
        TextEdit edit = new TextEdit();
        edit.setKey(ctrlKey);
        edit.setModel(dm);
        edit.setView(plugin.getView());
        edit.setDraggable(true);
        edit.setDroppable(true);
        edit.addClickListener(plugin);
        e.setControl(edit);
        plugin.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelID));
    }


    public void loadViewPointEntryVar(ITemplateModel template,BgFixTemplateDimSettingPlugin plugin){
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey("viewpanel");
        List<Map<String, String>> list = new ArrayList<>();
        // Expects getViewpointmembentry() to be non-null here, unlike initDataViewpintVar, which
        // checks for null.
        if (template.getViewpointmembentry().size() > 0){
            int size = template.getViewpointmembentry().size();
            for(int i = 0;i < size;i++){
                IViewPointDimensionEntry vp = template.getViewpointmembentry().get(i);
                String dimNumber = vp.getDimension().getNumber();
                IDimension dimension = plugin.getDimByNumber(dimNumber);
                String memberTreeModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                if(dimension == null){
                    continue;
                }
                if(!plugin.getDimNumbers().contains(dimNumber)){
                    continue;
                }
                Map<String,String> map = new HashMap<>(16);
                map.put("id",dimension.getId() + "");
                map.put("name",dimension.getName());
                map.put("entity",memberTreeModel);
                map.put("number",dimNumber);
                String seq = dimension.getDSeq() + "";
                map.put("seq",seq);
                // This "sign" is the field key and the cache key used for the dimension's member
                // list by every other method here.
                map.put("sign",memberTreeModel + seq + "s");
                map.put("panel", "panel1");
                list.add(map);
            }
        }
        // "allPoint" keeps the descriptors of all shown dimensions; the panel controls are built
        // from the same list, so the two stay in step.
        plugin.getPageCache().put("allPoint", SerializationUtils.toJsonString(list));
        plugin.addF7Items(pageviewpanel, list, false, false);

        plugin.updateControlMetadata("viewpanel", pageviewpanel.createControl());
        // Only keys that checkControlKey accepts are collected, then joined by ";" with the
        // trailing separator removed, e.g. "A1s;B2s".
        StringBuilder sb = new StringBuilder();
        for(ControlAp<?> ap : pageviewpanel.getItems()){
            if(plugin.checkControlKey(ap.getKey())){
                sb.append(ap.getKey()).append(";");
            }
        }
        if(sb.length()>0){
            sb.deleteCharAt(sb.length()-1);
        }
        plugin.getPageCache().put("viewFields", sb.toString());
    }


    /**
     * Returns true when there is nothing to check (null map or no number). It returns false, after
     * a tip, when the dimension has no cached members, and the caller should stop in that case. On
     * success it appends the descriptor to view and its number to visibleDims.
     */
    public boolean fillBack2TemplateModelCheckViewPanelVar(Map<String, String> map, List<Map<String, String>> view, Set<String> visibleDims,BgFixTemplateDimSettingPlugin plugin){
        if(map == null || map.get("number") == null){
            return true;
        }
        String dimNumber = map.get("number");
        if (plugin.getPageCache().get(map.get("sign")) == null
                || ((List<Map<String,String>>)SerializationUtils
                .fromJsonString(plugin.getPageCache().get(map.get("sign")), List.class)).size()==0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择隐藏维成员。", "BgFixTemplateDimSettingPlugin_6", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        view.add(map);
        visibleDims.add(dimNumber);
        return true;
    }

    /**
     * Turns one dimension descriptor from "allPoint" into a viewpoint entry on the template model.
     * "seq" must parse as an integer, and each cached member needs a numeric "scope". Returns
     * false with an error notification when no members are cached.
     */
    public boolean fillBack2TemplateModelPutViewPanelVar(Map<String, String> entry,BgFixTemplateDimSettingPlugin plugin){
        IViewPointDimensionEntry dimensionEntry = new DefaultViewPointDimensionEntry();
        dimensionEntry.setDimension(new DefaultDimension(IDUtils.toLong(entry.get("id") + ""),
                entry.get("name"), entry.get("number"), Integer.valueOf(entry.get("seq"))));

        if (plugin.getPageCache().get(entry.get("sign")) == null || ((List<Map<String, String>>) SerializationUtils.fromJsonString(plugin.getPageCache().get(entry.get("sign")), List.class)).size() == 0) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("请选择隐藏维成员。", "BgFixTemplateDimSettingPlugin_6", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        List<Map<String, String>> membColl = SerializationUtils.fromJsonString(plugin.getPageCache().get(entry.get("sign")), List.class);
        // setMember is called for each cached member map in list order; the cache written by this
        // class holds a single member.
        membColl
                .forEach(m -> dimensionEntry.setMember(new DefaultDimMember(IDUtils.toLong(m.get("id") + ""),
                        m.get("name"), m.get("number"), Integer.parseInt(m.get("scope")))));
        plugin.getTemplateModel().addViewpointmembentry(dimensionEntry);
        // A view id cached under the sign plus "viewId" is copied into the template's dimension
        // views, keyed by dimension number; without it the dimension keeps no view entry.
        String viewId = plugin.getPageCache().get(entry.get("sign") + "viewId");
        if (viewId != null) {
            plugin.templateModel.getDimemsionViews().put(entry.get("number"), IDUtils.toLong(viewId));
        }
        return true;
    }

    /**
     * Returns without opening anything if the model id, plugin or callback is null. Otherwise it
     * opens a single-select member F7 with variables shown and the old values preselected.
     */
    public void openSingleViewpointF7(Long modelid, String dimKey, Set<Long> oldValues, BgFixTemplateDimSettingPlugin plugin,CloseCallBack closeCallBack) {
        if(modelid == null || plugin == null || closeCallBack == null){
            return;
        }
        Long businessModelId = plugin.getTemplateModel().getTemplateBaseInfo().getBizModel();
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelid,  NewF7Utils.getDimension(modelid, dimKey));
        f7Param.setShowVariable(true);
        f7Param.setHideDecompose(false);
        if (IDUtils.isNotNull(businessModelId)) {
            f7Param.setBusModelId(businessModelId);
        }
        // Only the Account dimension blocks root selection and is restricted to the template's
        // dataset.
        if ("Account".equals(dimKey)) {
            f7Param.setCanSelectRoot(false);
            f7Param.setDatasetId(plugin.getTemplateModel().getTemplateBaseInfo().getDatasetID());
        }
        f7Param.setSelectIds(oldValues);
        f7Param.setReturnClassName(DynamicObjectCollection.class.getName());
        f7Param.setReturnAllData(true);
        f7Param.setVerifyPermission(false);  // 使用所有对象，不受权限控制
        f7Param.setCutTree(false);  // 不允许被剪枝
        NewF7Utils.openF7(plugin.getView(), f7Param,closeCallBack);
    }
    /**
     * Returns true only when it handled the F7 result itself: variable mode is on, the action id
     * ends in "s" like the viewpoint field keys, and the result is a row collection. Otherwise it
     * returns false so the caller handles the close.
     */
    public boolean getViewpointClosedCallBack(String actionId, ClosedCallBackEvent closedCallBackEvent, BgFixTemplateDimSettingPlugin plugin, IDataModel dm) {
        // 当选取变量的时候
        if (TemplateVarCommonUtil.checkIsVar("isNeedVar", "") && actionId.endsWith("s")) {
            if(closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection){
                ListSelectedRowCollection row = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if(row != null){
                    List<Map<String, String>> list = new ArrayList<>(row.size());
                    Map<String, String> map = new HashMap<>(16);
                    // Only the first selected row is kept, stored with scope "10" and its own id
                    // as pid, matching the single-element lists cached elsewhere.
                    map.put("id", row.get(0).getPrimaryKeyValue().toString());
                    map.put("scope", "10");
                    map.put("number", row.get(0).getNumber());
                    map.put("name", row.get(0).getName());
                    map.put("pid", map.get("id"));
                    list.add(map);
                    dm.setValue(actionId,map.get("name") );
                    plugin.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
                }
                return true;
            }
            return false;
        }
        return false;
    }
}
