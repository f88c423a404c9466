/*
 * Manages analysis canvases stored in the eb_analysiscanvas entity: it saves a canvas's components
 * and page settings, and it loads, deletes, copies, updates status and checks for duplicates. A
 * save parses the JSON, validates the items and rebuilds the image references. It then writes the
 * canvas in one transaction, stripping styles and temporary values, dropping sandbox data for
 * removed components and rebuilding member quotes through the dispatched MemberQuoteService. A
 * copy gives every component a fresh id, rewrites cross-component references through an old-to-new
 * id map, and picks a name and number that do not clash. A single shared instance comes from a
 * lazy holder class.
 */
package kd.epm.eb.business.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.item.ItemHelper;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 分析画布服务类
 */
public class AnalysisCanvasService {

    private static final Log log = LogFactory.getLog(AnalysisCanvasService.class);
    private static final String ENTITY_NAME = "eb_analysiscanvas";
    /**
     * Length cap used when building copied names and numbers; copy also uses it minus 6 as the
     * prefix length when searching for existing numbers.
     */
    private static final int MAX_NUMBER_COUNT = 50;

    /**
     * Holder idiom: the JVM initialises this class on the first getInstance call, so the single
     * instance is created lazily and exactly once.
     */
    private static class InnerClass {
        private static final AnalysisCanvasService instance = new AnalysisCanvasService();
    }

    public static AnalysisCanvasService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasService() {
    }

    /**
     * 更新画布
     *
     * @param canvasId 画布id
     * @param canvas   画布内容
     */
    public void updateCanvas(Long canvasId, String canvas) {
        // The canvas string must be a JSON object with an itemList array and a pageConfig value;
        // items are validated before anything is written, so an invalid item stops the save with
        // no rows changed.
        JSONObject jsonObject = JSON.parseObject(canvas);
        List<CustomItem> itemList = JSON.parseArray(jsonObject.getString("itemList"), CustomItem.class);
        //item合法性校验
        ItemHelper.getInstance().checkItem(itemList);
        String pageConfig = jsonObject.getString("pageConfig");
        PageConfig config = JSON.parseObject(pageConfig, PageConfig.class);
        // Image references are rewritten before the canvas row itself, with the page background
        // taken from the parsed page config.
        insertImageQuote(canvasId, itemList, config);
        // Passing a non-null user id also makes the inner update stamp modifier and modifydate.
        updateCanvas(canvasId, itemList, pageConfig, Long.valueOf(RequestContext.get().getCurrUserId()));
    }

    /**
     * 插入canvas和图片引用关系
     *
     * @param canvasId   画布id
     * @param itemList   组件
     * @param pageConfig 背景图片信息
     */
    public void insertImageQuote(Long canvasId, List<CustomItem> itemList, PageConfig pageConfig) {
        // Old references for this canvas are removed first, so the rows written below replace the
        // previous set rather than adding to it.
        deleteImageQuote(Collections.singletonList(canvasId));
        String rootUrl = UrlService.getDomainContextUrl();
        if (!rootUrl.endsWith("/")) {
            rootUrl += "/attachment/downloadImage";
        } else {
            rootUrl += "attachment/downloadImage";
        }
        String url = rootUrl;
        // 统计image
        Set<String> urls = itemList.stream().filter(item -> "image".equals(item.getType()))
                .map(item -> {
                    Object value = item.getC().get("value");
                    if (value == null) {
                        return null;
                    }
                    String fullUrl = value.toString();
                    return fullUrl.replace(url, "");
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // The page background image, when present, is stripped and matched the same way as
        // component images.
        if (StringUtils.isNotEmpty(pageConfig.getUrl())) {
            urls.add(pageConfig.getUrl().replace(rootUrl, ""));
        }
        // Image rows whose fileurl is in the collected set get one quote row each; URLs with no
        // matching image row are ignored.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(
                "eb_analysiscanvas_img",
                new QFilter[]{new QFilter("fileurl", "in", urls)}, null, 1000);
        // With no matching images the method ends here, leaving the canvas with no image
        // references at all.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        DynamicObject[] dynamicObjects = new DynamicObject[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_analysiscanvas_quote");
            dynamicObject.set("canvasid", canvasId);
            dynamicObject.set("imageid", ids.get(i));
            dynamicObjects[i] = dynamicObject;
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * 删除分析画布和图片的引用关系
     *
     * @param ids 画布id列表
     */
    private void deleteImageQuote(List<Long> ids) {
        // Joins the caller's transaction when one is active; any failure marks rollback, is logged
        // and is rethrown as KDBizException carrying the same message.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("eb_analysiscanvas_quote",
                        new QFilter[]{new QFilter("canvasid", "in", ids)});
            } catch (final Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 根据id更新画布
     *
     * @param canvasId   画布id
     * @param itemList   组件列表
     * @param pageConfig 画布信息
     */
    public void updateCanvas(Long canvasId, List<CustomItem> itemList, String pageConfig, Long updateUser) {
        // Items are reset, lose their style block and lose temporary values before serialising, so
        // the stored JSON holds only configuration; these steps change the caller's item objects
        // in place.
        ModelHelper.resetItems(itemList);
        clearItemStyle(itemList);
        clearItemValue(itemList);
        // Every write below shares one transaction; any throwable marks rollback and is rethrown
        // unchanged, so the canvas row and its quotes are saved together or not at all.
        try (TXHandle tx = TX.required()) {
            try {
                // 删除舍弃的组件
                AnalysisCanvasBoxDataService.getInstance().deleteNotExistItem(itemList, canvasId);
                // loadSingle loads the full record, so the save writes back every field and
                // changes only those set here.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(canvasId, ENTITY_NAME);
                //写入画布数据
                dynamicObject.set("item", JSON.toJSONString(itemList));
                // A blank page config keeps the page value already stored.
                if (StringUtils.isNotBlank(pageConfig)) {
                    dynamicObject.set("page", pageConfig);
                }
                // A null updateUser leaves modifier and modifydate as they were.
                if (null != updateUser) {
                    dynamicObject.set("modifier", updateUser);
                    dynamicObject.set("modifydate", new Date());
                }
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

                //删除维度引用再重新写入维度引用
                deleteQuote(Collections.singletonList(canvasId));
                saveQuote(canvasId, itemList);
            } catch (final Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 清楚item的样式配置
     *
     * @param itemList 组件列表
     */
    private void clearItemStyle(List<CustomItem> itemList) {
        itemList.forEach(item -> item.setS(null));
    }

    /**
     * 清除item配置的临时数据
     *
     * @param itemList 组件列表
     */
    private void clearItemValue(List<CustomItem> itemList) {
        ItemHelper.getInstance().clearItemValue(itemList);
    }

    /**
     * 保存画布所有组件的维度至维度引用中
     *
     * @param canvasId 画布id
     * @param itemList 画布的所有组件
     */
    private void saveQuote(long canvasId, List<CustomItem> itemList) {
        // An empty quote list skips the remote call entirely.
        List<MemberQuoteDao> quoteList = getItemQuote(canvasId, itemList);
        if (CollectionUtils.isNotEmpty(quoteList)) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quoteList});
        }
    }

    /**
     * 删除画布对应的维度引用
     *
     * @param ids 画布id
     */
    private void deleteQuote(List<Long> ids) {
        // Deletion is scoped by the AnalysisCanvas resource type, so quotes of other resources
        // with the same ids are not touched.
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.AnalysisCanvas.getType(), ids});
    }

    /**
     * 获取画布组件的维度引用信息
     *
     * @param canvasId 画布id
     * @param itemList 组件列表
     * @return          维度引用信息列表
     */
    private List<MemberQuoteDao> getItemQuote(long canvasId, List<CustomItem> itemList) {
        // Capacity is a guess of ten quotes per item; ItemHelper appends the actual quotes to this
        // list.
        List<MemberQuoteDao> quotes = new ArrayList<>(itemList.size() * 10);
        ItemHelper.getInstance().buildItemQuote(canvasId, itemList, quotes);
        return quotes;
    }

    /**
     * 根据画布id获取画布信息
     *
     * @param id 画布id
     * @return 分析画布
     */
    public AnalysisCanvas load(Long id) {
        // The conversion reads the modifier reference, so the loaded record must have a modifier
        // set.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        return transToModel(dynamicObject);
    }

    /**
     * 画布编码查重
     *
     * @param id     画布id
     * @param number 画布编码
     * @return 编码是否重复
     */
    public boolean numberIsExists(String id, String number) {
        // A blank id checks every canvas; otherwise the canvas itself is excluded, e.g. id "42"
        // with number "A01" is true only when another canvas uses A01. A non-numeric id makes
        // parseLong throw.
        QFilter qFilter = new QFilter("number", "=", number);
        if (StringUtils.isNotBlank(id)) {
            qFilter.and(new QFilter("id", "!=", Long.parseLong(id)));
        }
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }

    /**
     * 根据画布id查询状态
     *
     * @param ids 画布id
     * @return 查询出来的动态对象集合
     */
    public DynamicObjectCollection queryStatus(List<Long> ids) {
        String selectFields = "id, status";
        QFilter qFilter = new QFilter("id", "in", ids);
        // Read-only query: the result is a plain collection holding only id and status, not loaded
        // entities.
        return QueryServiceHelper.query(ENTITY_NAME,
                selectFields,
                new QFilter[]{qFilter});
    }

    /**
     * 根据id删除画布
     *
     * @param ids 画布id
     */
    public void delete(List<Long> ids) {
        // Everything runs in one transaction in this order: each canvas's sandbox, the canvas
        // rows, member quotes, then image references. Any failure rolls back all of it and is
        // rethrown as KDBizException.
        try (TXHandle tx = TX.required()) {
            try {
                //删除沙盒
                ids.forEach(canvasId -> AnalysisCanvasBoxService.getInstance().deleteByCanvasId(canvasId));
                //删除画布
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
                //删除维度引用
                deleteQuote(ids);
                //删除图片引用
                deleteImageQuote(ids);
            } catch (final Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 批量更新状态
     *
     * @param status 状态
     * @param pkIds  id列表
     */
    public void updateStatus(AnalysisCanvasConstants.Status status, List<Long> pkIds) {
        // One user id and one timestamp are shared by every row in the batch; only the four listed
        // fields are loaded and saved, and ids with no row are skipped.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME,
                "id,status,modifier,modifydate",
                new QFilter[]{new QFilter("id", "in", pkIds)});
        for (DynamicObject obj : objs) {
            obj.set("status", status.getValue());
            obj.set("modifier", currUserId);
            obj.set("modifydate", now);
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * 拷贝分析画布
     *
     * @param id 分析画布id
     * @return 新分析画布id
     */
    public long copy(Long id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        AnalysisCanvas model = transToModel(dynamicObject);
        AnalysisCanvas newModel = new AnalysisCanvas();

        try {
            // BeanUtils copies readable properties from model into newModel, with the destination
            // first; fields that must differ are overwritten below.
            BeanUtils.copyProperties(newModel, model);
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        Set<String> numberSet = new HashSet<>(16);
        Set<String> nameSet = new HashSet<>(16);
        // Limits the search text to 44 characters (50 minus 6), e.g. a 60-character number is
        // searched by its first 44, so that numbers sharing the prefix are found.
        String filterNumber = model.getNumber().length() > (MAX_NUMBER_COUNT - 6) ? model.getNumber().substring(0, MAX_NUMBER_COUNT - 6) : model.getNumber();
        QFilter qfilter = new QFilter("number", "ftlike", filterNumber);
        // Names and numbers come only from rows whose number matched the filter, and they feed the
        // clash checks in getCopyName.
        try (DataSet allData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                ENTITY_NAME, "name, number", new QFilter[]{qfilter}, null)) {
            while (allData.hasNext()) {
                Row row = allData.next();
                numberSet.add(row.getString("number"));
                nameSet.add(row.getString("name"));
            }
        }
        // 生成新旧组件id映射
        List<CustomItem> oldCustomItemList = getOldCustomItems(model);
        // Each old component id gets a fresh global id; Collectors.toMap throws
        // IllegalStateException if two components share an id.
        Map<String, String> itemMapping = oldCustomItemList.stream().collect(Collectors.toMap(CustomItem::getId, item -> String.valueOf(GlobalIdUtil.genGlobalLongId())));
        // 得到新item
        List<CustomItem> newCustomItemList = getNewCustomItems(oldCustomItemList, itemMapping);

        RequestContext requestContext = RequestContext.get();
        Date now = TimeServiceHelper.now();
        // The id is reset and the status set to SAVE, while type, description and page stay as
        // copied from the source.
        newModel.setId(0L);
        newModel.setName(getCopyName(model.getName(), nameSet));
        newModel.setNumber(getCopyName(model.getNumber(), numberSet));
        newModel.setStatus(AnalysisCanvasConstants.Status.SAVE.getValue());
        newModel.setItem(JSON.toJSONString(newCustomItemList));
        newModel.setCreatorId(requestContext.getCurrUserId());
        newModel.setCreateTime(now);
        newModel.setModifierId(requestContext.getCurrUserId());
        newModel.setModifyTime(now);

        DynamicObject newDynObj = packageDynamicObject(newModel);
        long newCanvasId;

        // The new id is read after saving; the sandbox is copied from the source id and quotes are
        // built from the remapped items, all in one transaction that rolls back together.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{newDynObj});
                newCanvasId = newDynObj.getLong("id");
                AnalysisCanvasBoxService.getInstance().copySandbox(id, newCanvasId);
                saveQuote(newCanvasId, newCustomItemList);
            } catch (final Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }

        return newCanvasId;
    }

    /**
     * 获取分析画布编码或名称的副本名
     *
     * @param name    原名
     * @param nameSet 已存在的名称
     * @return 分析画布名
     */
    private String getCopyName(String name, Set<String> nameSet) {
        // Tries name+"copy", then "copy1", "copy2" and so on, for up to nameSet.size() attempts,
        // returning the first candidate not in the set or else the last one tried. With
        // {"Sales","Salescopy","X"} it returns "Salescopy1". If the candidate would exceed 50
        // characters, the name is cut so the suffix fits: a 48-character name with "copy1" keeps
        // its first 45 characters.
        String copyName = "";
        for (int i = 0; i < nameSet.size(); i++) {
            StringBuilder appendName = new StringBuilder("copy");
            StringBuilder preName = new StringBuilder(name);
            if (i > 0) {
                appendName.append(i);
            }
            copyName = name.length() + appendName.length() > MAX_NUMBER_COUNT ? preName.substring(0, MAX_NUMBER_COUNT - appendName.length()) + appendName : preName.append(appendName).toString();
            if (!nameSet.contains(copyName)) {
                return copyName;
            }
        }
        return copyName;
    }

    /**
     * 查看是否存在该实体
     *
     * @param modelId     模型id
     * @param field       字段
     * @param expectStr   期望值
     * @param pkId        排除的主键id
     * @return            是否存在
     */
    public boolean exist(Long modelId, String field, String expectStr, Long pkId) {
        // Both filters are ANDed, so the check runs only within one model; a null or zero pkId
        // means no record is excluded, as for a new one.
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter(field, "=", expectStr);
        if (null != pkId && 0L != pkId) {
            qf2.and(new QFilter("id", "!=", pkId));
        }
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qf1, qf2});
    }

    /**
     * 将动态对象转换为分析画布对象
     *
     * @param dynamicObject 动态对象
     * @return 分析画布对象
     */
    public AnalysisCanvas transToModel(DynamicObject dynamicObject) {
        // Only the listed columns are mapped; creator and create date are not read, and itemList
        // is filled only when the item JSON is non-blank.
        AnalysisCanvas model = new AnalysisCanvas();
        model.setId(dynamicObject.getLong("id"));
        model.setNumber(dynamicObject.getString("number"));
        model.setName(dynamicObject.getString("name"));
        model.setType(dynamicObject.getString("type"));
        model.setStatus(dynamicObject.getString("status"));
        model.setDescription(dynamicObject.getString("description"));
        model.setPage(dynamicObject.getString("page"));
        model.setItem(dynamicObject.getString("item"));
        model.setModifierId(dynamicObject.getDynamicObject("modifier").getLong("id"));
        model.setModifyTime(dynamicObject.getDate("modifydate"));
        if (StringUtils.isNotBlank(model.getItem())) {
            model.setItemList(JSON.parseArray(model.getItem(), CustomItem.class));
        }
        return model;
    }

    /**
     * 将分析画布对象转换为动态对象
     *
     * @param model 分析画布对象
     * @return 分析画布的动态对象
     */
    private DynamicObject packageDynamicObject(AnalysisCanvas model) {
        Long id = model.getId();
        DynamicObject dynamicObject;
        // A new record gets a generated global id, its creator and create date; an existing record
        // is loaded and overwritten. Either way modifydate takes the model's create time.
        if (IDUtils.isNull(id)) {
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("creater", model.getCreatorId());
            dynamicObject.set("createdate", model.getCreateTime());
            dynamicObject.set("status", model.getStatus());
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        dynamicObject.set("id", id);
        dynamicObject.set("number", model.getNumber());
        dynamicObject.set("name", model.getName());
        dynamicObject.set("type", model.getType());
        dynamicObject.set("status", model.getStatus());
        dynamicObject.set("description", model.getDescription());
        dynamicObject.set("page", model.getPage());
        dynamicObject.set("item", model.getItem());
        dynamicObject.set("modifier", model.getModifierId());
        dynamicObject.set("modifydate", model.getCreateTime());
        return dynamicObject;
    }

    /**
     * 获取复制前的自定义项目
     *
     * @param model 分析画布对象
     * @return 分析画布自定义项目列表
     */
    public List<CustomItem> getOldCustomItems(AnalysisCanvas model) {
        // A blank item string yields an immutable empty list, so callers must not add to it.
        if (StringUtils.isBlank(model.getItem())) {
            return Collections.emptyList();
        }
        return JSONObject.parseArray(model.getItem(), CustomItem.class);
    }

    /**
     * 获取复制后的新项目
     *
     * @param oldCustomItemList  原自定义项目列表
     * @param itemMapping        映射
     * @return 新自定义项目列表
     */
    public List<CustomItem> getNewCustomItems(List<CustomItem> oldCustomItemList, Map<String, String> itemMapping) {
        List<CustomItem> newCustomItemList = new ArrayList<>(oldCustomItemList.size());
        for (CustomItem oldItem : oldCustomItemList) {
            CustomItem newItem = new CustomItem();
            // 使用反射，复制item继承的属性
            try {
                // The property copy is shallow, so nested objects are shared with the old item;
                // the id and pid are replaced straight after.
                BeanUtils.copyProperties(newItem, oldItem);
            } catch (IllegalAccessException | InvocationTargetException e) {
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
            newItem.setId(itemMapping.get(oldItem.getId()));
            // A pid of "0" is kept as it is; any other pid is remapped, and a pid missing from the
            // map becomes null.
            if (!"0".equals(oldItem.getPid())) {
                newItem.setPid(itemMapping.get(oldItem.getPid()));
            }
            // 按项目类型复制实体中不同的部分
            switch (oldItem.getType()) {
                case "select":
                    SelectModel newSelectModel = ModelHelper.getModel(newItem, SelectModel.class);
                    // The ids this select relates to are remapped; an id missing from the map
                    // becomes null.
                    List<String> newRelationId = newSelectModel.getRelationId().stream().map(itemMapping::get).collect(Collectors.toList());
                    newSelectModel.setRelationId(newRelationId);
                    ModelHelper.updateModel(newItem, newSelectModel);
                    break;
                case "chart":
                    // Each chart configuration has its own dimension list, and every one is
                    // rebuilt.
                    ChartModel newChartModel = ModelHelper.getModel(newItem, ChartModel.class);
                    // 构造复制后的newDims
                    newChartModel.getChartConfig().forEach(chartConfigModel -> {
                        List<DimensionModel> newDims = buildNewDims(chartConfigModel.getDims(), itemMapping);
                        chartConfigModel.setDims(newDims);
                    });
                    ModelHelper.updateModel(newItem, newChartModel);
                    break;
                case "bizindicator":
                    BizModel newBizModel = ModelHelper.getModel(newItem, BizModel.class);
                    newBizModel.getBizConfig().forEach(config -> {
                        List<DimensionModel> newDims = buildNewDims(config.getDims(), itemMapping);
                        config.setDims(newDims);
                    });
                    ModelHelper.updateModel(newItem, newBizModel);
                    break;
                case "table":
                    TabModel newTabModel = ModelHelper.getModel(newItem, TabModel.class);
                    List<DimensionModel> newDims = buildNewDims(newTabModel.getDims(), itemMapping);
                    newTabModel.setDims(newDims);
                    ModelHelper.updateModel(newItem, newTabModel);
                    break;
                case "slider":
                    VarModel newVarModel = ModelHelper.getModel(newItem, VarModel.class);
                    newDims = buildNewDims(newVarModel.getDims(), itemMapping);
                    newVarModel.setDims(newDims);
                    ModelHelper.updateModel(newItem, newVarModel);
                    break;
                case "report":
                    ReportModel newReportModel = ModelHelper.getModel(newItem, ReportModel.class);
                    newDims = buildNewDims(newReportModel.getDims(), itemMapping);
                    newReportModel.setDims(newDims);
                    ModelHelper.updateModel(newItem, newReportModel);
                    break;
                case "dupontnode":
                    DupontModel newDupontModel = ModelHelper.getModel(newItem, DupontModel.class);
                    newDupontModel.getDupontConfig().forEach(config -> {
                        List<DimensionModel> newDims1 = buildNewDims(config.getDims(), itemMapping);
                        config.setDims(newDims1);
                    });
                    ModelHelper.updateModel(newItem, newDupontModel);
                    break;
                case "dupont":
                    // Dupont lines link nodes through from and to ids; the line list is
                    // round-tripped through JSON to get JSONObjects, then both ends are remapped.
                    JSONObject c = newItem.getC();
                    List<JSONObject> lineList = JSON.parseArray(JSON.toJSONString(c.get("lineList")), JSONObject.class);
                    lineList.forEach(line -> {
                        line.fluentPut("from", itemMapping.get(line.getString("from")));
                        line.fluentPut("to", itemMapping.get(line.getString("to")));
                    });
                    c.fluentPut("lineList", lineList);
                    newItem.setC(c);
                    break;
                default:
                    break;
            }
            newCustomItemList.add(newItem);
        }

        return newCustomItemList;
    }

    /**
     * 构建复制后的维度项目
     *
     * @param oldDims      原维度列表
     * @param itemMapping  映射
     * @return 新维度列表
     */
    private List<DimensionModel> buildNewDims(List<DimensionModel> oldDims, Map<String, String> itemMapping) {
        // Dimensions whose getS() is true are kept as they are, while the rest have relSelectId
        // remapped in place. The same DimensionModel objects go into the returned list in their
        // original order.
        List<DimensionModel> newDims = new ArrayList<>(oldDims.size());
        oldDims.forEach(dimensionModel -> {
            if (!dimensionModel.getS()) {
                String oldItemId = dimensionModel.getRelSelectId();
                String newItemId = itemMapping.get(oldItemId);
                dimensionModel.setRelSelectId(newItemId);
                newDims.add(dimensionModel);
            } else {
                newDims.add(dimensionModel);
            }
        });
        return newDims;
    }
}
