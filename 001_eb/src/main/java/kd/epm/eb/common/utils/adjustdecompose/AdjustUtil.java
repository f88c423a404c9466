package kd.epm.eb.common.utils.adjustdecompose;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.AdjustDecomposeUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.enums.AadType;
import kd.epm.eb.common.enums.StateEnum;

/**
 * Helpers of the adjust-and-decompose records (eb_decomposeadjust with its log rows
 * eb_decomposeadjustsub). A record is keyed by its dimension combination (dimension number to member
 * number): the combination's canonical JSON (keys in order), its md5 and the map's hash code.
 */
public final class AdjustUtil {

    /** The most decimal places an amount may have once converted to base units (yuan). */
    public static final int DECIMAL_LEN = 6;

    private static final String ADJUST = "eb_decomposeadjust";
    private static final String SUB = "eb_decomposeadjustsub";
    private static final String TASK = "eb_decompose_task";
    private static final String LOCK_PREFIX = "EB_ADJUST_DECOMPOSE_";

    private AdjustUtil() {
    }

    /** The map ordered by key, so equal combinations give equal JSON and equal joined values. */
    public static <V> Map<String, V> mapSort(Map<String, V> map) {
        // A null map gives an empty one. Keys compare as Strings (uppercase before lowercase, "B"
        // < "a"), and a null key makes TreeMap throw.
        Map<String, V> sorted = new LinkedHashMap<>(map == null ? 0 : map.size());
        if (map != null) {
            sorted.putAll(new TreeMap<>(map));
        }
        return sorted;
    }

    /** The canonical JSON of a combination: its keys in order. */
    public static String toJsonString(Map<String, ?> map) {
        // The JSON keeps the sorted order, so {b=2, a=1} and {a=1, b=2} both give
        // {"a":"1","b":"2"} when the values are the strings "1" and "2".
        return JSON.toJSONString(mapSort(map));
    }

    /** The combination a JSON object holds, keys in order. */
    public static Map<String, String> parseMap(String json) {
        Map<String, String> map = new LinkedHashMap<>(16);
        if (json == null || json.trim().isEmpty()) {
            return map;
        }
        // Values become text through toString, so a number 1 and a string "1" compare equal
        // afterwards.
        JSONObject object = JSON.parseObject(json);
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            map.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        return mapSort(map);
    }

    /** Whether two JSON texts hold the same combination, whatever their key order or spacing. */
    public static boolean isEqualJsonStr(String json1, String json2) {
        if (json1 == null || json2 == null) {
            // Two nulls are equal. Null and any text are not.
            return json1 == json2;
        }
        return parseMap(json1).equals(parseMap(json2));
    }

    /** The md5 of the text as lower-case hex. */
    public static String md5(String text) {
        try {
            // Hashing UTF-8 bytes keeps the digest independent of the platform charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two hex digits per byte, high nibble first, zero padded, so the 16 digest bytes
                // give 32 characters.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The combination without the user defined dimensions that hold their "none" member, in the
     * order given.
     */
    public static Map<String, String> removeUserdefinedNoneDimens(Map<String, String> dimensions,
            IModelCacheHelper modelCacheHelper, Long datasetId) {
        // Keeps the given order. Sort first when the result serves as a record key.
        Map<String, String> result = new LinkedHashMap<>(dimensions.size());
        for (Map.Entry<String, String> entry : dimensions.entrySet()) {
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            // System dimensions are kept even on their none member. A dimension unknown to the
            // cache is kept.
            if (dimension != null && !dimension.isSysDimension()
                    && Objects.equals(dimension.getNoneNumber(), entry.getValue())) {
                continue;
            }
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /** The filters that find the model's record of the combination. */
    public static QFilter[] getFilters(Long modelId, Map<String, String> dimensions) {
        // Map.hashCode is the sum of entry hashes, so it does not depend on key order, while the
        // md5 of the canonical JSON confirms the match. The map must be normalised exactly as when
        // the record was stored.
        return new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("hashcode", "=", dimensions.hashCode()),
                new QFilter("md5", "=", md5(toJsonString(dimensions)))};
    }

    /** Records in the given state; a record that was never disabled is in use. */
    public static QFilter getStateFilter(StateEnum state) {
        if (state == StateEnum.USING) {
            // USING means every state other than disabled.
            return new QFilter("state", "!=", StateEnum.DISABLE.getNumber());
        }
        return new QFilter("state", "=", state.getNumber());
    }

    /** Records whose hash code is one of the (normalised) selected combinations'. */
    public static QFilter getHashcodesFilter(List<Map<String, String>> selectedDimensions,
            IModelCacheHelper modelCacheHelper, Long datasetId) {
        // Equal hash codes do not prove equal combinations. Combine with the JSON filter when an
        // exact match matters.
        Set<Integer> hashcodes = normalise(selectedDimensions, modelCacheHelper, datasetId).stream()
                .map(Map::hashCode).collect(Collectors.toSet());
        return new QFilter("hashcode", "in", hashcodes);
    }

    /** Records whose dimension JSON is one of the (normalised) selected combinations'. */
    public static QFilter getDimensJsonsFilter(List<Map<String, String>> selectedDimensions,
            IModelCacheHelper modelCacheHelper, Long datasetId) {
        Set<String> jsons = normalise(selectedDimensions, modelCacheHelper, datasetId).stream()
                .map(AdjustUtil::toJsonString).collect(Collectors.toSet());
        return new QFilter("dimensionjson", "in", jsons);
    }

    private static List<Map<String, String>> normalise(List<Map<String, String>> selectedDimensions,
            IModelCacheHelper modelCacheHelper, Long datasetId) {
        List<Map<String, String>> result = new ArrayList<>(selectedDimensions == null ? 0 : selectedDimensions.size());
        if (selectedDimensions != null) {
            for (Map<String, String> dimensions : selectedDimensions) {
                // Sorted before the none dimensions are removed, so the result keeps key order and
                // matches the stored JSON.
                result.add(removeUserdefinedNoneDimens(mapSort(dimensions), modelCacheHelper, datasetId));
            }
        }
        return result;
    }

    /** The hash codes of the records of the data set that hold log rows of the given type. */
    public static List<Integer> loadHashcodeList(Long modelId, Long bizModelId, Long datasetId, AadType type) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (bizModelId != null) {
            filter.and(new QFilter("bizmodel", "=", bizModelId));
        }
        if (datasetId != null) {
            filter.and(new QFilter("dataset", "=", datasetId));
        }
        // A filter on a log row field joins the records to their rows. A record with several
        // matching rows yields its hash code more than once, hence distinct below.
        filter.and(new QFilter(SUB + ".type", "=", type.getNumber()));
        DynamicObjectCollection rows = QueryServiceHelper.query(ADJUST, "hashcode", filter.toArray());
        return rows.stream().map(row -> row.getInt("hashcode")).distinct().collect(Collectors.toList());
    }

    /** Whether the model holds a record of the combination with log rows of the given type. */
    public static boolean isExist(Long modelId, IModelCacheHelper modelCacheHelper, Map<String, String> dimensions,
            AadType type) {
        // The data set comes from the combination, and the combination is then normalised the way
        // stored records are.
        Long datasetId = AdjustDecomposeUtil.loadDatasetIdByDimensions(modelCacheHelper, dimensions);
        Map<String, String> normalised = removeUserdefinedNoneDimens(mapSort(dimensions), modelCacheHelper, datasetId);
        List<QFilter> filters = new ArrayList<>(Arrays.asList(getFilters(modelId, normalised)));
        filters.add(new QFilter(SUB + ".type", "=", type.getNumber()));
        return QueryServiceHelper.exists(ADJUST, filters.toArray(new QFilter[0]));
    }

    /**
     * Whether the model holds an adjustment (a non-zero adjust log row) of a combination above the
     * given one: each dimension's member the same or an ancestor of the given member, and at least
     * one a strict ancestor (or the combination itself too, when includeSelf).
     */
    public static boolean checkParentRecord(Map<String, String> dimensions, IModelCacheHelper modelCacheHelper,
            Long modelId, boolean includeSelf) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter(SUB + ".type", "=", AadType.ADJUST.getNumber()));
        // Log rows whose adjustment is 0 do not count.
        filter.and(new QFilter(SUB + ".adjusttrial", "!=", 0));
        DynamicObjectCollection rows = QueryServiceHelper.query(ADJUST, "id,dimensionjson", filter.toArray());
        Map<String, String> own = new HashMap<>(dimensions);
        // Every adjusted record of the model is parsed and compared in memory.
        for (DynamicObject row : rows) {
            Map<String, String> other = parseMap(row.getString("dimensionjson"));
            if (isAbove(other, own, modelCacheHelper, includeSelf)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAbove(Map<String, String> upper, Map<String, String> dimensions,
            IModelCacheHelper modelCacheHelper, boolean includeSelf) {
        boolean strict = false;
        for (Map.Entry<String, String> entry : dimensions.entrySet()) {
            String upperNumber = upper.get(entry.getKey());
            // A dimension missing from the other combination, or on the same member, neither rules
            // it out nor makes it strictly above. Example: given {Entity: E11, Account: A1}, with
            // E1 the parent of E11, {Entity: E1, Account: A1} is above.
            if (upperNumber == null || upperNumber.equals(entry.getValue())) {
                continue;
            }
            // Any differing member that is not an ancestor rules the combination out, e.g. a
            // sibling or a descendant.
            if (!isAncestor(modelCacheHelper, entry.getKey(), upperNumber, entry.getValue())) {
                return false;
            }
            strict = true;
        }
        // When every dimension is equal or missing, the combination counts as above only with
        // includeSelf. Dimensions only the other combination has are ignored.
        return strict || includeSelf;
    }

    private static boolean isAncestor(IModelCacheHelper modelCacheHelper, String dimNumber, String ancestor,
            String memberNumber) {
        Member member = modelCacheHelper.getMember(dimNumber, memberNumber);
        // Walks from the member's parent up to the root. The member itself never counts, and a
        // member unknown to the cache has no ancestors.
        for (Member parent = member == null ? null : member.getParent(); parent != null; parent = parent.getParent()) {
            if (ancestor.equals(parent.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the combination is in a decompose task that waits or runs. */
    public static boolean checkDecomposeStatus(Map<String, String> dimensions, Long modelId, Long datasetId) {
        QFilter filter = new QFilter("scheme.model", "=", modelId);
        // Tasks in any other state do not count.
        filter.and(new QFilter("status", "in", Arrays.asList(TaskStatus.WAIT.getValue(), TaskStatus.START.getValue())));
        DynamicObjectCollection tasks = QueryServiceHelper.query(TASK, "id,srcdimensionjson", filter.toArray());
        String json = toJsonString(dimensions);
        for (DynamicObject task : tasks) {
            // Compared as parsed maps, so the key order and spacing of the stored JSON do not
            // matter.
            if (isEqualJsonStr(task.getString("srcdimensionjson"), json)) {
                return true;
            }
        }
        return false;
    }

    /** The lock key of a combination of the model: its canonical JSON's md5, upper case. */
    public static String loadUpperDimenMd5LockKey(Long modelId, Map<String, String> dimensions) {
        // Prefix, model id, then 32 upper-case hex characters. The same combination in any key
        // order gives the same key.
        return LOCK_PREFIX + modelId + "_" + md5(toJsonString(dimensions)).toUpperCase();
    }

    /**
     * Once a decompose scheme is done, its log rows that were taken into its tasks are finished.
     */
    public static void updateRecordStatus(Long schemeId) {
        Set<Long> taskIds = QueryServiceHelper.query(TASK, "id", new QFilter[]{new QFilter("scheme", "=", schemeId)})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        // A scheme with no tasks changes nothing.
        if (taskIds.isEmpty()) {
            return;
        }
        DynamicObject[] adjusts = BusinessDataServiceHelper.load(ADJUST,
                "id," + SUB + ".status," + SUB + ".decomposetask",
                new QFilter[]{new QFilter(SUB + ".decomposetask", "in", taskIds)});
        for (DynamicObject adjust : adjusts) {
            for (DynamicObject sub : adjust.getDynamicObjectCollection(SUB)) {
                Object task = sub.get("decomposetask");
                // The task field may come back as the referenced object or as its id.
                long taskId = task instanceof DynamicObject ? ((DynamicObject) task).getLong("id") : sub.getLong("decomposetask");
                // A record may also hold rows of other tasks, and only rows of this scheme's tasks
                // are marked.
                if (taskIds.contains(taskId)) {
                    sub.set("status", AdjustDeomposeStatus.FINISHED.getNumber());
                }
            }
        }
        if (adjusts.length > 0) {
            SaveServiceHelper.save(adjusts);
        }
    }

    /** Whether the text is an amount that has at most DECIMAL_LEN decimals once in base units. */
    public static boolean isNumber(String text, String unit, boolean needRecalc) {
        // Example: "1,234.5678" with unit 3 and recalc becomes 1234567.8, one place, so it is
        // accepted.
        return toBaseAmount(text, unit, needRecalc) != null && checkDecimalLen(text, unit, needRecalc) <= DECIMAL_LEN;
    }

    /** The decimal places of the amount once in base units; -1 when the text is no amount. */
    public static int checkDecimalLen(String text, String unit, boolean needRecalc) {
        BigDecimal amount = toBaseAmount(text, unit, needRecalc);
        if (amount == null) {
            return -1;
        }
        // stripTrailingZeros makes 1.500 count as 1 place. A negative scale, e.g. 1E+3, counts as
        // 0.
        return Math.max(amount.stripTrailingZeros().scale(), 0);
    }

    private static BigDecimal toBaseAmount(String text, String unit, boolean needRecalc) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // Only thousand separators are removed. Any other non-numeric text is no amount.
            BigDecimal amount = new BigDecimal(text.trim().replace(",", ""));
            if (needRecalc && unit != null && !unit.isEmpty()) {
                // unit is a power of ten, so "4" turns 1.5 into 15000. A unit that is not an
                // integer throws NumberFormatException and gives null.
                amount = amount.scaleByPowerOfTen(Integer.parseInt(unit));
            }
            return amount;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Shows the chosen unit (a power of ten: 0, 3, 4, 6, 8) as the caption of the unit button. */
    public static void refreshBtnUnitStyle(int unit, IFormView view, String btnKey) {
        Map<String, Object> metadata = new HashMap<>(2);
        metadata.put("text", new LocaleString(getUnitName(unit)));
        view.updateControlMetadata(btnKey, metadata);
    }

    private static String getUnitName(int unit) {
        switch (unit) {
            case 3:
                return ResManager.loadKDString("千元", "AdjustUtil_1", "epm-eb-common");
            case 4:
                return ResManager.loadKDString("万元", "AdjustUtil_2", "epm-eb-common");
            case 6:
                return ResManager.loadKDString("百万", "AdjustUtil_3", "epm-eb-common");
            case 8:
                return ResManager.loadKDString("亿元", "AdjustUtil_4", "epm-eb-common");
            default:
                // Any unit other than 3, 4, 6 or 8 shows as yuan.
                return ResManager.loadKDString("元", "AdjustUtil_0", "epm-eb-common");
        }
    }
}
