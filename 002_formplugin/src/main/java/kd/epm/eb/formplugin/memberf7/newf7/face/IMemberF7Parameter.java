/*
 * Supplies shared handling of a MemberF7Parameter for the member F7 pages. loadF7Parameter takes
 * it from the page cache or else from the show parameter, checks and loads it, then stores the
 * model id, dimension id, dimension number and a versioned JSON copy in the page cache, where the
 * getters read them back. On confirm, returnSelectedData records the view id in the parent page's
 * cache and hands the selection to the parent. Implementors supply the model cache lookup.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.jetbrains.annotations.NotNull;

public interface IMemberF7Parameter {



    /**
     * The cached copy wins over the page parameter, so later calls reuse it; each successful call
     * stores it again and so gives it a new version.
     */
    default MemberF7Parameter loadF7Parameter(@NotNull  IFormView formView, @NotNull IPageCache pageCache){
        MemberF7Parameter f7Parameter =  getF7FromCache(pageCache);
        if(f7Parameter == null){
            f7Parameter = getF7FromPageParam(formView);
        }
        // When neither source yields a parameter the user sees a tip and null is returned, so
        // callers must handle null.
        if(f7Parameter == null){
            formView.showTipNotification(ResManager.loadKDString("维度成员f7初始化失败（参数为空）", "AbstractBaseF7_0", "epm-eb-formplugin", new Object[0]));
        }else {
            f7Parameter.check();
            f7Parameter.loadData();
            // These keys are what getModelIdByCache and getDimensionIdByCache read back.
            pageCache.put("KEY_MODEL_ID",IDUtils.toString(f7Parameter.getModelId()));
            pageCache.put("dimensionId",IDUtils.toString(f7Parameter.getDimensionId()));
            pageCache.put("dimensionNumber",f7Parameter.getDimensionNumber());
            cacheF7Parameter(pageCache,f7Parameter);
        }
        return f7Parameter;
    }


    /**
     * Returns null when the key is absent or empty, as before loadF7Parameter has run.
     */
    default Long getModelIdByCache(@NotNull  IPageCache pageCache){
        String _modelId = pageCache.get("KEY_MODEL_ID");
        if(StringUtils.isNotEmpty(_modelId)){
            return IDUtils.toLong(_modelId);
        }
        return null;
    }


    default Long getDimensionIdByCache(@NotNull  IPageCache pageCache){
        String _dimensionId = pageCache.get("dimensionId");
        if(StringUtils.isNotEmpty(_dimensionId)){
            return IDUtils.toLong(_dimensionId);
        }
        return null;
    }


    default MemberF7Parameter getF7FromCache(@NotNull IPageCache pageCache){
        /**
         * 获取缓存
         */
        String _f7Param = pageCache.get("Member_F7_Cache");
        // loadF7Parameter treats a null result here as a cache miss.
        return JSON.parseObject(_f7Param,MemberF7Parameter.class);
    }


    default MemberF7Parameter getF7FromPageParam(@NotNull  IFormView formView){

        String _f7Param = (String) PluginUtils.getCustomParams(formView,"Member_F7_Param");
        return JSON.parseObject(_f7Param,MemberF7Parameter.class);
    }





    /**
     * Changes the given parameter by setting a fresh global id as its version. The same value is
     * written under its own key, so getF7ParamVersion can read it without parsing the JSON.
     */
    default void cacheF7Parameter(@NotNull IPageCache pageCache,@NotNull MemberF7Parameter f7Parameter){
        /**
         * 设置缓存版本
         */
        f7Parameter.setVersion(DBServiceHelper.genGlobalLongId());
        pageCache.put("Member_F7_Cache",JSON.toJSONString(f7Parameter));
        cacheF7ParamVersion(pageCache,f7Parameter.getVersion().toString());
    }

    default void cacheF7ParamVersion(@NotNull IPageCache pageCache,@NotNull String version){
        pageCache.put("Member_F7_Cache_Version",version);
    }

    default String getF7ParamVersion(@NotNull IPageCache pageCache){
        return pageCache.get("Member_F7_Cache_Version");
    }






    /**
     * Writes the view id to the parent page's cache under sign + "viewId", where sign is the
     * "sign" custom param or else the dimension number, so dimension Entity with no sign gives key
     * EntityviewId. A set view id is also written under the view sign key when there is one; an
     * unset id writes null. Without a parent view or its page cache nothing happens.
     */
    default void cacheViewId(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param) {
        String sign = (String) view.getFormShowParameter().getCustomParam("sign");
        sign = sign == null ? f7Param.getDimensionNumber() : sign;

        if (view.getParentView() != null) {
            Object service = view.getParentView().getService(IPageCache.class);
            if (service != null) {
                Long viewId = f7Param.getViewId();
                if (IDUtils.isNotNull(viewId)) {
                    ((IPageCache) service).put(sign +"viewId",String.valueOf(viewId));
                    if(StringUtils.isNotEmpty(f7Param.getViewSign())){
                        ((IPageCache) service).put(f7Param.getViewSign() +"viewId",String.valueOf(viewId));
                    }
                }
                else {
                    ((IPageCache) service).put(sign +"viewId",null);
                }
            }
        }
    }




    /**
     * When a selection is required and none is given, the page only shows a tip and stays open.
     * Otherwise the view id is cached first, then the data is returned and the page is closed.
     */
    default void returnSelectedData(@NotNull IFormView view,@NotNull MemberF7Parameter f7Param,Map<String, List<String>> selectData,@NotNull Map<String,Object> dataParams){
        if(f7Param.isMustSelected() && (selectData == null || selectData.isEmpty())){
            view.showTipNotification(ResManager.loadKDString("请选择数据。", "MemberListF7_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        cacheViewId(view, f7Param);
        view.returnDataToParent(NewF7Utils.returnData(f7Param, selectData, dataParams));
        view.close();
    }


    default IModelCacheHelper getModelCache(@NotNull Long modelId){
        return getModelCache(modelId,false);
    }


    /**
     * The one-argument overload passes false for isClear.
     */
    IModelCacheHelper getModelCache(@NotNull Long modelId,boolean isClear);
}
