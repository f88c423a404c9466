/*
 * Builds a filter form for one data-integration scheme and runs or saves that scheme with the
 * chosen filters. When the form is created with a scheme id, it loads the scheme and adds one
 * multi-select member field per dataset dimension. For the input direction, only mapped dimensions
 * get a field. It then restores the scheme's default saved query. Every member pick, whether made
 * in the custom range F7 or typed into a field, is turned into a DataIntegrationQuery entry and
 * kept as JSON in the page cache, next to the serialized scheme, the dimension number list and the
 * direction. The sync button expands these picks into model members and passes them to the input
 * or output service, and the save-query button sends the same list to a modal form as JSON.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.service.DataIntegrationInService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationOutService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.business.page.model.Area;
import kd.epm.eb.business.page.model.Element;
import kd.epm.eb.business.page.model.MultiBaseEditElement;
import kd.epm.eb.business.page.model.Page;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 数据集成-过滤条件设置
 */
public class DataIntegrationFilterEditPlugin extends AbstractFormPlugin implements DynamicPage, BeforeF7SelectListener {
    /**
     * Written to only when a sync fails, just before the failure message is shown to the user.
     */
    private static final Log log = LogFactory.getLog(DataIntegrationFilterEditPlugin.class);

    /**
     * Action id of the save-query modal; closedCallBack compares against it to decide whether to
     * show the success notification.
     */
    private static final String SAVEQUERY_CLOSE = "saveQuery_close"; // 保存查询返回标识
    /**
     * The full callback id is this prefix, an underscore, then the dimension number;
     * closedCallBack strips the prefix plus one character to get the number back.
     */
    private static final String SELECT_DIMENSION_MEMBER_CALLBACK = "SELECT_DIMENSION_MEMBER_CALLBACK"; // 选中过滤成员后的回调标识前缀
    /**
     * Page-cache key for the list of per-dimension queries; showQuery writes it in a finally
     * block, even as an empty list, so later handlers can stream it without a null check.
     */
    private static final String DATA_INTEGRATION_QUERY_LIST = "DATA_INTEGRATION_QUERY_LIST"; // 过滤条件设置结果缓存

    /**
     * Page-cache key for the scheme direction, written by buildFormPage; beforeF7Select and
     * closedCallBack act only when it holds input or output.
     */
    private static final String TYPE_STRING = "TYPE_STRING"; // type
    // 输入方向
    public static final String INPUT_TYPE_STRING = "input";
    // 输出方向
    public static final String OUTPUT_TYPE_STRING = "output";

    /**
     * The dimension fields are added at run time, so on each request their control mappings are
     * rebound from the stored page; before buildFormPage has stored a page, binding is skipped.
     */
    @Override
    public void initialize() {
        super.initialize();
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only buttons on the "toolbarap" toolbar reach itemClick.
        super.registerListener(e);
        // 注册工具条按钮事件
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Both buttons run checkIsNotEmptyWhenIsDelete first, and its KDBizException stops the
        // action before any member expansion, sync or form opening.
        String itemKey = evt.getItemKey();
        if ("bar_sync".equals(itemKey)) {
            // 获取模型数据
            IDataModel dataModel = this.getModel();

            // Sync needs the scheme cached by buildFormPage; without it the click does nothing.
            DynamicObject di = getDataIntegrationPageCache();
            if (di != null) {
                checkIsNotEmptyWhenIsDelete();
                Map<String, List<Member>> paramMap = getParamMap(dataModel, di);
                syncData(di, paramMap);
            }
        } else if ("bar_savequery".equals(itemKey)) {
            checkIsNotEmptyWhenIsDelete();
            // 保存查询
            showSaveQueryForm();
        }
    }

    /**
     * When the delete-old-data box is ticked, every field listed in the cached dimNumberList must
     * hold at least one member; the first empty multi-select raises the error. Values that are not
     * a DynamicObjectCollection are not checked.
     */
    private void checkIsNotEmptyWhenIsDelete() {
        boolean isdeletedata = (boolean) this.getModel().getValue("isdeletedata");
        if (isdeletedata) {
            String dimNumberStr = getPageCache().get("dimNumberList");
            List<String> dimNumberList = (List<String>) SerializationUtils.deSerializeFromBase64(dimNumberStr);
            IDataModel dataModel = this.getModel();
            for (String dim : dimNumberList) {
                Object value = dataModel .getValue(dim);
                if (value instanceof DynamicObjectCollection
                        && ((DynamicObjectCollection) value).size() == 0 ) {
                    throw new KDBizException(ResManager.loadKDString("选择删除旧数据时，所有维度必选。", "DataIntegrationDataService_14", "epm-eb-business", new Object[0]));
                }
            }
        }
    }

    /**
     * 保存查询
     */
    private void showSaveQueryForm() {
        // Returns silently when no scheme is cached, when the direction is neither input nor
        // output, or when the cached query list is empty.
        DynamicObject di = getDataIntegrationPageCache();
        if (di == null) {
            return;
        }
        String type = di.getString("type");
        if (OUTPUT_TYPE_STRING.equals(type)
                || INPUT_TYPE_STRING.equals(type)) {
            List<DataIntegrationQuery> dataIntegrationQueryList = CacheUtils.get(getPageCache(), DATA_INTEGRATION_QUERY_LIST, new TypeReference<List<DataIntegrationQuery>>() {
            });
            if(CollectionUtils.isEmpty(dataIntegrationQueryList)){
                return;
            }
            // Entries that carry a member number but no id get their id looked up in the model
            // dimension by number; numbers that are not found keep a null id. The changed objects
            // are not written back to the page cache; they only feed queryJson.
            IModelCacheHelper modelCacheHelper = this.getModelCacheHelper(this.getModelId());
            for (DataIntegrationQuery query : dataIntegrationQueryList) {
                Dimension dimension = modelCacheHelper.getDimension(query.getDimNumber());
                if (query.getDataIntegrationMemberPojoList()!=null) {
                    for (DataIntegrationMemberPojo pojo : query.getDataIntegrationMemberPojoList()) {
                        if (IDUtils.isNull(pojo.getMemberIdLong())) {
                            Member member = dimension.getMember(pojo.getMemberNumberString());
                            if (member != null )
                                pojo.setMemberIdLong(member.getId());
                        }
                    }
                }

            }
            // Serialized after the id back-fill, so the saved JSON carries member ids wherever
            // they could be resolved.
            String queryJson = JSON.toJSONString(dataIntegrationQueryList);
            long datasetId = di.getLong("datasetid.id");
            boolean isdeletedata = (boolean) this.getModel().getValue("isdeletedata");

            // The modal receives the scheme id, dataset, query JSON, delete flag and model id; its
            // close callback uses SAVEQUERY_CLOSE so closedCallBack can show the save result.
            FormShowParameter fsp = new FormShowParameter();

            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("eb_integration_query");
            fsp.setStatus(OperationStatus.ADDNEW);
            fsp.setCustomParam("integrationid", di.getLong("id"));
            fsp.setCustomParam("datasetId", datasetId);
            fsp.setCustomParam("queryJson", queryJson);
            fsp.setCustomParam("isdeletedata", isdeletedata);
            fsp.setCustomParam("model", this.getModelId());
            fsp.setCloseCallBack(new CloseCallBack(this, SAVEQUERY_CLOSE));
            this.getView().showForm(fsp);

        }
    }

    /**
     * Builds the dimension number to members map for sync. For each field that has selections, it
     * finds the cached query for that dimension. Each selected member number then yields its
     * stored scope, and the model cache expands the member with the dataset's view id for that
     * dimension and that scope. Example: a field holding members A and B maps to the union of the
     * members returned for A and for B. Fields that are empty, or have no cached query, get no
     * entry.
     */
    private Map<String, List<Member>> getParamMap(IDataModel dataModel, DynamicObject di) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        String type;
        Map<String, List<Member>> dimMemberParamMap = new HashMap<>(16);
        type = di.getString("type");

        long datasetId = di.getLong("datasetid.id");
        List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId);
        // View id per dimension number, used in the expansion below; Collectors.toMap throws
        // IllegalStateException if two dataset dimensions share a number.
        Map<String,Long> viewMap = dimensions.stream().collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, kd.epm.eb.common.model.Dimension::getViewId));

        // 输入方向、输出方向
        if (INPUT_TYPE_STRING.equals(type)
                || OUTPUT_TYPE_STRING.equals(type)) {
            List<String> dimNumberList = new ArrayList<>(10);
            String dimNumberStr = getPageCache().get("dimNumberList");
            // A blank cache value leaves the list empty, so the loop does not run and an empty map
            // is returned.
            if (StringUtils.isNotBlank(dimNumberStr)) {
                dimNumberList = (List<String>) SerializationUtils.deSerializeFromBase64(dimNumberStr);
            }
            List<DataIntegrationQuery> dataIntegrationQueryList = CacheUtils.get(getPageCache(), DATA_INTEGRATION_QUERY_LIST, new TypeReference<List<DataIntegrationQuery>>() {
            });
            for (String dimNumber : dimNumberList) {
                DynamicObjectCollection dyMemberCol = (DynamicObjectCollection) dataModel.getValue(dimNumber);
                if (dyMemberCol != null
                        && !dyMemberCol.isEmpty()) {
                    // Here the dimension number match is case-sensitive, while beforeF7Select
                    // ignores case.
                    Optional<DataIntegrationQuery> dataIntegrationQueryOptional = dataIntegrationQueryList.stream().filter(dataIntegrationQuery -> dataIntegrationQuery != null && dataIntegrationQuery.getDimNumber().equals(dimNumber)).findFirst();
                    if (!dataIntegrationQueryOptional.isPresent()) {
                        continue;
                    }
                    List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQueryOptional.get().getDataIntegrationMemberPojoList();
                    // Keyed by member number so each selected basedata row can find its scope;
                    // duplicate numbers within one query's list make toMap throw.
                    Map<String, DataIntegrationMemberPojo> dataIntegrationMemberPojoMap = dataIntegrationMemberPojoList.stream().collect(Collectors.toMap(DataIntegrationMemberPojo::getMemberNumberString, dataIntegrationMemberPojo -> dataIntegrationMemberPojo));
                    List<Member> memberList = new ArrayList<>(10);
                    for (DynamicObject dyMember : dyMemberCol) {
                        String memberNumberString = dyMember.getDynamicObject("fbasedataid").getString("number");
                        DataIntegrationMemberPojo dataIntegrationMemberPojo = dataIntegrationMemberPojoMap.get(memberNumberString);
                        // The scope is kept as a string in the pojo and parsed to int here, so the
                        // cached entry for every selected number decides how far that member is
                        // expanded.
                        memberList.addAll(modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumberString, Integer.parseInt(dataIntegrationMemberPojo.getScopeString())));
                    }
                    // An expansion that yields no members aborts the sync with the dimension's
                    // name instead of sending an empty filter.
                    if (memberList.isEmpty()) {
                        Dimension dimension = modelCache.getDimension(dimNumber);
                        throw new KDBizException(ResManager.loadResFormat("%1维度不含成员，请检查过滤条件范围。", "DataIntegrationDataService_15", "epm-eb-business", dimension.getName()));
                    }
                    dimMemberParamMap.put(dimNumber, memberList);
                }
            }
        }

        return dimMemberParamMap;
    }

    private void syncData(DynamicObject diDy, Map<String, List<Member>> paramMap) {
        // The scheme must be enabled; a disabled scheme is rejected before any cache write or
        // service call.
        DataIntegration di = DataIntegration.of(diDy);
        if (!di.getStatus()) {
            throw new KDBizException(ResManager.loadKDString("请先启用方案。", "DataIntegrationFilterEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        String type = di.getType();

        try {
            // 输入方向 提取数据
            if (INPUT_TYPE_STRING.equals(type)) {
                // 存是否删除旧数据缓存标记
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
                boolean isdeletedata = (boolean) getModel().getValue("isdeletedata");
                cache.put("dataintegrationinisdeletedata" + di.getTriggerid(), isdeletedata ? "1" : "0");
                DataIntegrationInService.getInstance().syncData(diDy, paramMap);
            }
            // 输出方向
            else if (OUTPUT_TYPE_STRING.equals(type)) {
                DataIntegrationOutService.getInstance().syncData(diDy, paramMap);
            }
            //刷新父页面
            this.getView().returnDataToParent("syncSuccess");
        } catch (Throwable ex) {
            // Any Throwable, not just business exceptions, is logged and shown with its message;
            // the early return keeps the form open so the user can change the filters and retry.
            log.error("syncData-error", ex);
            this.getView().showMessage(ResManager.loadKDString("当前方案执行失败，请检查配置后再次重试。", "DataIntegrationFilterEditPlugin_9", "epm-eb-formplugin", new Object[0]), ex.getMessage(), MessageTypes.Default);
            return;
        }
        // The form closes only after a successful run.
        this.getView().close();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The scheme id comes from the "id" custom parameter and is also stored in the model,
        // where beforeF7Select reads it to reload the scheme.
        Long integrationId = (Long) fsp.getCustomParams().get("id");
        this.getModel().setValue("integrationId", integrationId);

        buildFormPage(integrationId);
        // 是否拥有模型管理权限，如没有则不能设置是否删除旧数据
        boolean modelManage = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), String.valueOf(this.getModelId()));
        if (modelManage) {
            this.getView().setEnable(true, "isdeletedata");
        } else {
            this.getView().setEnable(false, "isdeletedata");
        }
    }

    public void buildFormPage(Long integrationId) {
        // The scheme is cached before the page is built, so onGetControl and the toolbar handlers
        // can read it later; the direction is cached after the build.
        DynamicObject integrationDynamicObject = BusinessDataServiceHelper.loadSingle(integrationId, "eb_integration");
        setDataIntegrationPageCache(integrationDynamicObject);
        String typeString = integrationDynamicObject.getString("type");
        buildFormPage(typeString, integrationDynamicObject);
        getPageCache().put(TYPE_STRING, typeString);
    }

    private void buildFormPage(String typeString, DynamicObject integrationDynamicObject) {
        // The model comes from the scheme itself, not from the form's "model" parameter.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(integrationDynamicObject.getLong("modelid.id"));
        List<String> dimNumberList = new ArrayList<>(10);
        Page page = new Page();
        Area area = new Area("flexpanelap");
        // One style with fixed margins is shared by every dimension field.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("20px");
        margin.setBottom("0");
        margin.setRight("40px");
        margin.setLeft("20px");
        style.setMargin(margin);
        DynamicObjectCollection dimmapentity = integrationDynamicObject.getDynamicObjectCollection("dimmapentity");
        Set<String> hasSourceDimNumbers = new HashSet<>(dimmapentity.size());
        // For input, a dimension is shown only when a mapping row has a non-empty source; the
        // row's target number is resolved in the model cache, and unknown targets are skipped.
        if (INPUT_TYPE_STRING.equals(typeString)) {
            // 输入时，只有维度映射中有数据的才显示维度
            for (DynamicObject dynamicObject : dimmapentity) {
                String dimsource = dynamicObject.getString("dimsource");
                String dimtarget = dynamicObject.getString("dimtarget");
                if (StringUtils.isNotEmpty(dimsource)) {
                    Dimension dim = modelCache.getDimension(dimtarget);
                    if (dim == null) {
                        continue;
                    }
                    String dimNumber = dim.getNumber();
                    hasSourceDimNumbers.add(dimNumber);
                }
            }
        } else {
            // For output the delete-old-data option is hidden, so it only applies to the input
            // direction.
            getView().setVisible(false, "isdeletedata");
            // 输出方向
        }
        long datasetId = integrationDynamicObject.getLong("datasetid.id");
        // Field order follows the dimension order the model cache returns for the dataset.
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            String dimName = dimension.getName();
            if (INPUT_TYPE_STRING.equals(typeString)
                    && !hasSourceDimNumbers.contains(dimNumber)) {
                continue;
            }
            dimNumberList.add(dimNumber);
            Long id = dimension.getId();
            String membermodel;
            // Preset dimensions take their member tree model from SysDimensionEnum, and one with
            // no enum entry is skipped; every other dimension uses the user-defined member tree.
            if (dimension.isPreset()) {
                SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
                if (dimEnum == null) {
                    continue;
                }
                membermodel = dimEnum.getMemberTreemodel();
            } else {
                membermodel = "epm_userdefinedmembertree";
            }
            // The field key is the dimension number in lower case; the user objects "id" and
            // "number" are read back by onGetControl and getCurrentDimNumber.
            MultiBaseEditElement f7 = new MultiBaseEditElement(dimName, dimNumber.toLowerCase(), membermodel);
            f7.setOpenFuzzyQueryBoolean(false);
            f7.addUserObject("id", id);
            f7.addUserObject("number", dimNumber);
            // In the output direction every preset dimension field is mandatory.
            if (dimension.isPreset()
                    && OUTPUT_TYPE_STRING.equals(typeString)) {
                f7.setMustInput(Boolean.TRUE);
            }
            f7.setLabelDirection("v");
            f7.setWidth(new LocaleString("190px"));
            f7.setStyle(style);
            f7.setQuickAddNew(false);
            area.addElement(f7);
        }
        page.addArea(area);
        // The page is stored first so initialize and onGetControl can find it, and then rendered
        // into the view.
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        // Stored as a Base64-serialized list, which getParamMap and checkIsNotEmptyWhenIsDelete
        // read back.
        getPageCache().put("dimNumberList", SerializationUtils.serializeToBase64(dimNumberList));

        // Called last because it sets values on the fields that were just created.
        this.showQuery(integrationDynamicObject);
    }

    /**
     * 如果有展示标识的 就显示缓存的过滤条件
     * @param di
     */
    private void showQuery(DynamicObject di) {
        // The initial empty list is what the finally block caches when no default query exists, or
        // when loading fails before the list is replaced.
        List<DataIntegrationQuery> dataIntegrationQueryList = new ArrayList<>(16);
        try {
            long datasetId = di.getLong("datasetid.id");
            List<kd.epm.eb.common.model.Dimension> dimensionList = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId);
            Map<String,Long> viewMap = dimensionList.stream().collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, kd.epm.eb.common.model.Dimension::getViewId));
            long integrationid = di.getLong("id");
            QFilter qFilter = new QFilter("integrationid", "=", integrationid);
            qFilter.and("defaultshowstatus", "=", true);
            // Only one saved query of this scheme, flagged for default display, is loaded.
            DynamicObjectCollection showList = QueryServiceHelper.query("eb_integration_query",
                    "id,queryjson,isdeletedata", qFilter.toArray(), null, 1);
            if (showList != null && !showList.isEmpty()) {
                DynamicObject queryDy = showList.get(0);

                String queryjsonString = queryDy.getString("queryjson");
                boolean isdeletedata = queryDy.getBoolean("isdeletedata");

                dataIntegrationQueryList = JSON.parseArray(queryjsonString, DataIntegrationQuery.class);
                // The parsed list is normalized by the service using the model and the
                // per-dimension view ids before it fills fields or the cache.
                dataIntegrationQueryList = DataIntegrationService.getDataIntegrationQueryList(dataIntegrationQueryList, this.getModelId(), viewMap);

                this.getModel().setValue("isdeletedata", isdeletedata);
                // Queries whose dimension has no field on this page are skipped, but they stay in
                // the cached list.
                for (DataIntegrationQuery dataIntegrationQuery : dataIntegrationQueryList) {
                    Control dimensionControl = this.getControl(dataIntegrationQuery.getDimNumber());
                    if (dimensionControl == null) {
                        continue;
                    }
                    List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQuery.getDataIntegrationMemberPojoList();
                    if (CollectionUtils.isEmpty(dataIntegrationMemberPojoList)) {
                        continue;
                    }
                    // Only entries with a member id become field values; entries known only by
                    // number stay in the cache without showing in the field.
                    Object[] values = dataIntegrationMemberPojoList.stream()
                            .filter(o1 -> IDUtils.isNotNull(o1.getMemberIdLong()))
                            .map(DataIntegrationMemberPojo::getMemberIdLong)
                            .toArray();
                    if (values != null && values.length > 0) {
                        this.getModel().setValue(dataIntegrationQuery.getDimNumber(), values);
                    }
                }
            }

        } finally {
            CacheUtils.put(getPageCache(), DATA_INTEGRATION_QUERY_LIST, dataIntegrationQueryList);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Until the page is built there are no dynamic elements to resolve.
        if (this.getPage(this.getView()) == null) {
            return;
        }
        Element element = this.getPage(this.getView()).findElementBySign(e.getKey());
        if (element != null) {
            // Each dynamic field is limited to members of this model and of the dimension id
            // stored on its element; the account field is also limited to the scheme's dataset.
            BasedataEdit baseDataEdit =(BasedataEdit) element.getControl(this.getView());
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", getModelId());
            builder.add("dimension", "=", element.getUserObject("id"));
            if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(baseDataEdit.getKey())){
                // 账户维度按数据集过滤
                DynamicObject di = getDataIntegrationPageCache();
                if(di != null){
                    builder.add("dataset","=",di.getLong("datasetid.id"));
                }
            }
            baseDataEdit.setQFilter(builder.toFilter());
            // Registering this plugin routes F7 clicks on the field to beforeF7Select.
            baseDataEdit.addBeforeF7SelectListener(this);
            e.setControl(baseDataEdit);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Installs a clone of the original main entity type as the form's entity type; a clone
        // failure is rethrown unchecked.
        MainEntityType originalEntityType = null;
        try {
            originalEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            e.setNewEntityType(originalEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only click-opened selections for input or output schemes are taken over; other sources
        // reach the standard F7.
        String keyString = evt.getProperty().getName();
        String sourceMethodString = evt.getSourceMethod();
        if ("click".equals(sourceMethodString)) {
            if (OUTPUT_TYPE_STRING.equals(getPageCache().get(TYPE_STRING))
                    || INPUT_TYPE_STRING.equals(getPageCache().get(TYPE_STRING))) {
                // The scheme is reloaded by the id stored in the model to get the dataset and its
                // business model.
                Object integrationIdObject = getModel().getValue("integrationId");
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(integrationIdObject, "eb_integration");
                long datasetIdLong = dynamicObject.getLong("datasetid.id");
                long busModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetIdLong);
                RangeF7Param rangeF7Param = new RangeF7Param();
                rangeF7Param.setBizModelId(busModelId);
                rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
                rangeF7Param.setOpenProperty(false);
                kd.epm.eb.common.model.Dimension dimension = null;

                String dimensionNumberString;
                //F7  账户    自定义维度
                if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(keyString)) {//是账户维度
                    dimensionNumberString = SysDimensionEnum.Account.getNumber();
                    rangeF7Param.setDatasetId(datasetIdLong);

                } else {
                    // Other field keys are matched to dataset dimensions ignoring case, because
                    // the keys are lower-cased numbers.
                    List<kd.epm.eb.common.model.Dimension> dimensionList = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetIdLong);
                    Optional<kd.epm.eb.common.model.Dimension> dimensionOptional = dimensionList.stream().filter(e -> e.getNumber().equalsIgnoreCase(keyString)).findFirst();
                    dimension = dimensionOptional.get();
                    dimensionNumberString = dimension.getNumber();

                }
                /** 为弹窗添加回调 启用多选 回写成员操作 **/
                rangeF7Param.setCloseCallBack(new CloseCallBack(this, StrUtils.format("{}_{}", SELECT_DIMENSION_MEMBER_CALLBACK, dimensionNumberString)));

                // 需要进行默认选中
                List<DataIntegrationQuery> dataIntegrationQueryList = CacheUtils.get(getPageCache(), DATA_INTEGRATION_QUERY_LIST, new TypeReference<List<DataIntegrationQuery>>() {
                });
                // The cached query for this dimension becomes the range F7's default selection, as
                // one number and range condition per stored member.
                Optional<DataIntegrationQuery> dataIntegrationQueryOptional = dataIntegrationQueryList.stream().filter(dataIntegrationQuery -> dataIntegrationQuery != null && dataIntegrationQuery.getDimNumber().equalsIgnoreCase(dimensionNumberString)).findFirst();
                if (dataIntegrationQueryOptional.isPresent()) {
                    List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQueryOptional.get().getDataIntegrationMemberPojoList();
                    if (CollectionUtils.isNotEmpty(dataIntegrationMemberPojoList)) {
                        List<MemberCondition> memberConditionList = new ArrayList<>(16);
                        for (DataIntegrationMemberPojo dataIntegrationMemberPojo : dataIntegrationMemberPojoList) {
                            MemberCondition memberCondition = new MemberCondition();
                            memberCondition.setNumber(dataIntegrationMemberPojo.getMemberNumberString());
                            memberCondition.setRange(dataIntegrationMemberPojo.getScopeString());
                            memberConditionList.add(memberCondition);
                        }
                        rangeF7Param.setCon_list(memberConditionList);
                    }
                }
                // Account opens the range F7 filtered by dataset with view id 0; the standard F7
                // is cancelled so only the custom one shows.
                if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(keyString)) {
                    rangeF7Param.setqFilters(Collections.singletonList(new QFilter("dataset", "=", datasetIdLong)));
                    rangeF7Param.setDatasetId(datasetIdLong);
                    // 根据维度获取默认选中的成员
                    CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Account.getNumber(), 0L, getView(), rangeF7Param);
                    evt.setCancel(true);
                    return;
                }
                if (dimension == null) {
                    evt.setCancel(true);
                    throw new KDBizException(ResManager.loadKDString("未找到匹配的维度", "DataIntegrationFilterEditPlugin_8", "epm-eb-formplugin", new Object[0]));
                }
                Dimension _dimension = this.getModelCacheHelper(this.getModelId()).getDimension(dimension.getId());
                // Members must be selected unless BgDimensionServiceHelper reports a user-defined
                // dimension for it.
                rangeF7Param.setMustSelected(!BgDimensionServiceHelper.hasUserDefinedDimension(_dimension));
                // 根据维度获取默认选中的成员
                CustomF7utils.openCustomF7Range(getModelId(), dimension.getNumber(), dimension.getViewId(), getView(), rangeF7Param);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Maps a field key back to the dimension number in its original case, using the element's
        // "number" user object.
        Element element = getPage(getView()).findElementBySign(controlKey);
        return String.valueOf(element.getUserObject("number"));
    }

    @Override
    public Long getModelId() {
        // The model id comes from the "model" custom parameter of the opening form.
        return (Long) this.getView().getFormShowParameter().getCustomParam("model");
    }

    /**
     * Filled on first use; later calls return the same helper whatever model id they pass.
     */
    private IModelCacheHelper modelCacheHelper = null;

    public IModelCacheHelper getModelCacheHelper(@NotNull Long modelId) {
        if (null == modelCacheHelper) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    private void setDataIntegrationPageCache(DynamicObject dataIntegration) {
        // The whole scheme object is kept in the page cache as Base64, so later requests can use
        // it without reloading.
        getPageCache().put("di", SerializationUtils.serializeToBase64(dataIntegration));
    }

    private DynamicObject getDataIntegrationPageCache() {
        String dimStr = getPageCache().get("di");
        // A missing or blank entry gives null, which itemClick and showSaveQueryForm treat as
        // nothing to do.
        if (StringUtils.isBlank(dimStr)) {
            return null;
        }
        return (DynamicObject) SerializationUtils.deSerializeFromBase64(dimStr);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionIdString = e.getActionId();
        Object returnData = e.getReturnData();
        // A null return, for example a closed dialog with no result, leaves the filters unchanged.
        if (returnData == null) {
            return;
        }
        if (SAVEQUERY_CLOSE.equals(actionIdString)) {
            // Only the "saveQuerySuccess" result produces a notification.
            if (returnData != null && "saveQuerySuccess".equals(returnData.toString())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataIntegrationFilterEditPlugin_7", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            if (actionIdString.startsWith(SELECT_DIMENSION_MEMBER_CALLBACK) &&
                    (OUTPUT_TYPE_STRING.equals(getPageCache().get(TYPE_STRING))
                            || INPUT_TYPE_STRING.equals(getPageCache().get(TYPE_STRING)))) {
                // Example: "SELECT_DIMENSION_MEMBER_CALLBACK_Org" gives "Org"; the +1 skips the
                // underscore.
                String dimensionNumberString = actionIdString.substring(SELECT_DIMENSION_MEMBER_CALLBACK.length() + 1);
                List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = null;
                if (returnData instanceof DynamicObjectCollection) {
                    // setMember has already rewritten the cached query for this dimension before
                    // the field is updated.
                    dataIntegrationMemberPojoList = setMember(dimensionNumberString, (DynamicObjectCollection) returnData);
                }
                Control dimensionControl = this.getControl(dimensionNumberString);
                // The value is set between beginInit and endInit, then updateView refreshes only
                // this field.
                this.getModel().beginInit();
                if (dimensionControl != null && dataIntegrationMemberPojoList != null && !dataIntegrationMemberPojoList.isEmpty()) {
                    this.getModel().setValue(dimensionNumberString, dataIntegrationMemberPojoList.stream().map(DataIntegrationMemberPojo::getMemberIdLong).toArray());
                } else {
                    // A return value that is not a collection, or one that converts to no members,
                    // clears the field.
                    this.getModel().setValue(dimensionNumberString, CollectionUtils.EMPTY_COLLECTION.toArray());
                }
                this.getModel().endInit();
                this.getView().updateView(dimensionNumberString);
            }
        }


    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        String key = e.getProperty().getName();
        // A single basedata value is wrapped in a one-item collection, so setMember always gets
        // the same shape.
        if (changeData.getNewValue() instanceof DynamicObject) {// 基础资料
            DynamicObjectCollection members = new DynamicObjectCollection();
            members.add((DynamicObject) changeData.getNewValue());
            setMember(key, members);
        } else if (changeData.getNewValue() instanceof DynamicObjectCollection) {// 多选基础资料
            // Multi-select rows hold the member under "fbasedataid"; those inner objects are what
            // setMember converts.
            DynamicObjectCollection members = new DynamicObjectCollection();
            DynamicObjectCollection objects = (DynamicObjectCollection) changeData.getNewValue();
            for (DynamicObject _object :objects ) {
                members.add(_object.getDynamicObject("fbasedataid"));
            }
            setMember(key, members);
        } else {
            // Any other new value, such as a cleared field, clears the cached members for that
            // key; the boolean delete flag is excluded.
            if(!"isdeletedata".equals(key)) {
                setMember(key, null);
            }
        }
    }

    private List<DataIntegrationMemberPojo> setMember(String dimNumber, DynamicObjectCollection members) {
        // Gets the dimension's real number from the field key. Preset enum dimensions take the
        // enum number, except Project, Process, Sandbox and Scenario. Those, and dimensions with
        // no enum, are matched against the model's dimensions ignoring case, falling back to the
        // raw key. Example: key "org" for a custom dimension numbered "Org" becomes "Org".
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimNumber);
        String _dimNumber;
		// 预设维度直接取枚举编码，其他维度（含项目、过程、沙盘、情景）按模型维度列表匹配实际编码
        if(dimensionEnum == null
				|| dimensionEnum == SysDimensionEnum.Project
				|| dimensionEnum == SysDimensionEnum.Process
				|| dimensionEnum == SysDimensionEnum.Sandbox
				|| dimensionEnum == SysDimensionEnum.Scenario){
			// 判断是否是自定义维度
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
			List<Dimension> dimensions = modelCacheHelper.getDimensionList();
			Optional<Dimension> dimension = dimensions.stream().filter(d -> d.getNumber().equalsIgnoreCase(dimNumber)).findFirst();
			if(dimension.isPresent()){
				_dimNumber = dimension.get().getNumber();
			}else{
				_dimNumber = dimNumber;
			}
		}else{
			_dimNumber = dimensionEnum.getNumber();
		}

        List<DataIntegrationQuery> dataIntegrationQueryList = CacheUtils.get(getPageCache(), DATA_INTEGRATION_QUERY_LIST, new TypeReference<List<DataIntegrationQuery>>() {
        });
        // The lookup is case-sensitive on the resolved number, so the same dimension always maps
        // to one cache entry.
        Optional<DataIntegrationQuery> dataIntegrationQueryOptional = dataIntegrationQueryList.stream().filter(dataIntegrationQuery -> dataIntegrationQuery != null
                && dataIntegrationQuery.getDimNumber().equals(_dimNumber)).findFirst();// 取缓存

        // 根据维度解析成员
        List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = null;
        // Null or empty input leaves the list null, which clears the members of the matching
        // query.
        if (members != null && !members.isEmpty()) {
            // Rows with a "memberid" column keep their own scope and number; rows with "fid" get
            // RangeEnum.ONLY as scope and "fnumber" as number; rows with neither become pojos
            // holding only the dimension number.
            List<Map<String, String>> mapList = DbUtils.getMapList(members);
            dataIntegrationMemberPojoList = new ArrayList<>(16);
            for (Map<String, String> memberColumnMap : mapList) {
                DataIntegrationMemberPojo dataIntegrationMemberPojo = new DataIntegrationMemberPojo();
                if (memberColumnMap.containsKey("memberid")) {
                    dataIntegrationMemberPojo.setMemberIdLong(ObjUtils.getLong(memberColumnMap.get("memberid")));
                    dataIntegrationMemberPojo.setScopeString(memberColumnMap.get("scope"));
                    dataIntegrationMemberPojo.setMemberNumberString(memberColumnMap.get("number"));
                } else if (memberColumnMap.containsKey("fid")) {
                    dataIntegrationMemberPojo.setMemberIdLong(ObjUtils.getLong(memberColumnMap.get("fid")));
                    dataIntegrationMemberPojo.setScopeString(String.valueOf(RangeEnum.ONLY.getIndex()));
                    dataIntegrationMemberPojo.setMemberNumberString(memberColumnMap.get("fnumber"));
                }
                dataIntegrationMemberPojo.setDimensionNumberString(_dimNumber);
                dataIntegrationMemberPojoList.add(dataIntegrationMemberPojo);
            }
        }
        // 缓存中不存在当前维度时新增
        if (dataIntegrationQueryOptional.isPresent()) {
            // 刷新缓存中数据
            dataIntegrationQueryOptional.get().setDataIntegrationMemberPojoList(dataIntegrationMemberPojoList);
        } else {
            // A dimension that is not in the cache yet is appended as a new query.
            DataIntegrationQuery dataIntegrationQuery = new DataIntegrationQuery();
            dataIntegrationQuery.setDimNumber(_dimNumber);
            dataIntegrationQuery.setDataIntegrationMemberPojoList(dataIntegrationMemberPojoList);
            dataIntegrationQueryList.add(dataIntegrationQuery);
        }
        // 查询条件存缓存
        CacheUtils.put(getPageCache(), DATA_INTEGRATION_QUERY_LIST, dataIntegrationQueryList);
        // The list is also returned, so closedCallBack can set the field's member ids from it.
        return dataIntegrationMemberPojoList;
    }

}
