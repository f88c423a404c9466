package kd.epm.eb.formplugin.rulemanage;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.OlapUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RelationGraphService {

	/**
	 * Reads the serialized analysis context from the page cache; a blank or missing entry yields
	 * null.
	 */
	private static AnalysisContext getAnalysisContext(IFormView view) {
		String cacheStr = view.getPageCache().get("ANALYSIS_CONTEXT");
		if(StringUtils.isBlank(cacheStr)) {
			return null;
		}
		return JSON.parseObject(cacheStr,AnalysisContext.class);
	}

	/**
	 * Convenience overload that unpacks the tracking item's dimension-to-member map and member
	 * list.
	 */
	public static String getInfoHtmlString(String pageIdString, Long modelIdLong, RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo, ReportOrTaskPojo reportOrTaskPojo) {
		return RelationGraphService.getInfoHtmlString(pageIdString, modelIdLong, relationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap(), relationGraphDataTrackingItemPojo.getMemberPojoList(), reportOrTaskPojo);
	}

	/**
	 * Builds the flat element list for the dimension information table. Parents are set by
	 * reference, not by list position. "ORIGIN_STRING" is the outer white no-wrap container and
	 * "ROOT_STRING" is the margin box that callers look up to attach further sections.
	 */
	public static List<ElementPojo> getBaseInfoHtmlElementPojoList(Long modelIdLong, List<MemberPojo> memberPojoList) {
		List<ElementPojo> elementPojoList = new ArrayList<>(16);

		// The outer container must be added first, because every later element hangs beneath it
		// through the root.
		ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setUniqueKeyString("ORIGIN_STRING");
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setBackgroundColorString("white");
			stylePojo.setWhiteSpaceString("nowrap");
			elementPojoList.add(elementPojo);
			return elementPojo;
		});
		ElementPojo rootElementPojo = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setUniqueKeyString("ROOT_STRING");
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setMarginString("10px");
			elementPojo.setParentElementPojo(zeroElementPojo);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});
		LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("维度信息", "RelationGraphPlugin_48", "epm-eb-formplugin", new Object[0]));

			StylePojo stylePojo = new StylePojo();
			stylePojo.setHeightString("30px");
			stylePojo.setLineHeightString("30px");
			stylePojo.setFontSizeString("15px");
			stylePojo.setFontWeightString("600");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(rootElementPojo);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});

		ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			StylePojo stylePojo = new StylePojo();
			stylePojo.setLineHeightString("30px");
			stylePojo.setBorderString("#F4F4F4 solid 1px");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(rootElementPojo);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});

		ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			StylePojo stylePojo = new StylePojo();
			stylePojo.setHeightString("30px");
			stylePojo.setBackgroundColorString("#F4F4F4");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(elementPojo1Sub1);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});

		ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("维度", "RelationGraphPlugin_44", "epm-eb-formplugin", new Object[0]));
			StylePojo stylePojo = new StylePojo();
			stylePojo.setPaddingLeftString("5px");
			stylePojo.setDisplayString("inline-block");
			stylePojo.setBorderString("#F4F4F4 solid 1px");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});
		ElementPojo elementPojo1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("维度成员", "RelationGraphPlugin_45", "epm-eb-formplugin", new Object[0]));
			StylePojo stylePojo = new StylePojo();
			stylePojo.setPaddingLeftString("5px");
			stylePojo.setDisplayString("inline-block");
			stylePojo.setBorderString("#F4F4F4 solid 1px");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});
		ElementPojo elementPojo1Sub1Sub1Sub3 = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("维度成员编码", "RelationGraphPlugin_61", "epm-eb-formplugin", new Object[0]));
			StylePojo stylePojo = new StylePojo();
			stylePojo.setPaddingLeftString("5px");
			stylePojo.setDisplayString("inline-block");
			stylePojo.setBorderString("#F4F4F4 solid 1px");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});
		ElementPojo elementPojo1Sub1Sub1Sub4 = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("是否为明细成员", "RelationGraphPlugin_64", "epm-eb-formplugin", new Object[0]));
			StylePojo stylePojo = new StylePojo();
			stylePojo.setPaddingLeftString("5px");
			stylePojo.setDisplayString("inline-block");
			stylePojo.setBorderString("#F4F4F4 solid 1px");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});

		// Every column starts at the width of its own header text, so a column is never narrower
		// than its title even when the member list is empty.
		int dimensionMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub1.getValueString());
		int memberNameMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub2.getValueString());
		int memberNumberMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub3.getValueString());
		// The leaf column is sized only by its header, because its cell values are the short
		// yes/no labels and are not measured in the loop below.
		int leafMemberMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub4.getValueString());

		// Only the dimension, name and number columns are widened to the longest value across all
		// members.
		for (MemberPojo memberPojo : memberPojoList) {
			Integer dimensionCssLengthInt = RelationGraphUtils.getCssLength(memberPojo.getDimensionPojo().getDimensionNameString());
			Integer memberNameCssLengthInt = RelationGraphUtils.getCssLength(memberPojo.getMemberNameString());
			Integer memberNumberCssLengthInt = RelationGraphUtils.getCssLength(memberPojo.getMemberNumberString());
			if(dimensionMaxCssLengthInt<dimensionCssLengthInt) {
				dimensionMaxCssLengthInt = dimensionCssLengthInt;
			}
			if(memberNameMaxCssLengthInt<memberNameCssLengthInt) {
				memberNameMaxCssLengthInt = memberNameCssLengthInt;
			}
			if(memberNumberMaxCssLengthInt<memberNumberCssLengthInt) {
				memberNumberMaxCssLengthInt = memberNumberCssLengthInt;
			}
		}
		// Each column gets 5 extra pixels, matching the 5px left padding every header and data
		// cell carries, so text is not clipped at the measured width.
		dimensionMaxCssLengthInt += 5;
		memberNameMaxCssLengthInt += 5;
		memberNumberMaxCssLengthInt += 5;
		leafMemberMaxCssLengthInt += 5;

		elementPojo1Sub1Sub1Sub1.getStylePojo().setWidthString(dimensionMaxCssLengthInt+"px");
		elementPojo1Sub1Sub1Sub2.getStylePojo().setWidthString(memberNameMaxCssLengthInt+"px");
		elementPojo1Sub1Sub1Sub3.getStylePojo().setWidthString(memberNumberMaxCssLengthInt+"px");
		elementPojo1Sub1Sub1Sub4.getStylePojo().setWidthString(leafMemberMaxCssLengthInt+"px");

		// The row container width is the sum of the four padded column widths. For example, maxima
		// of 40, 60, 80 and 70 become 45, 65, 85 and 75 after padding, giving a 270px container.
		// Changing the padding step above changes this total too.
		elementPojo1Sub1.getStylePojo().setWidthString((dimensionMaxCssLengthInt + memberNameMaxCssLengthInt + memberNumberMaxCssLengthInt + leafMemberMaxCssLengthInt)+"px");

		// Effectively final copies are needed because the lambdas below capture these widths; the
		// originals are reassigned above.
		int finalDimensionMaxCssLengthInt = dimensionMaxCssLengthInt;
		int finalMemberNameMaxCssLengthInt = memberNameMaxCssLengthInt;
		int finalMemberNumberMaxCssLengthInt = memberNumberMaxCssLengthInt;
		int finalLeafMemberMaxCssLengthInt = leafMemberMaxCssLengthInt;
		// The first member of the Account system dimension, or null if none, decides which view
		// map is used when member details are looked up.
		String accountMemberNumberString = memberPojoList.stream().filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimensionPojo().getDimensionNumberString()) ).map(item -> item.getMemberNumberString()).findFirst().orElse(null);
		// The view map is built once, outside the per-member loop, and shared by every member
		// lookup below.
		Map<String, Long> viewMap = OlapUtils.getViewMap(modelIdLong,accountMemberNumberString);
		for (MemberPojo memberPojo : memberPojoList) {
			// One row per member, in list order; each row holds four inline cells whose widths
			// match the header cells.
			ElementPojo elementPojo1Sub1Subn = LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				StylePojo stylePojo = new StylePojo();
				stylePojo.setHeightString("30px");
				elementPojo.setStylePojo(stylePojo);
				elementPojo.setParentElementPojo(elementPojo1Sub1);
				elementPojoList.add(elementPojo);
				return elementPojo;
			});

			LambdaUtils.get(() -> {
				ElementPojo elementPojo1Sub1SubnSub1 = ElementUtils.createDivElementPojo();
				elementPojo1Sub1SubnSub1.setValueString(memberPojo.getDimensionPojo().getDimensionNameString());
				StylePojo stylePojo = new StylePojo();
				stylePojo.setDisplayString("inline-block");
				stylePojo.setWidthString(finalDimensionMaxCssLengthInt+"px");
				stylePojo.setBorderString("#F4F4F4 solid 1px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo1Sub1SubnSub1.setStylePojo(stylePojo);
				elementPojo1Sub1SubnSub1.setParentElementPojo(elementPojo1Sub1Subn);
				elementPojoList.add(elementPojo1Sub1SubnSub1);
				return elementPojo1Sub1SubnSub1;
			});

			LambdaUtils.get(() -> {
				ElementPojo elementPojo1Sub1SubnSub2 = ElementUtils.createDivElementPojo();
				elementPojo1Sub1SubnSub2.setValueString(memberPojo.getMemberNameString());
				StylePojo stylePojo = new StylePojo();
				stylePojo.setWidthString(finalMemberNameMaxCssLengthInt+"px");
				stylePojo.setDisplayString("inline-block");
				stylePojo.setBorderString("#F4F4F4 solid 1px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo1Sub1SubnSub2.setStylePojo(stylePojo);
				elementPojo1Sub1SubnSub2.setParentElementPojo(elementPojo1Sub1Subn);
				elementPojoList.add(elementPojo1Sub1SubnSub2);
				return elementPojo1Sub1SubnSub2;
			});

			LambdaUtils.get(() -> {
				ElementPojo elementPojo1Sub1SubnSub3 = ElementUtils.createDivElementPojo();
				elementPojo1Sub1SubnSub3.setValueString(memberPojo.getMemberNumberString());
				StylePojo stylePojo = new StylePojo();
				stylePojo.setWidthString(finalMemberNumberMaxCssLengthInt+"px");
				stylePojo.setDisplayString("inline-block");
				stylePojo.setBorderString("#F4F4F4 solid 1px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo1Sub1SubnSub3.setStylePojo(stylePojo);
				elementPojo1Sub1SubnSub3.setParentElementPojo(elementPojo1Sub1Subn);
				elementPojoList.add(elementPojo1Sub1SubnSub3);
				return elementPojo1Sub1SubnSub3;
			});
			LambdaUtils.get(() -> {
				// Member details come from OLAP with the view map, so the leaf flag reflects the
				// account-specific view when an account member exists.
				Member member = OlapUtils.getMember(modelIdLong, memberPojo.getDimensionPojo().getDimensionNumberString(), viewMap, memberPojo.getMemberNumberString());
				ElementPojo elementPojo1Sub1SubnSub4 = ElementUtils.createDivElementPojo();
				if(member.isLeaf()){
					elementPojo1Sub1SubnSub4.setValueString(ResManager.loadKDString("是", "RelationGraphPlugin_65", "epm-eb-formplugin", new Object[0]));
				}else{
					elementPojo1Sub1SubnSub4.setValueString(ResManager.loadKDString("否", "RelationGraphPlugin_66", "epm-eb-formplugin", new Object[0]));
				}
				StylePojo stylePojo = new StylePojo();
				stylePojo.setWidthString(finalLeafMemberMaxCssLengthInt+"px");
				stylePojo.setDisplayString("inline-block");
				stylePojo.setBorderString("#F4F4F4 solid 1px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo1Sub1SubnSub4.setStylePojo(stylePojo);
				elementPojo1Sub1SubnSub4.setParentElementPojo(elementPojo1Sub1Subn);
				elementPojoList.add(elementPojo1Sub1SubnSub4);
				return elementPojo1Sub1SubnSub4;
			});
		}

		return elementPojoList;
	}


	/**
	 * Returns the HTML for the information panel: the dimension table, followed by either the
	 * matching report/task section or the data section. Returns null only when the root element
	 * cannot be found.
	 */
	public static String getInfoHtmlString(String pageIdString, Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap, List<MemberPojo> memberPojoList, ReportOrTaskPojo reportOrTaskPojo) {
		List<ElementPojo> elementPojoList = getBaseInfoHtmlElementPojoList(modelIdLong, memberPojoList);

		// Callers locate the root by its unique key, so that key must stay in sync with
		// getBaseInfoHtmlElementPojoList.
		ElementPojo rootElementPojo = LambdaUtils.getTarget(elementPojoList, (item) -> "ROOT_STRING".equals(item.getUniqueKeyString()));
		if(rootElementPojo == null) {
			return null;
		}

		List<ElementPojo> reportOrTaskElementPojoList = LambdaUtils.get(() -> {
			if(reportOrTaskPojo == null) {
				return null;
			}
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
			String accountMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
			// Without an account member there is no dataset to check against, so the report/task
			// section is skipped.
			if(StringUtils.isBlank(accountMemberNumberString)) {
				return null;
			}
			Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);
			List<Dimension> dimensionList = modelCacheHelper.getDimensionList(accountMember.getDatasetId());
			// Report or task details are shown only when the map covers every dimension of the
			// account member's dataset. A partial coordinate returns null, and the data section is
			// shown instead.
			if(dimensionList.size()!=dimensionAndMemberNumberMap.size()) {
				return null;
			}
			// Report matching is tried before task matching. Only the first non-empty result is
			// attached, and its head element is re-parented under the root.
			List<ElementPojo> reportElementPojoList = getReportElementPojoList(reportOrTaskPojo, modelIdLong, dimensionAndMemberNumberMap, pageIdString);
			if(CollectionUtils.isNotEmpty(reportElementPojoList)) {
				reportElementPojoList.get(0).setParentElementPojo(rootElementPojo);
				elementPojoList.addAll(reportElementPojoList);
				return reportElementPojoList;
			}
			List<ElementPojo> taskDataElementPojoList = getTaskDataElementPojoList(reportOrTaskPojo, modelIdLong, dimensionAndMemberNumberMap, pageIdString);
			if(CollectionUtils.isNotEmpty(taskDataElementPojoList)) {
				taskDataElementPojoList.get(0).setParentElementPojo(rootElementPojo);
				elementPojoList.addAll(taskDataElementPojoList);
				return taskDataElementPojoList;
			}
			return null;
		});

		// The generic data section is the fallback whenever no report or task elements were
		// attached, including when reportOrTaskPojo is null.
		if(CollectionUtils.isEmpty(reportOrTaskElementPojoList)) {
			elementPojoList.addAll(RelationGraphService.dataElementPojoList(rootElementPojo));
		}

		return ElementUtils.getString(elementPojoList, false);
	}


	/**
	 * Like getInfoHtmlString, but used for the first node. It has no data-section fallback, and it
	 * dims the report/task number instead of leaving it as an identifiable element.
	 */
	public static String getFirstInfoHtmlString(String pageIdString, Long modelIdLong,List<MemberPojo> memberPojoList, ReportOrTaskPojo reportOrTaskPojo) {
		List<ElementPojo> elementPojoList = getBaseInfoHtmlElementPojoList(modelIdLong, memberPojoList);

		ElementPojo rootElementPojo = LambdaUtils.getTarget(elementPojoList, (item) -> "ROOT_STRING".equals(item.getUniqueKeyString()));
		if(rootElementPojo == null) {
			return null;
		}

		LambdaUtils.run(() -> {
			if(reportOrTaskPojo == null) {
				return ;
			}
			// An unrecognised type string leaves only the dimension table.
			ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrTaskPojo.getTypeString());
			if(processTypeEnum == null) {
				return ;
			}
			ReportProcessPojo reportProcessPojo = LambdaUtils.get(() -> {
				List<ReportProcessPojo> reportProcessPojoList = getByIdReportProcessPojoList(reportOrTaskPojo.getReportProcessIdLong());
				// An exact match on both process type and id is preferred. Otherwise it falls back
				// to matching by the members' coordinates.
				ReportProcessPojo _reportProcessPojo = LambdaUtils.getTarget(reportProcessPojoList, item -> reportOrTaskPojo.getTypeString().equals(item.getReportProcessTypeString()) && reportOrTaskPojo.getReportProcessIdLong().equals(item.getReportProcessIdLong()));
				if(_reportProcessPojo != null) {
					return _reportProcessPojo;
				}

				// Collectors.toMap throws IllegalStateException if two members share a dimension
				// number, so the list must hold at most one member per dimension.
				Map<String, String> dimensionAndMemberNumberMap = memberPojoList.stream().collect(Collectors.toMap(item -> item.getDimensionPojo().getDimensionNumberString(), item -> item.getMemberNumberString()));
				List<ReportProcessPojo> matchedReportProcessPojoList = getMatchedReportProcessPojoList(modelIdLong, dimensionAndMemberNumberMap, processTypeEnum);
				if(CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
					return null;
				}
				// When several processes match, only the first one in the returned order is shown.
				return matchedReportProcessPojoList.get(0);
			});
			if(reportProcessPojo == null) {
				return ;
			}

			if(ProcessTypeEnum.TASK == processTypeEnum) {
				List<ElementPojo> taskDataElementPojoList = getTaskDataElementPojoList(Lists.newArrayList(reportProcessPojo), pageIdString);
				if(CollectionUtils.isNotEmpty(taskDataElementPojoList)) {
					taskDataElementPojoList.get(0).setParentElementPojo(rootElementPojo);

					// The number element is greyed out, and its unique key is cleared so it can no
					// longer be found by that key. Elements without a style are left untouched.
					for(ElementPojo elementPojo : taskDataElementPojoList) {
						if("TASK_NUMBER".equals(elementPojo.getUniqueKeyString())) {
							StylePojo stylePojo = elementPojo.getStylePojo();
							if(stylePojo == null) {
								continue;
							}
							stylePojo.setColorString("#b2b2b2");
							elementPojo.setUniqueKeyString(null);
						}
					}

					elementPojoList.addAll(taskDataElementPojoList);
				}
			} else if(ProcessTypeEnum.REPORT == processTypeEnum) {
				List<ElementPojo> reportElementPojoList = getReportElementPojoList(Lists.newArrayList(reportProcessPojo), pageIdString);
				if(CollectionUtils.isNotEmpty(reportElementPojoList)) {
					reportElementPojoList.get(0).setParentElementPojo(rootElementPojo);

					for(ElementPojo elementPojo : reportElementPojoList) {
						if("REPORT_NUMBER".equals(elementPojo.getUniqueKeyString())) {
							StylePojo stylePojo = elementPojo.getStylePojo();
							if(stylePojo == null) {
								continue;
							}
							stylePojo.setColorString("#b2b2b2");
							elementPojo.setUniqueKeyString(null);
						}
					}

					elementPojoList.addAll(reportElementPojoList);
				}
			}

		});

		return ElementUtils.getString(elementPojoList, false);
	}

	/**
	 * Returns null unless the pojo's type string equals the REPORT enum name exactly; callers
	 * treat both null and empty as no match.
	 */
	public static List<ElementPojo> getReportElementPojoList(ReportOrTaskPojo reportOrTaskPojo, Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap, String pageIdString) {
		if(reportOrTaskPojo == null || !ProcessTypeEnum.REPORT.name().equals(reportOrTaskPojo.getTypeString())) {
			return null;
		}
		List<ReportProcessPojo> matchedReportProcessPojoList = getMatchedReportProcessPojoList(modelIdLong, dimensionAndMemberNumberMap, ProcessTypeEnum.REPORT);

		return getReportElementPojoList(matchedReportProcessPojoList, pageIdString);
	}

}
