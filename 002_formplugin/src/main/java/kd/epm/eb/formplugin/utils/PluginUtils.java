/*
 * Helpers for form plugins that work with F7 (basedata selection) fields: reading a custom
 * parameter from the view's show parameter, narrowing the F7 list before it opens, and attaching a
 * plugin as the listener of several F7 fields. The public setModelFilter overloads and
 * setModelByManager all delegate to one private method. It merges the field's own QFilters, the
 * model filters from ModelUtil and any caller filters, then writes them into the list show
 * parameter. The filter methods are to be called from inside a BeforeF7SelectListener, which
 * registerF7Listener attaches to each field.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.utils.ModelUtil;

public class PluginUtils {

    /**
     *  自定义参数取值  -- 不需要判空
     * @param view
     * @param paramKey
     * @return
     */
    public static Object getCustomParams(IFormView view, String paramKey){
        if(null == view || StringUtils.isEmpty(paramKey)){
            return null;
        }
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // The lookup also yields null when the key is absent, so a missing view, an empty key and
        // an unknown key look the same to the caller.
        return customParams.get(paramKey);
    }


    /**
     * 根据模型视图的维度设置弹出的列表过滤行
     * @param e
     *
     */
    public static void setModelFilter(BeforeF7SelectEvent e,IFormView view ) {
        // Passes no extra filters and onlyManager false, so only the field's own filters and the
        // full model filter apply.
        setModelFilter(e,null,view,false);
    }

    public static void setModelFilter(BeforeF7SelectEvent e,List<QFilter> filters,IFormView view ) {
        setModelFilter(e,filters,view,false);
    }

    /**
     * onlyManager is forwarded to ModelUtil.getModelFilter; only setModelByManager passes true.
     */
    private static void setModelFilter(BeforeF7SelectEvent event,List<QFilter> filters,IFormView view,boolean onlyManager){
        if(event==null || view==null){
            return;
        }

        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // The event source is cast to BasedataEdit, so the event must come from a basedata field.
        // The merge starts from that field's own filters, or from an empty list when it has none.
        List<QFilter> _filters =  ((BasedataEdit)event.getSource()).getQFilters();
        if(_filters == null ){
            _filters = new ArrayList<>(16);
        }

        // Model filters are added before the caller's filters, so the field's filters come first,
        // then the model's, then the caller's.
        _filters.addAll(ModelUtil.getModelFilter(view,onlyManager));
        if(filters != null){
            _filters.addAll(filters);
        }

        showParameter.setListFilterParameter(new ListFilterParameter(_filters, null ));
        showParameter.setShowApproved(false);
        showParameter.setShowUsed(false);
        // 业务： 处理F7成员选择的显示
        NewF7Utils.dealSelectRows(showParameter,event);
    }


    /**
     * 只按模型管理员范围设置F7过滤
     * @param e
     * @param filters
     * @param view
     */
    public static void setModelByManager(BeforeF7SelectEvent e,List<QFilter> filters,IFormView view) {
        setModelFilter(e,filters,view,true);
    }

    /**
     * 注册维度F7的监听，参数中 注册 before 和 after 按需选择
     * eg:  注册before即可，在BeforeF7SelectListener接口重写方法 PluginUtils.setModelFilter(e,getView());
     * @param f7Keys    filds-key
     * @param registerBeforeF7
     * @param registerAfterF7
     * @param formPlugin
     */
    public static void registerF7Listener(String[] f7Keys,
            boolean registerBeforeF7,
            boolean registerAfterF7,
            AbstractFormPlugin formPlugin){
        // Null keys or a null plugin make the call a silent no-op.
        if(f7Keys == null || formPlugin == null){
            return;
        }
        // 单值维度F7注册
        for(String key : f7Keys){
            // Keys with no control in the view are skipped. A control of another type fails the
            // cast with ClassCastException.
            BasedataEdit basedataEdit_eb =(BasedataEdit) formPlugin.getView().getControl(key);
            if(basedataEdit_eb != null){
                // A flag only takes effect when the plugin implements the matching listener
                // interface. Otherwise it is ignored without error, so a plugin that implements
                // neither gets no listeners.
                if(registerBeforeF7 && formPlugin instanceof  BeforeF7SelectListener){
                    basedataEdit_eb.addBeforeF7SelectListener((BeforeF7SelectListener)  formPlugin);
                }
                if(registerAfterF7 && formPlugin instanceof  AfterF7SelectListener){
                    basedataEdit_eb.addAfterF7SelectListener((AfterF7SelectListener)  formPlugin);
                }
            }
        }

    }
}
