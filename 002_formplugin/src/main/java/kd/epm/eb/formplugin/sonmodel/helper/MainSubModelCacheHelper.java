/*
 * Keeps, per form, the ids of bill-list rows a user has selected and a set of default ids, stored
 * together as one Base64-serialized MainSubModelBillListCache entry in a parent page cache so a
 * selection survives paging and reloads. The entry's key comes from formId: three form ids map to
 * fixed keys and any other yields an empty key. cacheBillListSelect merges the current page's
 * selection into the stored set, and setDefaultBillListSelect later reselects the matching rows on
 * a freshly loaded page. Each write reads the stored entry, changes one field and writes the whole
 * entry back, so the user and default sets never overwrite each other.
 */
package kd.epm.eb.formplugin.sonmodel.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubModelEnum;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelBillListCache;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MainSubModelCacheHelper {

    private static final Log log = LogFactory.getLog(MainSubModelCacheHelper.class);

    /**
     * Every read and write goes through this cache, so it must be set before any cache method is
     * called.
     */
    private IPageCache parentPageCache;

    private String formId;

    /**
     * These strings are used as complete cache keys, one per form kind, not as prefixes joined to
     * anything.
     */
    private static final String CACHE_PREFIX_TEMPLATE = "templatePageCache";
    private static final String CACHE_PREFIX_BIZRULE = "bizrulePageCache";
    private static final String CACHE_PREFIX_EXAMINE = "examinePageCache";

    public IPageCache getParentPageCache() {
        return parentPageCache;
    }

    public void setParentPageCache(IPageCache parentPageCache) {
        this.parentPageCache = parentPageCache;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public MainSubModelCacheHelper(IPageCache parentPageCache, String formId) {
        this.parentPageCache = parentPageCache;
        this.formId = formId;
    }

    /**
     * 缓存当前用户选择ids
     *
     * @param userSelectIds
     */
    public void cacheUserSelectIds(Set<Long> userSelectIds) {
        // A blank key means the form id matched none of the known forms, and then nothing is
        // stored.
        String cacheKey = getPageCacheKey();
        if (StringUtils.isNotBlank(cacheKey)) {
            MainSubModelBillListCache mainSubModelBillListCache = getPageCacheEntity(cacheKey);
            if (mainSubModelBillListCache == null) {
                mainSubModelBillListCache = new MainSubModelBillListCache();
            }
            // Replaces the whole stored user set, unlike addCacheUserSelectIds, which appends to
            // it.
            mainSubModelBillListCache.setUserSelectIds(userSelectIds);
            parentPageCache.put(cacheKey, SerializationUtils.serializeToBase64(mainSubModelBillListCache));
        }
    }

    /**
     * 缓存默认ids
     *
     * @param defaultSelectIds
     */
    public void cacheDefaultSelectIds(Set<Long> defaultSelectIds) {
        String cacheKey = getPageCacheKey();
        if (StringUtils.isNotBlank(cacheKey)) {
            MainSubModelBillListCache mainSubModelBillListCache = getPageCacheEntity(cacheKey);
            if (mainSubModelBillListCache == null) {
                mainSubModelBillListCache = new MainSubModelBillListCache();
            }
            mainSubModelBillListCache.setDefaultSelectIds(defaultSelectIds);
            parentPageCache.put(cacheKey, SerializationUtils.serializeToBase64(mainSubModelBillListCache));
        }
    }

    public Set<Long> getDefaultSelectIds() {
        String cacheKey = getPageCacheKey();
        // Unlike the writers, this does not check for a blank key. A missing entry yields a fresh
        // empty set.
        String cacheStr = parentPageCache.get(cacheKey);
        if (StringUtils.isBlank(cacheStr)) {
            return Sets.newHashSet();
        }
        MainSubModelBillListCache mainSubModelBillListCache = (MainSubModelBillListCache) SerializationUtils.deSerializeFromBase64(cacheStr);

        Set<Long> cacheSelectIds = mainSubModelBillListCache.getDefaultSelectIds();
        // The entry may have been written only through the user-selection methods, leaving this
        // field unset.
        if (cacheSelectIds == null) {
            cacheSelectIds = new HashSet<>(16);
        }
        return cacheSelectIds;
    }

    /**
     * 缓存当前用户选择ids
     *
     * @param userSelectIds
     */
    public void addCacheUserSelectIds(Set<Long> userSelectIds) {
        String cacheKey = getPageCacheKey();
        if (StringUtils.isNotBlank(cacheKey)) {
            MainSubModelBillListCache mainSubModelBillListCache = getPageCacheEntity(cacheKey);
            if (mainSubModelBillListCache == null) {
                mainSubModelBillListCache = new MainSubModelBillListCache();
            }
            // Appends to the stored set, so earlier ids are kept and duplicates collapse because
            // it is a Set.
            mainSubModelBillListCache.getUserSelectIds().addAll(userSelectIds);
            parentPageCache.put(cacheKey, SerializationUtils.serializeToBase64(mainSubModelBillListCache));
        }
    }

    public String getPageCacheKey() {
        String formId = getFormId();
        String cacheKey = "";
        // equalsIgnoreCase is called on the enum's value, so a null formId compares false and ends
        // with the empty key.
        if (MainSubModelEnum.Template.getMemberTreemodel().equalsIgnoreCase(formId)) {
            cacheKey = CACHE_PREFIX_TEMPLATE;
        } else if (MainSubModelEnum.Bizrule.getMemberTreemodel().equalsIgnoreCase(formId)) {
            cacheKey = CACHE_PREFIX_BIZRULE;
        } else if (MainSubModelEnum.Examine.getMemberTreemodel().equalsIgnoreCase(formId)) {
            cacheKey = CACHE_PREFIX_EXAMINE;
        }
        return cacheKey;
    }

    /**
     * 获取当前用户选择ids
     *
     * @return 当前用户选择ids
     */
    public Set<Long> getCacheUserSelectIds() {
        String cacheKey = getPageCacheKey();
        String cacheStr = parentPageCache.get(cacheKey);
        if (StringUtils.isBlank(cacheStr)) {
            return Sets.newHashSet();
        }
        MainSubModelBillListCache mainSubModelBillListCache = (MainSubModelBillListCache) SerializationUtils.deSerializeFromBase64(cacheStr);

        Set<Long> cacheSelectIds = mainSubModelBillListCache.getUserSelectIds();
        if (cacheSelectIds == null) {
            cacheSelectIds = new HashSet<>(16);
        }
        return cacheSelectIds;
    }

    public void cacheBillListSelect(ListSelectedRowCollection listSelectedRowCollection, BillList billList, MainSubModelCacheHelper mainSubModelCacheHelper) {
        Set<Long> userSelectIds = new HashSet<>(16);
        // A null or empty selection gives an empty set. That set still clears the current page's
        // ids in the overload below, which is how deselecting every row is recorded.
        if (CollectionUtils.isNotEmpty(listSelectedRowCollection)) {
            for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                userSelectIds.add(IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
            }
        }

        cacheBillListSelect(userSelectIds, billList, mainSubModelCacheHelper);
    }

    public void cacheBillListSelect(Set<Long> userSelectIds, BillList billList, MainSubModelCacheHelper mainSubModelCacheHelper) {
        // Ids on the current page are removed first, then the new selection is added. For example,
        // with stored {1,5,9}, page rows 5,6,7 and a new selection of {6}: removing gives {1,9}
        // and adding gives {1,6,9}. Ids from other pages stay untouched.
        ListSelectedRowCollection currentListAllRowCollection = billList.getCurrentListAllRowCollection();
        // The passed helper, not this one, supplies the key and cache, so the result lands in that
        // helper's entry.
        Set<Long> cacheUserSelectIds = mainSubModelCacheHelper.getCacheUserSelectIds();

        for (ListSelectedRow selectedRow : currentListAllRowCollection) {
            cacheUserSelectIds.remove(IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
        }

        cacheUserSelectIds.addAll(userSelectIds);
        // Writes the merged set back whole, replacing the stored user set.
        mainSubModelCacheHelper.cacheUserSelectIds(cacheUserSelectIds);
    }

    /**
     * 按缓存的用户选择ids选中列表中对应的行
     *
     * @param data
     * @param billList
     * @param mainSubModelCacheHelper
     * @param startIndex
     * @return
     */
    public Set<Long> setDefaultBillListSelect(DynamicObjectCollection data, BillList billList, MainSubModelCacheHelper mainSubModelCacheHelper, int startIndex) {
        // Collects the ids that are both cached and present in data, meaning the rows actually
        // reselected on this page.
        Set<Long> newCacheUserSelectIds = new HashSet<>(16);
        if (CollectionUtils.isEmpty(data)) {
            return newCacheUserSelectIds;
        }
        if (billList == null) {
            return newCacheUserSelectIds;
        }

        if (mainSubModelCacheHelper == null) {
            return newCacheUserSelectIds;
        }
        Set<Long> cacheUserSelectIds = mainSubModelCacheHelper.getCacheUserSelectIds();
        List<Integer> selectIndexList = new ArrayList<>(16);

        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(cacheUserSelectIds)) {
            // startIndex turns a position in data into a list row index. For example, with
            // startIndex 20, a match at i=3 selects row 23.
            for (int i = 0; i < data.size(); i++) {
                DynamicObject dynamicObject = data.get(i);
                // Rows are matched by their id field against the cached user ids.
                long id = dynamicObject.getLong("id");
                if (cacheUserSelectIds.contains(id)) {
                    selectIndexList.add(i + startIndex);
                    newCacheUserSelectIds.add(id);
                }
            }
        }
        // Converted to a primitive array because selectRows takes int[].
        int[] selectIndexs = new int[selectIndexList.size()];
        for (int i = 0; i < selectIndexList.size(); i++) {
            selectIndexs[i] = selectIndexList.get(i);
        }

        // Clearing first deselects rows not in the cache. With an empty cache the index array is
        // empty and the list is only cleared.
        billList.clearSelection();
        billList.selectRows(selectIndexs);
        return newCacheUserSelectIds;
    }

    public void setUserSelect(DynamicObjectCollection data, BillList billList, MainSubModelCacheHelper mainSubModelCacheHelper, int startIndex) {
        // Same as setDefaultBillListSelect, but the set of reselected ids is discarded.
        setDefaultBillListSelect(data, billList, mainSubModelCacheHelper, startIndex);
    }

    /**
     * Returns null rather than an empty entity when nothing is stored. The cache writers then
     * create a new one.
     */
    public MainSubModelBillListCache getPageCacheEntity(String cacheKey) {
        String cacheStr = parentPageCache.get(cacheKey);
        if (StringUtils.isBlank(cacheStr)) {
            return null;
        }
        return (MainSubModelBillListCache) SerializationUtils.deSerializeFromBase64(cacheStr);
    }


    /**
     * 移除cacheKey对应的缓存结构
     */
    public void removePageCache(){
        // Drops the whole entry for this form, so both the user and the default sets are lost.
        parentPageCache.remove(getPageCacheKey());
    }

    public String getFormId() {
        return formId;
    }
}
