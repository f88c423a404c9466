/*
 * Facade over member-reference data, which is kept in a header table (model, dimension, member,
 * type, status) and an entry table that links each header fid through fquoteid to source IDs,
 * source type and range. save and delete forward to their own helpers. checkQuote unions the IDs
 * found by four checkers, and checkQuoteResult folds their results together with merge in a fixed
 * order. The query methods build SQL with SqlBuilder, run it on the epm route, and fold the rows
 * into insertion-ordered nested maps. clearQuote deletes header rows directly.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 维度、成员引用信息表<br/>
 * 涉及表：<br/>
 * {@link MemberQuoteConstant#QUOTE_TABLE}<br/>
 * {@link MemberQuoteConstant#QUOTE_ENTRY_TABLE}<br/>
 * 
 */
public class MemberQuote {
	
	/**
	 * Returns a new instance on every call; the class has no fields, so instances hold no state.
	 */
	public static MemberQuote get() {
		return new MemberQuote();
	}

	/**
	 * 保存引用信息
	 * 
	 * @param quotes
	 */
	public void save(List<MemberQuoteDao> quotes) {
		QuoteSave.get().save(quotes);
	}

	public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
		// The initial capacity is sized to the number of members. Each checker adds its IDs, and
		// an ID reported by several checkers appears only once.
		Set<Long> result = Sets.newHashSetWithExpectedSize(checkQuote.getMemberIds().size());
		result.addAll(QuoteBaseCheck.get().checkQuote(checkQuote));
		result.addAll(QuoteCheck.get().checkQuote(checkQuote));
		result.addAll(QuoteRegDataCheck.get().checkQuote(checkQuote));
		result.addAll(QuoteShrekDataCheck.get().checkQuote(checkQuote));
		return result;
	}

	public Set<Long> checkDataQuote(@NotNull CheckQuote checkQuote){
		return QuoteShrekDataCheck.get().checkQuote(checkQuote);
	}

	public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
		// Starts from the base checker, which always passes, and then merges in the other three
		// checkers in order, reassigning the merged result each time.
		QuoteCheckResult result = QuoteBaseCheck.get().checkQuoteResult(checkQuote);
		result = result.merge(QuoteCheck.get().checkQuoteResult(checkQuote));
		result = result.merge(QuoteRegDataCheck.get().checkQuoteResult(checkQuote));
		result = result.merge(QuoteShrekDataCheck.get().checkQuoteResult(checkQuote));
		return result;
	}

	public QuoteCheckResult checkQuoteDataResult(@NotNull CheckQuote checkQuote){
		return QuoteShrekDataCheck.get().checkQuoteResult(checkQuote);
	}

	/**
	 * 删除引用信息
	 * 
	 * @param source
	 * @param sourceIds
	 * @return
	 */
	public boolean delete(int source, @NotNull Collection<Long> sourceIds) {
		return QuoteDelete.get().delete(source, sourceIds);
	}
	
	/**
	 * 查询引用关系
	 * 
	 * @param modelId
	 * @param dimensionId
	 * @param memberIds
	 * @param resource
	 * @return 引用单据Id
	 */
	public Set<Long> queryQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> memberIds,
			int resource) {
		// Returns early so that no query is built with an empty IN list.
		if (memberIds.isEmpty()) {
			return Collections.emptySet();
		}
		
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fsourceid from " + MemberQuoteConstant.QUOTE_ENTRY_TABLE + " ");
		// The EXISTS subquery matches entry.fquoteid to header fid and filters the header by
		// model, dimension and member, so each source ID whose entry points at a matching header
		// row is returned.
		sql.append("where exists (select fid from "+MemberQuoteConstant.QUOTE_TABLE+" where " + MemberQuoteConstant.QUOTE_ENTRY_TABLE
						+ ".fquoteid = fid and fmodelid = ?", modelId);
		sql.append(" and fdimensionid = ?", dimensionId);
		sql.append(" and ").appendIn("fmemberid", memberIds.toArray()).append(")");//存在性
		// Passing -1 turns off the source-type filter, so every source type is returned.
		if (resource != -1) {
			sql.append(" and fsourcetype = ?", resource);
		}

		// A single source that references several of the members is returned once, in the order
		// its rows arrive.
		Set<Long> resourceIds = Sets.newLinkedHashSet();
		try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql);) {
			if (ds != null) {
				for (Row row : ds) {
					resourceIds.add(row.getLong("fsourceid"));
				}
			}
		}
		return resourceIds;
	}

	/**
	 * 根据单据ID，查询维度、成员引用数据
	 * 
	 * @param resourceId 单据ID
	 * @return 维度ID: {
	 * 					成员类型: [成员ID]
	 *                  }
	 */
	public Map<Long, Map<String, Set<Long>>> queryQuote(@NotNull Long resourceId) {
		// If IDUtils.isNull treats the ID as absent, the method returns an empty map without
		// running a query.
		if (IDUtils.isNull(resourceId)) {
			return Collections.emptyMap();
		}
		return queryQuote(Collections.singletonList(resourceId));
	}

	/**
	 * 根据单据ID，查询维度、成员引用数据
	 * 
	 * @param resourceIds 单据ID集合
	 * @return 维度ID: {
	 * 					成员类型: [成员ID]
	 *                  }
	 */
	public Map<Long, Map<String, Set<Long>>> queryQuote(@NotNull Collection<Object> resourceIds) {
		if (resourceIds.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<Long, Map<String, Set<Long>>> memberIdMap = Maps.newLinkedHashMap();
		SqlBuilder sql = new SqlBuilder();
		// Selects the header rows that have an entry for any of the given sources and groups them
		// by dimension, then type string, then member. For example, rows (dim 10, member 5, type
		// "0") and (dim 10, member 6, type "0") give {10: {"0": [5, 6]}}. Rows from different
		// sources are pooled together.
		sql.append("select t.fdimensionid, t.fmemberid, ftype from " + MemberQuoteConstant.QUOTE_TABLE + " t where exists"
						+ " (select fquoteid from " + MemberQuoteConstant.QUOTE_ENTRY_TABLE+" where ");
		sql.appendIn("fsourceid", resourceIds.toArray());
		sql.append(" and t.fid = fquoteid)");

		try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql);) {
			if (ds != null) {
				for (Row row : ds) {
					Map<String, Set<Long>> memberType = memberIdMap.computeIfAbsent(row.getLong("fdimensionid"),
							f -> Maps.newLinkedHashMap());
					Set<Long> memberIds = memberType.computeIfAbsent(row.getString("ftype"),
							f -> Sets.newLinkedHashSet());
					memberIds.add(row.getLong("fmemberid"));
				}
			}
		}
		return memberIdMap;
	}

	/**
	 * 根据单据ID，查询维度、成员引用数据
	 * 
	 * @param resourceIds 单据ID集合
	 * @return 单据ID: {
	 * 					维度ID: {
	 * 								成员类型: [成员ID]
	 * 				               }
	 *                 }
	 */
	public Map<Long, Map<Long, Map<String, Set<Long>>>> queryQuoteWithResourceId(@NotNull Collection<Long> resourceIds) {
		if (resourceIds.isEmpty()) {
			return Collections.emptyMap();
		}
		
		Map<Long, Map<Long, Map<String, Set<Long>>>> quoteInfo = Maps.newLinkedHashMap();
		SqlBuilder sql = new SqlBuilder();
		// The WHERE clause on fsourceid drops any header row that has no matching entry. Results
		// are keyed first by source ID, so each source's dimensions and members stay separate.
		sql.append("select t.fdimensionid, t.fmemberid, fsourceid, ftype from " + MemberQuoteConstant.QUOTE_TABLE 
				+ " t left join " + MemberQuoteConstant.QUOTE_ENTRY_TABLE + " m on t.fid = m.fquoteid where ");
		sql.appendIn("fsourceid", resourceIds.toArray());
		
		try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql);) {
			if (ds != null) {
				for (Row row : ds) {
					Map<Long, Map<String, Set<Long>>> memberIdMap = quoteInfo.computeIfAbsent(row.getLong("fsourceid"),
							f -> Maps.newLinkedHashMap());
					Map<String, Set<Long>> memberType = memberIdMap.computeIfAbsent(row.getLong("fdimensionid"),
							f -> Maps.newLinkedHashMap());
					Set<Long> memberIds = memberType.computeIfAbsent(row.getString("ftype"),
							f -> Sets.newLinkedHashSet());
					memberIds.add(row.getLong("fmemberid"));
				}
			}
		}
		return quoteInfo;
	}


	/**
	 * 查询模板引用和区间引用信息<br>
	 *     KEY：模板ID ；VAL:
	 *       KEY：维度ID；VAL：Object[0] 成员ID Object[1] 区间范围 int Object[2] 成员类型
	 */
	public Map<Long, Map<Long, List<Object[]>>> queryTemplateQuote(@NotNull Set<Long> templateIdSet){

		Map<Long, Map<Long, List<Object[]>>> result = Maps.newLinkedHashMap();
		if(CollectionUtils.isEmpty(templateIdSet)){
			return result;
		}
		Map<Long,Map<Long,Integer>> sourceQuoteRangeMap=new HashMap<>(16);
		Set<Long> quoteIds=new HashSet<>(16);
		SqlBuilder entrySqlBuilder = new SqlBuilder();
		// Step one reads the entry rows of the templates to get, for each template, its quote IDs
		// and their range text.
		entrySqlBuilder.append("select fsourceid as sourceId, fquoteid as quoteId, frange as frange from " + MemberQuoteConstant.QUOTE_ENTRY_TABLE + " where ");
		entrySqlBuilder.appendIn("fsourceid",templateIdSet.toArray());
		try (DataSet ds= DB.queryDataSet("queryTemplateQuoteEntry", BgBaseConstant.epm, entrySqlBuilder);){
			while (ds.hasNext()){
				Row next = ds.next();
				Long quoteId = next.getLong("quoteId");
				Long sourceId = next.getLong("sourceId");
				String rangeText=next.getString("frange");
				// A blank range falls back to the ONLY index. Non-blank text must parse as an int,
				// or parseInt throws NumberFormatException.
				int range= RangeEnum.ONLY.getIndex();
				if(StringUtils.isNotEmpty(rangeText)){
					range= Integer.parseInt(rangeText.trim());
				}
				Map<Long, Integer> map = sourceQuoteRangeMap.computeIfAbsent(sourceId, t -> new HashMap<>(16));
				// Each (template, quote) pair keeps one range; if the same pair appears twice, the
				// later row wins.
				map.put(quoteId,range);
				quoteIds.add(quoteId);
			}
		}

		// If no template has any entries, the method returns here and skips the header query.
		if (CollectionUtils.isEmpty(quoteIds)){
			return result;
		}
		SqlBuilder quoteSqlBuilder = new SqlBuilder();
		// Step two loads only header rows of types '0', '1' and '7'. Their values are read back as
		// strings and keyed by fid.
		quoteSqlBuilder.append("select fid, fdimensionid as dimensionId, fmemberid as memberId, ftype as memberType from "+MemberQuoteConstant.QUOTE_TABLE+" where ftype in ('0','1','7') and ");
		quoteSqlBuilder.appendIn(" fid ",quoteIds.toArray());
		Map<Long, Map<String, String>> quoteMemberDimMap=new HashMap<>(16);
		try(DataSet ds=DB.queryDataSet("queryTemplateQuote", BgBaseConstant.epm, quoteSqlBuilder);){
			while(ds.hasNext()){
				Row next = ds.next();
				String dimensionId = next.getString("dimensionId");
				String memberId = next.getString("memberId");
				String memberType = next.getString("memberType");
				Long fid = next.getLong("fid");
				Map<String,String> map=new HashMap<>(16);
				map.put("dimensionId",dimensionId);
				map.put("memberId",memberId);
				map.put("memberType",memberType);
				quoteMemberDimMap.put(fid,map);
			}
		}

		for (Map.Entry<Long, Map<Long, Integer>> entry : sourceQuoteRangeMap.entrySet()) {
			Long templateId = entry.getKey();
			Map<Long, Integer> value = entry.getValue();
			Map<Long, List<Object[]>> dimMems = result.computeIfAbsent(templateId, t -> new HashMap<>(16));
			for (Map.Entry<Long, Integer> longIntegerEntry : value.entrySet()) {
				Long quoteId = longIntegerEntry.getKey();
				Integer range = longIntegerEntry.getValue();
				Map<String, String> dimMemMap = quoteMemberDimMap.get(quoteId);
				// A quote ID with no loaded header row, for example one filtered out by type, is
				// skipped. The template still keeps the empty dimension map created above.
				if (dimMemMap==null){
					continue;
				}
				String dimensionId = dimMemMap.get("dimensionId");
				String memberId = dimMemMap.get("memberId");
				String memberType = dimMemMap.get("memberType");
				// Only the dimension ID is converted to Long; the member ID and type stay strings.
				// For example, entry (template 1, quote 9, range "2") with header 9 (dim "10",
				// member "5", type "1") yields {1: {10: [["5", 2, "1"]]}}.
				List<Object[]> mems = dimMems.computeIfAbsent(IDUtils.toLong(dimensionId), t -> new LinkedList<Object[]>());
				mems.add(new Object[]{memberId,range,memberType});
			}
		}
		return result;
	}


	/**
	 * 清空引用信息
	 * 
	 * @param modelId
	 * @param dimensionId
	 * @param memberIds 为空时，不执行清空
	 */
	public void clearQuote(@NotNull Long modelId, @NotNull Long dimensionId, Long... memberIds) {
		// A null or empty member list makes this a no-op, so a call never deletes every reference
		// of a dimension.
		if (memberIds == null || memberIds.length == 0) {
			return;
		}

		SqlBuilder sql = new SqlBuilder();
		sql.append("delete from ").append(MemberQuoteConstant.QUOTE_TABLE)
				.append(" where fmodelid = ?", modelId);
		sql.append(" and fdimensionid = ?", dimensionId);
		if (memberIds != null && memberIds.length > 0) {
			sql.append(" and ").appendIn("fmemberid", memberIds);
		}
		// Only header rows with status '0' are deleted. Rows with any other status remain, and the
		// entry table is not touched by this statement.
		sql.append(" and fstatus = '0'");
		DB.execute(BgBaseConstant.epm, sql);
	}
}
