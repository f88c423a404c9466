/*
 * Persists per-user, per-canvas choices in the user remember store under one group. Each key joins
 * the current user id, the canvas id and a kind: the model, the dataset per model, a JSON object
 * of view ids per dataset, a JSON object of dimension models per dataset, and the selector
 * component list. Getters for the model and dataset check that the remembered id still exists,
 * falling back or returning null. The per-dimension savers read the whole JSON object, change one
 * dimension and write it all back.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 自定义分析画布的用户记忆：按用户与画布记下上次选择的体系、各体系的数据集、各数据集下维度的视图与维度配置，
 * 以及画布上的选择（过滤）组件，供组件配置页再次打开时带出。记忆存于用户记忆（epm_userremember）。
 */
public class AnalysisCanvasRememberHelper {

    /**
     * Group under which every entry is saved and read.
     */
    private static final String KEY_GROUP = "analysiscanvas";

    private AnalysisCanvasRememberHelper() {
    }

    private static String key(String canvasId, String kind) {
        // For example user 100, canvas "c1" and kind "dataset_5" give
        // "100_analysiscanvas_c1_dataset_5".
        return UserUtils.getUserId() + "_analysiscanvas_" + canvasId + "_" + kind;
    }

    private static String get(String key) {
        UserRememberEntity entity = UserRememberService.getInstance().getUserRemember(key, KEY_GROUP);
        return entity == null ? null : entity.getValue();
    }

    private static void save(String key, String value) {
        // Null is stored as empty text, which every getter treats as no memory.
        UserRememberService.getInstance().saveRemember(key, value == null ? "" : value, KEY_GROUP);
    }

    private static JSONObject getObject(String key) {
        String value = get(key);
        // Missing or blank memory yields an empty object, so callers can put or remove without
        // null checks.
        return StringUtils.isBlank(value) ? new JSONObject() : JSON.parseObject(value);
    }

    /**
     * 记住体系
     */
    public static void saveModel(String canvasId, String modelId) {
        save(key(canvasId, "model"), modelId);
    }

    /**
     * 上次选择的体系；没有记忆或体系已不存在时，取用户在应用中最近选择的体系；都没有时返回 null。
     */
    public static String getModel(IFormView view, String canvasId) {
        String modelId = get(key(canvasId, "model"));
        // The remembered id must be non-blank, non-zero and still present in epm_model; otherwise
        // the fallback is used.
        if (StringUtils.isNotBlank(modelId) && IDUtils.toLong(modelId) != 0L
                && QueryServiceHelper.exists("epm_model", IDUtils.toLong(modelId))) {
            return modelId;
        }
        Long userSelectModelId = UserSelectUtil.getModelIdAfterCreateNewData(view, "model", false);
        return userSelectModelId == null ? null : String.valueOf(userSelectModelId);
    }

    /**
     * 记住体系下选择的数据集
     */
    public static void saveDataset(String canvasId, String modelId, String datasetId) {
        // One dataset is remembered per model, so switching models keeps each model's own dataset.
        save(key(canvasId, "dataset_" + modelId), datasetId);
    }

    /**
     * 体系下上次选择的数据集；体系为空、没有记忆或数据集已不存在时返回 null。
     */
    public static String getDataset(String canvasId, String modelId) {
        if (StringUtils.isBlank(modelId)) {
            return null;
        }
        String datasetId = get(key(canvasId, "dataset_" + modelId));
        return checkDatasetExisted(datasetId) ? datasetId : null;
    }

    /**
     * 数据集是否还存在
     */
    public static boolean checkDatasetExisted(String datasetId) {
        // Blank or zero ids are rejected before epm's eb_dataset is queried.
        if (StringUtils.isBlank(datasetId) || IDUtils.toLong(datasetId) == 0L) {
            return false;
        }
        return QueryServiceHelper.exists("eb_dataset", IDUtils.toLong(datasetId));
    }

    /**
     * 记住数据集下维度选择的视图（视图为空时清除记忆）
     */
    public static void saveDimensionView(String canvasId, String datasetId, String dimNumber, String viewId) {
        if (StringUtils.isBlank(dimNumber)) {
            return;
        }
        String key = key(canvasId, "view_" + datasetId);
        JSONObject views = getObject(key);
        // The literal text "null" is treated like blank, so it clears the dimension's view instead
        // of being saved.
        if (StringUtils.isBlank(viewId) || "null".equals(viewId)) {
            views.remove(dimNumber);
        } else {
            views.put(dimNumber, viewId);
        }
        save(key, views.toJSONString());
    }

    public static String getDimensionView(String canvasId, String datasetId, String dimNumber) {
        if (StringUtils.isBlank(dimNumber)) {
            return null;
        }
        return getObject(key(canvasId, "view_" + datasetId)).getString(dimNumber);
    }

    /**
     * 记住数据集下维度的配置（单选/多选、成员、关联的选择组件）
     */
    public static void saveDimensionModel(String canvasId, String datasetId, String dimNumber, DimensionModel dimModel) {
        if (StringUtils.isBlank(dimNumber)) {
            return;
        }
        String key = key(canvasId, "dim_" + datasetId);
        JSONObject dims = getObject(key);
        if (dimModel == null) {
            dims.remove(dimNumber);
        } else {
            // Stored as generic JSON and read back with toJavaObject in getDimensionModel.
            dims.put(dimNumber, JSON.toJSON(dimModel));
        }
        save(key, dims.toJSONString());
    }

    public static DimensionModel getDimensionModel(String canvasId, String datasetId, String dimNumber) {
        if (StringUtils.isBlank(dimNumber)) {
            return null;
        }
        JSONObject dim = getObject(key(canvasId, "dim_" + datasetId)).getJSONObject(dimNumber);
        return dim == null ? null : dim.toJavaObject(DimensionModel.class);
    }

    /**
     * 记住画布上的选择组件
     */
    public static void saveSelectItems(String canvasId, List<CustomItem> selectItems) {
        // A null list is saved as an empty JSON array.
        save(key(canvasId, "select"), JSON.toJSONString(selectItems == null ? new ArrayList<>(0) : selectItems));
    }

    /**
     * 画布上的选择组件；没有时为空列表
     */
    public static List<CustomItem> getSelectItems(String canvasId) {
        String value = get(key(canvasId, "select"));
        if (StringUtils.isBlank(value)) {
            return new ArrayList<>(0);
        }
        List<CustomItem> items = JSON.parseArray(value, CustomItem.class);
        // A null parse result is also returned as an empty list.
        return items == null ? new ArrayList<>(0) : items;
    }

    /**
     * 选择组件的名称；找不到该组件时返回 null
     */
    public static String getSelectName(String canvasId, String selectorId) {
        if (StringUtils.isBlank(selectorId)) {
            return null;
        }
        // Linear scan of the remembered selectors; the first matching id wins.
        for (CustomItem item : getSelectItems(canvasId)) {
            if (selectorId.equals(item.getId())) {
                return item.getName();
            }
        }
        return null;
    }
}
