/*
 * Drives a data transmission page that is opened with a "schemeid" custom parameter. On creation
 * it loads the upload scheme's source and target model and business-model ids into the page cache,
 * along with the target version numbers valid today. beforeF7Select reads both caches to scope the
 * member pickers. The run button gathers the chosen orgs, periods and versions into a string map
 * and checks them through ModelUploadService. It then either asks the user to confirm an
 * overwrite, resumed in confirmCallBack from the cached map, or starts the upload at once. Both
 * paths run the upload on a common thread pool and open a modal progress form whose closing also
 * closes this page.
 */
package kd.epm.eb.formplugin.dataUpload;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.epm.eb.business.dataupload.ModelUploadService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class EbDataTransMissionPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Page-cache key for the Base64-serialized scheme map written by queryScheme and read by
     * getInfoId, so getInfoId depends on queryScheme having run first.
     */
    private static final String SCHEME_INFO_CACHE = "schemeInfoCache";
    private static final Log log = LogFactory.getLog(EbDataTransMissionPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These four field keys are exactly the ones beforeF7Select handles.
        this.addF7SelectListener(this, "period", "srcversion", "tarversion", "entity");
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object schemeid = this.getView().getFormShowParameter().getCustomParam("schemeid");
        // 数据不符合预期直接提示
        if (schemeid == null || schemeid.toString().length() == 0 || queryScheme(schemeid.toString()) == null) {
            getView().showTipNotification(ResManager.loadKDString("没有找到相应的方案，请退出后刷新列表页面", "EbDataTransMissionPlugin_0", "epm-eb-formplugin"));
            // Disabling the pickers keeps the user from opening F7s that would need scheme data
            // that was never cached.
            getView().setEnable(false, "period", "srcversion", "tarversion", "entity");
            return;
        }
        // The scheme goes on entry row 0, which is the row run and executeProcess read it back
        // from.
        getModel().setValue("uploadscheme", schemeid.toString(), 0);
        QFilter qFilter1 = new QFilter("model", "=", getInfoId("tarmodel"));
        // 在这个时间范围内
        Date today = TimeServiceHelper.today();
        // Keeps receive parameters where startdate <= today < enddate, so a row whose enddate is
        // today is excluded because the end bound is strict.
        QFilter qFilter2 = new QFilter("startdate", "<=", today);
        qFilter2.and("enddate", ">", today);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_receiveparameter", "version.number", new QFilter[]{qFilter1, qFilter2, });
        List<String> numbers = new ArrayList<>(query.size());
        for (DynamicObject object : query) {
            numbers.add(object.getString("version.number"));
        }
        // 保存数据
        this.getPageCache().put("tarVersionNumCache", SerializationUtils.serializeToBase64(numbers));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("run".equals(itemKey)) {
            run();
        }
    }

    /**
     * 目标版本和来源版本过滤，目标期间过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        Long busmodel = getInfoId("tarbiz");
        Long modelId = getInfoId("tarmodel");
        String dimNumber = null;
        QFilter filter = null;
        // The picker defaults to the target business model and target model; only "srcversion"
        // switches to the source ids. Only "tarversion" gets a custom filter, so the other keys
        // pass a null filter at addCustomFilter. Any other key leaves dimNumber null and opens no
        // custom F7.
        switch (key) {
            case "period":
                dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                break;
            case "srcversion":
                busmodel = getInfoId("srcbiz");
                modelId = getInfoId("srcmodel");
                dimNumber = SysDimensionEnum.Version.getNumber();
                break;
            case "tarversion":
                dimNumber = SysDimensionEnum.Version.getNumber();
                String cacheData = getPageCache().get("tarVersionNumCache");
                filter = new QFilter("number", "in", SerializationUtils.deSerializeFromBase64(cacheData));
                break;
            case "entity":
                dimNumber = SysDimensionEnum.Entity.getNumber();
                break;
        }
        if (dimNumber != null) {
            // Builds a multiple-selection F7 over the dimension found from the model id and the
            // dimension number, returning ListSelectedRow results.
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(busmodel);
            String entityviewId = this.getPageCache().get("EntityviewId");
            // The view id comes from the page cache key "EntityviewId" and is applied only to the
            // entity picker, and only when that value is non-empty.
            if (StringUtils.isNotEmpty(entityviewId) && "entity".equals(key)) {
                f7Param.setViewId(Long.valueOf(entityviewId));
            }
            f7Param.setEnableView(true);
            // Only leaf members can be picked.
            f7Param.setOnlySelLeaf(true);
            f7Param.addCustomFilter(filter);
            NewF7Utils.openF7(evt, f7Param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // "close_page" is the callback executeProcess attaches to the progress form, so closing
        // the progress form also closes this page.
        if ("close_page".equals(actionId)) {
            getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        log.info("go into confirmCallBack");
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        // Continues only for the overwrite confirmation answered Yes; answering No starts nothing
        // and leaves the form as it was.
        if ("coverRun".equals(callBackId) && MessageBoxResult.Yes == result) {
            log.info("go into coverRun");
            // The map was cached by run before the confirm box opened, because this callback
            // arrives in a later request. run also put "id" into it, which parseLong needs.
            String pageParamStr = getPageCache().get("pageParam");
            if (StringUtils.isNotEmpty(pageParamStr)) {
                Map<String, String> pageParam = (Map<String, String>) SerializationUtils.deSerializeFromBase64(pageParamStr);
                long id = Long.parseLong(pageParam.get("id"));
                log.info("id:"+id);
                ModelUploadService instance = ModelUploadService.getInstance();
                log.info("get commPools");
                ThreadPool commPools = EpmThreadPools.CommPools;
                log.info("execute");
                // The trace id is captured on the request thread and set again inside the worker,
                // so the asynchronous upload carries the same trace. The lambda also hands this
                // page's cache to executeUpload.
                final String traceId = RequestContext.getOrCreate().getTraceId();
                commPools.execute(() -> {
                    RequestContext.getOrCreate().setTraceId(traceId);
                    instance.executeUpload(id, pageParam, getPageCache());
                });
                log.info("executeProcess");
                // The progress form opens right away without waiting for the upload task.
                executeProcess();
            }
        }
    }

    /**
     * Queries one eb_modelupload row by the id converted with IDUtils.toLong and returns null when
     * none exists. Otherwise it builds a five-entry map of id strings and also caches that map
     * under SCHEME_INFO_CACHE.
     */
    private Map<String, String> queryScheme(String schemeId) {
        DynamicObject object = QueryServiceHelper.queryOne("eb_modelupload", "srcmodel,srcbiz,tarmodel,tarbiz", new QFilter[]{new QFilter("id", "=", IDUtils.toLong(schemeId))});
        if (object == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>(8);
        map.put("schemeid", schemeId);
        map.put("srcmodel", object.getString("srcmodel"));
        map.put("srcbiz", object.getString("srcbiz"));
        map.put("tarmodel", object.getString("tarmodel"));
        map.put("tarbiz", object.getString("tarbiz"));

        getPageCache().put(SCHEME_INFO_CACHE, SerializationUtils.serializeToBase64(map));
        return map;
    }

    private Long getInfoId(String key) {
        Map<String, String> map = (Map<String, String>) SerializationUtils.deSerializeFromBase64(getPageCache().get(SCHEME_INFO_CACHE));
        // The cached values are id strings, converted to Long here.
        return IDUtils.toLong(map.get(key));
    }

    /**
     * 返回当前操作维度
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Any key other than "period" or "entity", including both version fields, maps to
        // "Version".
        switch (controlKey) {
            case "period":
                return "BudgetPeriod";
            case "entity":
                return "Entity";
            default:
                return "Version";
        }
    }


    private void run() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Reads only the first entry row, so the entry must hold at least one row.
        DynamicObject object = entryentity.get(0);
        Long id = object.getLong("uploadscheme.id");
        List<String> number = new ArrayList<>(10);
        List<String> name = new ArrayList<>(10);
        Map<String, String> pageParam = new HashMap<>(8);

        DynamicObjectCollection entitys = object.getDynamicObjectCollection("entity");
        // Stops with a tip when no target org is chosen; periods and versions are not checked
        // here.
        if (entitys == null || entitys.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择目标组织", "EbDataTransMissionPlugin_1", "epm-eb-formplugin"));
            return;
        }
        for (DynamicObject entity : entitys) {
            number.add(entity.getDynamicObject("fbasedataid").getString("number"));
            name.add(entity.getDynamicObject("fbasedataid").getString("name"));
        }
        // For example, orgs numbered A and B become "A,B", with their names joined the same way.
        pageParam.put("org", String.join(",", number));
        pageParam.put("orgName", String.join(",", name));
        // The number list is reused for the periods after clearing.
        number.clear();
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("period");
        for (DynamicObject period : periods) {
            number.add(period.getDynamicObject("fbasedataid").getString("number"));
        }
        pageParam.put("bp", String.join(",", number));

        DynamicObject srcVersion = (DynamicObject) getModel().getValue("srcversion");
        pageParam.put("srcVersion", srcVersion.getString("number"));
        pageParam.put("srcVersionName", srcVersion.getString("name"));

        DynamicObject tarVersion = (DynamicObject) getModel().getValue("tarversion");
        pageParam.put("tarVersion", tarVersion.getString("number"));
        pageParam.put("tarVersionName", tarVersion.getString("name"));
        pageParam.put("tarVersionId", tarVersion.getString("id"));

        ModelUploadService instance = ModelUploadService.getInstance();
        // 校验连续操作
        instance.validRepeatRun(id);
        // Stored as the string "true" or "false", since the map holds only strings.
        pageParam.put("isLock", String.valueOf(isLock()));
        // A true result sends the flow to the overwrite confirmation; a false result starts the
        // upload at once.
        boolean cover = instance.checkCover(id, pageParam);
        if (cover) {
            // "id" is added only on this path because confirmCallBack reads it from the cached
            // map, while the direct path passes id straight to executeUpload.
            pageParam.put("id", String.valueOf(id));
            getPageCache().put("pageParam", SerializationUtils.serializeToBase64(pageParam));
            this.getView().showConfirm(ResManager.loadKDString("目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。", "EbDataTransMissionPlugin_2", "epm-eb-formplugin"),
                    "", MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("coverRun"));
        } else {
            // Same asynchronous launch and trace-id handoff as in confirmCallBack.
            ThreadPool commPools = EpmThreadPools.CommPools;
            final String traceId = RequestContext.getOrCreate().getTraceId();
            commPools.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                instance.executeUpload(id, pageParam, getPageCache());
            });
            executeProcess();
        }
    }

    private boolean isLock() {
        // The cast unboxes the checkbox value to a primitive boolean.
        return (boolean) getModel().getValue("islock");
    }

    /**
     * Opens the modal eb_copyprogress form with a message made of a prefix, the scheme number and
     * a suffix, and passes the scheme id. It registers "close_page" so that closedCallBack closes
     * this page when the progress form closes.
     */
    private void executeProcess() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_copyprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("数据上传中", "EbDataTransMissionPlugin_3", "epm-eb-formplugin"));
        DynamicObject  uploadscheme = (DynamicObject) getModel().getValue("uploadscheme", 0);
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("方案：", "EbDataTransMissionPlugin_4", "epm-eb-formplugin"));
        sb.append(uploadscheme.getString("number"));
        sb.append(ResManager.loadKDString("正在上传中...", "EbDataTransMissionPlugin_5", "epm-eb-formplugin"));
        showParameter.setCustomParam("msg", sb.toString());
        showParameter.setCustomParam("id", uploadscheme.getString("id"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "close_page");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(Boolean.TRUE);
        FormConfig formConfig = FormMetadataCache.getFormConfig("eb_copyprogress");
        // 清掉页面所有的插件
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.dataUpload.TransExecuteProgessPlugin");
        this.getView().showForm(showParameter);
    }
}
