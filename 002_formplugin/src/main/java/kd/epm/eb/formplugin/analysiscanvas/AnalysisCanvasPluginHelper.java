/*
 * Moves dimension, view and member settings for the analysis canvas between the canvas's saved
 * model objects, the form's page cache and its entry grid rows. Per-dimension view ids are kept in
 * the page cache as a JSON object under a key the caller chooses. They are filled from remembered
 * canvas settings, from the dataset's default views or from F7 return data, and read back when a
 * member picker opens. The setTableDim methods draw one dimension into a grid row, taking members
 * either from the dimension itself or from a selector it references, and cache the chosen members
 * as JSON so the F7 openers can preselect them. Close-callback helpers then turn the picker's
 * return data into display text and item lists. Model, canvas and dataset ids come from the page
 * cache keys "model", "canvasId" and "dataset"; the model id is filled lazily from the form field.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers only; all state lives in the passed form view's page cache and data model, so
 * each call reads the cache as it currently stands.
 */
public class AnalysisCanvasPluginHelper {
    /**
     * Separator inside a member long number; the text before the first occurrence is taken as the
     * dimension number, so a long number "Entity!E01!E0101" yields "Entity".
     */
    private static final String LONG_NUMBER_SPLIT_CHAR = "!";
    /**
     * Callback name that marks a sub-dimension member pick; openCustomF7Range turns view switching
     * off when it is given this callback.
     */
    private static final String CLOSE_CALLBACK_SUB_DIMMEMBER = "closeCallbacksubDimmember";

    /**
     * Removing the key discards every dimension's view choice stored under it, so the next
     * getViewId falls back to the dataset's default views.
     */
    public static void clearDimViewInPageCache(String key, IFormView formView) {
        formView.getPageCache().remove(key);
    }

    /**
     * The cached value is a JSON object mapping dimension number to view id string; a missing or
     * empty entry yields a new empty object. It is parsed fresh on each call, so a caller that
     * changes it must write it back with put, as setDimView does.
     */
    public static JSONObject getDimensionView(String key, IFormView formView) {
        String dimViewStr = formView.getPageCache().get(key);
        JSONObject dimensionViews;
        if (StringUtils.isNotEmpty(dimViewStr)) {
            dimensionViews = JSON.parseObject(dimViewStr);
        } else {
            dimensionViews = new JSONObject();
        }
        return dimensionViews;
    }

    /**
     * Copies the view remembered for this canvas, dataset and dimension into the view map under
     * viewKey. Returns null for a blank dimension number; otherwise it returns the remembered id
     * even when that is blank, and in that case the cache is left as it was.
     */
    public static String setRememberViewIdToPageCache(String canvasId, String datasetId, String dimNumber, String viewKey, IFormView formView) {
        if (StringUtils.isBlank(dimNumber)) {
            return null;
        }
        // 拿到表格记住的视图
        String viewId = AnalysisCanvasRememberHelper.getDimensionView(canvasId, datasetId, dimNumber);
        if (StringUtils.isNotBlank(viewId)) {
            // 设置到pageCache
            JSONObject dimensionViews = getDimensionView(viewKey, formView);
            dimensionViews.put(dimNumber, viewId);
            formView.getPageCache().put(viewKey, dimensionViews.toJSONString());
        }
        return viewId;
    }

    /**
     * Lookup order is the view chosen on this form first, then the view the dataset assigns to the
     * dimension. With cache {"Entity":"123"} and dimNumber "Entity" the result is 123; for a
     * dimension absent from both maps an empty string is handed to IDUtils.toLong.
     */
    public static long getViewId(String dimNumber, String viewKey, IFormView formView) {
        JSONObject dimensionViews = getDimensionView(viewKey, formView);
        String viewId = dimensionViews.getString(dimNumber);
        // 该维度没有切换过视图，使用数据集指定的视图
        if (StringUtils.isBlank(viewId)) {
            // The fallback needs the dataset id under the "dataset" page cache key, so that key
            // must be filled before this branch runs.
            Long modelId = getModelId(formView);
            Long dataSetId = IDUtils.toLong(formView.getPageCache().get("dataset"));
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(dataSetId);

            // Converting a missing entry straight through String.valueOf would produce the text
            // "null", so a missing view becomes an empty string instead.
            viewId = viewsByDataSet.get(dimNumber) == null ? "" : String.valueOf(viewsByDataSet.get(dimNumber));
        }
        return IDUtils.toLong(viewId);
    }

    /**
     * Null or empty view ids are ignored, so an existing entry for the dimension is kept rather
     * than cleared; any other value is stored as its string form and the whole map is written
     * back.
     */
    public static void setDimView(String dimNumber, String viewKey, Object viewId, IFormView formView) {
        JSONObject dimensionViews = getDimensionView(viewKey, formView);
        if (viewId != null && StringUtils.isNotEmpty(viewId.toString())) {
            dimensionViews.put(dimNumber, viewId.toString());
            formView.getPageCache().put(viewKey, dimensionViews.toJSONString());
        }
    }

    /**
     * The id is cached under "model" on first use, and later calls read only the cache, so a
     * changed model field is seen only after that key is removed or overwritten. Returns 0L when
     * neither the cache nor the field holds a model.
     */
    public static Long getModelId(IFormView formView) {
        String modelId = formView.getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            DynamicObject value = (DynamicObject) formView.getModel().getValue("model");
            if (value == null) {
                return 0L;
            }
            modelId = value.getString("id");
            formView.getPageCache().put("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }

    /**
     * Narrows two basedata pickers: the model picker to models the current user holds a role on
     * within the current app, and the dataset picker to datasets of the selected model.
     */
    public static void beforeF7Select(BeforeF7SelectEvent e, IFormView formView) {
        String propName = e.getProperty().getName();
        if ("model".equals(propName)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) formView.getControl("model")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            // 根据模型权限控制过滤体系
            Set<Long> roleModels = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", ModelUtil.queryApp(formView));
            // The role filter is appended after any filters already set on the control, and the
            // combined list becomes the picker's list filter.
            qFilterList.addAll(Collections.singleton(new QFilter("id", "in", roleModels)));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
        else if ("dataset".equals(propName)) {
            // A dataset cannot be picked before a model, because its filter needs the model id;
            // when getModelId yields no usable id the user gets a business error instead of a
            // list.
            if (!IDUtils.isNotEmptyLong(getModelId(formView))) {
                throw new KDBizException(ResManager.loadKDString("请选择体系。", "AnalysisCanvasDesignPlugin_14", "epm-eb-formplugin"));
            }
            e.addCustomQFilter(new QFilter("model", "=", getModelId(formView)));
        }
    }

    /**
     * Fills one row of the main dimension grid (fields without suffix) from a dimension model.
     * When the dimension references a selector that still resolves, the members and their view
     * come from that selector and the member cell is locked; otherwise the members come from the
     * dimension itself, looked up in the given view. Members that cannot be found are dropped from
     * both the display text and the cached list.
     */
    public static void setTableDim(DimensionModel dim, Long viewId, IModelCacheHelper modelCache, int rowIndex, IFormView formView) {
        String canvasId = formView.getPageCache().get("canvasId");
        String dimNumber = dim.getDim();
        Dimension dimension = modelCache.getDimension(dimNumber);

        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> itemList = Collections.emptyList();
        String relSelectId = dim.getRelSelectId();
        // A selector id that no longer resolves is treated as no selector: relSelectId becomes
        // null, the item list stays empty and the selector cell is cleared below.
        if (StringUtils.isNotBlank(relSelectId)) {
            SelectModel selectModel = getSelectorDimModel(relSelectId, formView);
            if (selectModel == null) {
                relSelectId = null;
            } else {
                // The view is read from the selector's own saved views for the selector's
                // dimension, while each member lookup in the loop uses this row's dimension
                // number.
                Long selectorViewId = getSelectorViewId(selectModel, selectModel.getDim().getDim());
                List<MemberModel> members = selectModel.getDim().getMems();
                itemList = new ArrayList<>(members.size());
                for (MemberModel memberModel : members) {
                    String memberNumber = memberModel.getNum();
                    Integer scope = memberModel.getScope();
                    Member member = getMember(modelCache, dimNumber, selectorViewId, memberNumber);
                    if (member != null) {
                        TextEditSelectItem item = new TextEditSelectItem();
                        item.setScope(String.valueOf(scope));
                        item.setNumber(memberNumber);
                        item.setId(member.getId().toString());
                        // Each found member adds "name," or "name plus range text," to sb, so
                        // members A and B with only-this-member scope give "A,B," before the
                        // trailing comma is trimmed.
                        buildMultiSelectF7ReturnValue(sb, member.getName(), scope);
                        itemList.add(item);
                    }
                }
            }
        } else {
            List<MemberModel> members = dim.getMems();
            itemList = new ArrayList<>(members.size());
            for (MemberModel memberModel : members) {
                String memberNumber = memberModel.getNum();
                Integer scope = memberModel.getScope();
                Member member = getMember(modelCache, dimNumber, viewId, memberNumber);
                if (member != null) {
                    TextEditSelectItem item = new TextEditSelectItem();
                    item.setScope(String.valueOf(scope));
                    item.setNumber(memberNumber);
                    item.setId(member.getId().toString());
                    buildMultiSelectF7ReturnValue(sb, member.getName(), scope);
                    itemList.add(item);
                }
            }
        }

        // Stored as a JSON array holding id, number and scope for each member, under dimension
        // number + "_select"; the F7 openers take such a string as selectItemStr to preselect
        // members.
        formView.getPageCache().put(dimNumber + "_select", JSON.toJSONString(itemList));// 存储成员配置列表
        // Only multi-select dimensions (getS false) keep a dimension-to-selector link; for
        // single-select dimensions the link is removed, which matches the selector cell being
        // disabled below.
        if (!dim.getS()) {
            formView.getPageCache().put("dimselect" + dim.getDim(), relSelectId);// 存储dim与select关系
        } else {
            formView.getPageCache().remove("dimselect" + dim.getDim());
        }

        // 引用选择器的维度成员框不能编辑
        if (StringUtils.isNotBlank(relSelectId)) {
            formView.setEnable(false, rowIndex, "dimmember");
        }
        // The selector cell can be edited only for multi-select dimensions.
        formView.setEnable(!dim.getS(), rowIndex, "dimselect");
        formView.getModel().setValue("dimname", dimension.getName(), rowIndex);
        formView.getModel().setValue("dimnumber", dim.getDim(), rowIndex);
        formView.getModel().setValue("dimmemberismulti", !dim.getS(), rowIndex);
        formView.getModel().setValue("dimselect", StringUtils.isEmpty(relSelectId) ? null : AnalysisCanvasRememberHelper.getSelectName(canvasId, relSelectId), rowIndex);
        // Trims the trailing comma, so "A,B," becomes "A,B"; the check is indexOf > 0, so an empty
        // buffer gives an empty cell.
        formView.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", rowIndex);
    }
    /**
     * Same steps as setTableDim for a second field set: every field name and the "dimselect" cache
     * key carry the suffix "1", and the member list goes under dimension number + "_select_1". The
     * three variants share all their logic, so a change to one has to be made in all three.
     */
    public static void setTableDim1(DimensionModel dim, Long viewId, IModelCacheHelper modelCache, int rowIndex, IFormView formView) {
        String canvasId = formView.getPageCache().get("canvasId");
        String dimNumber = dim.getDim();
        Dimension dimension = modelCache.getDimension(dimNumber);

        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> itemList = Collections.emptyList();
        String relSelectId = dim.getRelSelectId();
        if (StringUtils.isNotBlank(relSelectId)) {
            SelectModel selectModel = getSelectorDimModel(relSelectId, formView);
            if (selectModel == null) {
                relSelectId = null;
            } else {
                Long selectorViewId = getSelectorViewId(selectModel, selectModel.getDim().getDim());
                List<MemberModel> members = selectModel.getDim().getMems();
                itemList = new ArrayList<>(members.size());
                for (MemberModel memberModel : members) {
                    String memberNumber = memberModel.getNum();
                    Integer scope = memberModel.getScope();
                    Member member = getMember(modelCache, dimNumber, selectorViewId, memberNumber);
                    if (member != null) {
                        TextEditSelectItem item = new TextEditSelectItem();
                        item.setScope(String.valueOf(scope));
                        item.setNumber(memberNumber);
                        item.setId(member.getId().toString());
                        buildMultiSelectF7ReturnValue(sb, member.getName(), scope);
                        itemList.add(item);
                    }
                }
            }
        } else {
            List<MemberModel> members = dim.getMems();
            itemList = new ArrayList<>(members.size());
            for (MemberModel memberModel : members) {
                String memberNumber = memberModel.getNum();
                Integer scope = memberModel.getScope();
                Member member = getMember(modelCache, dimNumber, viewId, memberNumber);
                if (member != null) {
                    TextEditSelectItem item = new TextEditSelectItem();
                    item.setScope(String.valueOf(scope));
                    item.setNumber(memberNumber);
                    item.setId(member.getId().toString());
                    buildMultiSelectF7ReturnValue(sb, member.getName(), scope);
                    itemList.add(item);
                }
            }
        }

        formView.getPageCache().put(dimNumber + "_select_1", JSON.toJSONString(itemList));// 存储成员配置列表
        if (!dim.getS()) {
            formView.getPageCache().put("dimselect" + "1" + dim.getDim(), relSelectId);// 存储dim与select关系
        } else {
            formView.getPageCache().remove("dimselect" + "1" + dim.getDim());
        }

        // 引用选择器的维度成员框不能编辑
        if (StringUtils.isNotBlank(relSelectId)) {
            formView.setEnable(false, rowIndex, "dimmember" + "1");
        }
        formView.setEnable(!dim.getS(), rowIndex, "dimselect" + "1");
        formView.getModel().setValue("dimname" + "1", dimension.getName(), rowIndex);
        formView.getModel().setValue("dimnumber" + "1", dim.getDim(), rowIndex);
        formView.getModel().setValue("dimmemberismulti" + "1", !dim.getS(), rowIndex);
        formView.getModel().setValue("dimselect" + "1", StringUtils.isEmpty(relSelectId) ? null : AnalysisCanvasRememberHelper.getSelectName(canvasId, relSelectId), rowIndex);
        formView.getModel().setValue("dimmember" + "1", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", rowIndex);
    }
    /**
     * Third variant, identical apart from the suffix "2" on the fields and on the "dimselect" key,
     * and a "_select_2" member cache key.
     */
    public static void setTableDim2(DimensionModel dim, Long viewId, IModelCacheHelper modelCache, int rowIndex, IFormView formView) {
        String canvasId = formView.getPageCache().get("canvasId");
        String dimNumber = dim.getDim();
        Dimension dimension = modelCache.getDimension(dimNumber);

        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> itemList = Collections.emptyList();
        String relSelectId = dim.getRelSelectId();
        if (StringUtils.isNotBlank(relSelectId)) {
            SelectModel selectModel = getSelectorDimModel(relSelectId, formView);
            if (selectModel == null) {
                relSelectId = null;
            } else {
                Long selectorViewId = getSelectorViewId(selectModel, selectModel.getDim().getDim());
                List<MemberModel> members = selectModel.getDim().getMems();
                itemList = new ArrayList<>(members.size());
                for (MemberModel memberModel : members) {
                    String memberNumber = memberModel.getNum();
                    Integer scope = memberModel.getScope();
                    Member member = getMember(modelCache, dimNumber, selectorViewId, memberNumber);
                    if (member != null) {
                        TextEditSelectItem item = new TextEditSelectItem();
                        item.setScope(String.valueOf(scope));
                        item.setNumber(memberNumber);
                        item.setId(member.getId().toString());
                        buildMultiSelectF7ReturnValue(sb, member.getName(), scope);
                        itemList.add(item);
                    }
                }
            }
        } else {
            List<MemberModel> members = dim.getMems();
            itemList = new ArrayList<>(members.size());
            for (MemberModel memberModel : members) {
                String memberNumber = memberModel.getNum();
                Integer scope = memberModel.getScope();
                Member member = getMember(modelCache, dimNumber, viewId, memberNumber);
                if (member != null) {
                    TextEditSelectItem item = new TextEditSelectItem();
                    item.setScope(String.valueOf(scope));
                    item.setNumber(memberNumber);
                    item.setId(member.getId().toString());
                    buildMultiSelectF7ReturnValue(sb, member.getName(), scope);
                    itemList.add(item);
                }
            }
        }

        formView.getPageCache().put(dimNumber + "_select_2", JSON.toJSONString(itemList));// 存储成员配置列表
        if (!dim.getS()) {
            formView.getPageCache().put("dimselect" + "2" + dim.getDim(), relSelectId);// 存储dim与select关系
        } else {
            formView.getPageCache().remove("dimselect" + "2" + dim.getDim());
        }

        // 引用选择器的维度成员框不能编辑
        if (StringUtils.isNotBlank(relSelectId)) {
            formView.setEnable(false, rowIndex, "dimmember" + "2");
        }
        formView.setEnable(!dim.getS(), rowIndex, "dimselect" + "2");
        formView.getModel().setValue("dimname" + "2", dimension.getName(), rowIndex);
        formView.getModel().setValue("dimnumber" + "2", dim.getDim(), rowIndex);
        formView.getModel().setValue("dimmemberismulti" + "2", !dim.getS(), rowIndex);
        formView.getModel().setValue("dimselect" + "2", StringUtils.isEmpty(relSelectId) ? null : AnalysisCanvasRememberHelper.getSelectName(canvasId, relSelectId), rowIndex);
        formView.getModel().setValue("dimmember" + "2", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", rowIndex);
    }

    /**
     * Resolves a selector id by scanning the canvas's saved select items (the canvas comes from
     * "canvasId" in the page cache) and converting the first item whose id matches. Returns null
     * when nothing matches, which callers treat as a selector that is gone.
     */
    public static SelectModel getSelectorDimModel(String selectorId, IFormView formView) {
        String canvasId = formView.getPageCache().get("canvasId");
        List<CustomItem> selectItems = AnalysisCanvasRememberHelper.getSelectItems(canvasId);
        Optional<CustomItem> optional = selectItems.stream().filter(item -> item.getId().equals(selectorId)).findFirst();
        if (optional.isPresent()) {
            CustomItem selectItem = optional.get();
            return ModelHelper.getModel(selectItem, SelectModel.class);
        }
        return null;
    }

    /**
     * Builds the comma-separated display text of a selector's members, using the model from
     * getModelId and the selector's own saved view for its dimension; members missing from that
     * view are skipped.
     */
    public static String getSelectMemberStr(SelectModel selectModel, IFormView formView) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId(formView));
        DimensionModel dim = selectModel.getDim();
        String dimNumber = dim.getDim();
        List<MemberModel> members = dim.getMems();
        Long selectorViewId = getSelectorViewId(selectModel, dimNumber);

        StringBuilder sb = new StringBuilder();
        for (MemberModel memberModel : members) {
            String memberNumber = memberModel.getNum();
            Integer scope = memberModel.getScope();
            Member member = getMember(modelCache, dimNumber, selectorViewId, memberNumber);
            if (member != null) {
                buildMultiSelectF7ReturnValue(sb, member.getName(), scope);
            }
        }

        // Same trailing-comma trim as in setTableDim, giving an empty string when no member was
        // found.
        return sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    /**
     * Variant that takes an id; a selector that cannot be found gives view 0, the same as a
     * selector with no saved views.
     */
    public static Long getSelectorViewId(String selectorId, String dimNumber, IFormView formView) {
        SelectModel selectModel = getSelectorDimModel(selectorId, formView);
        if (selectModel == null) {
            return 0L;
        }
        return getSelectorViewId(selectModel, dimNumber);
    }

    /**
     * The selector's view map is JSON keyed by dimension number; a selector with no map is read as
     * using view 0.
     */
    private static Long getSelectorViewId(SelectModel selectModel, String dimNumber) {
        // 没有视图信息直接当参照表是0视图
        if (selectModel.getDimensionViews() == null) {
            return 0L;
        }
        // A dimension absent from the map passes null to IDUtils.toLong.
        return IDUtils.toLong(selectModel.getDimensionViews().getString((dimNumber)));
    }

    /**
     * Close callback of the selector picker. It ignores empty returns and any event other than
     * "ok", links the focused row's dimension to the chosen selector under the unsuffixed
     * "dimselect" key, and writes the selector name and its member text into that row. If the
     * selector no longer resolves, the member cell is set to an empty string.
     */
    public static void setSelectedDim(ClosedCallBackEvent evt, IFormView formView) {
        if (evt.getReturnData() == null) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        if (!"ok".equals(returnData.get("event"))) {
            return;
        }
        String selectorId = String.valueOf(returnData.get("id"));
        String canvasId = formView.getPageCache().get("canvasId");
        String selectMemberStr = "";
        SelectModel selectModel = getSelectorDimModel(selectorId, formView);
        if (selectModel != null) {
            selectMemberStr = getSelectMemberStr(selectModel, formView);
        }
        // Passing null makes getCurrEntryDim use the focused row, the same row that is updated
        // below.
        String dimNum = getCurrEntryDim(null, formView);

        formView.getPageCache().put("dimselect" + dimNum, selectorId);

        // 更新当前行的维度成员
        int rowIndex = getCurrEntryRow(formView);
        formView.getModel().setValue("dimselect", AnalysisCanvasRememberHelper.getSelectName(canvasId, selectorId), rowIndex);
        formView.getModel().setValue("dimmember", selectMemberStr, rowIndex);
    }

    /**
     * A null rowIndex means the focused row of "entryentity"; the dimension number is read from
     * that row's "dimnumber" field.
     */
    public static String getCurrEntryDim(Integer rowIndex, IFormView formView) {
        if (rowIndex == null) {
            rowIndex = getCurrEntryRow(formView);
        }
        DynamicObject row = formView.getModel().getEntryRowEntity("entryentity", rowIndex);
        return row.getString("dimnumber");
    }

    /**
     * Reports whether the focused row allows several members, using the "dimmemberismulti" flag
     * that the setTableDim methods set to the inverse of the single-select flag.
     */
    public static Boolean getCurrEntryIsMulti(IFormView formView){
        DynamicObject row = formView.getModel().getEntryRowEntity("entryentity", getCurrEntryRow(formView));
        return row.getBoolean("dimmemberismulti");
    }

    public static int getCurrEntryRow(IFormView formView) {
        return formView.getModel().getEntryCurrentRowIndex("entryentity");
    }

    /**
     * Turns F7 close-callback data into display text (appended to sb) and items (appended to
     * list), and records each picked member's view under viewKey. It handles two return shapes:
     * rows from the range F7 carrying memberid, scope, number, name and longnumber, and
     * ListSelectedRow entries from the new member F7. Any other type leaves sb and list unchanged,
     * and an empty selection of either shape raises a business error.
     */
    public static void buildSelectF7ReturnValue(StringBuilder sb, List<TextEditSelectItem> list, ClosedCallBackEvent evt, String viewKey, IFormView formView) {
        if (evt.getReturnData() instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) evt.getReturnData();
            if (CollectionUtils.isEmpty(rows)) {
                throw new KDBizException(ResManager.loadResFormat("请配置维度成员数据。", "AnalysisCanvasBizIndicatorConfigPlugin_2", "epm-eb-formplugin"));
            }

            for (DynamicObject row : rows) {
                TextEditSelectItem item = new TextEditSelectItem();
                item.setId(row.getString("memberid"));
                item.setScope(row.getString("scope"));
                item.setNumber(row.getString("number"));
                item.setName(row.getString("name"));
                // The range F7's scope is kept, so the text can read "name plus range text" when a
                // range wider than the member alone was picked.
                buildMultiSelectF7ReturnValue(sb, row.getString("name"), row.getInt("scope"));
                list.add(item);

                // 设置视图,维度
                String dimNumber = row.getString("longnumber").split(AnalysisCanvasPluginHelper.LONG_NUMBER_SPLIT_CHAR)[0];
                // The dimension number is the first long-number segment, and its view is read from
                // the page cache key dimension number + "viewId"; when that key is empty,
                // setDimView keeps the existing entry.
                String viewId = formView.getPageCache().get(dimNumber + "viewId" );
                setDimView(dimNumber, viewKey, viewId, formView);
            }
        } else if (evt.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection members = (ListSelectedRowCollection) evt.getReturnData();
            if (CollectionUtils.isEmpty(members)) {
                throw new KDBizException(ResManager.loadResFormat("请配置维度成员数据。", "AnalysisCanvasBizIndicatorConfigPlugin_2", "epm-eb-formplugin"));
            }

            for (ListSelectedRow member : members) {
                TextEditSelectItem item = new TextEditSelectItem();
                item.setId(member.getPrimaryKeyValue().toString());
                // The new F7 returns plain members, so every item gets the only-this-member scope.
                item.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                item.setNumber(member.getNumber());
                item.setName(member.getName());

                buildMultiSelectF7ReturnValue(sb, member.getName(), RangeEnum.ONLY.getIndex());
                list.add(item);

                // 设置视图,维度
                String dimNumber = member.getDataMap().get("longnumber").toString().split("!")[0];
                // The view id arrives inside the row data because openNewF7 asks the picker to
                // return all data.
                Object viewId = member.getDataMap().get("viewid");
                setDimView(dimNumber, viewKey, viewId, formView);
            }
        }
    }

    /**
     * Appends one entry plus a trailing comma: "name," when val maps to ONLY, otherwise the name,
     * a localized joining word and the range name. Callers trim the last comma. val must map to a
     * known RangeEnum, since the other branch calls getName on the lookup result.
     */
    public static void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "AnalysisCanvasVarConfigPlugin_0", "epm-eb-formplugin")).append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }
    /**
     * Overload that opens the picker without a default range.
     */
    public static void openCustomF7Range(Long modelId, Long bizModelId, String dimNumber, long viewId, String callback, List<QFilter> qFilters, String selectItemStr, IFormView formView, IFormPlugin formPlugin) {
        openCustomF7Range(modelId, bizModelId, dimNumber, viewId, callback, qFilters, selectItemStr, formView, formPlugin, null);
    }

    /**
     * Opens the custom range member picker with permission checking, the given filters and the
     * business model id, using the dimension number as the sign.
     */
    public static void openCustomF7Range(Long modelId, Long bizModelId, String dimNumber, long viewId, String callback, List<QFilter> qFilters, String selectItemStr,
                                         IFormView formView, IFormPlugin formPlugin, RangeEnum defaultRange) {
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(new CloseCallBack(formPlugin, callback));
        param.setqFilters(qFilters);
        // 子维度成员回调时不启用视图
        param.setEnableView(!CLOSE_CALLBACK_SUB_DIMMEMBER.equals(callback));
        param.setNeedPermCheck(true);
        param.setSign(dimNumber);
        param.setBizModelId(bizModelId);
        if (defaultRange != null) {
            param.setDefaultRange(defaultRange);
        }

        // A view id that no longer exists falls back to view 0, the same rule getMember applies,
        // so the picker is not opened against a removed view.
        if (viewId != 0L && !ModelHelper.viewExisted(viewId)) {
            viewId = 0L;
        }

        // selectItemStr is the JSON array cached by the setTableDim methods; each item's number
        // and scope become a member condition, so the picker opens showing the current choice.
        if (StringUtils.isNotEmpty(selectItemStr)) {
            List<TextEditSelectItem> selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
            List<MemberCondition> conList = selectItemList.stream().map(s -> {
                        MemberCondition memberCondition = new MemberCondition();
                        memberCondition.setNumber(s.getNumber());
                        memberCondition.setRange(s.getScope());
                        return memberCondition;
                    }
            ).collect(Collectors.toList());
            param.setCon_list(conList);
        }

        CustomF7utils.openCustomF7Range(modelId, dimNumber, viewId, formView, param);
    }

    /**
     * Opens the single-select member F7 for the dataset's business model and the given view,
     * returning ListSelectedRow entries with all data, which buildSelectF7ReturnValue reads.
     * Preselection here uses member ids rather than numbers.
     */
    public static void openNewF7(Long modelId, Long dataSetId, String dimNumber, long viewId, String callback, List<QFilter> qFilters, String selectItemStr,
                           IFormView formView, IFormPlugin formPlugin) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(modelCache.getBusModelByDataSet(dataSetId));

        f7Param.setDatasetId(dataSetId);
        f7Param.setViewId(viewId);
        f7Param.addCustomFilter(qFilters);
        f7Param.setEnableView(true);
        f7Param.setReturnAllData(true);

        if (StringUtils.isNotEmpty(selectItemStr)) {
            List<TextEditSelectItem> selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
            // Item ids must be numeric, since Long.parseLong throws NumberFormatException
            // otherwise; duplicate ids collapse in the set.
            Set<Long> ids = selectItemList.stream().map(p -> Long.parseLong(p.getId())).collect(Collectors.toSet());
            f7Param.setSelectIds(ids);
        }

        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, callback);
        NewF7Utils.openF7(formView, f7Param, closeCallBack);
    }

    // 返回一个None维度模型
    public static DimensionModel buildNoneDimModel(IModelCacheHelper modelCache, String dimNumber) {
        // The model is single-select and holds exactly one member: the dimension's none number
        // with only-this-member scope.
        DimensionModel dimModel = new DimensionModel();
        dimModel.setDim(dimNumber);
        dimModel.setS(Boolean.TRUE);
        MemberModel memberModel = new MemberModel();

        Dimension dimension = modelCache.getDimension(dimNumber);
        memberModel.setNum(dimension.getNoneNumber());
        memberModel.setScope(RangeEnum.ONLY.getIndex());
        dimModel.setMems(Lists.newArrayList(memberModel));
        return dimModel;
    }

    /**
     * View 0 is passed through without a check; any other view must still exist, or null is
     * returned without consulting the cache, which callers treat like a missing member.
     */
    public static Member getMember(IModelCacheHelper modelCache, String dimNumber, Long viewId, String memNumber) {
        if (viewId != 0L && !ModelHelper.viewExisted(viewId)) {
            return null;
        }
        return modelCache.getMember(dimNumber, viewId, memNumber);
    }

    /**
     * Checks a saved dimension member before use: the dimension must be in the dataset's dimension
     * map and the member must exist in the given view, otherwise a business error names the
     * dimension number, or the dimension name and member number.
     */
    public static void checkDimension(IModelCacheHelper modelCache, long datasetId, String dimNumber, Long viewId, String memNumber) {
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        Dimension dimension = dimensionMap.get(dimNumber);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadResFormat("维度[%1]已不存在，请重新配置。", "AnalysisCanvasDesignPlugin_16", "epm-eb-formplugin", dimNumber));
        }
        // Unlike getMember, this lookup does not first check that the view still exists.
        Member member = modelCache.getMember(dimNumber, viewId, memNumber);
        if (member == null) {
            throw new KDBizException(ResManager.loadResFormat("维度[%1]的成员[%2]已不存在，请重新配置。", "AnalysisCanvasDesignPlugin_17", "epm-eb-formplugin", dimension.getName(), memNumber));
        }
    }
}
