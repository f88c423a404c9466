/*
 * Runs a read-only template preview form that can also upgrade stored templates in bulk. On bind
 * it finds templates of type 4 and status B in the current model whose last rendered spread in
 * eb_exportinfo is older than their modification time. It keeps their ids in the page cache and
 * shows the upgrade button only when that entry is non-empty. A button click renders each pending
 * template in turn: the form rebuilds the spread, asks the client for its JSON, and the
 * saveSpreadJson callback stores it and moves on to the next template, so the loop advances
 * through client round trips rather than a Java loop. Page-cache keys carry the pending list, a
 * progress lock and the skipped oversized templates between those round trips.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;

/**
 * @Description 报表预览界面
 **/
public class FixTemplatePreview extends FixReportProcess {

    /**
     * Key used both as a form custom parameter and as the field on eb_templateentity that holds a
     * template's serialized spread.
     */
    private static final String SPREADSERIAL = "spreadserial";
    /**
     * Page-cache key for the JSON list of pending templates (maps with id and modifytime), or the
     * marker "end" once the last one has been taken during a run.
     */
    private static final String NOT_REVIEW_TEMPLATE = "notreviewtemplate";
    private static final Log logger = LogFactory.getLog(FixTemplatePreview.class);
    /**
     * Page-cache key for a JSON list of numbers of templates skipped for size, reported when the
     * run ends.
     */
    private static final String LARGE_TEMPLAGE = "largeTemplate";
    /**
     * Page-cache key set to "1" while an upgrade run is in progress; it blocks a second click and
     * is the condition that lets saveSpreadJson continue the chain.
     */
    private static final String FROM_BY_UPDATE = "fromByUpdate";

    @Override
    public void afterBindData(EventObject e) {
        // The pending list must be cached before setBtnVisible runs, because that method reads it
        // to decide whether the upgrade button appears.
        super.afterBindData(e);
        //判断是否存在需要升级的模板
        queryNeedUpdateTemplate();
        //设置按钮 是否需要显示
        setBtnVisible();
    }

    /**
     * 新数据的创建
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The preview flag is set before the parent builds the data. The spread JSON request
        // afterwards makes the client call saveSpreadJson with the rendered content; during an
        // upgrade run this request is what advances to the next template.
        super.setIsPreview(true);
        super.afterCreateNewData(e);

        getspreadContainer().getSpreadJson("saveSpreadJson");
    }

    private void setBtnVisible() {
        // Reads the runtime metadata of the form being shown so that its toolbar items can be
        // enumerated.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(getView().getFormShowParameter()
                        .getFormId(), MetaCategory.Form), MetaCategory.Form);
        //隐藏的按钮
        List<String> btns = new LinkedList<>();

        //遍历工具栏按钮
        formMeta.getItems().forEach(item -> {
            // Every bar item except btn_close is hidden. updatetemplate is shown only while the
            // pending-list cache entry is non-empty, and the "end" marker also counts as
            // non-empty.
            if (item instanceof BarItemAp && !"btn_close".equals(item.getKey())) {
                if ("updatetemplate".equals(item.getKey())) {
                    String templateNeedUpdate = getPageCache().get("notreviewtemplate");
                    if (StringUtils.isEmpty(templateNeedUpdate)) {
                        btns.add(item.getKey());
                        logger.info("没有需要升级的模板");
                    } else {
                        getView().setVisible(true, "updatetemplate");
                    }
                } else {
                    btns.add(item.getKey());
                }
            }
        });

        if (!btns.isEmpty()) {
            getView().setVisible(false, btns.toArray(new String[0]));
        }
    }

    /**
     * Empty override, so the parent's implementation is not run for this form.
     */
    @Override
    protected void refreshBtnUnitStyle() {

    }

    protected void invokeWorkOperations() {

    }

    /**
     * Empty override, so the parent's first data refresh does not run in the preview.
     */
    @Override
    protected void firstRefreshData() {

    }

    /**
     * Lock controllers passed in are ignored.
     */
    @Override
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {

    }

    /**
     * Callback data is ignored here.
     */
    @Override
    public void virtualModelCallBack(Object dataInfo) {

    }

    @Override
    public void spreadF7Click(int row, int col) {
        // Sets the preview flag again before the parent handles the F7 click.
        setIsPreview(true);
        super.spreadF7Click(row, col);
    }

    /**
     * load viewpanel
     */
    protected void rebuildPageView() {
        // Caches the model's variables for the view spread type. It then draws a page-view panel
        // with page locking off and hidden dimensions not shown, passing on the default members,
        // the extra filter and the drill-through key. Finally it disables the F7 fields listed by
        // BgTaskConstant.
        ITemplateModel templateModel = getTemplateModel();
        setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_VIEW.getIndex());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(this.getView(), templateModel, this.getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(this.getDefaultDimMember());
        pageViewPanelDraw.setExtraQfilter(this.getExtraQfilter());
        pageViewPanelDraw.setDrillthrough_key(this.getDrillthrough_key());
        pageViewPanelDraw.build();
        getView().setEnable(false, BgTaskConstant.getInstance().getF7Keys());
    }

    @Override
    protected void invokeSpreadJson() {

        // The spread comes from the serialization passed as a custom parameter. During an upgrade
        // run, handleOneTemplateUpdate overwrites this parameter with each template's stored
        // spread before it re-creates the data.
        String spreadserial = (String) getView().getFormShowParameter().getCustomParam(SPREADSERIAL);
        getspreadContainer().rebuildSpread(spreadserial);
        getspreadContainer().closeToolbar();

        this.invokeDeleteRowCol(true);
    }

    @Override
    public String getSpreadKey() {
        return "template_spread";
    }

    /**
     * Client callback requested in afterCreateNewData; handleOneTemplateUpdate also calls it with
     * null to skip a template. It first stores the rendered spread, then decides whether the
     * upgrade chain continues, finishes or does nothing.
     */
    public void saveSpreadJson(Object param) {

        if (getTemplateModel() != null && param instanceof Map) {
            // The client sends the JSON under "data"; a missing entry becomes the text "null"
            // through the string concatenation.
            String spreadserial = ((Map) param).get("data") + "";

            Long templateId = getTemplateModel().getTemplateBaseInfo().getId();
            //保存spreadserial,预览的时候使用
            DeleteServiceHelper.delete("eb_exportinfo", new QFilter[]{new QFilter("template", "=", templateId)});
            DynamicObject dynamicObject = ORM.create().newDynamicObject("eb_exportinfo");
            dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
            dynamicObject.set("template", templateId);
            dynamicObject.set("spreadserial", spreadserial);
            dynamicObject.set("createtime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }

        String notReviewTemplateStr = getPageCache().get(NOT_REVIEW_TEMPLATE);
        String fromByUpdate = getPageCache().get(FROM_BY_UPDATE);
        // Continues only while pending templates remain and the lock is held. Example: with cache
        // [A,B] and the lock "1", A is taken; A's callback arrives here with [B] and takes B; B's
        // callback then finds "end".
        if (StringUtils.isNotEmpty(notReviewTemplateStr)
                && !"end".equals(notReviewTemplateStr)
                && StringUtils.isNotEmpty(fromByUpdate)) {
            List<Map<String, Object>> updateTamplate = SerializationUtils.fromJsonString(notReviewTemplateStr, List.class);
            handleOneTemplateUpdate(updateTamplate);
        } else if ("end".equals(notReviewTemplateStr)) {
            // End of run: the marker is cleared, the loading mask is closed, and any skipped
            // oversized templates are listed by number instead of the plain success message.
            getPageCache().remove(NOT_REVIEW_TEMPLATE);
            this.getView().hideLoading();
            String largeTemplateCache = getPageCache().get(LARGE_TEMPLAGE);
            if (StringUtils.isEmpty(largeTemplateCache)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("模板升级完成。", "FixTemplatePreview_1", "epm-eb-fprmplugin", new Object[0]));
            } else {
                ArrayList<String> arrayList = SerializationUtils.fromJsonString(largeTemplateCache, ArrayList.class);
                if (CollectionUtils.isNotEmpty(arrayList)) {
                    this.getView().showConfirm(ResManager.loadResFormat("部分模板内容过大跳过升级，请手动预览升级。模板编码如下【%1】"
                            , "FixTemplatePreview_4", "epm-eb-fprmplugin", String.join(",", arrayList)), MessageBoxOptions.OK);
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("模板升级完成。", "FixTemplatePreview_1", "epm-eb-fprmplugin", new Object[0]));
                }
                // Cleared so that a later run starts with an empty skip list.
                getPageCache().remove(LARGE_TEMPLAGE);
            }
        }

    }

    /**
     * 处理一个模板的升级，处理完之后判断是否还有需要升级的模板，没有就结束
     *
     * @param templateList 需要升级的模板id
     */
    private void handleOneTemplateUpdate(List<Map<String, Object>> templateList) {
        //取出上一个模板
        Map<String, Object> map = templateList.get(0);
        // The list works as a queue. The head is removed and the rest is written back before
        // anything is loaded, so the next pass through saveSpreadJson picks up the following
        // template.
        templateList.remove(map);
        // 重新覆盖到缓存
        String fromByUpdate = getPageCache().get(FROM_BY_UPDATE);
        // When the list empties during a run, "end" is stored and the lock is released, so the
        // callback after this template ends the run. If the list empties while no lock is held,
        // the cache entry is left unchanged.
        if (CollectionUtils.isNotEmpty(templateList)) {
            getPageCache().put(NOT_REVIEW_TEMPLATE, SerializationUtils.toJsonString(templateList));
        } else if (StringUtils.isNotEmpty(fromByUpdate)) {
            getPageCache().put(NOT_REVIEW_TEMPLATE, "end");
            getPageCache().remove(FROM_BY_UPDATE);
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(map.get("id"), "eb_templateentity");
        // A template that no longer exists is skipped by calling saveSpreadJson directly, which
        // moves to the next template or finishes the run.
        if (dynamicObject == null) {
            saveSpreadJson(null);
            return;
        }
        String spreadserial = dynamicObject.getString(SPREADSERIAL);
        logger.info("开始升级模板id:{} 名称：{},size:{}", dynamicObject.getLong("id")
                , dynamicObject.getString("name"), spreadserial == null ? 0 : spreadserial.length());
        // Spreads longer than 250000 characters are not rendered. Their numbers are collected for
        // the final message and the chain moves on at once. Example: a 300000-character spread is
        // skipped, while a 200000-character one is rendered.
        if (StringUtils.isNotEmpty(spreadserial) && spreadserial.length() > 250000) {
            logger.info("模板超过允许大小、请手动预览升级");
            //模板过大收集起来做提示
            String largeTemplateCache = getPageCache().get(LARGE_TEMPLAGE);
            if (StringUtils.isEmpty(largeTemplateCache)) {
                ArrayList<String> arrayList = new ArrayList<>(16);
                arrayList.add(dynamicObject.getString("number"));
                getPageCache().put(LARGE_TEMPLAGE, SerializationUtils.toJsonString(arrayList));
            } else {
                ArrayList<String> arrayList = SerializationUtils.fromJsonString(largeTemplateCache, ArrayList.class);
                arrayList.add(dynamicObject.getString("number"));
                getPageCache().put(LARGE_TEMPLAGE, SerializationUtils.toJsonString(arrayList));
            }


            //获取后面的模板继续升级
            //递归
            saveSpreadJson(null);
            return;
        }
        // These custom parameters feed invokeSpreadJson, which rebuilds the spread from the stored
        // serialization during the re-creation below.
        getView().getFormShowParameter().setCustomParam("templateid", dynamicObject.getLong("id"));
        getView().getFormShowParameter().setCustomParam(SPREADSERIAL, dynamicObject.getString(SPREADSERIAL));
        // The template model is rebuilt from the stored data. It is given base info read from the
        // entity row, with the model id taken from this form.
        ITemplateModel templateModel = FixtemplateSerializerUtil.read(dynamicObject.getString("data"));
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dynamicObject.getLong("id"));
        templateBaseInfo.setModelID(getModelId());
        templateBaseInfo.setDatasetID(dynamicObject.getLong("dataset.id"));
        templateBaseInfo.setNumber(dynamicObject.getString("number"));
        templateBaseInfo.setName(dynamicObject.getString("name"));
        templateBaseInfo.setTemplatetype(dynamicObject.getInt("templatetype"));
        templateBaseInfo.setVarBase(dynamicObject.getString("varbaseforeb"));
        templateBaseInfo.setDataunit(dynamicObject.getString("dataunit"));
        templateModel.setTemplateBaseInfo(templateBaseInfo);
        setTemplateModel(templateModel);

        // 缓存模板基础信息到前台
        getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        // Re-creating the data renders this template and requests its spread JSON, whose callback
        // continues the chain. A KDBizException stops the run: the lock is removed, so
        // saveSpreadJson will not take the next template, and the user is told which number
        // failed.
        try {
            this.afterCreateNewData(null);
        } catch (KDBizException e) {
            logger.error("升级模板出错", e);
            getPageCache().remove(FROM_BY_UPDATE);
            this.getView().hideLoading();
            this.getView().showConfirm(ResManager.loadResFormat("模板【%1】升级失败，异常信息：【%2】，请处理后再进行升级。"
                    , "FixTemplatePreview_4", "epm-eb-fprmplugin", dynamicObject.getString("number"), e.getMessage()), MessageBoxOptions.OK);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("updatetemplate".equals(itemKey)) {
            String fromByUpdateValue = getPageCache().get(FROM_BY_UPDATE);
            // A held lock means a run is already in progress, so a second click only produces a
            // notice.
            if (StringUtils.isNotEmpty(fromByUpdateValue)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("模板升级中，请稍后再试", "FixTemplatePreview_3", "epm-eb-fprmplugin", new Object[0]));
                return;
            }
            //加锁防止重复进入
            getPageCache().put(FROM_BY_UPDATE, "1");
            // The lock is set before the run starts. handleOneTemplateUpdate releases it when the
            // last template is taken or when a template fails.
            handleTemplateUpdate();
        }
    }

    /**
     * Builds the list of templates that need upgrading and caches it under NOT_REVIEW_TEMPLATE. A
     * candidate is dropped when it has an eb_exportinfo row whose createtime is not earlier than
     * its modifytime; candidates with no such row stay in the list.
     */
    private void queryNeedUpdateTemplate() {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("templatetype", "=", "4");
        qFilter.and("templatestatus", "=", "B");
        //查询需要升级的模板
        String selectFields = "id,modifytime";
        DynamicObjectCollection updateTamplate = QueryServiceHelper.query("updateTamplate", "eb_templateentity",
                selectFields, new QFilter[]{qFilter}, null);
        List<Map<String, Object>> templateList = new ArrayList<>(updateTamplate.size());
        if (CollectionUtils.isNotEmpty(updateTamplate)) {
            Iterator<DynamicObject> updateIterator = updateTamplate.iterator();
            while (updateIterator.hasNext()) {
                DynamicObject next = updateIterator.next();
                Map<String, Object> temp = new HashMap<>(16);
                temp.put("id", next.getLong("id"));
                temp.put("modifytime", next.getDate("modifytime"));
                templateList.add(temp);
            }
            //查询eb_exportinfo 表 如果上一次渲染时间大于了模板修改时间则不需要在更新
            Set<Long> templateIdSet = updateTamplate.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            QFilter templateQFilter = new QFilter("template", "in", templateIdSet);
            DynamicObjectCollection exportinfo = QueryServiceHelper.query("exportinfo", "eb_exportinfo",
                    "template,createtime", new QFilter[]{templateQFilter}, null);
            if (CollectionUtils.isNotEmpty(exportinfo)) {
                Map<Long, List<DynamicObject>> exportMap = exportinfo.stream().collect(Collectors.groupingBy(x -> x.getLong("template")));
                Iterator<Map<String, Object>> iterator = templateList.iterator();
                while (iterator.hasNext()) {
                    Map<String, Object> next = iterator.next();
                    List<DynamicObject> dynamicObjects = exportMap.get(IDUtils.toLong(next.get("id")));
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        // Only the first export row of each template is compared.
                        DynamicObject dynamicObject = dynamicObjects.get(0);
                        Date createtime = dynamicObject.getDate("createtime");
                        Date modifytime = (Date) next.get("modifytime");
                        // The template is kept when its last render predates its change. Example:
                        // modifytime 10:00 with createtime 09:00 keeps it; createtime 11:00, equal
                        // times or a null createtime remove it.
                        if (createtime != null && createtime.compareTo(modifytime) < 0) {
                            continue;
                        }
                        iterator.remove();
                    }
                }

            }
        }
        // An empty result leaves any existing cache entry as it was.
        if (CollectionUtils.isNotEmpty(templateList)) {
            getPageCache().put(NOT_REVIEW_TEMPLATE, SerializationUtils.toJsonString(templateList));
        }
    }

    /**
     * Starts an upgrade run from the cached pending list, querying again when the cache is empty
     * or holds "end".
     */
    private void handleTemplateUpdate() {
        String notReviewTemplateStr = getPageCache().get(NOT_REVIEW_TEMPLATE);
        List<Map<String, Object>> templateList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(notReviewTemplateStr) && !"end".equals(notReviewTemplateStr)) {
            templateList = SerializationUtils.fromJsonString(notReviewTemplateStr, List.class);
        }

        if (CollectionUtils.isEmpty(templateList)) {
            //防止第一次没有从缓存中取到，所以重新取一下
            queryNeedUpdateTemplate();
            notReviewTemplateStr = getPageCache().get(NOT_REVIEW_TEMPLATE);
            if (StringUtils.isNotEmpty(notReviewTemplateStr) && !"end".equals(notReviewTemplateStr)) {
                templateList = SerializationUtils.fromJsonString(notReviewTemplateStr, List.class);
            }
        }

        // Nothing to upgrade: a success notice is shown and no template is rendered.
        if (CollectionUtils.isEmpty(templateList)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("模板升级完成。", "FixTemplatePreview_1", "epm-eb-fprmplugin", new Object[0]));
            return;
        }

        logger.info("升级开始，总共{}个模板待升级", templateList.size());

        // The loading mask stays up across the client round trips and is hidden when the run ends
        // or fails.
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("模板升级中，请稍等...", "FixTemplatePreview_2", "epm-eb-fprmplugin", new Object[0])));

        handleOneTemplateUpdate(templateList);

    }

    /**
     * Returns the model id from the KEY_MODEL_ID custom parameter, or 0 when it is absent; that
     * value is then used as is in the template query filter.
     */
    public Long getModelId() {
        Object customParam = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (customParam == null) {
            return 0L;
        }
        return IDUtils.toLong(customParam);
    }

}
