/*
 * Base for the budget control implementations: it holds the IControlParameter and a LogStats
 * collector, and both are created lazily when absent. It provides the shared steps those
 * subclasses run. These are reading the per-organisation manager flags, checking upstream entries,
 * locking, and finding the upstream bills that already hold budget control records.
 * getSourceBillsV2 tries three lookups in order and stops at the first that finds such records: a
 * LinkID relation lookup, a reflective related-bill search repeated level by level, and BOTP
 * link-up trees. Record matching goes through queryControlRecord against the model's control
 * record table.
 */
package kd.epm.eb.control.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.common.utils.lock.Lock;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlRelationUtils;

public abstract class AbstractControlImpl {

	private static final Log log = LogFactory.getLog(AbstractControlImpl.class);

	private static final DBRoute db_ai = DBRoute.of("ai");

	/**
	 * Replaced by a fresh ControlParameter on first access if the constructor received null.
	 */
	private IControlParameter parameter = null;

	protected IControlParameter getParameter() {
		if (parameter == null)
			parameter = new ControlParameter();
		return parameter;
	}

	/**
	 * Created on first access with a fixed prefix; subclasses add their progress notes to it.
	 */
	private LogStats stats = null;

	public LogStats getStats() {
		if (stats == null)
			stats = new LogStats("budget-control-log : ");
		return stats;
	}

	public AbstractControlImpl(IControlParameter parameter) {
		this.parameter = parameter;
	}

	/**
	 * 检查管控参数
	 */
	protected void checkParameter() {
		if (getParameter() == null)
			ControlException.errorControlParameter();
	}

    /**
     * 获取父节点
     * @return Set<Long> 父组织
     */
    protected Set<Long> getParentOrgIds(BgControlData controlData) {
    	return controlData != null ? controlData.getParentIds() : null;
    }

    /**
     * 查询管控参数
     * @param bizOrgUnit 组织
     * @return [0]管控启用？[1]提示管控？[2]显示超标信息？
     */
	protected boolean[] getManagerParam(BizOrgUnit bizOrgUnit) {
		// Returns the flag array for this entity and the given organisation; the helpers below
		// read single flags from it by position.
		return BgContParamUtils.getManagerParam(getParameter().getEntityNumber(), bizOrgUnit.getOrgId());
	}
	
	/**
	 * 是否启用管控
	 */
	protected boolean isControl(boolean[] param) {
		return BgContParamUtils.isControl(param);
	}
	
	/**
	 * 管控时显示的提示信息
	 * true:不允许超标使用
	 * false:允许超标使用，提示超标信息
	 */
	protected boolean isShowCheckMemPermission(boolean[] param) {
		return BgContParamUtils.isShowCheckMemPermission(param);
	}

	/**
	 * 不管控时显示的提示信息
	 * true:显示超标信息
	 * false:忽略超标信息
	 */
	protected boolean isShowBeyondMessage(boolean[] param) {
		return BgContParamUtils.isShowBeyondMessage(param);
	}
		
	/**
	 * 获取所有当前单据的上游单据
	 */
	public Map<String, HashSet<Long>> getSourceBillsV2(BgControlData bgControlData, IControlParameter parameter, LogStats stats) {
        Map<String, HashSet<Long>> param = new LinkedHashMap<>();
        Map<String, HashSet<Long>> lkmap = null;
        if (parameter.getBizObj() != null) {
        	String entityNumber = parameter.getEntityNumber();
        	Long bizId = IDUtils.toLong(parameter.getBizId());
        	// Double-brace initialisation builds a one-element anonymous HashSet holding the
        	// current bill ID.
        	param.put(entityNumber, new HashSet<Long>(){{add(bizId);}});
        	try {
        		lkmap = getRelationSource(parameter);
        		stats.add("lk get upstreamId");
			} catch (Exception e) {
				stats.add("lk get exception");
			}
        	if (lkmap != null && !lkmap.isEmpty()) {
				// Only the first entity's IDs are checked, but when they match, the whole relation
				// map is returned.
				Set<Long> value = lkmap.entrySet().iterator().next().getValue();
				Set<String> idStrs = value.stream().map(v -> String.valueOf(v)).collect(Collectors.toSet());
				Set<String> _ctrlIds = queryControlRecord(bgControlData, idStrs);
				if (_ctrlIds != null && !_ctrlIds.isEmpty()) {
					stats.add("lk get upstreamId record");
					return lkmap;
				} else {
					// 合并未收集的上游单据
					computeIfAbsent(param, lkmap);
				}
        	}
		} else {
			// Without a business object, both the ID and the entity number are needed to seed the
			// search.
			if (parameter.getBizId() == null || parameter.getEntityNumber() == null)
				return new HashMap<>();
            param.put(parameter.getEntityNumber(), new HashSet<Long>() {{add(IDUtils.toLong(parameter.getBizId()));}});
		}
        // LinkID拿不到数据 查找关联关系
        try {
            // A copy, so clearing the per-round map below does not empty the collected seed map.
            Map<String, HashSet<Long>> relateParam = new HashMap<>(param);
            // Each pass asks for the bills related to the previous pass's bills; the loop ends
            // when a pass yields nothing new.
            while (relateParam.entrySet().iterator().hasNext()) {
                Map<String, HashSet<Long>> sourceRelated = getSourceRelated(relateParam);
                relateParam.clear();
                if (!sourceRelated.isEmpty()) {
                    Iterator<Map.Entry<String, HashSet<Long>>> iterator = sourceRelated.entrySet().iterator();
                    // 匹配管控记录
                    Set<String> idStrs = new HashSet<>(16);
                    while (iterator.hasNext()) {
                        Set<String> value = iterator.next().getValue().stream().map(hs -> String.valueOf(hs)).collect(Collectors.toSet());
                        idStrs.addAll(value);
                    }
                    // 找到对应记录或者到头 都结束查询上游关联
                    Set<String> _ctrlIds = queryControlRecord(bgControlData, idStrs);
                    if (_ctrlIds != null && !_ctrlIds.isEmpty()) {
                        stats.add("relation get upstream");
                        return sourceRelated;
                    }
                    // 查找上游关联的结果 剔除已添加
                    sourceRelated.forEach((k, v) -> { if (!param.containsKey(k)) relateParam.put(k, v); });
                    computeIfAbsent(param, sourceRelated);
                }
            }
        } catch (Exception e) {
            log.error("search-upstrem-relation-error", e);
        }
        Iterator<Map.Entry<String, HashSet<Long>>> paramIterator = param.entrySet().iterator();
        Boolean hasRecord = Boolean.FALSE;
        Map<String, HashSet<Long>> sourceIdMap = new HashMap<>();
        // Entities are tried in seed order; the BOTP search stops at the first entity whose trees
        // lead to bills with records.
        while (paramIterator.hasNext() && !hasRecord) {
            Map.Entry<String, HashSet<Long>> next = paramIterator.next();
            List<BFRowLinkUpNode> nodes = loadLinkUpNodes(next);
            if (nodes != null && !nodes.isEmpty()) {
                stats.add("botp get upstreamId record");
                //收集所有的上游单据
                Map<Integer, Map<String, Set<Long>>> sourceIds = Maps.newLinkedHashMap();
                for (BFRowLinkUpNode node : nodes) {
                    buildSourceIds(sourceIds, next.getValue(), node, 0);
                }
                // 从上游开始寻找 找到记录退出
                sourceIdMap = getSourceIds(sourceIds, bgControlData);
                hasRecord = sourceIdMap != null && !sourceIdMap.isEmpty();
            }
        }
        return sourceIdMap;
    }

    protected List<BFRowLinkUpNode> loadLinkUpNodes(Map.Entry<String, HashSet<Long>> next) {
        return BFTrackerServiceHelper
                .loadLinkUpNodes(next.getKey(), "", next.getValue().toArray(new Long[0]));
    }

    protected Map<String, HashSet<Long>> getRelationSource(IControlParameter parameter) {
        return BgControlRelationUtils.get().getSource(parameter.getBizObj());
    }

    /**
     * Walks a link-up tree depth first, grouping bill IDs by depth and then by entity number; the
     * nodes passed in are depth 0 and their source nodes depth 1. A node for one of the current
     * bills is not recorded, but its sources are still visited. Nodes whose table has no
     * TableDefine leave their depth entry without an ID.
     */
    private void buildSourceIds(Map<Integer, Map<String, Set<Long>>> sourceIds, Set<Long> currBillIds, BFRowLinkUpNode node, int level) {
        if (sourceIds == null || currBillIds == null || node == null)
            return;
        //当前单据过滤掉
        if (!currBillIds.contains(node.getRowId().getBillId())) {

            Map<String, Set<Long>> sourceIdMap = sourceIds.computeIfAbsent(level, f -> Maps.newLinkedHashMap());

            TableDefine tableDefine = EntityMetadataCache.loadTableDefine(node.getRowId().getTableId());
            if (tableDefine != null) {
                Set<Long> ids = sourceIdMap.computeIfAbsent(tableDefine.getEntityNumber(), f -> Sets.newHashSet());
                ids.add(node.getRowId().getBillId());
            }
        }

        if (node.getSNodes() != null) {
            for (Map.Entry<BFRowId, BFRowLinkUpNode> entry : node.getSNodes().entrySet()) {
                buildSourceIds(sourceIds, currBillIds, entry.getValue(), level + 1);
            }
        }
    }

	/**
     * 获取管控的追溯上游单据，
	 * @return <Entry<entityNumber, List<BillIds>>>
     */
    private Map<String, HashSet<Long>> getSourceIds(Map<Integer, Map<String, Set<Long>>> sourceIds, BgControlData bgControlData) {
		// A single query checks every collected ID; the depth map is then scanned from depth 1
		// upward, and the first depth holding any recorded bill is returned. Example: depth 1
		// {A:[5]}, depth 2 {B:[9]}, records only for 9, so depth 1 adds nothing and {B:[9]} is
		// returned.
		if (sourceIds == null || sourceIds.isEmpty() || bgControlData == null)
			return  null;

		//获取所有的单据ID
		Set<String> tmpIds = Sets.newLinkedHashSet();
		for (Map<String, Set<Long>> bizBill : sourceIds.values())
			for (Set<Long> billIds : bizBill.values())
				for (Long billId : billIds)
					tmpIds.add(billId.toString());
		//查询ID是否存在管控数据
		Set<String> hasRecord = queryControlRecord(bgControlData, tmpIds);

		//按顺序从源头向下游拿
		Map<String, HashSet<Long>> _sourceIds = Maps.newLinkedHashMap();
		if (!hasRecord.isEmpty()) {
			for (int level = 1; level <= sourceIds.size(); level++) {
				Map<String, Set<Long>> tmpMap = sourceIds.get(level);
				if (tmpMap != null) {
					for (Map.Entry<String, Set<Long>> bills : tmpMap.entrySet()) {
						for (Long billId : bills.getValue()) {
							if (hasRecord.contains(billId.toString())) {
								HashSet<Long> _sourceId = _sourceIds.computeIfAbsent(bills.getKey(), f-> new HashSet<>());
								_sourceId.add(billId);
							}
						}
					}
					//找到第一级就退出
					if (!_sourceIds.isEmpty())
						return _sourceIds;
				}
			}
		}

		return _sourceIds;
	}


	/**
	 * 查询指定的bizId是否存在管控记录数据
	 */
	private Set<String> queryControlRecord(BgControlData bgControlData, Set<String> bizBillIds) {
		if (bgControlData == null)
			return null;
		if (bizBillIds == null || bizBillIds.isEmpty())
			return null;
		SqlBuilder sql = new SqlBuilder();
		sql.append("select distinct fbizid from ");
		// The table name comes from the budget model on the control data, so that model must
		// already be set.
		sql.append(bgControlData.getBizModel().getBgControlRecordTable());
		sql.append(" where ");
		sql.appendIn("fbizid", bizBillIds.toArray());

		Set<String> hasRecord = Sets.newHashSetWithExpectedSize(bizBillIds.size());

		try (DataSet ds = DB.queryDataSet("querySourceIds", BgBaseConstant.epm,
				sql)){
			if (ds != null)
				for (Row row : ds)
					hasRecord.add(row.getString("fbizid"));
		}

		return hasRecord;

	}

    /**
     * 检查上游生单的数据是否存在接口调用的错误
     */
    public void checkSource() {
        if (getParameter() != null && getParameter().getBizObj() != null) {
            if (getParameter().getDataManager().getSourceBizUnit() != null && !getParameter().getDataManager().getSourceBizUnit().isEmpty())
                return;
			switch (getParameter().getEntityNumber()) {
                //支付数据检查
                case "er_dailyreimbursebill":
                // Each array is an entry name followed by the source keys that may satisfy it.
                case "er_publicreimbursebill" : checkBillEntry(new String[]{"writeoffapply"}, new String[]{"writeoffmoney"}); break;
                //报销单据和支付申请单款余额
                case "er_tripreimbursebill"   : checkBillEntry(new String[]{"clearloanentry"});break;
                default :;
            }
        }
    }

	/**
	 * 检查申请的上游单据
	 * @param entries	(实体标识number,需要检查的字段1,需要验证的字段2 ...)
	 */
	private void checkBillEntry(String[]... entries) {
		if (entries == null || entries.length == 0)
			return;
		for (String[] entry : entries) {
			Object obj = getParameter().getBizObj().get(entry[0]);
			if (obj instanceof DynamicObjectCollection
					&& !((DynamicObjectCollection) obj).isEmpty()
					&& getParameter().getDataManager().getSourceBizUnit() != null) {
				HashSet<Long> sourceIds = null;

				for (int i = 1; i < entry.length; i++) {
					if (sourceIds == null || sourceIds.isEmpty())
						sourceIds = getParameter().getDataManager().getSourceBizUnit().get(entry[i]);
				}
				if (sourceIds == null || sourceIds.isEmpty())	//存在申请
					ControlException.errorErLoanBill();
			}
		}
	}

    /**
     * 加锁
	 * @param handler
     */
    protected void lock(LockHandler handler) {
        if (handler == null)
            return;
        // The handler is flagged before locking; a null handler means no lock is taken.
        handler.setNeedLock(true);
        Lock.doLock(handler);
    }

    /**
     * 通过反射调用 kd.bos.ext.fi.bill.RelatedBillHelper 来获取相关单据信息
     * @param billMap
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    @SuppressWarnings("unchecked")
	protected Map<String, HashSet<Long>> getSourceRelated(Map<String, HashSet<Long>> billMap) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Loaded by name at run time, so a missing class surfaces as ClassNotFoundException to the
        // caller. The static relatedBill(Map) is invoked with a null receiver.
        String classPath = "kd.bos.ext.fi.bill.RelatedBillHelper";
        Class<?> clazz = Class.forName(classPath);
        Method method = clazz.getMethod("relatedBill", new Class[]{Map.class});
        return (Map<String, HashSet<Long>>) method.invoke(null, new Object[]{billMap});
    }

    /**
     * 将 source 中 key 在 target 不存在的数据放入 target
     *
     * @param target 被收集的数据
     * @param source 来源数据
     */
    private void computeIfAbsent(Map<String, HashSet<Long>> target, Map<String, HashSet<Long>> source) {
        Iterator<Map.Entry<String, HashSet<Long>>> iterator = source.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, HashSet<Long>> next = iterator.next();
            if (!target.containsKey(next.getKey()))
                target.put(next.getKey(), next.getValue());
        }
    }
}
