/*
 * Shared helpers for the member selection form, used through an instance from get() or statically.
 * addMember writes chosen members into entry rows and records them in the page cache through the
 * ISelectedF7Cache methods. clearMemberRange reads that cache to uncheck tree nodes, then empties
 * it and the rows. getSearchFilter turns free search text into a QFilter on number and name, and
 * isVar and getDataType classify tree nodes and controls.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * 选成员界面公共数据设置方法
 *
 */
public class F7CommonUtils implements ISelectedF7Cache {
    public final static Log log = LogFactory.getLog(F7CommonUtils.class);

    public static F7CommonUtils get() {
        return new F7CommonUtils();
    }

    /**
     * 获取数据类型
     */
    public static String getDataType(@NotNull Control control) {
        // Maps the control key to a type code: "lefttree" gives "A", "treeproperty" gives "C",
        // "entryentity" gives "B", and any other key falls back to "A".
        String controlKey = control.getKey();
        String dataType = "A";
        if ("lefttree".equals(controlKey)) {
            dataType = "A";
        } else if ("treeproperty".equals(controlKey)) {
            dataType = "C";
        } else if ("entryentity".equals(controlKey)) {
            dataType = "B";
        }
        return dataType;
    }


    /**
     * 判断节点是否为变量
     */
    public static boolean isVar(Map<String, Object> node) {
        if (node == null || node.isEmpty()) {
            return false;
        }

        // A node counts as a variable when its parentid equals one of the three variable group ids
        // in F7Constant, or when its text begins with '@'.
        Long parentId = IDUtils.toLong(node.get("parentid"));
        if (F7Constant.VAR_TYPE_ID.compareTo(parentId) == 0
                || F7Constant.MULTI_VAR_ID.compareTo(parentId) == 0
                || F7Constant.SINGLE_VAR_ID.compareTo(parentId) == 0) {
            return true;
        }

        String text = (String) node.get("text");
        if (text != null && text.charAt(0) == '@') {
            return true;
        }
        return false;
    }

    /**
     * 多选结果清标
     */
    public void clearMemberRange(@NotNull IFormView view, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache) {
        // The selected ids are read before the cache is cleared, because they are needed to
        // uncheck the nodes in both trees.
        Map<String, List<String>> selectData = getSelectedIdsFromCache(pageCache);
        unClearTreeNode(view, new ArrayList<>(selectData.keySet()));
        cacheSelectMember(pageCache, null);
        dataModel.deleteEntryData("entryentity");
    }

    /**
     * 解除树形结构的选择状态
     */
    public void unClearTreeNode(@NotNull IFormView view, List<String> nodes) {
        // A null or empty list returns early. Each tree control is unchecked only if the view
        // contains it.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        TreeView treeView = (TreeView) view.getControl("lefttree");
        if (treeView != null) {
            treeView.uncheckNodes(nodes);
        }

        TreeView propView = (TreeView) view.getControl("treeproperty");
        if (propView != null) {
            propView.uncheckNodes(nodes);
        }
    }


    /**
     * 显示选取数量
     */
    public void showSelectedSize(@NotNull IFormView view, @NotNull IPageCache pageCache, int selectedSize) {
        // The label shows selected over total, so 3 selected with "CACHE_TREE_ALL" at 120 gives
        // "(3/120)". A missing cached total shows 0.
        String cacheAllSize = pageCache.get("CACHE_TREE_ALL");
        int allSize = 0;
        if (StringUtils.isNotEmpty(cacheAllSize)) {
            allSize = Integer.parseInt(cacheAllSize);
        }

        Label labSelected = (Label) view.getControl("selected");
        if (labSelected != null) {
            labSelected.setText(ResManager.loadResFormat("(%1/%2)", "", "epm-eb-formplugin", selectedSize, allSize));
        }
    }

    /**
     * 成员添加
     */
    public void addMember(@NotNull IFormView view
            , @NotNull IDataModel dataModel
            , @NotNull IPageCache pageCache
            , @NotNull Map<Long, Integer> members
            , @NotNull Long modelId
            , @NotNull Long dimensionId
            , @NotNull String controlKey
            , @NotNull MemberF7Parameter f7Param) {
        // One entry row is created per map entry up front. index advances only when a member
        // resolves, so each resolved member fills the next created row in map order.
        if (members == null || members.isEmpty()) {
            return;
        }
        boolean isLockRange = f7Param.isLockRangeSelect();
        boolean isShowLevel = f7Param.isShowLevel();
        int index = 0;
        Map<String, List<String>> selectedMembers = Maps.newLinkedHashMapWithExpectedSize(members.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimensionId);
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
        int[] rows = dataModel.batchCreateNewEntryRow(controlKey, members.size());

        for (Map.Entry<Long, Integer> entry : members.entrySet()) {
            SelectedMember member = SelectedMember.of(entry.getKey(), entry.getValue(), dimension, propCache);
            // Entries that SelectedMember.of cannot resolve are logged and skipped; they are
            // neither written nor cached.
            if (member == null) {
                log.warn("member or propertyValue not find." + JSON.toJSONString(entry));
                continue;
            }

            int rowIndex = rows[index++];
            dataModel.setValue("memberid", member.getId(), rowIndex);
            dataModel.setValue("name", member.getName(), rowIndex);
            dataModel.setValue("number", member.getNumber(), rowIndex);

            // 范围界限
            RangeEnum range = RangeEnum.getRangeByVal(member.getScope());
            if (range != null) {
                // Inside a float setting form whose custom range list omits this range's index,
                // the range name is stored instead of its index string.
                if (isFloatSetting(view) && CollectionUtils.isNotEmpty(f7Param.getCusRange()) && !f7Param.getCusRange().contains(String.valueOf(range.getIndex()))){
                    dataModel.setValue("scope", RangeEnum.getRangeByVal(range.getIndex()).getName(), rowIndex);
                } else {
                    dataModel.setValue("scope", String.valueOf(range.getIndex()), rowIndex);
                }

                if (isShowLevel) {
                    // The level field is enabled only for the two level ranges, and only when
                    // levels are shown. It is set per member, so the last member written decides
                    // its final state.
                    view.setEnable(range == RangeEnum.LEVEL || range == RangeEnum.LEVEL_EXCLUDE, "level");
                }
            }
            // The scope cell is locked when the parameter locks range selection or the member type
            // is "C".
            if (isLockRange || "C".equals(member.getType())) {
                view.setEnable(false, rowIndex, "scope");
            }

            //层级范围
            if (f7Param.isShowLevel() && f7Param.getRangeLevel() != null) {
                // A level from the parameter's rangeLevel map is applied only when it is positive.
                Integer rangeLevel = f7Param.getRangeLevel().get(member.getId());
                if (rangeLevel != null && rangeLevel > 0) {
                    member.setLevel(rangeLevel);
                    dataModel.setValue("level", member.getLevel(), rowIndex);
                }
            }

            // 类型
            RangeF7PropertyCataEnum typeEnum = RangeF7PropertyCataEnum.of(member.getType());
            if (typeEnum != null) {
                dataModel.setValue("type", typeEnum.getIndex(), rowIndex);
            }
            putSelectedMember(selectedMembers, member);
        }
        // Ending init and refreshing the entry control happen once, after all rows are written.
        // The selection cache is then replaced with the members gathered in this call.
        dataModel.endInit();
        view.updateView(controlKey);

        cacheSelectMember(pageCache, selectedMembers);
        ModelCacheContext.remove();
    }

    private static boolean isFloatSetting(IFormView formView){
        IFormView view = formView.getParentView();
        // True only when the parent view's entity is "eb_floatsetting".
        return view != null && "eb_floatsetting".equals(view.getEntityId());
    }

    /**
     * 搜索条件过滤
     */
    public static QFilter getSearchFilter(String searchText) {
        if (StringUtils.isEmpty(searchText)) {
            return null;
        }
        // Example: "a b&c" has a space, so it splits into "a" and "b&c". "a" becomes number or
        // name like "%a%", "b&c" becomes the AND of the two matches for "b" and "c", and the two
        // pieces are joined with OR. Text with neither separator falls through to a single
        // number-or-name match.
        String _searchText = searchText.trim();
        // 1.过滤非法字符
        _searchText = filterIllegality(_searchText);
        // 2.多条件(空格)
        QFilter searchFilter = getSearchFilter(_searchText, " ", true);
        // 3.多条件(&)
        if (searchFilter == null) {
            searchFilter = getSearchFilter(_searchText, "&", false);
        }
        // 4.单条件(编码or名称)
        if (searchFilter == null) {
            searchFilter = new QFilter("number", "like", "%" + _searchText + "%")
                    .or("name", "like", "%" + _searchText + "%");
        }
        return searchFilter;
    }

    // 替换器
    private final static HashMap replaceArgs = new HashMap();

    static {
        // Keys are handed with their replacement values to StringUtils.replace in
        // filterIllegality. They cover a full-width space, a full-width ampersand, the percent
        // sign and spaced "and"/"or" words.
        replaceArgs.put("　", " ");
        replaceArgs.put("＆", "&");
        replaceArgs.put("%", "");
        replaceArgs.put("(?i) and ", "");
        replaceArgs.put("(?i) or ", "");
    }

    /**
     * 去除非法字符
     */
    private static String filterIllegality(String searchText) {
        if (StringUtils.isEmpty(searchText)) {
            return searchText;
        }
        searchText = StringUtils.replace(searchText, replaceArgs);
        return searchText;
    }

    /**
     * 按分隔符组装多条件
     *
     * @param searchText 搜索文本
     * @param SEP_MARK   分隔符
     * @param isOr       是否or（否：and）
     */
    private static QFilter getSearchFilter(String searchText, String SEP_MARK, boolean isOr) {
        QFilter searchFilter = null;
        // The separator must occur after the first character. Since callers pass trimmed text, a
        // leading space cannot trigger a split, and a leading "&" does not either. A null result
        // tells the caller to try the next form.
        if (searchText.indexOf(SEP_MARK) > 0) {
            String[] tmpStr = searchText.split(SEP_MARK);
            int length = tmpStr.length;
            for (int i = 0; i < length; i++) {
                String _tmpStr = tmpStr[i].trim();
                // Empty pieces from repeated separators are skipped.
                if (_tmpStr.isEmpty()) {
                    continue;
                }
                // Each space-separated piece is split again on "&" with AND, so "&" binds tighter
                // than space.
                QFilter tmpFilter = getSearchFilter(_tmpStr, "&", false);
                if (tmpFilter == null) {
                    tmpFilter = new QFilter("number", "like", "%" + _tmpStr + "%")
                            .or("name", "like", "%" + _tmpStr + "%");
                }

                if (searchFilter == null) {
                    searchFilter = tmpFilter;
                } else {
                    if (isOr) {
                        searchFilter.or(tmpFilter);
                    } else {
                        searchFilter.and(tmpFilter);
                    }
                }
            }
        }
        return searchFilter;
    }


}
