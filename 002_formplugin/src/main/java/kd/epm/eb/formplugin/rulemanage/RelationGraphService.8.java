package kd.epm.eb.formplugin.rulemanage;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbTaskvariableset;
import kd.epm.eb.common.orm.EbTemplate;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.pageprop.IPageDimPropEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RelationGraphService {

	
	public static Map<Long,Map<String,Set<String>>> getTemplateIdAndDimNumberAndMemberNumberSetMap(Long modelIdLong,Collection<EbTemplate> ebTemplateCollection){
		// Returns null, not an empty map, when no templates are given.
		if(CollectionUtils.isEmpty(ebTemplateCollection)) {
			return null;
		}
		
		Map<Long,Map<String,Set<String>>> templateIdAndDimNumberAndMemberNumberSetMap=new LinkedHashMap<Long, Map<String,Set<String>>>(16);
		
		IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelIdLong);
		
		MemberPropCache memberPropCache=MemberPropCacheService.getOrCreate(modelIdLong);
		
		for(EbTemplate ebTemplate:ebTemplateCollection) {
			Long templateIdLong=ebTemplate.getIdLong();
			String dataString=ebTemplate.getDataString();
			if(StringUtils.isBlank(dataString)) {
				continue;
			}
			
			ITemplateModel templateModel;
			// Template data in one format begins with a JSON object brace and is read by the
			// fixed-template serializer. Any other text goes to the generic template-model parser.
			// A template that parses to null is skipped and gets no entry in the result.
			if(dataString.startsWith("{")) {
				templateModel=FixtemplateSerializerUtil.read(dataString);
			}
			else {
				templateModel=TemplateModelJSONUtil.parseITemplateModel(dataString);
			}
			if(templateModel==null) {
				continue;
			}
			Map<String,Long> viewMap=modelCacheHelper.getViewsByDataSet(ebTemplate.getDatasetidLong());
			Map<String,Long> baseViewMap = modelCacheHelper.getViewsByDataSetIncludeBase(ebTemplate.getDatasetidLong());
			
			Map<String,Set<String>> finalDimNumberAndMemberNumberMap=new LinkedHashMap<String, Set<String>>(16);
			
			//页面维度属性值 pagemembpropentry
			LambdaUtils.run(()->{
				
				List<IPageDimPropEntry> pageDimPropEntryList=templateModel.getPagemembpropentry();
				if(CollectionUtils.isEmpty(pageDimPropEntryList)) {
					return;
				}
				
				for(IPageDimPropEntry pageDimPropEntry:pageDimPropEntryList) {
					IDimension dimension=pageDimPropEntry.getDimension();
					List<PropertyEntry> propertyEntryList=pageDimPropEntry.getPropertyEntries();
					if(CollectionUtils.isEmpty(propertyEntryList)) {
						continue;
					}
					
					for(PropertyEntry propertyEntry:propertyEntryList) {
						List<PropertyValueEntry> propertyValueEntryList=propertyEntry.getPropertyValueEntries();
						if(CollectionUtils.isEmpty(propertyValueEntryList)) {
							continue;
						}
							
						for(PropertyValueEntry propertyValueEntry:propertyValueEntryList) {
							// Page property values are turned into the members that carry that
							// property value in this dimension. Those members' numbers are added
							// to the dimension's set.
							List<Member> memberList=memberPropCache.getMembersByPropValues(dimension.getId(), propertyValueEntry.getId());
							if(CollectionUtils.isEmpty(memberList)) {
								continue;
							}
							
							Set<String> memberNumberStringSet=finalDimNumberAndMemberNumberMap.computeIfAbsent(dimension.getNumber(), k->new LinkedHashSet<String>(16));
							memberNumberStringSet.addAll(memberList.stream().map(item->item.getNumber()).collect(Collectors.toSet()));
						}//end for propertyValueEntryList
					}//end for propertyEntryList
					
				}//end for pageDimPropEntryList
				
			});
			
			
			//行列表格维度
			LambdaUtils.run(()->{
				
				Map<String, Collection<kd.epm.eb.common.model.Member>> membersWithScopeMap=templateModel.retrieveRowColMembersWithScope();
				if(MapUtils.isEmpty(membersWithScopeMap)) {
					return;
				}
				
				for(Entry<String, Collection<kd.epm.eb.common.model.Member>> membersWithScopeMapEntry:membersWithScopeMap.entrySet()) {
					String dimensionNumberString=membersWithScopeMapEntry.getKey();
					Collection<kd.epm.eb.common.model.Member> memberCollection=membersWithScopeMapEntry.getValue();
					if(CollectionUtils.isEmpty(memberCollection)) {
						continue;
					}
					
					// Members whose number starts with "@" are variable members. They are kept by
					// number as written and never looked up in the cache. All other members are
					// expanded through the model cache by their range.
					Pair<List<kd.epm.eb.common.model.Member>,List<kd.epm.eb.common.model.Member>> matchedAndNotMatchedListPair=LambdaUtils.getMatchedAndNotMatchedListPair(memberCollection, item->item.getNumber().startsWith("@"));
					
					//可变成员编码集合
					Set<String> variableMemberNumberStringSet=matchedAndNotMatchedListPair.getLeft().stream().map(item->item.getNumber()).collect(Collectors.toSet());
					
					//非可变成员编码集合
					Set<String> itemMemberNumberStringSet=matchedAndNotMatchedListPair.getRight().stream()
							.map(item->LambdaUtils.get(()->{
								int rangeInt=item.getRange();
								// A range of zero or below means none was set, so it falls back to
								// RangeEnum.ONLY, which looks up just the named member.
								if(rangeInt<=0) {
									rangeInt=RangeEnum.ONLY.getIndex();
								}
								
								String memberNumberString=item.getNumber();
								
								Member member=modelCacheHelper.getMember(dimensionNumberString, viewMap.get(dimensionNumberString), memberNumberString);
					            if(member==null) {
					                // Returning null drops this member: the nulls are filtered out
					                // before the lists are flattened.
					                return null;
					            }
					            // A member that is not an analyze member is expanded in the
					            // dataset's own view. An analyze member takes its view from
					            // getAnalyzeMemberViewId, starting from the view map that includes
					            // base views. Using the plain view map there would look the member
					            // up in a different view.
					            if(!member.isAnalyzeMember()) {
					                return modelCacheHelper.getMember(dimensionNumberString,viewMap.get(dimensionNumberString), item.getNumber(),rangeInt);
					            }
					            
					            Long viewId=modelCacheHelper.getAnalyzeMemberViewId(baseViewMap.get(dimensionNumberString), member);
								return modelCacheHelper.getMember(dimensionNumberString,viewId, item.getNumber(),rangeInt);
							}))
							.filter(Objects::nonNull)
							.flatMap(List::stream)
							.filter(Objects::nonNull)
							.map(item->item.getNumber())
							.collect(Collectors.toSet());
					
					
					// Each dimension's set is shared by all four sections (page properties, row
					// and column, viewpoint and page members). Their results are merged, so a
					// dimension that appears in several sections ends up with the union of their
					// numbers.
					Set<String> memberNumberStringSet=finalDimNumberAndMemberNumberMap.computeIfAbsent(dimensionNumberString, k->new LinkedHashSet<String>(16));
					memberNumberStringSet.addAll(itemMemberNumberStringSet);//非可变成员
					memberNumberStringSet.addAll(variableMemberNumberStringSet);//可变成员
				}
			});
			
			
			//视点维度 viewpointmembentry
			LambdaUtils.run(()->{
				
				List<IViewPointDimensionEntry> viewPointDimensionEntryList=templateModel.getViewpointmembentry();
				if(CollectionUtils.isEmpty(viewPointDimensionEntryList)) {
					return;
				}
				
				for(IViewPointDimensionEntry viewPointDimensionEntry:viewPointDimensionEntryList) {
					IDimension dimension=viewPointDimensionEntry.getDimension();
					
					
					IDimensionMember member=viewPointDimensionEntry.getMember();
					
					
					// The set is created before the lookup. A viewpoint dimension whose member
					// cannot be resolved therefore still appears in the result with an empty set.
					Set<String> memberNumberStringSet=finalDimNumberAndMemberNumberMap.computeIfAbsent(dimension.getNumber(), k->new LinkedHashSet<String>(16));
					
					List<Member> memberList=LambdaUtils.get(()->{
						int scopeInt=member.getScope();
						if(scopeInt<=0) {
							scopeInt=RangeEnum.ONLY.getIndex();
						}
						
						String dimensionNumberString=dimension.getNumber();
						
						Member currentMember=modelCacheHelper.getMember(dimensionNumberString, viewMap.get(dimensionNumberString), member.getNumber());
			            if(currentMember==null) {
			                return Collections.emptyList();
			            }
			            if(!currentMember.isAnalyzeMember()) {
			                return modelCacheHelper.getMember(dimensionNumberString,viewMap.get(dimensionNumberString), currentMember.getNumber(),scopeInt);
			            }
			            
			            
			            Long  viewId=modelCacheHelper.getAnalyzeMemberViewId(baseViewMap.get(dimensionNumberString), currentMember);
			            return modelCacheHelper.getMember(dimensionNumberString,viewId, currentMember.getNumber(),scopeInt);
					});
					
					
					memberNumberStringSet.addAll(memberList.stream().map(item->item.getNumber()).collect(Collectors.toSet()));
				}
			});
			
			
			//页面维度成员 pagemembentry
			LambdaUtils.run(()->{
				List<IPageDimensionEntry> pageDimensionEntryList=templateModel.getPagemembentry();
				if(CollectionUtils.isEmpty(pageDimensionEntryList)) {
					return;
				}
				
				for(IPageDimensionEntry pageDimensionEntry:pageDimensionEntryList) {
					IDimension dimension=pageDimensionEntry.getDimension();
					List<IDimensionMember> dimensionMemberList=pageDimensionEntry.getMembers();
					if(CollectionUtils.isEmpty(dimensionMemberList)) {
						continue;
					}
					
					// As with the viewpoint section, the dimension key is added even if none of
					// its members resolve.
					Set<String> memberNumberStringSet=finalDimNumberAndMemberNumberMap.computeIfAbsent(dimension.getNumber(), k->new LinkedHashSet<String>(16));
					for(IDimensionMember member:dimensionMemberList) {
					
						List<Member> memberList=LambdaUtils.get(()->{
							int scopeInt=member.getScope();
							if(scopeInt<=0) {
								scopeInt=RangeEnum.ONLY.getIndex();
							}
							
							String dimensionNumberString=dimension.getNumber();
							
							Member currentMember=modelCacheHelper.getMember(dimensionNumberString, viewMap.get(dimensionNumberString), member.getNumber());
				            if(currentMember==null) {
				                return Collections.emptyList();
				            }
				            if(!currentMember.isAnalyzeMember()) {
				                return modelCacheHelper.getMember(dimensionNumberString,viewMap.get(dimensionNumberString), currentMember.getNumber(),scopeInt);
				            }
				            
				            
				            Long  viewId=modelCacheHelper.getAnalyzeMemberViewId(baseViewMap.get(dimensionNumberString), currentMember);
				            return modelCacheHelper.getMember(dimensionNumberString,viewId, currentMember.getNumber(),scopeInt);
						});
						
						
						memberNumberStringSet.addAll(memberList.stream().map(item->item.getNumber()).collect(Collectors.toSet()));
					}
				}
			});
			
			
			// Templates with blank or unparsable data are left out of the result. A template that
			// parsed but matched nothing is mapped to an empty map.
			templateIdAndDimNumberAndMemberNumberSetMap.put(templateIdLong, finalDimNumberAndMemberNumberMap);
		}
		
		return templateIdAndDimNumberAndMemberNumberSetMap;
	}
	
	public static Map<String,Map<String,Set<String>>> getVariableIdAndDimNumberMemberNumberSetMap(List<EbTaskvariableset> ebTaskvariablesetList,Long modelIdLong){
		if(CollectionUtils.isEmpty(ebTaskvariablesetList)) {
			return null;
		}
		
		IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelIdLong);
		Map<String,Map<String,Set<String>>> variableIdAndDimNumberMemberNumberSetMap=new LinkedHashMap<>(16);
		
		ebTaskvariablesetList.forEach(item->{
			// The variable's entry is created before any check. A variable with no dimension,
			// blank JSON, no "number" field or an unknown member still appears with an empty map.
			Map<String,Set<String>> dimNumberAndMemberNumberSetMap=variableIdAndDimNumberMemberNumberSetMap.computeIfAbsent(ObjUtils.getString(item.getIdLong()), v->new LinkedHashMap<>(16));
			
			Dimension dimension=modelCacheHelper.getDimension(item.getDimensionLong());
			if(dimension==null) {
				return;
			}
			
			String variablejsontextString=item.getVariablejsontextString();
			if(StringUtils.isBlank(variablejsontextString)) {
				return;
			}
			
			JsonNode jsonNode=JsonUtils.readTree(variablejsontextString);
			// Only the "number" field of the variable JSON is read. That number has to name a
			// member of the variable's dimension.
			JsonNode memberNumberJsonNode=jsonNode.get("number");
			if(memberNumberJsonNode==null) {
				return;
			}
			
			String memberNumberString=memberNumberJsonNode.asText();
			if(StringUtils.isBlank(memberNumberString)) {
				return;
			}
			
			Member member=dimension.getMember(memberNumberString);
			if(member==null) {
				return;
			}
			
			Set<String> memberNumberStringSet=dimNumberAndMemberNumberSetMap.computeIfAbsent(dimension.getNumber(), v->new LinkedHashSet<String>());
			memberNumberStringSet.add(member.getNumber());
			
			
		});
		
		
		return variableIdAndDimNumberMemberNumberSetMap;
	}
	
	
	/**
	 * The list is cached per model under the class name plus the model id. A null result is stored
	 * as an empty list, so it is not recomputed until clearReportProcessPojoListFromCache drops
	 * it.
	 */
	public static List<ReportProcessPojo> getReportProcessPojoListFromCache(Long modeIdLong) {
		
		return CacheUtils.loadingCacheComputeIfAbsent(ReportProcessPojo.class.getName()+modeIdLong, ()->{
			List<ReportProcessPojo> reportProcessPojoList=getReportProcessPojoList(modeIdLong);
			if(reportProcessPojoList==null) {
				reportProcessPojoList=new ArrayList<>(16);
			}
			return reportProcessPojoList;
		});
		
	}
	
	/**
	 * The cache key must be built exactly as in getReportProcessPojoListFromCache, or this call
	 * will not remove the entry.
	 */
	public static void clearReportProcessPojoListFromCache(Long modelIdLong) {
	    CacheUtils.loadingCacheInvalidate(ReportProcessPojo.class.getName()+modelIdLong);
	}
	
	//根据维度和维度成员获取匹配的报表流程
	public static List<ReportProcessPojo> getMatchedReportProcessPojoList(Long modelIdLong,Map<String,String> dimensionAndMemberNumberMap,ProcessTypeEnum processTypeEnum) {
		
		List<ReportProcessPojo> reportProcessPojoList=getReportProcessPojoListFromCache(modelIdLong);
		if(CollectionUtils.isEmpty(reportProcessPojoList)) {
			return null;
		}
		
		Map<String, Set<String>> dimensionAndMemberSetNumberMap=new LinkedHashMap<String,Set<String>>(dimensionAndMemberNumberMap.size());
		
		Map<String,Long> viewMap=OlapUtils.getViewMap(modelIdLong, dimensionAndMemberNumberMap);
		dimensionAndMemberNumberMap.forEach((dimensonNumberString,memberNumberString)->{
			
			// For the entity dimension, the given member is widened to itself plus all of its
			// members. A process scoped on an ancestor or descendant organization can then match.
			// Other dimensions match on the single given number.
			if(SysDimensionEnum.Entity.getNumber().equals(dimensonNumberString)) {
				
				Member member=OlapUtils.getMember(modelIdLong, SysDimensionEnum.Entity.getNumber(), viewMap, memberNumberString);
				dimensionAndMemberSetNumberMap.put(dimensonNumberString, member.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
			}
			else {
				dimensionAndMemberSetNumberMap.put(dimensonNumberString, Sets.newHashSet(memberNumberString));
			}
		});
		
		
		// No cache helper is created when the model id is null or zero. In that case
		// insideScopeBoolean receives null.
		IModelCacheHelper modelCacheHelper=LambdaUtils.get(()->{
            if(ObjUtils.nullOrZero(modelIdLong)) {
                return null;
            }
            
            return ModelCacheContext.getOrCreate(modelIdLong);
        });
        
		
		
		List<ReportProcessPojo> matchedReportProcessPojoList=reportProcessPojoList
				.parallelStream()
				.filter(item->{
					
					if(item==null) {
						return false;
					}
					
					//根据流程类型过滤
					if(null != processTypeEnum && processTypeEnum.name().equals(item.getReportProcessTypeString())){
					    return RelationGraphUtils.insideScopeBoolean(modelCacheHelper, viewMap, item.getDimensionAndMemberSetNumberMap(), dimensionAndMemberSetNumberMap);
					}else{
							return false;
						}
				}).collect(Collectors.toList());
		
		// Returns null both when nothing is cached and when nothing matches.
		if(CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
			return null;
		}
		
		
		return getTargetReportProcessPojoList(matchedReportProcessPojoList, modelIdLong, dimensionAndMemberNumberMap);
	}
	
	//根据优先级,获取最终匹配的成员
	//可能会匹配出多个报表流程
	public static List<ReportProcessPojo> getTargetReportProcessPojoList(List<ReportProcessPojo> matchedReportProcessPojoList,Long modelIdLong,Map<String,String> dimensionAndMemberNumberMap){
		// A single match is returned as is, with no further narrowing.
		if(matchedReportProcessPojoList.size()==1) {
			return matchedReportProcessPojoList;
		}
		
		Map<String,Long> viewMap=OlapUtils.getViewMap(modelIdLong, dimensionAndMemberNumberMap);
		String currentEntityMemberNumberString=dimensionAndMemberNumberMap.get(SysDimensionEnum.Entity.getNumber());
		Member currentEntityMember=OlapUtils.getMember(modelIdLong, SysDimensionEnum.Entity.getNumber(), viewMap, currentEntityMemberNumberString);
		// The first stage narrows by the current entity member.
		List<ReportProcessPojo> targetReportProcessPojoList= getTargetReportProcessPojoList(modelIdLong,matchedReportProcessPojoList, currentEntityMember, viewMap);
		if(targetReportProcessPojoList!=null && targetReportProcessPojoList.size()==1) {
			return targetReportProcessPojoList;
		}
		
		
		if(CollectionUtils.isEmpty(targetReportProcessPojoList)) {
			targetReportProcessPojoList=matchedReportProcessPojoList;
		}
		
		
		if (targetReportProcessPojoList == null || targetReportProcessPojoList.isEmpty()) {
	        return targetReportProcessPojoList;
	    }

		
		// The next stage keeps only processes whose version, data type and budget period members
		// equal the current ones. A process lacking any of those three dimensions is dropped.
		String currentVersionNumberString=dimensionAndMemberNumberMap.get(SysDimensionEnum.Version.getNumber());
		String currentDataTypeNumberString=dimensionAndMemberNumberMap.get(SysDimensionEnum.DataType.getNumber());
		String currentPeriodNumberString=dimensionAndMemberNumberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
		
		
		List<ReportProcessPojo> finalTargetReportProcessPojoList= targetReportProcessPojoList.stream().filter(item->{
			List<MemberPojo> memberPojoList=item.getMemberPojoList();
			
			MemberPojo versionMemberPojo=LambdaUtils.getTarget(memberPojoList, itemMemberPojo->itemMemberPojo!=null && itemMemberPojo.getDimensionPojo()!=null && SysDimensionEnum.Version.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
			if(versionMemberPojo==null) {
				return false;
			}
			if(!currentVersionNumberString.equals(versionMemberPojo.getMemberNumberString())) {
				return false;
			}
			
			
			MemberPojo dataTypeMemberPojo=LambdaUtils.getTarget(memberPojoList, itemMemberPojo->itemMemberPojo!=null && itemMemberPojo.getDimensionPojo()!=null && SysDimensionEnum.DataType.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
			if(dataTypeMemberPojo==null) {
				return false;
			}
			if(!currentDataTypeNumberString.equals(dataTypeMemberPojo.getMemberNumberString())) {
				return false;
			}
			
			MemberPojo periodMemberPojo=LambdaUtils.getTarget(memberPojoList, itemMemberPojo->itemMemberPojo!=null && itemMemberPojo.getDimensionPojo()!=null && SysDimensionEnum.BudgetPeriod.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
			if(periodMemberPojo==null) {
				return false;
			}
			if(!currentPeriodNumberString.equals(periodMemberPojo.getMemberNumberString())) {
				return false;
			}
			
			return true;
		}).collect(Collectors.toList());
		
		if(finalTargetReportProcessPojoList.size()==1) {
			return finalTargetReportProcessPojoList;
		}
		
		if(CollectionUtils.isEmpty(finalTargetReportProcessPojoList)) {
			finalTargetReportProcessPojoList=targetReportProcessPojoList;
		}
		
		//按模板分组,每个模板只保留一个报表流程:当前组织为明细成员时取首个含组织成员的流程,否则取第一个
		Map<Long,List<ReportProcessPojo>> templateIdReportProcessPojoListMap=finalTargetReportProcessPojoList.stream().collect(Collectors.groupingBy(item->item.getTemplatePojo().getTemplateIdLong()));
		
		return templateIdReportProcessPojoListMap.values().stream().map(reportProcessPojoList->{
			if(reportProcessPojoList.size()==1) {
				return reportProcessPojoList.get(0);
			}
			
			for (ReportProcessPojo reportProcessPojo : reportProcessPojoList) {
                MemberPojo entityMemberPojo = LambdaUtils.getTarget(reportProcessPojo.getMemberPojoList(),
                        item -> item != null && item.getDimensionPojo() != null
                                && SysDimensionEnum.Entity.getNumber().equals(item.getDimensionPojo().getDimensionNumberString()));
                if (entityMemberPojo == null) {
                    continue;
                }
                Member entityMember = OlapUtils.getMember(modelIdLong, SysDimensionEnum.Entity.getNumber(), viewMap,
                        currentEntityMemberNumberString);
                if(entityMember==null) {
                    continue;
                }
                // A process is returned only when the current entity resolves and is a leaf.
                // Otherwise the loop moves on, and if no process qualifies the first one in the
                // group is used.
                if(!entityMember.isLeaf()) {
                    continue;
                }
                return reportProcessPojo;
            }
			
			return reportProcessPojoList.get(0);
		}).collect(Collectors.toList());
		
	}
	
	
}
