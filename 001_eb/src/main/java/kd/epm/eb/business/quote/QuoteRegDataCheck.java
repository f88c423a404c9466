/*
 * Checks whether members, variables or dimensions are still referenced by data in registered
 * tables, and returns either the referenced ids or a message that describes the references. Each
 * registration is an Object[] whose slots give the resource type, entity number, table, main
 * table, custom class, field list, key field and check type. The common registry is merged with
 * either the EB or the MBG registry, chosen by the model. For each registration, SQL over its
 * table builds a map from referenced member id to the ids of the referencing rows, matching stored
 * values either by id or by number. The result path turns those maps into per-resource maps and
 * message text capped near 5000 characters.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;

import org.jetbrains.annotations.NotNull;

public class QuoteRegDataCheck extends AbstractQuoteCheck {

    /**
     * Returns a fresh instance on each call, so the control-record table list cached on the
     * instance is built anew for each object obtained here.
     */
    public static QuoteRegDataCheck get() {
        return new QuoteRegDataCheck();
    }

    /**
     * 检查/清除 成员 被引用的情况
     */
    @Override
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        // The finally block clears ModelCacheContext and logs stats even when the check throws.
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkDataQuote.");
        try {
            return _checkQuote(checkQuote, stats);
        } finally {
            ModelCacheContext.remove();
            stats.addInfo("end-checkDataQuote.");
            log.info(stats.toString());
        }
    }

    private Set<Long> _checkQuote(@NotNull CheckQuote checkQuote, LogStats stats) {
        // An empty member id set returns an empty result before any registry or model cache is
        // read.
        if (checkQuote.getMemberIds().isEmpty()) {
            return Collections.emptySet();
        }
        List<Object[]> checkParams = getCheckParams(checkQuote);
        if (checkParams.isEmpty()) {
            stats.addInfo("checkParams is null.");
            return Collections.emptySet();
        }
        // 初始化child
        getChildren(checkQuote);
        Set<Long> quoteIds = Sets.newLinkedHashSet();
        // The dimension is looked up once per call. It may be null, which matters only for MEMBER
        // checks, where _checkQuote throws.
        Map<Long, Dimension> dimensionMap = getModelCache(checkQuote.getModelId()).getDimensions();
        for (Object[] checkParam : checkParams) {
            Map<Long, Set<Long>> result = _checkQuote(checkQuote, dimensionMap.get(checkQuote.getDimensionId()), checkParam, stats);
            if (!result.isEmpty()) {
                // Only the member ids (the map keys) are kept and the referencing row ids are
                // dropped. Ids found by several registrations merge into one ordered set.
                quoteIds.addAll(result.keySet());
            }
        }
        return quoteIds;
    }

    /**
     * 获得注册的表信息
     **/
    private List<Object[]> getCheckParams(CheckQuote checkQuote) {
        IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
        // 获取的时候需要注意同时兼容预算与统一
        List<Object[]> checkParams = Lists.newLinkedList();
        // Common registrations come first, then the model-specific ones, so they are queried in
        // that order.
        List<Object[]> _checkParams = this.getRegister().get(checkQuote.getMemberType());
        if (_checkParams != null) {
            checkParams.addAll(_checkParams);
        }
        _checkParams = modelCache.getModelobj().isModelByEB() ? getRegEb().get(checkQuote.getMemberType())
                : getRegMbg().get(checkQuote.getMemberType());
        if (_checkParams != null) {
            checkParams.addAll(_checkParams);
        }
        return checkParams;
    }

    /**
     * Runs the check for one registration and returns referenced member id -> ids read from the
     * key field of the referencing rows. An empty map means either no reference or a registration
     * that does not apply.
     */
    private Map<Long, Set<Long>> _checkQuote(CheckQuote checkQuote, Dimension dimension, Object[] checkParam, LogStats stats) {
        Set<MemberQuoteResourceEnum> excludes = checkQuote.getExcludes();
        if (NewEbAppUtil.isNewEbModel(checkQuote.getModelId())) {
            // 新预算模型只排除业务模型的引用
            excludes = new HashSet<>(1);
            excludes.add(MemberQuoteResourceEnum.BusinessModel);
        }
        // checkParam[0] holds the resource enum, which is compared here against the exclusion set.
        if (excludes != null && excludes.contains(checkParam[0])) {
            return Collections.emptyMap();
        }
        String _entityNumber = (String) checkParam[1];
        String[] _tables = {(String) checkParam[2]};
        // Control records may live in several tables, so the single table in slot 2 is replaced by
        // the model's list.
        if (checkParam[0] == MemberQuoteResourceEnum.BGCONTROLRECORD) {
            _tables = getBgControlRecordTable(checkQuote);
        }
        if (StringUtils.isEmptyArray(_tables)) {
            return Collections.emptyMap();
        }
        String _field = (String) checkParam[5];
        String _pkField = (String) checkParam[6];
        int _checkType = (int) checkParam[7];
        // 如果主键为空则使用id字段
        if (StringUtils.isEmpty(_pkField)) {
            _pkField = "fid";
        }
        String _dimField = null;
        // A field entry such as "fmemberid,fdimid" gives the member column plus a dimension column
        // that is filtered by the dimension id. A third part is accepted and ignored, while four
        // or more parts throw.
        if (_field.indexOf(',') >= 0) {
            String[] _tmpStr = _field.split(",");
            if (_tmpStr.length >= 1) {
                _field = _tmpStr[0];
            }
            if (_tmpStr.length >= 2) {
                _dimField = _tmpStr[1];
            }
            if (_tmpStr.length > 3) {
                throw new KDBizException(ResManager.loadResFormat("维度成员检查注册的字段数据不正确，请检查(%1)",
                        "QuoteDataCheck_0", "epm-eb-business", _field));
            }
        }
        if (checkQuote.getMemberType() == MemberTypeEnum.MEMBER.getType()) {
            // 实体编码与维度的成员模型不一致时跳过
            if (dimension == null) {
                throw new KDBizException("error-dimensionId." + checkQuote.getDimensionId());
            }
            // An empty entity number lets the registration apply to every dimension.
            if (StringUtils.isNotEmpty(_entityNumber) && !_entityNumber.equals(dimension.getMemberModel())) {
                return Collections.emptyMap();
            }
        }
        Map<Long, Set<Long>> quoteIds = Maps.newLinkedHashMap();
        IModelCacheHelper modelCacheHelper = getModelCache(checkQuote.getModelId());
        // Results from all tables accumulate in one map, so a member referenced in several
        // control-record tables appears once.
        for (String _table : _tables) {
            if (!StringUtils.isEmpty(_table)) {
                // Check type 0 matches stored member ids directly and type 1 matches stored
                // numbers. Any other value adds nothing.
                if (_checkType == 0) {
                    // 直接SQL查询
                    SqlBuilder sql = new SqlBuilder();
                    if (checkParam[0] == MemberQuoteResourceEnum.BGCONTROLRECORD) {
                        // Only whether each member is used matters here, so distinct member ids are enough.
                        sql.append("select distinct ").append(_field)
                                .append(" from ").append(_table).append(" where ");
                        if (modelCacheHelper.getModelobj().isModelByEB()) {
                            // EB模型按模型id过滤
                            sql.append("fmodelid = ? and ", checkQuote.getModelId());
                        }
                    } else {
                        sql.append("select distinct ").append(_pkField).append(",").append(_field)
                                .append(" from ").append(_table).append(" where ");
                    }
                    if (StringUtils.isNotEmpty(_dimField)) {
                        sql.append(_dimField).append(" = ? and ", checkQuote.getDimensionId());
                    }
                    // The IN list of member ids ends the WHERE clause, so processResourceCondition
                    // can append its own " and ..." condition after it.
                    sql.appendIn(_field, checkQuote.getMemberIds().toArray());
                    processResourceCondition(checkQuote, checkParam, sql);

                    try (DataSet ds = queryQuote(sql)) {
                        if (ds != null) {
                            if (checkParam[0] == MemberQuoteResourceEnum.BGCONTROLRECORD) {
                                // 预算控制记录只收集成员id，不带资源id
                                for (Row row : ds) {
                                    // A null value marks a member found in control records, since
                                    // these rows carry no resource ids.
                                    quoteIds.put(row.getLong(0), null);
                                }
                            } else {
                                for (Row row : ds) {
                                    // Column 1 is the member field and column 0 the key field. For
                                    // example, rows (55, 1001) and (56, 1001) give 1001 -> {55,
                                    // 56}.
                                    Set<Long> resourceIds = quoteIds.computeIfAbsent(row.getLong(1), f -> Sets.newLinkedHashSet());
                                    resourceIds.add(row.getLong(0));
                                }
                            }
                        }
                    }
                } else if (_checkType == 1) {
                    // The number map is rebuilt for each table of this registration. A member type
                    // with no numbers skips the table.
                    Map<String, Long> memberMap = loadMemberMap(checkQuote, dimension);
                    if (memberMap.isEmpty()) {
                        stats.addInfo("load-member is null.");
                        continue;
                    }
                    SqlBuilder sql = new SqlBuilder();
                    sql.append("select distinct ").append(_pkField).append(",").append(_field)
                            .append(" from ").append(_table).append(" where ");
                    if (StringUtils.isNotEmpty(_dimField)) {
                        sql.append(_dimField).append(" = ? and ", checkQuote.getDimensionId());
                    }
                    sql.appendIn(_field, memberMap.keySet().toArray());
                    processResourceCondition(checkQuote, checkParam, sql);
                    try (DataSet ds = queryQuote(sql)) {
                        if (ds != null) {
                            for (Row row : ds) {
                                // The stored number is mapped back to its id. For example, member
                                // 1001 with number A01 and row (55, 'A01') gives 1001 -> {55}.
                                Set<Long> resourceIds = quoteIds.computeIfAbsent(memberMap.get(row.getString(1)), f -> Sets.newLinkedHashSet());
                                resourceIds.add(row.getLong(0));
                            }
                        }
                    }
                }
            }
        }
        return quoteIds;
    }

    private DataSet queryQuote(SqlBuilder sql) {
        return DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql);
    }

    /**
     * Filled on first use and then reused for later checks through the same object, whatever model
     * those checks name.
     */
    private String[] bgControlRecordTable = null;

    private String[] getBgControlRecordTable(CheckQuote checkQuote) {
        if (bgControlRecordTable == null) {
            IModelCacheHelper modelCacheHelper = getModelCache(checkQuote.getModelId());
            // EB models keep all control records in one table, which the query later filters by
            // fmodelid.
            if (modelCacheHelper.getModelobj().isModelByEB()) {
                bgControlRecordTable = new String[]{"t_eb_bgcontrolrecord"};
            } else {
                QFBuilder builder = new QFBuilder();
                builder.add("model", "=", checkQuote.getModelId());
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryControlDims",
                        "eb_bgmcontroldimension", "id,businessmodel", builder.toArrays(), null)) {
                    if (ds != null) {
                        List<String> tables = new ArrayList<>();
                        for (Row row : ds) {
                            // One candidate table for each control-dimension row of this model,
                            // derived from its business model. Only tables that
                            // SqlBatchUtils.hasTable reports as existing are kept.
                            String _bgControlRecordTable = BgControlUtils.getBgControlRecordTable(checkQuote.getModelId(),
                                    row.getLong("businessmodel"));
                            if (SqlBatchUtils.hasTable(_bgControlRecordTable)) {
                                tables.add(_bgControlRecordTable);
                            }
                        }
                        // 统计全模型各业务模型已存在的控制记录表
                        bgControlRecordTable = tables.toArray(new String[tables.size()]);
                    }
                }
            }
        }
        return bgControlRecordTable;
    }

    /**
     * The condition is appended after the IN clause and applies only when dimensions are checked
     * against DimView registrations.
     */
    private void processResourceCondition(CheckQuote checkQuote, Object[] checkParam, SqlBuilder sqlBuilder) {
        // 如果是维度成员 并且是 排斥的源是恢复视角时，只排斥自己创建的；
        if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType() &&
                MemberQuoteResourceEnum.DimView == checkParam[0]) {
            sqlBuilder.append(" and fsource = '0'");
        }
    }

    /**
     * Builds number -> id for the checked ids: members come from the dimension cache, variables
     * from eb_periodvariable and dimensions from epm_dimension. Any other member type gives an
     * empty map. If two ids share a number, only the later one is kept.
     */
    private Map<String, Long> loadMemberMap(CheckQuote checkQuote, Dimension dimension) {
        Map<String, Long> memberMap = Maps.newLinkedHashMap();
        if (checkQuote.getMemberType() == MemberTypeEnum.MEMBER.getType()) {
            List<Member> members = dimension.getMemberByIds(checkQuote.getMemberIds());
            for (Member member : members) {
                memberMap.put(member.getNumber(), member.getId());
            }
        } else if (checkQuote.getMemberType() == MemberTypeEnum.VARIABLE.getType()) {
            // 加载变量
            DynamicObjectCollection objects = loadMap("eb_periodvariable", "id, number", checkQuote.getMemberIds());
            for (DynamicObject obj : objects) {
                memberMap.put(obj.getString("number"), obj.getLong("id"));
            }
        } else if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType()) {
            DynamicObjectCollection objects = loadMap("epm_dimension", "id, name, number", checkQuote.getMemberIds());
            for (DynamicObject obj : objects) {
                memberMap.put(obj.getString("number"), obj.getLong("id"));
            }
        }
        return memberMap;
    }

    /**
     * 检查/清除 成员 的被占用情况
     */
    @Override
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        // Same cleanup as checkQuote. The result is PASS_RESULT when no registration finds a
        // reference.
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkQuoteResult.");
        try {
            return _checkQuoteResult(checkQuote, stats);
        } finally {
            ModelCacheContext.remove();
            stats.addInfo("end-checkQuoteResult.");
            log.info(stats.toString());
        }
    }

    private QuoteCheckResult _checkQuoteResult(@NotNull CheckQuote checkQuote, LogStats stats) {
        // Empty input or an empty registry passes at once, without any query.
        if (checkQuote.getMemberIds().isEmpty()) {
            return QuoteCheckResult.PASS_RESULT;
        }
        List<Object[]> checkParams = getCheckParams(checkQuote);
        if (checkParams.isEmpty()) {
            stats.addInfo("checkParams is null.");
            return QuoteCheckResult.PASS_RESULT;
        }
        // 初始化child
        this.getChildren(checkQuote);
        Map<Long, Dimension> dimensionMap = getModelCache(checkQuote.getModelId()).getDimensions();
        StringBuilder str = new StringBuilder();
        for (Object[] checkParam : checkParams) {
            Map<Long, Set<Long>> _memberMap = _checkQuote(checkQuote, dimensionMap.get(checkQuote.getDimensionId()), checkParam, stats);
            if (_memberMap.isEmpty()) {
                continue;
            }
            // 获取对应的资源对象
            Map<Long, Map<Integer, Set<Long>>> _resourceMap = getResourceMap(checkQuote, checkParam, _memberMap);
            if (_resourceMap.isEmpty()) {
                continue;
            }
            // buildMsgInfo receives the referenced member ids as an identity map, in which each id
            // maps to itself.
            Map<Long, Long> memberIds = Maps.newHashMapWithExpectedSize(_memberMap.size());
            for (Long _memberId : _memberMap.keySet()) {
                memberIds.put(_memberId, _memberId);
            }
            //拼接提示
            this.buildMsgInfo(checkQuote, str, checkQuote.getMemberType(), memberIds, _resourceMap);
            // 提示内容太长了；
            if (str.length() > 5000) {
                // 截取后再说；
                str.setLength(5000);
                // Once the text passes 5000 characters it is cut to exactly 5000, marked with an
                // ellipsis, and the remaining registrations are not checked.
                str.append("......");
                break;
            }
        }
        QuoteCheckResult result;
        if (str.length() == 0) {
            // 如果进到可删除中，则代码可以删除
            result = QuoteCheckResult.PASS_RESULT;
        } else {
            // 存在引用，返回提示信息
            result = new QuoteCheckResult(true, str.toString());
        }
        return result;
    }

    /**
     * Converts member id -> referencing row ids into member id -> (resource type -> ids) by one of
     * three routes. These are the main table named in slot 3, the custom class in slot 4, or, when
     * both are empty, a default that files each member's ids under the registration's resource
     * type.
     */
    private Map<Long, Map<Integer, Set<Long>>> getResourceMap(CheckQuote checkQuote, Object[] checkParam, Map<Long, Set<Long>> memberMap) {

        MemberQuoteResourceEnum _resourceType = (MemberQuoteResourceEnum) checkParam[0];
        String _mainTable = (String) checkParam[3];
        String _cusClass = (String) checkParam[4];
        Map<Long, Map<Integer, Set<Long>>> resourceMap = Maps.newLinkedHashMap();
        if (StringUtils.isNotEmpty(_mainTable)) {
            Set<Long> resourceIds = Sets.newLinkedHashSet();
            for (Set<Long> _resIds : memberMap.values()) {
                resourceIds.addAll(_resIds);
            }
            SqlBuilder sql = new SqlBuilder();
            // The referencing row ids of all members are merged into one set and looked up through
            // the main table's fentryid column.
            sql.append("select fid, fentryid from ").append(_mainTable).append(" where ")
                    .appendIn("fentryid", resourceIds.toArray());
            // 查询主表id信息，有可能有不需要获取的信息；
            try (DataSet ds = DB.queryDataSet("queryResource", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {

                    }
                }
            }
        } else {
            // 走自定义的构造类
            if (StringUtils.isNotEmpty(_cusClass)) {
                try {
                    // The class is loaded by name and built with its no-argument constructor. Any
                    // failure is logged and rethrown as a KDBizException carrying the cause's
                    // message. On success, that class's map is returned directly.
                    ICustomQuoteCheck cutCheckFace = (ICustomQuoteCheck) Class.forName(_cusClass).newInstance();
                    return cutCheckFace.getResourceMap(checkQuote, memberMap);
                } catch (Exception ex) {
                    log.error("cusQuoteCheck-init-error:" + _cusClass);
                    log.error(ex);
                    throw new KDBizException(ex.getMessage());
                }
            }
            // For example, 1001 -> {55, 56} becomes 1001 -> {type: {55, 56}}. For control records
            // the set is null.
            for (Map.Entry<Long, Set<Long>> entry : memberMap.entrySet()) {
                Map<Integer, Set<Long>> resource = new HashMap<>();
                resource.put(_resourceType.getType(), entry.getValue());
                resourceMap.put(entry.getKey(), resource);
            }
        }
        return resourceMap;
    }
}
