/*
 * Applies budget-control name lists (white and black) to control parameters. Name-list rules for a
 * bill entity are read from eb_whitelist and turned into BgWhiteList objects. These are cached in
 * two places: a shared cache service holding the JSON list per account id and entity, and a local
 * Guava cache whose entries are used only while a local timestamp map agrees with the shared
 * timestamp map. isExitAccount groups parameters by requesting organization and account key and
 * removes the groups the lists exclude; clearCacheByWhiteList drops the shared entries so the next
 * lookups reload. isFreeType separately reads the model's default control rule.
 */
package kd.epm.eb.control.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgWhiteList;

public class BgControlWhiteUtils {
    private static final Log log = LogFactory.getLog(BgControlWhiteUtils.class);

    /**
     * Fields loaded for each rule: list type, bill links, business and extension entries with
     * their status, and organization entries.
     */
    private static final String RULE_FIELDS =
            "id, number, bill, namelisttype, useextbiz, entryentity.id, entryentity.biztype, entryentity.biznumber, entryentity.extbiztype, entryentity.extbiznumber, entryentity.entrystatus, orgentryentity.orgbizid, orgentryentity.orgbiznumber";
    private static final String DEFAULTSET = "isfreetype,isdefault";

    /**
     * Returns enabled rules that have enabled entries and link the given bill number; a null
     * number gives null, not an empty collection. A rule is added once for each bill link whose
     * fbasedataid number equals billNumber, so a rule linking that bill twice appears twice.
     */
    public static DynamicObjectCollection queryWhite(String billNumber) {
        if (billNumber == null)
            return null;
        DynamicObjectCollection result = new DynamicObjectCollection();
        Object obj = null;

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("status", "=", true));  // 是否启用
        builder.add(new QFilter("entryentity.entrystatus", "=", true));
        builder.add(new QFilter("bill.fbasedataid.number", "=", billNumber));

        // The filters select whole rules; the loop below keeps only rules whose bill links
        // actually carry the number.
        Map<Object, DynamicObject> whiteLists = BusinessDataServiceHelper.loadFromCache("eb_whitelist", RULE_FIELDS, builder.toArrays());
        DynamicObjectCollection bills;
        // 遍历名单主表
        for (DynamicObject whiteList : whiteLists.values()) {
            bills = (DynamicObjectCollection) whiteList.get("bill");
            if (bills != null) {
                // 遍历主表 子单据字段
                for (DynamicObject bill : bills) {
                    obj = bill.get("fbasedataid");
                    if (obj instanceof DynamicObject) {
                        String number = ((DynamicObject) obj).getString("number");
                        if (billNumber.equals(number)) {
                            // 主表符合，则加入该主表
                            result.add(whiteList);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 根据实体获取名单列表，优先使用本地及分布式缓存
     *
     * @param entityNumber 业务数据实体编码
     * @return 名单信息
     */
    public static List<BgWhiteList> queryCacheByWhiteList(String entityNumber) {
        // A new list is always returned, so callers can change it without altering the cached
        // lists.
        List<BgWhiteList> whiteList = new ArrayList<>();
        if (StringUtils.isEmpty(entityNumber)) {
            return whiteList;
        }
        long beginTotal = System.nanoTime();
        Map<String, String> cacheMap = null;
        // Shared map from per-entity time key to a timestamp string. It is read and written back
        // as a whole.
        Map<String, String> cacheTimeMap = CacheServiceHelper.get("CONTROL_WHITE_LIST_TIMESTAMP_CACHE1", Map.class);
        if (cacheTimeMap == null) {
            cacheTimeMap = new HashMap<>();
        }
        log.info("query-cache-white-list.get time cache, use=" + LogUtils.use(beginTotal));

        String cacheTimeKey = getCacheTimeKey(entityNumber);
        String cacheKey = getCacheKey(entityNumber);

        Object cacheTimestamp = cacheTimeMap.get(cacheTimeKey);
        // This is the first lookup since start or since a clear. A fresh nanoTime string becomes
        // the shared timestamp; no local mapping holds it yet, so the local cache is bypassed
        // below.
        if (cacheTimestamp == null) {
            cacheTimestamp = String.valueOf(System.nanoTime());
            cacheTimeMap.put(cacheTimeKey, (String) cacheTimestamp);
            //更新 Cache时间戳
            CacheServiceHelper.put("CONTROL_WHITE_LIST_TIMESTAMP_CACHE1", cacheTimeMap);
        }

        List<BgWhiteList> _whiteList = null;
        // The local list is used only when the local mapping recorded this same shared timestamp.
        // After clearCacheByWhiteList removes the key, a new timestamp is created above, and the
        // old local list is ignored.
        if (cacheTimestamp != null && cacheTimestamp.equals(mappingTimestampMap.get(cacheTimeKey))) {
            _whiteList = getWhiteListMap().getIfPresent(cacheKey);
        }
        // An empty cached list counts as a miss, so an entity with no rules goes back to the
        // shared cache on every call.
        if (_whiteList == null || _whiteList.isEmpty()) {
            long begin = System.nanoTime();
            String cacheData = CacheServiceHelper.get(cacheKey, String.class);
            // On a shared cache hit the JSON array is decoded. If parsing fails, the list is
            // reloaded from the database, but the shared entry is not rewritten.
            if (StringUtils.isNotEmpty(cacheData)) {
                try {
                    BgWhiteList[] tmp = JSONUtils.parse(cacheData, new BgWhiteList[0].getClass());
                    if (tmp != null) {
                        _whiteList = Arrays.asList(tmp);
                    } else {
                        _whiteList = new ArrayList<>();
                    }
                } catch (Exception exp) {
                    log.error("parse-cache-white-list failed. entity number=" + entityNumber, exp);
                    _whiteList = loadWhiteList(entityNumber);
                }
            } else {
                // On a shared miss the list is loaded from the database and published as JSON for
                // later callers.
                _whiteList = loadWhiteList(entityNumber);
                CacheServiceHelper.put(cacheKey, JSONUtils.toString(_whiteList));
                CacheServiceHelper.put(cacheTimeKey, String.valueOf(System.nanoTime()));
            }
            log.info("load-cache-white-list. entity number=" + entityNumber + ", use=" + LogUtils.use(begin));
            // The local entry is stored with the timestamp it was checked against, so later calls
            // hit locally while the shared timestamp stays unchanged.
            getWhiteListMap().put(cacheKey, _whiteList);
            mappingTimestampMap.put(cacheTimeKey, (String) cacheTimestamp);
            if (_whiteList != null) {
                whiteList.addAll(_whiteList);
            }
        } else {
            whiteList.addAll(_whiteList);
        }
        return whiteList;
    }

    /**
     * 从数据库读取名单列表
     */
    public static List<BgWhiteList> loadWhiteList(String entityNumber) {
        // Converts each rule from queryWhite into a BgWhiteList; a null entity number gives an
        // empty list.
        DynamicObjectCollection dymColl = queryWhite(entityNumber);
        List<BgWhiteList> whiteList = new ArrayList<>();
        if (dymColl != null) {
            for (DynamicObject dymObj : dymColl) {
                whiteList.add(buildWhiteList(dymObj));
            }
        }
        return whiteList;
    }

    /**
     * 将数据库对象的名单信息构建成名单类
     *
     * @param dymObj 数据库动态对象
     * @return 名单信息
     */
    private static BgWhiteList buildWhiteList(DynamicObject dymObj) {
        BgWhiteList whiteList = new BgWhiteList();
        // A namelisttype of "1" marks a black list; any other value, including null, gives a white
        // list.
        whiteList.setBlack("1".equals(dymObj.get("namelisttype")));
        //组织
        DynamicObjectCollection bizOrgCol = dymObj.getDynamicObjectCollection("orgentryentity");
        // Organization entries become the set of organization numbers the rule is limited to.
        // isExitAccount treats an empty or null set as applying to every organization.
        if (bizOrgCol != null) {
            Set<String> orgIds = new HashSet<>();
            for (DynamicObject dymOrg : bizOrgCol) {
                orgIds.add(dymOrg.getString("orgbiznumber"));
            }
            whiteList.setBizOrgIds(orgIds);
        }

        DynamicObjectCollection entries = dymObj.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            Set<String> bizAndExt = new HashSet<>();
            for (DynamicObject entryentity : entries) {
                // Only entries whose entrystatus is exactly Boolean.TRUE count; null or false
                // entries are skipped.
                if (!Boolean.TRUE.equals(entryentity.get("entrystatus"))) {
                    continue;
                }
                String number = null;
                // Keys take the form isExitAccount builds: the business number alone, or
                // business@extension when an extension number is present, for example A001@E01.
                if (entryentity.getString("extbiznumber") != null) {
                    number = entryentity.getString("biznumber") + "@" + entryentity.getString("extbiznumber");
                } else {
                    number = entryentity.getString("biznumber");
                }
                bizAndExt.add(number);
            }
            // This relies on getWhitelist returning a non-null set to add into.
            whiteList.getWhitelist().addAll(bizAndExt);
        }
        return whiteList;
    }

    /**
     * 根据实体获取当前上下文的账户信息，并剔除白名单的账户
     *
     * @param entityNumber 模型实体
     * @param controlParams 控制参数，命中名单规则的参数会被移除
     * @param scheme 规则方案，校验业务的扩展字段
     */
    public static void isExitAccount(String entityNumber, List<IControlParam> controlParams, BgControlScheme scheme) {
        // Nothing is removed when any argument is missing or the entity has no name lists.
        if (StringUtils.isEmpty(entityNumber) || controlParams == null || controlParams.isEmpty() || scheme == null) {
            return;
        }
        List<BgWhiteList> whiteList = queryCacheByWhiteList(entityNumber);
        if(whiteList == null || whiteList.isEmpty()){
            return;
        }

        // Parameters are grouped by requesting organization number, then by account key. Each
        // organization is then matched against its own lists, and whole groups are removed at
        // once.
        Map<String, Map<String, List<IControlParam>>> bizAndExt = new HashMap<>(controlParams.size());
        // 分组map: key=业务组织 value=(key=业务+扩展值，value=controlParams)
        Map<String, List<IControlParam>> subBizAndExt = null;
        StringBuilder stringBuilder = new StringBuilder();
        for (IControlParam controlParam : controlParams) {
            log.info("white-list-controlParam-reqorgUnitObj:" + controlParam.getReqOrgUnitObj().getNumber());
            // String.valueOf turns a null organization number into the key "null" instead of
            // failing.
            final String orgId = String.valueOf(controlParam.getReqOrgUnitObj().getNumber());
            subBizAndExt = bizAndExt.computeIfAbsent(
                    orgId,
                    f -> new HashMap<>()
            );
            // The builder is reused, so it is reset for each parameter.
            stringBuilder.setLength(0);
            // The key is "<account number>@<extension number>"; with no extension field or value
            // it is just the account number.
            stringBuilder.append(controlParam.getAccount(true).getNumber());
            // put the ExtFields value
            if (scheme.getAccountExtFields() != null) {
                // The extension value is read from the parameter's property map under the scheme's
                // extension field, and '@' is added only when a value exists.
                Object object = controlParam.getPropValueMap().get(scheme.getAccountExtFields());
                if (object != null) {
                    stringBuilder.append("@");
                }
                if (object instanceof DynamicObject) {
                    stringBuilder.append(((DynamicObject) object).getString("number"));
                } else if (object != null) {
                    // For a Long, the value stored under OQLBuilder.getNumberProp(field) is used
                    // when present, otherwise the Long itself. For example, account 6601 with
                    // value 123 and number E01 gives 6601@E01; without a number it gives 6601@123.
                    if (object instanceof Long) {
                        Object number = controlParam.getPropValueMap().get(OQLBuilder.getNumberProp(scheme.getAccountExtFields()));
                        if (number != null) {
                            stringBuilder.append(String.valueOf(number));
                        } else {
                            stringBuilder.append(String.valueOf(object));
                        }
                    } else {
                        stringBuilder.append(String.valueOf(object));
                    }
                }
            }
            final String key = stringBuilder.toString();
            final List<IControlParam> params = subBizAndExt.computeIfAbsent(
                    key,
                    f -> Lists.newArrayList()
            );
            params.add(controlParam);
        }

        log.info("white-list-bizAndExt:" + JSONUtils.toString(bizAndExt.keySet()));
        log.info("white-list-whiteList:" + JSONUtils.toString(whiteList));
        BgWhiteList _whileList;
        // These sets are reused for every organization and cleared at the start of each pass.
        Set<String> blackSet = new HashSet();
        Set<String> whiteSet = new HashSet();
        Set<String> tmpSet = null;

        // Each organization is handled on its own: the black and white sets are rebuilt from lists
        // that have entries and whose organization set is empty or contains this organization.
        for (Map.Entry<String, Map<String, List<IControlParam>>> entry : bizAndExt.entrySet()) {
            final String orgId = entry.getKey();

            blackSet.clear();
            whiteSet.clear();

            for (int i = 0, length = whiteList.size(); i < length; i++) {
                _whileList = whiteList.get(i);

                if (_whileList.getWhitelist() == null || _whileList.getWhitelist().isEmpty()) {
                    continue;
                }

                // The target set is picked before the organization check, but nothing is added
                // when the organization does not match.
                tmpSet = _whileList.isBlack() ? blackSet : whiteSet;
                if(_whileList.getBizOrgIds()!=null && !_whileList.getBizOrgIds().isEmpty() && !_whileList.getBizOrgIds().contains(orgId)){
                    continue;
                }
                tmpSet.addAll(_whileList.getWhitelist());
            }
            // When no list applies to this organization, its parameters are left untouched.
            if (blackSet.isEmpty() && whiteSet.isEmpty()) {
                continue;
            }
            final LogStats stats = new LogStats("budget-control-log : ");
            for (Map.Entry<String, List<IControlParam>> entryExt : bizAndExt.get(orgId).entrySet()) {
                final String key = entryExt.getKey();
                final List<IControlParam> params = entryExt.getValue();
                // When any black-list key applies, only groups whose key is in the black set stay
                // and all others are removed; white-list keys are then ignored for this
                // organization. For example, with black set {6601}, group 6601 stays and group
                // 6602 is removed.
                if (!blackSet.isEmpty()) {
                    if (!blackSet.contains(key)) {
                        stats.add("black list skip = " + key);
                        // removeAll matches by equals, so every occurrence of the group's
                        // parameters leaves the caller's list.
                        controlParams.removeAll(params);
                    }
                    continue;
                }
                // With only white-list keys, listed groups are removed from control. For example,
                // white set {6601@E01} removes group 6601@E01 but keeps group 6601.
                if (whiteSet.contains(key)) {
                    stats.add("white-list-skip = " + key);
                    controlParams.removeAll(params);
                }
            }
            log.info(stats.toString());
        }
    }

    /**
     * The data key joins the account id, a fixed name and the lower-cased entity number; for
     * example, entity EB_Bill ends in _eb_bill.
     */
    private static String getCacheKey(String entityNumber) {
        return new StringBuilder()
                .append(RequestContext.get().getAccountId())
                .append("_")
                .append("CONTROL_WHITE_LIST_CACHE1")
                .append("_")
                .append(entityNumber.toLowerCase())
                .toString()
                ;
    }

    private static String getCacheTimeKey(String entityNumber) {
        // The time key keeps the entity number's case and is used inside the shared timestamp map.
        return new StringBuilder()
                .append(RequestContext.get().getAccountId())
                .append("_")
                .append("CONTROL_WHITE_LIST_TIMESTAMP_CACHE1")
                .append("_")
                .append(entityNumber)
                .toString()
                ;
    }

    /**
     * 根据实体清除缓存数据
     *
     * @param entityNumber 业务数据实体编码
     */
    public synchronized static void clearCacheByWhiteList(String entityNumber) {
        // Wraps a single entity number for the set version; an empty number does nothing.
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        Set<String> entityNumbers = new HashSet<>();
        entityNumbers.add(entityNumber);
        clearCacheByWhiteList(entityNumbers);
    }

    /**
     * 根据实体清除缓存数据
     *
     * @param entityNumbers 业务数据实体编码
     */
    public synchronized static void clearCacheByWhiteList(Set<String> entityNumbers) {
        if (entityNumbers == null || entityNumbers.isEmpty()) {
            return;
        }

        // Each entity's shared list and timestamp are removed, then the map is written back. The
        // next queryCacheByWhiteList creates a new timestamp, so local copies stop matching and
        // the list reloads. synchronized serializes clears only within this JVM.
        Map<String, Map<String, String>> mapTimeCache = CacheServiceHelper.get("CONTROL_WHITE_LIST_TIMESTAMP_CACHE1", Map.class);
        if (mapTimeCache == null) {
            mapTimeCache = new HashMap<>();
        }
        for (String entityNumber : entityNumbers) {
            CacheServiceHelper.remove(getCacheKey(entityNumber));
            mapTimeCache.remove(getCacheTimeKey(entityNumber));
        }
        // 更新 Cache 时间戳
        CacheServiceHelper.put("CONTROL_WHITE_LIST_TIMESTAMP_CACHE1", mapTimeCache);
    }

    /**
     * 本地缓存：名单时间戳及名单列表，时间戳不一致时重新加载名单
     */
    private volatile static Map<String, String> mappingTimestampMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Local cache of at most 8 decoded lists, keyed by data key and dropped after 2 hours without
     * access. It is paired with mappingTimestampMap above, which records the shared timestamp each
     * entry was loaded under; an evicted list is reloaded from the shared cache.
     */
    private volatile static LoadingCache<String, List<BgWhiteList>> whiteListMap = CacheBuilder.newBuilder()
            .maximumSize(8)
            .expireAfterAccess(2, TimeUnit.HOURS)
            .build(new CacheLoader<String, List<BgWhiteList>>() {
                @Override
                public List<BgWhiteList> load(String entityNumber) {
                    return null;
                }
            });


    private static LoadingCache<String, List<BgWhiteList>> getWhiteListMap() {
        return whiteListMap;
    }

    /**
     * 是否是自由模式
     *
     * @param controlData
     */
    public static boolean isFreeType(BgControlData controlData) {
        // Returns the isfreetype flag of the model's default control rule, or false when no
        // default rule exists. controlData and its business model must be non-null.
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("isdefault", "=", true)); //根据默认查询
        builder.add(new QFilter("model", "=", controlData.getBizModel().getId()));
        DynamicObject defaultRule = BusinessDataServiceHelper.loadSingle("eb_bgcontrolrulemain", DEFAULTSET, builder.toArrays());
        if (defaultRule == null)
            return false;
        if(defaultRule.getBoolean("isfreetype")){
            return true;
        }
        return false;
    }
}
