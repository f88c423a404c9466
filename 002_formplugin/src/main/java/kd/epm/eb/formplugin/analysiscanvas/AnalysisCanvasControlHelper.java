/*
 * Keeps the two-way link between canvas components and selector (filter) components. A component's
 * dimension settings point at selectors through relSelectId fields found anywhere in its model's
 * JSON, while each selector's selectModel keeps a relationId list of the components it controls.
 * When a component is added or edited, getNewItemSelector or getModifyItemSelector updates the
 * affected selectors in place and returns them. refreshRememberBySelectModel then writes those
 * selectors into the canvas's remembered selector list and removes the component from every other
 * remembered selector.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 画布组件的控制：新增标记、编辑锁的用户信息，以及组件维度与选择（过滤）组件的联动关系。
 * 组件的维度通过 relSelectId 关联选择组件，选择组件的 relationId 记下它控制的组件。
 */
public class AnalysisCanvasControlHelper {

    private AnalysisCanvasControlHelper() {
    }

    /**
     * 组件是否刚拖入画布（配置中带 add 标记）
     */
    public static Boolean isAdd(CustomItem item) {
        // A missing item or config counts as not new, and a Boolean object is always returned
        // rather than null.
        if (item == null || item.getC() == null) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE.equals(item.getC().getBoolean("add"));
    }

    /**
     * 编辑锁中记下的当前用户：{"userId": 用户id文本, "userName": 用户名}
     */
    public static String getUserInfo() {
        JSONObject userInfo = new JSONObject();
        // The user id is stored as text.
        userInfo.put("userId", String.valueOf(UserUtils.getUserId()));
        userInfo.put("userName", UserUtils.getUserName());
        return userInfo.toJSONString();
    }

    /**
     * 新增组件：其维度关联的选择组件都加上对该组件的控制，返回这些选择组件。
     */
    public static List<CustomItem> getNewItemSelector(BaseModel newModel, CustomItem item, List<CustomItem> selectItems) {
        // Selectors referenced by the model but absent from selectItems are ignored; the passed
        // selectors are changed in place.
        Set<String> newSelectIds = getRelSelectIds(newModel);
        List<CustomItem> result = new ArrayList<>(newSelectIds.size());
        if (selectItems == null) {
            return result;
        }
        for (CustomItem selectItem : selectItems) {
            if (newSelectIds.contains(selectItem.getId())) {
                updateRelation(selectItem, item.getId(), true);
                result.add(selectItem);
            }
        }
        return result;
    }

    /**
     * 修改组件：新配置关联的选择组件加上对该组件的控制，只在旧配置中关联的去掉控制，返回两者涉及的选择组件。
     */
    public static List<CustomItem> getModifyItemSelector(BaseModel oldModel, BaseModel newModel, CustomItem item,
                                                         List<CustomItem> selectItems) {
        Set<String> oldSelectIds = getRelSelectIds(oldModel);
        Set<String> newSelectIds = getRelSelectIds(newModel);
        List<CustomItem> result = new ArrayList<>(oldSelectIds.size() + newSelectIds.size());
        if (selectItems == null) {
            return result;
        }
        for (CustomItem selectItem : selectItems) {
            // A selector referenced by both configs takes the add branch. For example, old {S1,
            // S2} and new {S2, S3}: S2 and S3 gain the item, S1 loses it, and all three are
            // returned.
            if (newSelectIds.contains(selectItem.getId())) {
                updateRelation(selectItem, item.getId(), true);
                result.add(selectItem);
            } else if (oldSelectIds.contains(selectItem.getId())) {
                updateRelation(selectItem, item.getId(), false);
                result.add(selectItem);
            }
        }
        return result;
    }

    /**
     * 用变更后的选择组件刷新画布记忆：同 id 的选择组件替换为变更后的，其余选择组件不再控制该组件。
     */
    public static void refreshRememberBySelectModel(String canvasId, List<CustomItem> itemSelector, String itemId) {
        List<CustomItem> remembered = AnalysisCanvasRememberHelper.getSelectItems(canvasId);
        List<CustomItem> refreshed = new ArrayList<>(remembered.size());
        for (CustomItem selectItem : remembered) {
            // Matching is by id; a remembered selector with no changed copy is taken to no longer
            // control the item.
            CustomItem changed = itemSelector.stream()
                    .filter(s -> s.getId() != null && s.getId().equals(selectItem.getId()))
                    .findFirst().orElse(null);
            if (changed != null) {
                refreshed.add(changed);
            } else {
                updateRelation(selectItem, itemId, false);
                refreshed.add(selectItem);
            }
        }
        // Changed selectors not yet remembered are appended: remembered [S1] with changes [S2]
        // becomes [S1 without the item, S2].
        for (CustomItem changed : itemSelector) {
            if (refreshed.stream().noneMatch(s -> s.getId() != null && s.getId().equals(changed.getId()))) {
                refreshed.add(changed);
            }
        }
        // The whole list replaces the previous memory.
        AnalysisCanvasRememberHelper.saveSelectItems(canvasId, refreshed);
    }

    private static void updateRelation(CustomItem selectItem, String itemId, boolean add) {
        // Items whose config has no selectModel, including non-selector items, are left untouched.
        if (selectItem.getC() == null || selectItem.getC().getJSONObject("selectModel") == null) {
            return;
        }
        SelectModel selectModel = ModelHelper.getModel(selectItem, SelectModel.class);
        // The list is copied, edited, then set back on the model.
        List<String> relationId = selectModel.getRelationId() == null ? new ArrayList<>(1)
                : new ArrayList<>(selectModel.getRelationId());
        // The contains check keeps the item from being listed twice when it is added again.
        if (add && !relationId.contains(itemId)) {
            relationId.add(itemId);
        } else if (!add) {
            // remove(Object) drops only the first occurrence of the id.
            relationId.remove(itemId);
        }
        selectModel.setRelationId(relationId);
        ModelHelper.updateModel(selectItem, selectModel);
    }

    /**
     * 组件模型中所有维度配置关联的选择组件 id（各类组件的维度放在不同位置，按 relSelectId 收集）
     */
    private static Set<String> getRelSelectIds(BaseModel model) {
        Set<String> ids = new LinkedHashSet<>(8);
        if (model != null) {
            // Turning the model into generic JSON lets one walk find relSelectId wherever each
            // component type keeps its dimensions.
            collectRelSelectIds(JSON.toJSON(model), ids);
        }
        return ids;
    }

    private static void collectRelSelectIds(Object json, Set<String> ids) {
        if (json instanceof JSONObject) {
            for (Map.Entry<String, Object> entry : ((JSONObject) json).entrySet()) {
                // A relSelectId value is not searched further; blank values are dropped and the
                // set removes duplicates while keeping first-seen order.
                if ("relSelectId".equals(entry.getKey())) {
                    if (entry.getValue() != null && StringUtils.isNotBlank(entry.getValue().toString())) {
                        ids.add(entry.getValue().toString());
                    }
                } else {
                    collectRelSelectIds(entry.getValue(), ids);
                }
            }
        } else if (json instanceof JSONArray) {
            for (Object element : (JSONArray) json) {
                collectRelSelectIds(element, ids);
            }
        }
    }
}
