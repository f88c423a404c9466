/*
 * Builds the dimension combinations of budget control rules so that overlapping rules can be
 * detected, and supplies lookups for allotted orgs, control-type options and the controllable
 * dimensions of a model. getControlDimMap assigns each controllable custom dimension a slot from 1
 * upward, and every combination builder reads that map to decide which slot holds which dimension.
 * generateEntitys turns loaded rules into DimEntity rows, and judgeRepeat compares those rows
 * through toString. The transToStr methods turn a rule into strings of the form
 * "account-member,member,...," which the parsing helpers read back. For grouped rules, selected
 * group dimensions are expanded into member lists and combined by Cartesian product, and a
 * business exception is thrown when that product is too large.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RuleControlTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Only static helpers and the nested DimEntity row type; the only state is the logger and the
 * constant field lists, so calls need no order.
 */
public class ControlRuleHelper {

	protected static final String MAIN_FIELDS = "controltype,periodclassify,coefficient,isbeyond,isfreetype";
	/**
	 * Select list for rule headers with their account entries and all seven custom dimension
	 * slots, each slot giving member id, name and number plus the dimension id stored for that
	 * slot.
	 */
	public static final String MAIN_SELECTFIELDS = "id,bussmodel,model,group,group.groupname,group.groupseq,controltype,periodclassify,coefficient,isbeyond,isfreetype,effectivedate,invaliddate,illustrate,"+
			"accounts.account.id,accounts.account.name,accounts.account.number,"+
			"dimentions.userdefined1.id,dimentions.userdefined1.name,dimentions.userdefined1.number,"+
			"dimentions.userdefined2.id,dimentions.userdefined2.name,dimentions.userdefined2.number,"+
			"dimentions.userdefined3.id,dimentions.userdefined3.name,dimentions.userdefined3.number,"+
			"dimentions.userdefined4.id,dimentions.userdefined4.name,dimentions.userdefined4.number,"+
			"dimentions.userdefined5.id,dimentions.userdefined5.name,dimentions.userdefined5.number,"+
			"dimentions.userdefined6.id,dimentions.userdefined6.name,dimentions.userdefined6.number,"+
			"dimentions.userdefined7.id,dimentions.userdefined7.name,dimentions.userdefined7.number,"+
			"dimentions.userdefineddimid1,dimentions.userdefineddimid2,dimentions.userdefineddimid3,dimentions.userdefineddimid4,dimentions.userdefineddimid5,dimentions.userdefineddimid6,dimentions.userdefineddimid7";
	
	/**
	 * Select list for the account entry of a rule: entry id plus the account member's id, number
	 * and name.
	 */
	protected static final String ACCOUNT_SELECTFIELDS = "id,account.id,account.number,account.name";
	/**
	 * Seven custom slot field names; the transToStr builders split this and strip the
	 * "userdefined" prefix to get slot numbers 1 to 7, which key controlDimMap.
	 */
	public static final String DIM_FIELDS = "userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7";
	/**
	 * Same slot fields as DIM_FIELDS, led by the grouped-account field used on group rule detail
	 * rows.
	 */
	public static final String ACCOUNT_DIM_FIELDS = "groupaccount,userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7";
	/**
	 * Select list for dimension entry rows: id, number and name of each of the seven slot members,
	 * and the dimension id stored in each slot.
	 */
	public static final String DIM_SELECTFIELDS = "id,userdefined1.id,userdefined1.number,userdefined1.name,userdefined2.id,userdefined2.number,userdefined2.name,"
			+ "userdefined3.id,userdefined3.number,userdefined3.name,userdefined4.id,userdefined4.number,userdefined4.name,"
			+ "userdefined5.id,userdefined5.number,userdefined5.name,userdefined6.id,userdefined6.number,userdefined6.name,"
			+ "userdefined7.id,userdefined7.number,userdefined7.name,"
			+ "userdefineddimid1,userdefineddimid2,userdefineddimid3,userdefineddimid4,userdefineddimid5,userdefineddimid6,userdefineddimid7";
	/**
	 * The aliases dimid, dimname, dimnumber, viewid, viewname and viewnumber are read back by name
	 * in getAllotorgList and getOrgList, so renaming one here breaks both readers.
	 */
	private static final String ORG_SELECTFIELDS = "allotedorg.id as dimid,allotedorg.name as dimname,allotedorg.number as dimnumber,controlrulemainid,id,"
			+ "allotedorgview.id as viewid ,allotedorgview.name as viewname,allotedorgview.number as viewnumber,"
			+ "property,property.id,property.number,property.name,property.property.id";
	
	
	protected static final String GROUP_SELECTFIELDS = "id,groupname,groupseq";
	/**
	 * Select list for the dimension matching rule, which covers only six custom slots, unlike the
	 * seven used for control rules.
	 */
	public static final String DIM_MATE_RULE_SELECTFIELDS = "model,entryentity.subentryentity.bussmodel,entryentity.subentryentity.number,entryentity.subentryentity.userdefineddimid1,entryentity.subentryentity.userdefineddimid2,entryentity.subentryentity.userdefineddimid3,entryentity.subentryentity.userdefineddimid4,entryentity.subentryentity.userdefineddimid5,entryentity.subentryentity.userdefineddimid6,entryentity.subentryentity.userdefined1field,entryentity.subentryentity.userdefined2field,entryentity.subentryentity.userdefined3field,entryentity.subentryentity.userdefined4field,entryentity.subentryentity.userdefined5field,entryentity.subentryentity.userdefined6field";

	/**
	  * 数据库中最大维度个数,预算主表中的维度个数
	  */
	public final static int CONTROL_RULE_USER_DEFINED_DIM_DB_MAX = 7;

	public final static int MAX_USER_DEFINED_DIM_NUMBER =6;
	/**
	 * Shared logger; the reflection helpers and the date parser log failures here instead of
	 * rethrowing them.
	 */
	private static Log log = LogFactory.getLog(ControlRuleHelper.class);

	// 控制属性数据列表
	public static List<Map<String, String>> getAllotorgList(QFilter[] filters) {
		// Each allotted-org row is classified by priority: a set property (not empty and not "0")
		// wins, then a view with a name and a non-zero id, then the org dimension member if it has
		// a name; a row matching none of these is dropped from the result.
		DynamicObjectCollection docs = QueryServiceHelper.query("eb_ocntrolrule_allotorg",ORG_SELECTFIELDS , filters);
		// Sized to the row count, which is an upper bound because unclassified rows are skipped.
		List<Map<String, String>> collections = new ArrayList<>(docs.size());
		docs.stream().forEach(doc -> {
			Map<String, String> map = new HashMap<>(16);
			map.put("controlrulemainid", doc.getString("controlrulemainid"));
			map.put("id", doc.getString("id"));
			// 按属性取值
			if (StringUtils.isNotEmpty(doc.getString("property"))&&!"0".equals(doc.getString("property"))) {
				// In property mode the org fields come from the property member, and propertyType
				// carries the id of the property that member belongs to; the other modes leave
				// propertyType out of the map.
				map.put("orgId", doc.getString("property.id"));
				map.put("orgName", doc.getString("property.name"));
				map.put("orgNumber", doc.getString("property.number"));
				map.put("propertyType", doc.getString("property.property.id"));
				map.put("type", "property");
				collections.add(map);
			} else if (StringUtils.isNotEmpty(doc.getString("viewname"))&&!"0".equals(doc.getString("viewid"))) {
				// 按视图取值
				map.put("orgId", doc.getString("viewid"));
				map.put("orgName", doc.getString("viewname"));
				map.put("orgNumber", doc.getString("viewnumber"));
				map.put("type", "view");
				collections.add(map);
			} else if (StringUtils.isNotEmpty(doc.getString("dimname"))) {
				// 组织维度控制属性
				map.put("orgId", doc.getString("dimid"));
				map.put("orgName", doc.getString("dimname"));
				map.put("orgNumber", doc.getString("dimnumber"));
				map.put("type", "org");
				collections.add(map);
			}

		});
		return collections;
	}
	
	
	/**
	 * 控制组织列表对象
	 */
	public static List<OrgMemberDto> getOrgList(QFilter[] filters) {
		// Same three-way classification as getAllotorgList, but each kept row becomes an
		// OrgMemberDto instead of a string map.
		DynamicObjectCollection docs = QueryServiceHelper.query("eb_ocntrolrule_allotorg",ORG_SELECTFIELDS , filters);
		List<OrgMemberDto> collections = new ArrayList<>(docs.size());
		docs.stream().forEach(doc -> {
			OrgMemberDto orgMemberDto = new OrgMemberDto();
			// This row id is overwritten in every branch that adds the DTO, so a returned DTO
			// always carries the property, view or org member id, never the allotted-org row id.
			orgMemberDto.setId(doc.getLong("id"));
			// 按属性取值
			if (StringUtils.isNotEmpty(doc.getString("property"))&&!"0".equals(doc.getString("property"))) {
				orgMemberDto.setId(doc.getLong("property.id"));
				orgMemberDto.setName(doc.getString("property.name"));
				orgMemberDto.setNumber(doc.getString("property.number"));
				orgMemberDto.setType("property");
				collections.add(orgMemberDto);
			} else if (StringUtils.isNotEmpty(doc.getString("viewname"))&&!"0".equals(doc.getString("viewid"))) {
				// 按视图取值
				orgMemberDto.setId(doc.getLong("viewid"));
				orgMemberDto.setName(doc.getString("viewname"));
				orgMemberDto.setNumber(doc.getString("viewnumber"));
				orgMemberDto.setType("view");
				collections.add(orgMemberDto);
			} else if (StringUtils.isNotEmpty(doc.getString("dimname"))) {
				// 组织维度控制属性
				orgMemberDto.setId(doc.getLong("dimid"));
				orgMemberDto.setName(doc.getString("dimname"));
				orgMemberDto.setNumber(doc.getString("dimnumber"));
				orgMemberDto.setType("org");
				collections.add(orgMemberDto);
			}

		});
		return collections;
	}
	
	/**
	 * 生成重复判断所需要的数据
	 */
	public static List<DimEntity> generateEntitys(Long[] idArr, Map<Integer, Long> controlDimMap){
		// Loads the rules from cache and appends their combinations to one shared list; grouped
		// rules expand their group dimensions here, while plain rules go through
		// generateEntitysByControlRule.
		List<DimEntity> docs = new ArrayList<>(16);
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper
				.loadFromCache(idArr, "eb_bgcontrolrulemain");
		for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
			// Cache keys are the rule ids and are cast directly to Long, which the header id of
			// each row relies on.
			Long mainId = (Long) entry.getKey();
			DynamicObject controlRule = entry.getValue();
			// 如果是分组规则就走这里
			if (controlRule.getDynamicObject("group") != null) {
				// For each group dimension flagged as selected, holds the members it expands to;
				// handleGroupControlRuleDimEntity puts all of these into the slot that controls
				// that dimension.
				Map<Long, List<Member>> oboDimIdMemberMap = new HashMap<>(16);
				long modelId = controlRule.getDynamicObject("model").getLong("id");
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
				// 分组维度
				DynamicObjectCollection groupDims = controlRule.getDynamicObjectCollection("groupdims");
				// 分组维度成员范围
				DynamicObjectCollection oboMemRanges = controlRule.getDynamicObjectCollection("obomemranges");
				// Groups the member ranges by their group dimension id, so a dimension with
				// several ranges gets all of them; a rule with no ranges yields an empty map.
				Map<Long, List<DynamicObject>> grpOboMemberDynRangeMap = oboMemRanges.stream().
						collect(Collectors.groupingBy(k -> k.getDynamicObject("obodim").getLong("id")));

				// 遍历控制规则分组维度
				for (DynamicObject groupDim : groupDims) {
					// 遍历控制规则分组维度-- 如果被勾选过
					if (groupDim.getBoolean("isobodim")) {
						List<Member> oboMembers = new ArrayList<>(16);
						DynamicObject oboDim = groupDim.getDynamicObject("groupdim");
						// A dimension with ranges expands each range's member by its memrange
						// code, parsed as an integer and mapped through RangeEnum; a dimension
						// with none expands from the member numbered like the dimension itself
						// with RangeEnum.ALL.
						if (grpOboMemberDynRangeMap.get(oboDim.getLong("id")) != null) {

							for (DynamicObject oboMemRange : grpOboMemberDynRangeMap.get(groupDim.getDynamicObject("groupdim").getLong("id"))) {
								DynamicObject oboMember = oboMemRange.getDynamicObject("obomember");
								// 获取分组维度成员
								String memRange = oboMemRange.getString("memrange");
								// Members from several ranges are appended one after another, in
								// range order.
								oboMembers.addAll(modelCacheHelper.getMember(oboDim.getString("number"),
										oboMember.getString("number"), RangeEnum.getRangeByVal(Integer.parseInt(memRange)).getIndex()));
							}
							// 维度没有设置分组成员
						} else {
							oboMembers.addAll(modelCacheHelper.getMember(oboDim.getString("number"),
									oboDim.getString("number"), RangeEnum.ALL.getIndex()));
						}
						// Only dimensions flagged isobodim get an entry, so an unflagged group
						// dimension falls back to the row's own member in the slot handling.
						oboDimIdMemberMap.put(oboDim.getLong("id"), oboMembers);
					}
				}
				// Whether the detail rows carry their own grouped account is decided from the
				// first row alone.
				DynamicObjectCollection dims = controlRule.getDynamicObjectCollection("dimentions");
				// 表明是分组表体明细
				if (CollectionUtils.isNotEmpty(dims) && dims.get(0).getDynamicObject("groupaccount") != null) {
					// Grouped detail layout: each row names its own account, so each row is
					// expanded once with that single account.
					for (DynamicObject dim : dims) {
						List<List<Member>> allMemberList = new ArrayList<>(16);
						List<Member> accountList = new ArrayList<>(16);
						// The account list must sit at index 0 of allMemberList, because
						// handleGroupControlRuleDimEntity treats position 0 of each combination as
						// the account.
						accountList.add(modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), dim.getDynamicObject("groupaccount").getLong("id")));
						allMemberList.add(accountList);
						handleGroupControlRuleDimEntity(docs, mainId, oboDimIdMemberMap, modelCacheHelper, dim, allMemberList, controlDimMap);
						}
				} else {
					// Header-account layout: every account entry is paired with every dimension
					// row, so 2 accounts and 3 rows give 6 expansions.
					DynamicObjectCollection accounts = controlRule.getDynamicObjectCollection("accounts");
					for (DynamicObject account : accounts) {
						for (DynamicObject dim : dims) {
							List<List<Member>> allMemberList = new ArrayList<>(16);
							List<Member> accountList = new ArrayList<>(16);
							accountList.add(modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), account.getDynamicObject("account").getLong("id")));
							allMemberList.add(accountList);
							handleGroupControlRuleDimEntity(docs, mainId, oboDimIdMemberMap, modelCacheHelper, dim, allMemberList, controlDimMap);
						}
					}
				}
			} else {
				// Rules without a group produce one entity per account and dimension row pair,
				// with no member expansion.
				generateEntitysByControlRule(docs, mainId, controlRule, controlDimMap);
			}
		}
		return docs;
	}

	/**
	 * 处理分组控制规则，生成DimEntity
	 */
	private static void handleGroupControlRuleDimEntity(List<DimEntity> docs, Long mainId,
														Map<Long, List<Member>> oboDimIdMemberMap,
														IModelCacheHelper modelCacheHelper,
														DynamicObject dim,
														List<List<Member>> allMemberList,
														Map<Integer, Long> controlDimMap){
		// Appends one list for each of slots 1 to 7 after the account list, making eight lists. A
		// slot with no controlling dimension gets a placeholder member with id 0 and empty name
		// and number. A slot whose dimension is an expanded group dimension gets all of its
		// members. Any other slot gets the row's member for that dimension, or the placeholder
		// when the row has none.
		for(int i=1;i<=CONTROL_RULE_USER_DEFINED_DIM_DB_MAX;i++){
			List<Member> dimList = new ArrayList<>(16);
			Long controlDimId = controlDimMap.get(i);
			// controlDimId 为空或者0 表示不根据这个维度设置了控制
			if(IDUtils.isEmptyLong(controlDimId)){
				Member member = new Member();
				member.setId(0L);
				member.setNumber("");
				member.setName("");
				dimList.add(member);
				allMemberList.add(dimList);
			}else {
				// The double negation reads as "no expanded members for this dimension", which
				// routes the slot to the row's own member.
				if(!CollectionUtils.isNotEmpty(oboDimIdMemberMap.get(controlDimId))){
					for(int i1=1;i1<=CONTROL_RULE_USER_DEFINED_DIM_DB_MAX;i1++){
						// Scans the row's seven stored dimension ids for one equal to the
						// controlling dimension; ids unknown to the model cache give null and are
						// skipped.
						Dimension dimension = modelCacheHelper.getDimension(dim.getLong("userdefineddimid" + i1));
						if (dimension != null) {
							if(dimension.getId().equals(controlDimId)){
								dimList.add(modelCacheHelper.getMember(dimension.getNumber(), dim.getDynamicObject("userdefined" + i1).getLong("id")));
								break;
							}
						}
					}
					// Ensures the slot never stays empty, since one empty list would make the
					// Cartesian product empty and drop every combination of the row.
					if(CollectionUtils.isEmpty(dimList)){
						Member member = new Member();
						member.setId(0L);
						member.setNumber("");
						member.setName("");
						dimList.add(member);
					}
				}else{
					dimList.addAll(oboDimIdMemberMap.get(controlDimId));
				}
				allMemberList.add(dimList);
			}
		}

		try {
			// Guava throws IllegalArgumentException when the product size overflows an int; that
			// is turned into a business exception. With 1 account, group dimensions of 3 and 4
			// members and single members elsewhere, 1 × 3 × 4 = 12 combinations result.
			allMemberList = Lists.cartesianProduct(allMemberList);
		}catch (IllegalArgumentException e){
			log.error("generateEntitys_error:",e);
			throw new KDBizException(ResManager.loadKDString("所选分组成员数量过大，请重新选择",
					"ControlRuleGroupAddPlugin_34", "epm-eb-formplugin", new Object[0]));
		}
		// Every combination from a grouped rule carries the rule header id, so rows of the same
		// rule never count as repeats of each other in judgeRepeat.
		for (int i = 0; i < allMemberList.size(); i++) {
			List<Member> members = allMemberList.get(i);
			DimEntity doc = new DimEntity();
			doc.setId(mainId);
			// Position 0 fills the account fields; positions 1 to 7 fill the slot with the same
			// number through setters found by name.
			for (int j = 0; j < members.size(); j++) {
				Member member = members.get(j);
				Class clazz = doc.getClass();
				// Declared methods are listed again for each member; the matching uses contains on
				// "setUserdefinedid", "setUserdefinedname" or "setUserdefinednumber" followed by
				// the slot number.
				Method[] methods = clazz.getDeclaredMethods();
				if (j == 0) {
					doc.setAccountid(member.getId());
					doc.setAccountname(member.getName());
					doc.setAccountnumber(member.getNumber());
					continue;
				} else {
					for (Method method : methods) {
						try {
							if (method.getName().contains("setUserdefinedid" + j)) {
								method.invoke(doc, member.getId());
							}
							if (method.getName().contains("setUserdefinedname" + j)) {
								method.invoke(doc, member.getName());
							}
							if (method.getName().contains("setUserdefinednumber" + j)) {
								method.invoke(doc, member.getNumber());
							}
						} catch (Exception e) {
							log.error(e.getMessage());
						}
					}
				}
			}
			docs.add(doc);
		}
	}
	
		
	/**
	 * 按控制维度填充DimEntity的自定义维度数据
	 */
	private static void generateEntitysByUserDefined(DynamicObject dim, DimEntity doc, Map<Integer, Long> controlDimMap) {
		// Looks up the three exact setters for each slot 1 to 7. A controlled slot takes the
		// member from whichever of the row's seven stored dimension ids equals the controlling
		// dimension. A missing member, no matching dimension or an uncontrolled slot all give id 0
		// with name and number "0". This differs from the empty strings of the grouped path, but
		// toString uses ids only.
		Class clazz = doc.getClass();
		Method setIdMethod;
		Method setNameMethod;
		Method setNumberMethod;
		try {
			for(int i=1;i<=CONTROL_RULE_USER_DEFINED_DIM_DB_MAX;i++){
				setIdMethod = clazz.getDeclaredMethod("setUserdefinedid" + i, Long.class);
				setNameMethod = clazz.getDeclaredMethod("setUserdefinedname" + i,String.class);
				setNumberMethod = clazz.getDeclaredMethod("setUserdefinednumber" + i,String.class);
				Long controlDimId = controlDimMap.get(i);
				// Slots missing from controlDimMap come back null, and isEmptyLong routes them to
				// the placeholder branch.
				if (!IDUtils.isEmptyLong(controlDimId)) {
					boolean hasUserMember = false;
					for (int i1 = 1; i1 <= CONTROL_RULE_USER_DEFINED_DIM_DB_MAX; i1++) {
						if (dim.getLong("userdefineddimid" + i1) == controlDimId) {
							DynamicObject userDefined = dim.getDynamicObject("userdefined" + i1);
							if (userDefined != null) {
								setIdMethod.invoke(doc, userDefined.getLong("id"));
								setNameMethod.invoke(doc, userDefined.getString("name"));
								setNumberMethod.invoke(doc, userDefined.getString("number"));
							} else {
								setIdMethod.invoke(doc, 0L);
								setNameMethod.invoke(doc, "0");
								setNumberMethod.invoke(doc, "0");
							}
							// The first matching stored dimension wins; later slots of the row are
							// not examined.
							hasUserMember = true;
							break;
						}
					}
					if (!hasUserMember) {
						setIdMethod.invoke(doc, 0L);
						setNameMethod.invoke(doc, "0");
						setNumberMethod.invoke(doc, "0");
					}
				} else {
					setIdMethod.invoke(doc, 0L);
					setNameMethod.invoke(doc, "0");
					setNumberMethod.invoke(doc, "0");
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * 拼接DimEntity
	 */
	private static void generateEntitysByControlRule(List<DimEntity> docs, Long id, DynamicObject controlRule, Map<Integer, Long> controlDimMap) {
		// Produces the full cross product of account entries and dimension rows. Each entity takes
		// the dimension row id rather than the rule id, so in judgeRepeat two rows of the same
		// rule can be reported as repeats of each other.
		DynamicObjectCollection accounts = controlRule.getDynamicObjectCollection("accounts");
		DynamicObjectCollection dims =controlRule.getDynamicObjectCollection("dimentions");
		for (DynamicObject account : accounts) {
			for (DynamicObject dim : dims) {
				DynamicObject accountMember = account.getDynamicObject("account");
				DimEntity doc = new DimEntity();
				doc.setId(dim.getLong("id"));
				doc.setAccountid(accountMember.getLong("id"));
				doc.setAccountname(accountMember.getString("name"));
				doc.setAccountnumber(accountMember.getString("number"));
				generateEntitysByUserDefined(dim, doc, controlDimMap);
				docs.add(doc);
			}
		}
	}
	

	/**
	 * 判断是否重复
	 */
	public static boolean judgeRepeat(List<DimEntity> docs) {
		// Compares every pair, in quadratic time. A pair counts as a repeat when the ids differ
		// and toString matches, which compares only the account id and the seven slot member ids.
		// Once the flag is set it stays true. An empty or single-entry list returns false.
		boolean isRepeat = false;
		for (int i = 0; i < docs.size(); i++) {
			DimEntity entity1 = docs.get(i);
			for (int j = i + 1; j < docs.size(); j++) {
				DimEntity entity2 = docs.get(j);
				// Equal ids mean both entries came from the same source, a rule header or a
				// dimension row, so identical combinations there are not reported.
				if (!entity1.getId().equals(entity2.getId()) && entity1.toString().equals(entity2.toString())) {
					isRepeat = true;
					break;
				}
			}
		}
		return isRepeat;
	}


	
	/**
	 * 获取控制类型--预算控制类型
	 */
	public static String[] getControlStr() {
		// Five localized labels in a fixed order; callers that index into the returned array
		// depend on this order.
		List<String> controlList = new ArrayList<>(16);
		//按月控制
		controlList.add(ResManager.loadKDString("按月控制", "ControlRuleHelper_0", "epm-eb-formplugin", new Object[0]));
		//按季控制
		controlList.add(ResManager.loadKDString("按季控制", "ControlRuleHelper_1", "epm-eb-formplugin", new Object[0]));
		//年度总量
		controlList.add(ResManager.loadKDString("年度总量", "ControlRuleHelper_2", "epm-eb-formplugin", new Object[0]));
		//按月累计
		controlList.add(ResManager.loadKDString("按月累计", "ControlRuleHelper_3", "epm-eb-formplugin", new Object[0]));
	   //按季累计
		controlList.add(ResManager.loadKDString("按季累计", "ControlRuleHelper_4", "epm-eb-formplugin", new Object[0]));
		return controlList.toArray(new String[controlList.size()]);
	}


	/**
	 * One ComboItem per RuleControlTypeEnum value in declaration order, with the enum name as
	 * caption and its index as value. Values whose index is in removeNums are skipped, and
	 * removeNums must not be null.
	 */
	public static List<ComboItem> createControlTypeList(List<String> removeNums){
		List<ComboItem> items = new ArrayList<>(16);
		for (RuleControlTypeEnum ruleControlTypeEnum : RuleControlTypeEnum.values()) {
			if (!removeNums.contains(ruleControlTypeEnum.getIndex())) {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(ruleControlTypeEnum.getName()));
				item.setValue(ruleControlTypeEnum.getIndex());
				items.add(item);
			}
		}
		return items;
	}
	
	/**
	 * Maps slot numbers 1 upward to the ids of the model's non-system dimensions in dseq, then
	 * createtime, order. EB models keep all of them. Other models keep only the dimensions listed
	 * in the first control-dimension setting for the model and business model. When no setting
	 * lists any, only dimensions whose number equals the Account dimension number are kept. Slots
	 * past the end are absent, and the builders treat them as uncontrolled.
	 */
	public static Map<Integer, Long> getControlDimMap(Long modelId, Long bussModelModelId){
		Map<Integer, Long> controlDimMap = new HashMap<>(16);
		boolean isEB = ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
		Set<Long> bgmControlDimIds = new HashSet<>(10);
		QFBuilder qb = new QFBuilder();
		qb.add(new QFilter("issysdimension", "=", "0"));
		qb.and("model", "=", modelId);
		DynamicObjectCollection docs = QueryServiceHelper.query("epm_dimension", "id,name,issysdimension,number,description,dseq", qb.toArray(), "dseq, createtime");
		//非EB模型走以下逻辑
		if(!isEB) {
			Collection<DynamicObject> bgmControlDims = BusinessDataServiceHelper.loadFromCache("eb_bgmcontroldimension", new QFilter("model","=",modelId)
					.and("businessmodel","=",bussModelModelId).toArray()).values();
			// Turns each loaded setting into the set of dimension ids in its entry rows.
			List<Set<Long>> dimIds = bgmControlDims.stream().map(p -> p.getDynamicObjectCollection("entryentity").stream().map(m -> m.getLong("dimensionid")).collect(Collectors.toSet())).collect(Collectors.toList());
			// When several settings match, only the first in the map's iteration order is used.
			if(dimIds.size() > 0) {
				bgmControlDimIds.addAll(dimIds.get(0));
			}
			
			//按设置去过滤
			if(bgmControlDimIds.size() > 0) {
				// Keeps only dimensions listed in the setting; the slot numbers below are then
				// assigned in query order among the kept ones.
				docs.removeIf(p -> !bgmControlDimIds.contains(p.getLong("id")));
			}
			
			//如果无设置
			if(bgmControlDimIds.size() == 0) {
				Iterator<DynamicObject> iterator = docs.iterator();
				while (iterator.hasNext()) {
					DynamicObject next = iterator.next();
					if(!SysDimensionEnum.Account.getNumber().equals(next.getString("number"))){
						 iterator.remove();
					}
				}
			}
			
		}
		// With dimensions A, B and C kept, the result is {1: A, 2: B, 3: C}.
		if(docs!=null&&!docs.isEmpty()) {
			for(int i=0;i<docs.size();i++){
				controlDimMap.put(i+1, docs.get(i).getLong("id"));
		    }
		}
		return controlDimMap;
	}
	
	
	/**
	 * One combination row: an account plus seven custom slots, each with member id, name, number
	 * and dimension id, and the id of the rule or dimension row it came from. toString is the
	 * comparison key that judgeRepeat uses.
	 */
	public static class DimEntity {
		private Long accountid;
		private Long userdefinedid1;
		private Long userdefinedid2;
		private Long userdefinedid3;
		private Long userdefinedid4;
		private Long userdefinedid5;
		private Long userdefinedid6;
		private Long userdefinedid7;
		private String accountname;
		private String accountnumber;
		private String userdefinedname1;
		private String userdefinedname2;
		private String userdefinedname3;
		private String userdefinedname4;
		private String userdefinedname5;
		private String userdefinedname6;
		private String userdefinedname7;
		private Long userdefineddimid1;
		private Long userdefineddimid2;
		private Long userdefineddimid3;
		private Long userdefineddimid4;
		private Long userdefineddimid5;
		private Long userdefineddimid6;
		private Long userdefineddimid7;
		private String userdefinednumber1;
		private String userdefinednumber2;
		private String userdefinednumber3;
		private String userdefinednumber4;
		private String userdefinednumber5;
		private String userdefinednumber6;
		private String userdefinednumber7;
		
		public DimEntity() {
			super();
		}

		public DimEntity(Long accountid, Long userdefinedid1, Long userdefinedid2, Long userdefinedid3,
				Long userdefinedid4, Long userdefinedid5, Long userdefinedid6, Long userdefinedid7, String accountname,
				 String userdefinedname1, String userdefinedname2, String userdefinedname3,
				 String userdefinedname4, String userdefinedname5, String userdefinedname6, String userdefinedname7,
				Long userdefineddimid1, Long userdefineddimid2, Long userdefineddimid3, Long userdefineddimid4,
				Long userdefineddimid5, Long userdefineddimid6, Long userdefineddimid7,
				String userdefinednumber1, String userdefinednumber2, String userdefinednumber3, String userdefinednumber4,
				String userdefinednumber5, String userdefinednumber6, String userdefinednumber7) {
			super();
			this.accountid = accountid;
			this.userdefinedid1 = userdefinedid1;
			this.userdefinedid2 = userdefinedid2;
			this.userdefinedid3 = userdefinedid3;
			this.userdefinedid4 = userdefinedid4;
			this.userdefinedid5 = userdefinedid5;
			this.userdefinedid6 = userdefinedid6;
			this.userdefinedid7 = userdefinedid7;
			this.accountname = accountname;
			this.userdefinedname1 = userdefinedname1;
			this.userdefinedname2 = userdefinedname2;
			this.userdefinedname3 = userdefinedname3;
			this.userdefinedname4 = userdefinedname4;
			this.userdefinedname5 = userdefinedname5;
			this.userdefinedname6 = userdefinedname6;
			this.userdefinedname7 = userdefinedname7;
			this.userdefineddimid1 = userdefineddimid1;
			this.userdefineddimid2 = userdefineddimid2;
			this.userdefineddimid3 = userdefineddimid3;
			this.userdefineddimid4 = userdefineddimid4;
			this.userdefineddimid5 = userdefineddimid5;
			this.userdefineddimid6 = userdefineddimid6;
			this.userdefineddimid7 = userdefineddimid7;
			this.userdefinednumber1 = userdefinednumber1;
			this.userdefinednumber2 = userdefinednumber2;
			this.userdefinednumber3 = userdefinednumber3;
			this.userdefinednumber4 = userdefinednumber4;
			this.userdefinednumber5 = userdefinednumber5;
			this.userdefinednumber6 = userdefinednumber6;
			this.userdefinednumber7 = userdefinednumber7;
		}
		public Long getAccountid() {
			return accountid;
		}
		public void setAccountid(Long accountid) {
			this.accountid = accountid;
		}
		public Long getUserdefinedid1() {
			return userdefinedid1;
		}
		public void setUserdefinedid1(Long userdefinedid1) {
			this.userdefinedid1 = userdefinedid1;
		}
		public Long getUserdefinedid2() {
			return userdefinedid2;
		}
		public void setUserdefinedid2(Long userdefinedid2) {
			this.userdefinedid2 = userdefinedid2;
		}

		public Long getUserdefinedid3() {
			return userdefinedid3;
		}

		public void setUserdefinedid3(Long userdefinedid3) {
			this.userdefinedid3 = userdefinedid3;
		}

		public Long getUserdefinedid4() {
			return userdefinedid4;
		}

		public void setUserdefinedid4(Long userdefinedid4) {
			this.userdefinedid4 = userdefinedid4;
		}

		public Long getUserdefinedid5() {
			return userdefinedid5;
		}

		public void setUserdefinedid5(Long userdefinedid5) {
			this.userdefinedid5 = userdefinedid5;
		}

		public Long getUserdefinedid6() {
			return userdefinedid6;
		}

		public void setUserdefinedid6(Long userdefinedid6) {
			this.userdefinedid6 = userdefinedid6;
		}

		public Long getUserdefinedid7() {
			return userdefinedid7;
		}

		public void setUserdefinedid7(Long userdefinedid7) {
			this.userdefinedid7 = userdefinedid7;
		}

		public String getAccountname() {
			return accountname;
		}
		public void setAccountname(String accountname) {
			this.accountname = accountname;
		}
		public String getUserdefinedname1() {
			return userdefinedname1;
		}
		public void setUserdefinedname1(String userdefinedname1) {
			this.userdefinedname1 = userdefinedname1;
		}
		public String getUserdefinedname2() {
			return userdefinedname2;
		}
		public void setUserdefinedname2(String userdefinedname2) {
			this.userdefinedname2 = userdefinedname2;
		}

		public String getUserdefinedname3() {
			return userdefinedname3;
		}
		public void setUserdefinedname3(String userdefinedname3) {
			this.userdefinedname3 = userdefinedname3;
		}

		public String getUserdefinedname4() {
			return userdefinedname4;
		}

		public void setUserdefinedname4(String userdefinedname4) {
			this.userdefinedname4 = userdefinedname4;
		}

		public String getUserdefinedname5() {
			return userdefinedname5;
		}

		public void setUserdefinedname5(String userdefinedname5) {
			this.userdefinedname5 = userdefinedname5;
		}

		public String getUserdefinedname6() {
			return userdefinedname6;
		}

		public void setUserdefinedname6(String userdefinedname6) {
			this.userdefinedname6 = userdefinedname6;
		}

		public String getUserdefinedname7() {
			return userdefinedname7;
		}

		public void setUserdefinedname7(String userdefinedname7) {
			this.userdefinedname7 = userdefinedname7;
		}

		public Long getUserdefineddimid1() {
			return userdefineddimid1;
		}
		public void setUserdefineddimid1(Long userdefineddimid1) {
			this.userdefineddimid1 = userdefineddimid1;
		}
		public Long getUserdefineddimid2() {
			return userdefineddimid2;
		}
		public void setUserdefineddimid2(Long userdefineddimid2) {
			this.userdefineddimid2 = userdefineddimid2;
		}
		public Long getUserdefineddimid3() {
			return userdefineddimid3;
		}
		public void setUserdefineddimid3(Long userdefineddimid3) {
			this.userdefineddimid3 = userdefineddimid3;
		}

		public Long getUserdefineddimid4() {
			return userdefineddimid4;
		}

		public void setUserdefineddimid4(Long userdefineddimid4) {
			this.userdefineddimid4 = userdefineddimid4;
		}

		public Long getUserdefineddimid5() {
			return userdefineddimid5;
		}

		public void setUserdefineddimid5(Long userdefineddimid5) {
			this.userdefineddimid5 = userdefineddimid5;
		}

		public Long getUserdefineddimid6() {
			return userdefineddimid6;
		}

		public void setUserdefineddimid6(Long userdefineddimid6) {
			this.userdefineddimid6 = userdefineddimid6;
		}

		public Long getUserdefineddimid7() {
			return userdefineddimid7;
		}

		public void setUserdefineddimid7(Long userdefineddimid7) {
			this.userdefineddimid7 = userdefineddimid7;
		}

		/**
		 * Source id, set to the rule header id on the grouped path and to the dimension row id on
		 * the plain path; judgeRepeat skips pairs whose ids are equal.
		 */
		private Long id;
		public void setId(Long id) {
			this.id = id;
		}
		public Long getId() {
			return id;
		}

		public String getAccountnumber() {
			return accountnumber;
		}

		public void setAccountnumber(String accountnumber) {
			this.accountnumber = accountnumber;
		}

		public String getUserdefinednumber1() {
			return userdefinednumber1;
		}

		public void setUserdefinednumber1(String userdefinednumber1) {
			this.userdefinednumber1 = userdefinednumber1;
		}

		public String getUserdefinednumber2() {
			return userdefinednumber2;
		}

		public void setUserdefinednumber2(String userdefinednumber2) {
			this.userdefinednumber2 = userdefinednumber2;
		}

		public String getUserdefinednumber3() {
			return userdefinednumber3;
		}

		public void setUserdefinednumber3(String userdefinednumber3) {
			this.userdefinednumber3 = userdefinednumber3;
		}

		public String getUserdefinednumber4() {
			return userdefinednumber4;
		}

		public void setUserdefinednumber4(String userdefinednumber4) {
			this.userdefinednumber4 = userdefinednumber4;
		}

		public String getUserdefinednumber5() {
			return userdefinednumber5;
		}

		public void setUserdefinednumber5(String userdefinednumber5) {
			this.userdefinednumber5 = userdefinednumber5;
		}

		public String getUserdefinednumber6() {
			return userdefinednumber6;
		}

		public void setUserdefinednumber6(String userdefinednumber6) {
			this.userdefinednumber6 = userdefinednumber6;
		}

		public String getUserdefinednumber7() {
			return userdefinednumber7;
		}

		public void setUserdefinednumber7(String userdefinednumber7) {
			this.userdefinednumber7 = userdefinednumber7;
		}

		@Override
		public String toString() {
			// Only the account id and the seven slot member ids go into this string, so names,
			// numbers and dimension ids do not affect duplicate detection; adding a field here
			// changes what judgeRepeat treats as a repeat.
			return "DimEntity [accountid=" + accountid + ", userdefinedid1=" + userdefinedid1 + ", userdefinedid2="
					+ userdefinedid2 + ", userdefinedid3=" + userdefinedid3 + ", userdefinedid4=" + userdefinedid4
					+ ", userdefinedid5=" + userdefinedid5 + ", userdefinedid6=" + userdefinedid6 + ", userdefinedid7=" + userdefinedid7 + "]";
		}
	}
	
	/**
	 * 判断是否包含自定义维度
	 * @param accountDimStr 
	 * @return 是否包含自定义维度
	 */
	public static boolean containUserdefined(String accountDimStr) {
		// Only the part after the first '-' is checked. "100-0,5,0," splits into "0", "5" and "0",
		// so the result is true, because split drops the trailing empty piece. Without a '-', the
		// account part is checked too. An empty input gives one empty piece, which is not "0", so
		// it returns true.
		if (accountDimStr.indexOf('-') > -1) {
			accountDimStr = accountDimStr.substring(accountDimStr.indexOf('-') + 1, accountDimStr.length());
		}
		String[] arr = accountDimStr.split(",");
		for (String dim : arr) {
			if (!"0".equals(dim)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断哪些维度包含自定义维度
	 * @param accountDimStr 科目id + “-” + 自定义维度id，之间以逗号隔开
	 * @return 各维度标记串，有值为1，无值为0，以逗号隔开
	 */
	public static String getUserdefinedDim(String accountDimStr) {
		// Writes "1" for each non-"0" piece and "0" otherwise, each followed by a comma:
		// "100-0,5,0," gives "0,1,0,".
		if (accountDimStr.indexOf('-') > -1) {
			accountDimStr = accountDimStr.substring(accountDimStr.indexOf('-') + 1, accountDimStr.length());
		}
		StringBuilder str = new StringBuilder();
		String[] arr = accountDimStr.split(",");
		for (String dim : arr) {
			if (!"0".equals(dim)) {
				str.append("1");
			} else {
				str.append("0");
			}
			str.append(",");
		}
		return str.toString();
	}
	
	/**
	 * 获取自定义维度数量
	 * @param accountDimStr
	 * @return 自定义维度数量
	 */
	public static Integer getUserdefinedDimSize(String accountDimStr) {
		// Counts the pieces that are not "0" after the first '-': "100-0,5,0," gives 1.
		if (accountDimStr.indexOf('-') > -1) {
			accountDimStr = accountDimStr.substring(accountDimStr.indexOf('-') + 1, accountDimStr.length());
		}
		Integer size = 0;
		String[] arr = accountDimStr.split(",");
		for (String dim : arr) {
			if (!"0".equals(dim)) {
				size++;
			}
		}
		return size;
	}
	
	/**
	 * 将一条科目及对应的控制规则中的各种维度组合拼为list，用于后续元素的判重、匹配
	 * @param account 科目
	 * @param mainObj 对应主表
	 * @return 维度组合list
	 */
	public static List<String> transToStr(String account, DynamicObject mainObj,boolean isGroupControlRule, Map<Integer, Long> controlDimMap) {
		// Callers that know the rule type choose here; the three-argument overload decides from
		// the rule's group field.
		List<String> list = new ArrayList<>(16);
		if (isGroupControlRule) {
			list = transToStrByGroupControlRule(account, mainObj, controlDimMap);
		} else {
			list = transToStrByControlRule(account, mainObj, controlDimMap);
		}
		return list;
	}
	
	
	/**
	 * 将规则中的维度组合拼为list，用于后续元素的判重、匹配
	 * @param account 科目id，id类型
	 * @param mainObj 对应主表规则的动态对象
	 */
	public static List<String> transToStrByControlRule(String account, DynamicObject mainObj, Map<Integer, Long> controlDimMap){
		// Produces one string per dimension row: the account, a '-', then the seven slot values,
		// each followed by a comma. With slots 1 and 2 controlled by dimensions 11 and 12, and a
		// row storing dimension 12 with member 5 in its first field, the result is
		// "100-0,5,0,0,0,0,0," for account "100".
		List<String> list = new ArrayList<>(16);
		StringBuilder sb = new StringBuilder();
		// 自定义字段部分
		String[] arrs = DIM_FIELDS.split(",");
		// 自定义维度集合
		DynamicObjectCollection userDefinedDimensions = mainObj.getDynamicObjectCollection("dimentions");
		for (DynamicObject dim : userDefinedDimensions) {
			// 拼上科目
			sb.append(account).append('-');
			for (String arr : arrs) {// 自定义字段，如userdefined1
				arr = arr.replace("userdefined", "");//只留下数字
				Long controlDimId = controlDimMap.get(Integer.valueOf(arr));
				if(!IDUtils.isEmptyLong(controlDimId)){
					boolean hasUserMember = false;
					for(int i=1;i<=CONTROL_RULE_USER_DEFINED_DIM_DB_MAX;i++){
						// The instanceof test skips stored dimension ids that are absent or not
						// loaded as Long.
						if(dim.get("userdefineddimid"+i) instanceof Long){
							Long userDimId = dim.getLong("userdefineddimid"+i);
							if(userDimId.equals(controlDimId)){
								// The member field may be either a loaded object or a raw id,
								// depending on how mainObj was built, so both forms are read.
								if(dim.get("userdefined"+i) instanceof DynamicObject){
									sb.append(dim.getLong("userdefined"+i+".id")).append(',');
								}else{
									sb.append(dim.getLong("userdefined"+i)).append(',');
								}
								hasUserMember = true;
								break;
							}
						}
					}
					if(!hasUserMember){
						sb.append('0').append(',');
					}
				}else{
					sb.append('0').append(',');
				}
			}
			list.add(sb.toString());
			// The builder is cleared so each dimension row produces its own string.
			sb.setLength(0);
		}
		return list;
	}
	
	
	
	/**
	 * 将规则中的维度组合拼为list，用于后续元素的判重、匹配
	 * @param account 科目id，id类型
	 * @param mainObj 对应主表规则的动态对象
	 */
	public static List<String> transToStrByGroupControlRule(String account, DynamicObject mainObj, Map<Integer, Long> controlDimMap){
		// The model field may be a loaded object or a raw id; a null object leaves model id 0.
		Long modelId = 0L;
		if (mainObj.get("model") instanceof DynamicObject) {
			DynamicObject model = mainObj.getDynamicObject("model");
			if (model != null) {
				modelId = model.getLong("id");
			}
		} else {
			modelId = mainObj.getLong("model");
		}

		List<String> list = new ArrayList<>(16);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		// 分组维度
		DynamicObjectCollection groupDims = mainObj.getDynamicObjectCollection("groupdims");
		// 分组维度成员范围
		DynamicObjectCollection oboMemRanges = mainObj.getDynamicObjectCollection("obomemranges");
		Map<Long, List<String>> oboMemberIdsMap = new HashMap<>(16);
		// 完全展开维度成员
		for (DynamicObject oboMemRange : oboMemRanges) {
			Long oboDimId = 0L;
			if (oboMemRange.get("obodim") instanceof DynamicObject) {
				DynamicObject oboDim = oboMemRange.getDynamicObject("obodim");
				if (oboDim != null) {
					oboDimId = oboDim.getLong("id");
				}
			} else {
				oboDimId = oboMemRange.getLong("obodim");
			}
			Long oboMemberId = 0L;
			if (oboMemRange.get("obomember") instanceof  DynamicObject){
				DynamicObject oboMember = oboMemRange.getDynamicObject("obomember");
				if(oboMember != null){
					oboMemberId = oboMember.getLong("id");
				}
			}else{
				oboMemberId = oboMemRange.getLong("obomember");
			}
			Dimension oboDim = modelCacheHelper.getDimension(oboDimId);
			Member oboMember = modelCacheHelper.getMember(oboDim.getNumber(),oboMemberId);
			if (oboMember != null) {// 成员为空则不做处理
				String memRange = oboMemRange.getString("memrange");
				// 获取所有成员
				List<Member> members = modelCacheHelper.getMember(oboDim.getNumber(), oboMember.getNumber(),
						RangeEnum.getRangeByVal(Integer.parseInt(memRange)).getIndex());
				// 对分组维度的成员范围做挑选
				List<String> oboMemberIds = oboMemberIdsMap.computeIfAbsent(oboDimId, f -> new ArrayList<>(16));
				// Members from several ranges of one dimension are appended, and repeats are
				// removed later when a slot uses them.
				oboMemberIds.addAll(members.stream().map(e -> IDUtils.toString(e.getId())).collect(Collectors.toList()));
			}
		}
		Long oboDimId = 0L;
		// 顺序展开取其所有维度成员------未被特殊指定处理的分组维度！
		for (DynamicObject groupDim : groupDims) {
			// A selected group dimension without any expanded range falls back to every member of
			// that dimension.
			if (groupDim.getBoolean("isobodim")) {
				if (groupDim.get("groupdim") instanceof  DynamicObject){
					DynamicObject oboDim = groupDim.getDynamicObject("groupdim");
					if(oboDim != null){
						oboDimId = oboDim.getLong("id");
					}
				}else{
					oboDimId = groupDim.getLong("groupdim");
				}
				Dimension oboDimension = modelCacheHelper.getDimension(oboDimId);
				if (CollectionUtils.isEmpty(oboMemberIdsMap.get(oboDimId))) {
					// 没有在完全展开中指定范围，就使用该维度所有成员
					List<Member> members = modelCacheHelper.getMembers(oboDimension.getNumber());
					oboMemberIdsMap.put(oboDimId, members.stream().map(e -> IDUtils.toString(e.getId())).collect(Collectors.toList()));
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		// 自定义字段部分
		String[] arrs = DIM_FIELDS.split(",");
		// 自定义维度集合
		DynamicObjectCollection userDefinedDimensions = mainObj.getDynamicObjectCollection("dimentions");
		// Defaults to the passed account; rows that name their own grouped account replace it
		// below.
		Long groupAccount = IDUtils.toLong(account);
		for (DynamicObject dim : userDefinedDimensions) {
			List<List<String>> allMemberList = new ArrayList<>(16);
			List<String> accountList = new ArrayList<>(16);
			if (dim.get("groupaccount") != null) {
				if (dim.get("groupaccount") instanceof  DynamicObject){
					groupAccount = dim.getLong("groupaccount.id");
				}else{
					groupAccount = dim.getLong("groupaccount");
				}
				// A row naming a different non-empty grouped account is skipped, so a grouped rule
				// yields strings only for rows of the requested account.
				if (IDUtils.isNotEmptyLong(groupAccount) && !StringUtils.equals(account, IDUtils.toString(groupAccount))) {
					continue;
				}
			}
			accountList.add(IDUtils.toString(groupAccount));
			allMemberList.add(accountList);
			for (String arr : arrs) {// 自定义字段，如userdefined1
				List<String> memberList = new ArrayList<>(16);
				String index = arr.replace("userdefined", "");//只留下数字
				Long controlDimId = controlDimMap.get(Integer.valueOf(index));
				if(IDUtils.isEmptyLong(controlDimId)){
					memberList.add("0");
					allMemberList.add(memberList);
				}else{
					// As in the entity path, a slot whose dimension has no expanded group members
					// takes the row's own member, or "0" if the row has none.
					if(!CollectionUtils.isNotEmpty(oboMemberIdsMap.get(controlDimId))){
						for(int i=1;i<=CONTROL_RULE_USER_DEFINED_DIM_DB_MAX;i++){
							if(dim.get("userdefineddimid"+i) instanceof Long){
								Long userDimId = dim.getLong("userdefineddimid"+i);
								if(userDimId.equals(controlDimId)){
									if(dim.get("userdefined"+i) instanceof DynamicObject){
										memberList.add(IDUtils.toString(dim.getLong("userdefined"+i+".id")));
									}else{
										memberList.add(IDUtils.toString(dim.getLong("userdefined"+i)));
									}
									break;
								}
							}
						}
						if(CollectionUtils.isEmpty(memberList)){
							memberList.add("0");
						}
					}else{
						// 当子维度为分组维度 表示要添加分组维度的所有指定成员
						List<String> oboMemberStrings = oboMemberIdsMap.get(controlDimId);
						// 去重，避免相同成员重复展开
						oboMemberStrings=oboMemberStrings.stream().distinct().collect(Collectors.toList());
						// Duplicates are removed so that overlapping ranges do not produce
						// identical strings.
						memberList.addAll(oboMemberStrings);
					}
					allMemberList.add(memberList);
				}
			}
			try {
				// The same size guard as in handleGroupControlRuleDimEntity; an int overflow of
				// the product becomes a business exception.
				allMemberList = Lists.cartesianProduct(allMemberList);
			}catch (IllegalArgumentException e){
				log.error("moveSelectElements_error:",e);
				throw new KDBizException(ResManager.loadKDString("所选分组成员数量过大，请重新选择",
						"ControlRuleGroupAddPlugin_34", "epm-eb-formplugin", new Object[0]));
			}
			// Each combination becomes one string. With account 100 and slot 1 expanded to members
			// 7 and 8, the strings are "100-7,0,0,0,0,0,0," and "100-8,0,0,0,0,0,0,".
			for (List<String> strings : allMemberList) {
				for (String string : strings) {
					// 特殊处理分组科目
					if (string.equals(IDUtils.toString(groupAccount))) {
						// The element equal to the account id gets a '-' instead of a comma, which
						// gives the same layout as the plain rule strings.
						sb.append(string).append("-");

					} else {
						sb.append(string).append(",");

					}
				}
				list.add(sb.toString());
				sb.setLength(0);
			}
		}
		return list;
	}

	/**
	 * Reads the group field as a loaded object or a raw id; a non-empty group id selects the
	 * grouped expansion.
	 */
	public static List<String> transToStr(String account, DynamicObject mainObj, Map<Integer, Long> controlDimMap) {
		Long groupId = 0L;
		if (mainObj.get("group") instanceof DynamicObject) {
			DynamicObject group = mainObj.getDynamicObject("group");
			if (group != null) {
				groupId = group.getLong("id");
			}
		} else {
			groupId = mainObj.getLong("group");
		}
		List<String> list = new ArrayList<>(16);
		if (IDUtils.isNotEmptyLong(groupId)) {
			list = transToStr(account, mainObj, true, controlDimMap);
		} else {
			list = transToStr(account, mainObj, false, controlDimMap);
		}
		return list;
	}
	
	
	/**
	 * dateOverlap(判断日期是否重复)
	 * @param repeatStrDim 重复的那一个
	 * @return 是否重叠
	 */
	public static boolean dateOverlap(String repeatStrDim,SimpleDateFormat sdf,Date newEffectiveDate,
			Date  newInvalidDate,Date oldEffectiveDate,Date oldInvalidDate){
		// Each date is formatted and parsed back with the given pattern, dropping any detail the
		// pattern lacks. A missing start becomes a fixed early bound and a missing end a fixed
		// late bound, so an open window overlaps everything. A parse failure, including a pattern
		// that cannot read those fixed bounds, returns false.
		try {
			//如果为空框
			newEffectiveDate =newEffectiveDate==null? sdf.parse("1970-01-01"):sdf.parse(sdf.format(newEffectiveDate));
			newInvalidDate = newInvalidDate == null? sdf.parse("2300-01-01"):sdf.parse(sdf.format(newInvalidDate));
			oldEffectiveDate =oldEffectiveDate==null? sdf.parse("1970-01-01"):sdf.parse(sdf.format(oldEffectiveDate));
			oldInvalidDate = oldInvalidDate==null?  sdf.parse("2300-01-01"):sdf.parse(sdf.format(oldInvalidDate));
		} catch (ParseException e) {
		       	log.error(e.toString());
				return false;
		}
		
		// Closed-interval test: the windows overlap unless one starts after the other ends. For
		// days 1 to 5 and 5 to 9 this returns true, and for days 1 to 4 and 5 to 9 it returns
		// false.
		return !(newEffectiveDate.compareTo(oldInvalidDate)>0 || oldEffectiveDate.compareTo(newInvalidDate)>0);
	}
	
	
	/**
	 * 根据规则id获取分组维度
	 * @param ruleId 规则表头id
	 * @return 分组维度id
	 */
	public static List<Long> getGroupRuleGroupDimIdList(Long ruleId) {
        // Returns the group dimension ids of the rule in row order, regardless of the isobodim
        // flag; an unknown rule id gives an empty list.
        List<Long> groupDimIdList = new ArrayList<>(16);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ruleId, "eb_bgcontrolrulemain");
		if (dynamicObject == null) {
			return groupDimIdList;
		}
        DynamicObjectCollection groupDims = dynamicObject.getDynamicObjectCollection("groupdims");
        for (DynamicObject groupDim : groupDims) {
            groupDimIdList.add(groupDim.getDynamicObject("groupdim").getLong("id"));
        }
        return groupDimIdList;
	}
}
